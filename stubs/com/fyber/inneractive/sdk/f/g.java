// Stand-in for the Fyber SDK's event types, not the SDK: only the events this project sends.
package com.fyber.inneractive.sdk.f;

public enum g {
    PMN_EVENT_PMN_PARSE_FAIL,
    PMN_EVENT_FILL_FROM_SERVER_AFTER_PARSER_VALIDATION,
    PMN_EVENT_REQUEST_NETWORK_TO_LOAD_AD,
    PMN_EVENT_AD_LOAD_FAILED,
    PMN_EVENT_AD_LOAD_SUCSSES,
    PMN_EVENT_AD_SHOW_REQUESTED,
    PMN_EVENT_AD_LOAD_FAILED_SDK,
    PMN_EVENT_AD_SHOW_FAILED,
    PMN_EVENT_AD_SHOW_SUCSSES
}

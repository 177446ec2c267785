/*
 * States an adapter's start future reports; only STARTED is defined.
 */
package com.heyzap.common.lifecycle;

public enum AdapterState {
    STARTED
}

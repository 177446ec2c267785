// Stand-in for the ad SDK's response-data class (not the SDK itself): the data that PMN events carry.
package com.fyber.inneractive.sdk.i;

public class g {
}

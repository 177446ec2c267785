// Stand-in for the Tapjoy SDK's connect listener, not the SDK: only the members this project calls.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}

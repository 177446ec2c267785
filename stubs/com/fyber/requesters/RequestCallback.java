// Stand-in for the Fyber SDK, not the SDK: answer of a request whose ad is shown by an intent.
package com.fyber.requesters;

import android.content.Intent;

public interface RequestCallback extends Callback {
    void onAdAvailable(Intent intent);
}

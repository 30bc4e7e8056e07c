// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Empty here, while the SDK starts up at this call.
     */
    public static void sdkInitialize(Context context) {
    }
}

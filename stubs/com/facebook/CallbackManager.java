// Stand-in for the Facebook SDK's CallbackManager: stand-in logins finish at once, so no activity result is Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            // Always false here, while the SDK's manager claims its login results.
            return (requestCode, resultCode, data) -> false;
        }
    }
}

/*
 * Stand-in for the Facebook SDK's CallbackManager (the SDK needs Facebook): screens forward
 * onActivityResult to it, and it hands the result to the dialog that asked for it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /**
     * True when the request code belonged to a registered dialog.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

/*
 * Shared constants. The two cache paths are built in the static initializer from
 * App.getInstance(), so this class must not be loaded until App.onCreate has stored the instance.
 */
package com.leo.privacyshare;

import android.net.Uri;

import com.leo.basesecret.R;

public final class AppConstants {

    /** Brings the main screen (HomeActivity) to the front. */
    public static final String INTENT_ACTION_MAIN_ACTIVITY = "com.leo.privacyshare.action.MAIN";

    public static final Uri HIDE_IMAGE_URI = Uri.parse("content://com.leo.privacyshare.provider/hide_image_leo");

    public static final Integer[] AVATAR_DRAWABLES = {
            R.drawable.head032,
            R.drawable.head058,
            R.drawable.head095,
            R.drawable.head100,
            R.drawable.icon_camera_add,
    };

    public static final String AVATAR_CACHE_PATH = App.getInstance().getExternalCacheDir() + "/avatar";

    public static final String LOGIN_IMAGE_PATH = App.getInstance().getExternalCacheDir() + "/loginimg";
}

/*
 * Stand-in for the Facebook SDK's ShareDialog (the SDK needs Facebook): show() starts a share
 * intent (ACTION_SEND with the content's title, description and link) for result; the
 * CallbackManager given to registerCallback then reports RESULT_OK as a success (with the
 * "post_id" extra of the answer, if any) and anything else as a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    /** The request code of the share screen, as the SDK's share dialog uses. */
    public static final int REQUEST_CODE = 0xface;

    private final Activity activity;
    private final Fragment fragment;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ShareDialog(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Only success or cancel come back here; the SDK also sends an error answer to
                // onError.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getContentDescription() != null) {
            text.append(content.getContentDescription()).append('\n');
        }
        if (content.getContentUrl() != null) {
            text.append(content.getContentUrl());
        }
        // Any app taking ACTION_SEND text can answer, unlike the SDK, which shares through the
        // Facebook app or its web dialog.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException("no app can share"));
            }
        }
    }
}

package com.leo.privacyshare.ui.activity;

import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.cloud.upload.BatchUploader;

/**
 * On batch completion it posts QueryMarker, which makes SystemGalleryActivity finish.
 */
final class SystemGalleryActivity$4 implements BatchUploader.BatchUploadListener {
	final SystemGalleryActivity activity;

	SystemGalleryActivity$4(SystemGalleryActivity systemgalleryactivity) {
		activity = systemgalleryactivity;
	}

	@Override
	public final void onComplete() {
		RxBus.getInstance().post(new QueryMarker());
	}
}

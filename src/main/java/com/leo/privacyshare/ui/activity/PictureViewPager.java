/*
 * Full-screen pager that shows a list of vault files passed in by intent (encrypted images and
 * videos, GIFs, plain files), starting at a given index, and lets the user move, unhide, delete or
 * share the file on screen. filePaths and currentPosition are the shared state. The page listener
 * keeps the index in step, every action reads the path at that index, and background work reports
 * back through two handlers that drop the path, refresh the adapter's cached count and reposition
 * the pager. PictureAdapter builds each page and loads it through ImageLoader under a URI chosen
 * by extension, and that URI also keys a soft GIF cache used to pause and resume animations. Going
 * back hands the possibly shortened list to the caller with result code 4.
 */
package com.leo.privacyshare.ui.activity;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageScaleType;
import com.leo.imageloader.core.ImageSource;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.FlagMarker;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.manager.share.ShareRecord;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.MoveToPopup;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureViewPager extends BaseActivity implements View.OnClickListener {
	private final String TAG = PictureViewPager.class.getSimpleName();
	/**
	 * Index into filePaths of the page on screen: clamped in onCreate, set in onPageSelected,
	 * shifted by removePath and wrapped by the removal branches so it stays below the list size.
	 */
	int currentPosition = 0;
	/**
	 * Read from the "fromIntruderMore" extra; when true, emptying the list through message 27 does
	 * not open HomeActivity.
	 */
	Boolean fromIntruder = false;

	/**
	 * Replaced in onCreate by the intent's "list" extra; the pager, every action and onBackPressed
	 * all work on this one list.
	 */
	ArrayList<String> filePaths = new ArrayList<String>();

	View container;
	private RelativeLayout moveToButton;
	private RelativeLayout deleteButton;
	private RelativeLayout shareButton;
	private ImageView backButton;

	private MoveToPopup moveToMenu;

	private AppSettings photoOptions;
	private AppSettings videoOptions;
	private Intent launchIntent;
	private Animation rotateAnimation;

	int originX = 0;
	int originY = 0;
	int itemWidth = 0;
	private int itemHeight = 0;
	boolean controlsHidden = false;
	private boolean hidePending;
	/**
	 * Lets the scale-in reveal in onLoadingComplete run once, for the first load of the current
	 * item only.
	 */
	private boolean firstReveal = true;

	private Bitmap placeholderBitmap = null;

	private final int TYPE_NORMAL = 0;
	private final int TYPE_VIDEO = 1;

	private long animDurationMs = 1000;

	/**
	 * Keyed by the same loader URI string each page was displayed with, so onPageSelected can
	 * rebuild the key from a path; soft references let the GC reclaim drawables, and onDestroy
	 * recycles the ones still reachable.
	 */
	private HashMap<String, SoftReference<GifDrawable>> gifCache = new HashMap<String, SoftReference<GifDrawable>>();
	/**
	 * Set just before the delete button starts the external activity; the next onResume clears it
	 * and refreshes the privacy manager once.
	 */
	private boolean awaitingImageHideResult = false;

	// 17: private album, 18: any other album
	private int classifyType = 17;

	/**
	 * One-shot guard for the share button: the first tap clears it and only onResume sets it
	 * again, so repeat taps before leaving the screen do nothing.
	 */
	private boolean canShare = false;

	LeoViewPager viewPager;
	PictureAdapter adapter;
	LinearLayout bottomBar;
	View titleBar;
	private ConfirmDialog moveDialog;

	// 硬存不足的时候弹出的信息
	private ConfirmDialog memoryDialog;

	/**
	 * Holds the activity weakly so ClassifyMoveTask, which runs in the background, can post its
	 * result without keeping a finished activity alive.
	 */
	private PagerHandler weakHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_picture);
		container = findViewById(R.id.container);
		backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleBar = findViewById(R.id.title_bar);

		// Photos are decoded as RGB_565, two bytes per pixel instead of four, and scaled exactly
		// to the view; they may use the memory cache, unlike video thumbnails below.
		photoOptions = new AppSettings.Builder()
				.setLoadingRes(R.drawable.photo_bg_loading)
				.resetViewBeforeLoading(true)
				.setDiskCache(true)
				.considerExifParams(true)
				.setPixelFormat(Bitmap.Config.RGB_565)
				.setScaleType(ImageScaleType.EXACTLY)
				.build();

		videoOptions = new AppSettings.Builder()
				.setLoadingRes(R.drawable.photo_bg_loading)
				.resetViewBeforeLoading(true)
				.setSkipMemoryCache(true)
				.setDiskCache(true)
				.considerExifParams(true)
				.setPixelFormat(Bitmap.Config.RGB_565)
				.build();

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotate_animation);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the rotation at constant speed with no ease-in or ease-out.
		rotateAnimation.setInterpolator(lin);

		bottomBar = (LinearLayout) findViewById(R.id.bottom_button_bar);
		moveToButton = (RelativeLayout) findViewById(R.id.move_to);
		moveToButton.setOnClickListener(this);
		deleteButton = (RelativeLayout) findViewById(R.id.delete_image);
		deleteButton.setOnClickListener(this);
		shareButton = (RelativeLayout) findViewById(R.id.share_image);
		shareButton.setOnClickListener(this);

		launchIntent = getIntent();
		if (launchIntent != null) {
			fromIntruder = launchIntent.getBooleanExtra("fromIntruderMore",
					false);
			String recentKey = launchIntent.getStringExtra("key_classify");
			if(FileClassifyManager.PRIVATE_ALBUM.equals(recentKey)){
				classifyType = 17;
			} else {
				classifyType = 18;
			}
			// The "list" extra must be present; a missing list leaves filePaths null and the
			// size() call below throws.
			filePaths = launchIntent.getStringArrayListExtra("list");
			int maxInd = filePaths.size() - 1;
			currentPosition = launchIntent.getIntExtra("pos", 0);
			// Clamps an out-of-range start index: "pos" 7 with 5 paths gives 4. An empty list
			// gives -1.
			if(currentPosition > maxInd){
				currentPosition = maxInd;
			}
			originX = launchIntent.getIntExtra("posX", 0);
			originY = launchIntent.getIntExtra("posY", 0);
			itemWidth = launchIntent.getIntExtra("itemW", 0);
			itemHeight = launchIntent.getIntExtra("itemH", 0);
		}

		// Fades the whole container from transparent to opaque over 250 ms as the screen opens.
		ValueAnimator anim = ValueAnimator.ofFloat(0, 1f);
		anim.setDuration(250);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float val = (Float) animation.getAnimatedValue();
				container.setAlpha(val);
			}
		});
		anim.start();

		viewPager = (LeoViewPager) findViewById(R.id.picture_view_pager);
		adapter = new PictureAdapter();
		viewPager.setAdapter(adapter);
		// The page listener is attached only after this jump, so the initial selection does not
		// pass through onPageSelected; currentPosition already holds the same index.
		viewPager.setCurrentItem(currentPosition);
		viewPager.setOnPageChangeListener(pageChangeListener);
				
		ManagerRegistry.getManager("mgr_upload");
		
		weakHandler = new PagerHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees decoded bitmaps held by the loader's memory cache for this screen.
		ImageLoader.getInstance().clearMemoryCache();

		// Soft references already cleared by the GC return null and are skipped; only live, not
		// yet recycled drawables are recycled.
		for (String s : gifCache.keySet()) {
			GifDrawable d = gifCache.get(s).get();
			if (d != null && !d.isRecycled()) {
				d.recycle();
			}
		}

		if (moveDialog != null) {
			moveDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {

		// The caller gets back the current list, which is shorter than the one passed in if files
		// were moved, unhidden or deleted here.
		Intent result = new Intent();
		result.putStringArrayListExtra("list", filePaths);
		Logger.debug("teststartResult", "ViewPager BackPressed, list size : "+filePaths.size());
		setResult(4, result);
        super.onBackPressed();
		// Runs after super so the exit animation replaces the default transition of the finishing
		// activity.
		overridePendingTransition(0, R.anim.activity_anim_out);
	}

	@Override
	protected void onResume() {
		// Returning from the external activity started by the delete button: the manager is
		// refreshed once and the flag is cleared.
		if (awaitingImageHideResult) {
			awaitingImageHideResult = false;
			LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
			mgr.refresh();
		}
		// Re-arms the share button each time the screen comes back.
		canShare = true;

		// the private album asks for the lock
		if (classifyType == 17) {
			( (LockManager) ManagerRegistry.getManager( "mgr_lock" ) ).checkLock(this, 513);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The play button exists only on video pages, and it plays the path at currentPosition;
		// any exception from the launch is printed and swallowed.
		case R.id.vid_play_button:
			try {
				Intent intent = new Intent(this, VideoPlayer.class);
				intent.putExtra("filepath", filePaths.get(currentPosition));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.move_to:
			if (classifyType == 18) {
				Analytics.track("glry_item_moveto");
			} else {
				Analytics.track("glry_pri_move");
			}
			// The popup and its listener are built on the first tap and reused; the listener reads
			// classifyType and currentPosition when it fires, not when it was built.
			if (moveToMenu == null) {
				moveToMenu = new MoveToPopup(container);
				moveToMenu.setAlbumType(classifyType);
				moveToMenu.setListener(new MoveToPopup.MoveToListener() {
					
					@Override
					public void onSystemGallerySelected() {
						if (classifyType == 18) {
							Analytics.track("glry_item_movetosys");
						} else {
							Analytics.track("glry_pri_move_systemglry");
						}
						moveToMenu.dismiss();
						// Unhiding goes through the shared confirm dialog; on confirm it posts
						// message 26 to the main handler.
						showConfirmDialog(
								getString(R.string.app_cancel_hide_image),
								getString(R.string.app_unhide_dialog_content),
								MOVE_TO_SYSTEMGALLERY);
					}
					
					@Override
					public void onAlbumSelected(int albumType) {
						moveToMenu.dismiss();
						// Choosing album type 18 moves the file straight to the private album in
						// the background. Any other choice opens ChooseClassifyActivity with
						// request 258, and an OK result removes the current path in
						// onActivityResult.
						AssetBean assetBean = new AssetBean(0, false, filePaths.get(currentPosition), 0, "");
						if (albumType == 18) {
							Analytics.track("glry_item_movetopri");
							AsyncExecutor.runInBackground(new ClassifyMoveTask(PictureViewPager.this, assetBean));
						} else {
							Analytics.track("glry_pri_move_base");
							Intent intent = new Intent(PictureViewPager.this, ChooseClassifyActivity.class);
							intent.putExtra("extra_choose_bean", assetBean);
							intent.putExtra("extra_from", 3);
					        startActivityForResult(intent, 258);
						}
					}
				});
			}

			if (!moveToMenu.isShowing()) {
				moveToMenu.show();
			}
			break;
		case R.id.delete_image:
			// With another specific package installed at version code 80 to 89 (85 qualifies, 90
			// does not), deletion is handed to that package's activity and awaitingImageHideResult
			// is set. In every other case this screen's own confirm dialog is used.
			if (AppUtil.isPackageInstalled(this, "com.leo.appmaster")) {
				int versionCode = AppUtil.getPackageVersionCode(this,
						"com.leo.appmaster");
				if (80 <= versionCode && versionCode < 90) {
					LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
					lockManager.skipNextLock();

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					final ComponentName cn = new ComponentName( "com.leo.appmaster", "com.leo.appmaster.imagehide.ImageHideMainActivity");
					intent.setComponent(cn);
					awaitingImageHideResult = true;
					startActivity(intent);
				} else {
					showConfirmDialog( getString(R.string.delete), getString(R.string.app_delete_dialog_content), DELETE_IMG);
				}
			} else {

			showConfirmDialog( getString(R.string.delete), getString(R.string.app_delete_dialog_content), DELETE_IMG);
			}
			break;
		case R.id.share_image:
			if (canShare) {
				canShare = false;
			} else {
				return;
			}

			String assetPath = filePaths.get(currentPosition);
			LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
			// Returns a decrypted file path or a status code. An empty result or any of "4", "-2",
			// "-1" and "2" ends the tap silently, and sharing stays blocked until the next
			// onResume.
			String res = mgr.decryptForShare(assetPath);
			if (TextUtils.isEmpty(res) || "4".equals(res) || "-2".equals(res)
					|| "-1".equals(res) || "2".equals(res)) {
				return;
			}
			String title = getString(R.string.share_to);
			// For videos the extension text is taken out of the decrypted path before sharing.
			if (assetPath.endsWith(".leotmv")) {
				shareVideo(title, res.replaceAll(".leotmv", ""));
			} else if (assetPath.endsWith(".xtmv")) {
				shareVideo(title, res.replaceAll(".xtmv", ""));
			} else {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				File f = new File(res);
				// The MIME type and stream are attached only when the decrypted file exists;
				// otherwise the chooser still opens with a bare send intent.
				if (f.exists() && f.isFile()) {
					if (FileUtil.isGif(res)) {
						sharingIntent.setType("image/gif");
					} else {
						sharingIntent.setType("image/*");
					}

					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				}
				sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(sharingIntent, title));
			}

			break;

		default:
			break;
		}
	}

	// 弹出提示窗
	private void showConfirmDialog(String title, String content, final int type) {
		// One dialog instance is reused; each call installs a new listener, so the type captured
		// by the latest call decides what confirm does.
		if (moveDialog == null)
			moveDialog = new ConfirmDialog(this);
		final ConfirmDialog.ActionDialogListener l = new ConfirmDialog.ActionDialogListener() {

			@Override
			public void onClick(int which) {
				// 1: confirm button
				if (1 == which) {
					if (type == MOVE_TO_SYSTEMGALLERY) {
						if (handler != null) {
							handler.sendEmptyMessage(26);
						}
					} else if (type == DELETE_IMG) {
						// Deletion runs off the main thread and reads the path at currentPosition
						// when it runs, not when the dialog was opened.
						AsyncExecutor.runInBackground(new Runnable() {
							@Override
							public void run() {
								String pathStr = filePaths.get(currentPosition);
								LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry.getManager(
										"mgr_local_privacy");

								File asset = new File(pathStr);
								long size = asset.length();

								String deleteResult = null;
								String removedPath = null;
								// Delete removes the hidden file and its record for good; "3" is the
								// done code message 27 shows.
								if (LocalPrivacyManager.deleteHiddenFile(pathStr)) {
									// On failure removedPath stays null, so removePath in message
									// 27 finds nothing and the list is unchanged.
									deleteResult = "3";
									removedPath = pathStr;
									FileUtil.removeFromMediaStore(pathStr, PictureViewPager.this);
								} else {
									deleteResult = "-1";
									Logger.debug(TAG, "delete error");
								}
								
								if(handler != null){
									Message msg = new Message();
									msg.obj = deleteResult;
									msg.what = 27;
									msg.getData().putString("removed", removedPath);
									handler.sendMessage(msg);
								}
							}
						});
					}
				}
			}
		};
		moveDialog.setListener(l);
		moveDialog.setCanceledOnTouchOutside(false);
		moveDialog.setTitle(title);
		moveDialog.setSubtitle(content);
		// Nothing is shown once the activity is finishing.
		if (!isFinishing())
			moveDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("PictureViewPager",
				"onActivityResult requestCode = " + requestCode
						+ "; resultCode = " + resultCode);
		if (requestCode == 20160412 && resultCode == RESULT_OK) {
			if (data != null) {
				String sharedPath = data
						.getStringExtra("share_activity_asset_path");
				ShareRecord record = new ShareRecord();
				record.setAssetPath(sharedPath);
				record.setShareTime(System.currentTimeMillis());
			}
		}
		// After a 10001 result with the user logged in, the current file is wrapped in an
		// AssetBean typed by extension and handed to ChooseBaseActivity; an empty list does
		// nothing.
		if (requestCode == 10001 && AccountManager.getInstance().isLoggedIn()) {
			if (AccountManager.getInstance().isLoggedIn()) {
				if (filePaths.size() != 0) {
					String pathStr = filePaths.get(currentPosition);
					AssetBean pickedAsset;
					// asset types: 0 image, 1 video, 3 gif
					if (pathStr.endsWith(".leotmv") || pathStr.endsWith(".xtmv")) {
						pickedAsset = new AssetBean(0, false, pathStr, AssetBean.TYPE_VIDEO, "");
					} else if (FileUtil.isGif(pathStr)) {
						pickedAsset = new AssetBean(0, false, pathStr, AssetBean.TYPE_GIF, "");
					} else {
						pickedAsset = new AssetBean(0, false, pathStr, AssetBean.TYPE_IMAGE, "");
					}

					Intent i = new Intent(this, ChooseBaseActivity.class);
					i.putExtra("choosebase_share_assetbean",pickedAsset);
					startActivity(i);
				}
			} else {
				Intent intent = new Intent(this, LoginSignupGuidActivity.class);
				startActivityForResult(intent, 10001);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		}

		// moved to another album
		if (requestCode == 258 && resultCode == RESULT_OK) {
			Logger.info(TAG,"on result");
			// Drops the moved file and wraps the index: removing index 4 of 5 leaves 4 paths and 4
			// % 4 = 0, the first page; removing index 1 keeps 1, which now holds the next file.
			filePaths.remove(currentPosition);
			int size = filePaths.size();
			if (size > 0) {
				currentPosition %= size;
				// The count must be refreshed before setCurrentItem, since the pager reads the
				// adapter's cached count.
				adapter.notifyDataSetChanged();
				viewPager.setCurrentItem(currentPosition);
			} else {
				// With nothing left to show, the viewer goes to HomeActivity with CLEAR_TOP
				// instead of keeping an empty pager.
				Intent intent = new Intent(PictureViewPager.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
		// 513 is the request code onResume passes to checkLock for the private album; any result
		// other than OK posts a FlagMarker on RxBus and closes the viewer.
		if (requestCode == 513 && resultCode != RESULT_OK) {
			RxBus.getInstance().post(new FlagMarker());
			finish();
		}
	}

	private void shareVideo(String title, String assetPath) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		File f = new File(assetPath);
		if (f.exists() && f.isFile()) {
			sharingIntent.setType("video/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		}
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(sharingIntent, title));
	}

	/**
	 * Drops a file that left the vault from the list, on the main thread; the page shown stays
	 * shown.
	 */
	private void removePath(Object path) {
		// Matches by equals, so a null or unknown path changes nothing. Example: with [a,b,c,d]
		// and c on screen at 2, removing a gives [b,c,d] and index 1, still c. Removing the file
		// on screen leaves the index on the file after it, and the caller wraps an index equal to
		// the new size.
		int removed = filePaths.indexOf(path);
		if (removed >= 0) {
			filePaths.remove(removed);
			if (removed < currentPosition) {
				currentPosition--;
			}
		}
	}

	/**
	 * Builds one page per path; the pager only learns of list changes through
	 * notifyDataSetChanged, which every removal branch calls after changing filePaths.
	 */
	final class PictureAdapter extends PagerAdapter {

		// The pager reads the count taken at the last notify, not the live list.
		private int count = filePaths.size();

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void notifyDataSetChanged() {
			// Pages are built with positions below this count, so it must be refreshed after every
			// list change before the pager builds pages, or filePaths.get can go past the end.
			count = filePaths.size();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on each notify, so pages
			// that slide to a new index after a removal show the right file.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = getLayoutInflater();
			View imgLayout = inflater.inflate(R.layout.item_pager_img, null);
			final PhotoView imageView = (PhotoView) imgLayout.findViewById(R.id.zoom_image_view);
			final ImageView loadingIndicator = (ImageView) imgLayout.findViewById(R.id.image_loading);
			final GifImageView gifImageView = (GifImageView) imgLayout.findViewById(R.id.gif_iv);
			final View playButton = imgLayout.findViewById(R.id.vid_play_button);

			playButton.setOnClickListener(PictureViewPager.this);

			String resStr = "";
			final String filePath = filePaths.get(position);
			boolean videoItem = false;
			if (filePath.endsWith(".leotmv") || filePath.endsWith(".xtmv")) {
				resStr = "voidefile://" + filePath;
				videoItem = true;
				playButton.setVisibility(View.VISIBLE);
				imageView.setZoomable(false);
			} else if (filePath != null && (filePath.endsWith(".leotmi")
					|| filePath.endsWith(".xtmi"))) {
				resStr = ImageSource.Scheme.CRYPTO.wrap(filePath);
				playButton.setVisibility(View.GONE);
				imageView.setZoomable(true);
			} else {
				resStr = ImageSource.Scheme.FILE.wrap(filePath);
				playButton.setVisibility(View.GONE);
				imageView.setZoomable(true);
			}

			// A final copy of the flag so the anonymous load listener can read it.
			final boolean isVideo = videoItem;
			ImageLoader.getInstance().displayImage(resStr, imageView,
					videoItem ? videoOptions : photoOptions, new ImageLoadListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							// Only video pages use the spinner; for them the play button is hidden
							// while loading and shown again on completion, cancel or failure.
							if (isVideo) {
								loadingIndicator.setVisibility(View.VISIBLE);
								playButton.setVisibility(View.GONE);
							}

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							if (isVideo) {
								loadingIndicator.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
							}

							// GIF detection looks at the disk-cache file for this URI, falling
							// back to the source path. A GIF is decoded into a GifDrawable and
							// cached by URI, and the page shows the GIF view in place of the
							// PhotoView.
							File cacheFile = ImageLoader.getInstance().getDiskCache().get(arg0);
							if (cacheFile == null) {
								cacheFile = new File(filePath);
							}
							if (FileUtil.isGif(cacheFile.getAbsolutePath())) {
								GifDrawable gif = GifLoader.load(cacheFile);
								if (gif != null) {
									gifImageView.setImageDrawable(gif);
									gifCache.put(arg0, new SoftReference<GifDrawable>(gif));
								}
								imageView.setVisibility(View.GONE);
								gifImageView.setVisibility(View.VISIBLE);
							}


							// start enter anim when image went through pipeline
							if (arg0.equals("crypto://" + filePaths.get(currentPosition))
									|| arg0.equals("voidefile://" + filePaths.get(currentPosition))) {
								if (firstReveal) {
									firstReveal = false;
									ValueAnimator anim = ValueAnimator
											.ofFloat(0, 1f);
									anim.setDuration(250);
									anim.setInterpolator(new AccelerateInterpolator());
									anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
												@Override
												public void onAnimationUpdate(ValueAnimator animation) {
													float val = (Float) animation.getAnimatedValue();
													viewPager.setScaleX(val);
													viewPager.setScaleY(val);
													// Opacity trails the scale: at 0.25 it is 2*0.25-1
													// clamped to 0, at 0.75 it is 0.5, at 1 it is 1, so
													// the pager stays invisible for the first half of
													// the grow and then fades in.
													float alphaValue = val * 2 - 1;
													if (alphaValue < 0) {
														alphaValue = 0;
													}
													if (alphaValue > 1) {
														alphaValue = 1;
													}
													viewPager.setAlpha(alphaValue);
												}
											});
									anim.start();
								}
							}
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							if (isVideo) {
								loadingIndicator.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							if (isVideo) {
								loadingIndicator.setVisibility(View.GONE);
								playButton.setVisibility(View.VISIBLE);
							}
						}
					});

			// A tap on the photo, a tap outside it, or a click on the image or GIF all toggle the
			// title and bottom bars.
			imageView.setOnPhotoTapListener(tapListener);
			imageView.setOnViewTapListener(tapListenerOutside);
			imageView.setOnClickListener(toggleListener);
			gifImageView.setOnClickListener(toggleListener);

			container.addView(imgLayout);
			return imgLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the page view itself, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Page objects and page views are the same instance, which makes the identity check
			// enough.
			return arg0 == arg1;
		}
	}

	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		// currentPosition still holds the old page here: its GIF, if cached and not recycled, is
		// stopped, the new page's GIF is started, and only then is the index moved. An index past
		// the list gives an empty key that finds nothing.
		@Override
		public void onPageSelected(int index) {
			Logger.log(TAG, "position == "+index);
			String key = "";
			if(currentPosition < filePaths.size()){
				String filePath = filePaths.get(currentPosition);
				if (filePath.endsWith(".leotmv") || filePath.endsWith(".xtmv")) {
					key = "voidefile://" + filePath;
				} else if (filePath != null && (filePath.endsWith(".leotmi")
						|| filePath.endsWith(".xtmi"))) {
					key = ImageSource.Scheme.CRYPTO.wrap(filePath);
				} else {
					key = ImageSource.Scheme.FILE.wrap(filePath);
				}
			}
			SoftReference<GifDrawable> gifRef = gifCache.get(key);
			GifDrawable drawable = null;
			if (gifRef != null) {
				drawable = gifRef.get();
			}
			if (drawable != null && !drawable.isRecycled()) {
				drawable.stop();
			}
			String newKey = "";
			if(index < filePaths.size()){
				String filePath = filePaths.get(index);
				if (filePath.endsWith(".leotmv") || filePath.endsWith(".xtmv")) {
					newKey = "voidefile://" + filePath;
				} else if (filePath != null && (filePath.endsWith(".leotmi")
						|| filePath.endsWith(".xtmi"))) {
					newKey = ImageSource.Scheme.CRYPTO.wrap(filePath);
				} else {
					newKey = ImageSource.Scheme.FILE.wrap(filePath);
				}
			}
			SoftReference<GifDrawable> newRef = gifCache.get(newKey);
			drawable = null;
			if (newRef != null) {
				drawable = newRef.get();
			}
			if (drawable != null && !drawable.isRecycled()) {
				drawable.start();
			}

			currentPosition = index;
		}
	};

	Runnable hideControlsTask = new Runnable() {

		@Override
		public void run() {
			// Fades both bars out over 300 ms and hides them by a post delayed by the same 300 ms,
			// so the fade is seen before the bars are removed from layout.
			hidePending = false;
			controlsHidden = true;

			if (bottomBar.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideControlsTask);
				bottomBar.animate().alpha(0).setDuration(300).start();
				titleBar.animate().alpha(0).setDuration(300).start();

				bottomBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						bottomBar.setVisibility(View.GONE);
						titleBar.setVisibility(View.GONE);
					}
				}, 300);
			}
		}
	};

	private View.OnClickListener toggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Showing sets VISIBLE before fading to alpha 1. Hiding sets GONE right after the fade
			// starts, so a tap hides the bars at once, unlike hideControlsTask.
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.animate().alpha(1).setDuration(300).start();

				titleBar.setVisibility(View.VISIBLE);
				titleBar.animate().alpha(1).setDuration(300).start();

				handler.removeCallbacks(hideControlsTask);
			} else if (bottomBar.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideControlsTask);
				bottomBar.animate().alpha(0).setDuration(300).start();
				titleBar.animate().alpha(0).setDuration(300).start();
				titleBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}
	};

	private PhotoViewAttacher.OnPhotoTapListener tapListener = new PhotoViewAttacher.OnPhotoTapListener() {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// Same toggle as toggleListener, run for taps that land on the photo.
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.animate().alpha(1).setDuration(300).start();

				titleBar.setVisibility(View.VISIBLE);
				titleBar.animate().alpha(1).setDuration(300).start();

				handler.removeCallbacks(hideControlsTask);
			} else if (bottomBar.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideControlsTask);
				bottomBar.animate().alpha(0).setDuration(300).start();
				titleBar.animate().alpha(0).setDuration(300).start();
				titleBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}
	};

	private PhotoViewAttacher.OnViewTapListener tapListenerOutside = new PhotoViewAttacher.OnViewTapListener() {

		@Override
		public void onViewTap(View view, float x, float y) {
			// Same toggle, run for taps on the view outside the photo.
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.animate().alpha(1).setDuration(300).start();

				titleBar.setVisibility(View.VISIBLE);
				titleBar.animate().alpha(1).setDuration(300).start();

				handler.removeCallbacks(hideControlsTask);
			} else if (bottomBar.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideControlsTask);
				bottomBar.animate().alpha(0).setDuration(300).start();
				titleBar.animate().alpha(0).setDuration(300).start();
				titleBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * Dialog types passed to showConfirmDialog and compared in its confirm branch.
	 */
	private static final int DELETE_IMG = 1;
	private static final int MOVE_TO_SYSTEMGALLERY = 0;

	/**
	 * Message code the weak handler acts on after ClassifyMoveTask has moved a file.
	 */
	private static final int SUCCESS_MOVE_TO_PRIVATE_ALBUM = 257;
	
	/**
	 * Holds the activity weakly; a message that arrives after the activity is collected is
	 * dropped.
	 */
	private static final class PagerHandler extends Handler {
		private WeakReference<PictureViewPager> pagerRef = null;

		public PagerHandler(PictureViewPager pager) {
			pagerRef = new WeakReference<PictureViewPager>(pager);
		}
		@Override
		public void handleMessage(Message msg) {
			PictureViewPager pager = pagerRef.get();
			if ( pager == null )
				return;
			switch (msg.what) {
			case SUCCESS_MOVE_TO_PRIVATE_ALBUM:
				pager.removePath(msg.obj);
				int size = pager.filePaths.size();
				if (size > 0) {
					// This wraps like the 258 result: for example, index 3 of 4 removed gives
					// 3 % 3 = 0. An empty list resets the index to 0, and the viewer then
					// goes home.
					pager.currentPosition %= size;
				} else {
					pager.currentPosition = 0;
				}
				Toast.makeText(pager, R.string.had_move_to_private_album, Toast.LENGTH_SHORT).show();
				// An empty list leaves for HomeActivity without touching the adapter; otherwise
				// the count is refreshed before the pager is moved.
				if (pager.filePaths.size() == 0) {
					Intent intent = new Intent(pager, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pager.startActivity(intent);
				} else {
					pager.adapter.notifyDataSetChanged();
					pager.viewPager.setCurrentItem(pager.currentPosition);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Moves one file to the private album on a background thread, refreshes the privacy manager,
	 * then reports the path through the weak handler.
	 */
	private static final class ClassifyMoveTask implements Runnable {
		private WeakReference<PictureViewPager> pagerRef = null;
		private List<AssetBean> classifyItems = null;
		public ClassifyMoveTask(PictureViewPager pager, AssetBean item) {
			pagerRef = new WeakReference<PictureViewPager>(pager);
			classifyItems = new ArrayList<AssetBean>(1);
			classifyItems.add(item);
		}
		@Override
		public void run() {
			if (classifyItems != null && classifyItems.size() > 0) {
				FileClassifyManager.getInstance().moveToClassify(classifyItems, FileClassifyManager.PRIVATE_ALBUM);
				LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
				mgr.refresh();
				PictureViewPager pager = pagerRef.get();
				if ( pager != null ) {
					// This runs on a background thread. The success message goes through the weak
					// handler, which takes the file from the list and refreshes the pager or goes
					// home.
					pager.weakHandler.obtainMessage(SUCCESS_MOVE_TO_PRIVATE_ALBUM,
							classifyItems.get(0).getPath()).sendToTarget();
				}
			}
		}
	}

	/**
	 * Created during field setup, so it runs on the activity's main thread. Message 26 starts the
	 * unhide in the background, and message 27 shows the result of an unhide or delete and updates
	 * the list and pager.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 26:
				// move to system gallery
				AsyncExecutor.runInBackground(new Runnable() {
					@Override
					public void run() {
						LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry
								.getManager("mgr_local_privacy");
						// Unhide results are reduced to shared codes: null, "-1" and "-2" become
						// "2", a failure with no removal. "0" on an image records its folder and
						// path in HIDE_IMAGE_URI and becomes "3" with removal; "0" on a video
						// becomes "3" but keeps the path. "4" stays "4". Any other value is taken
						// as the new file path, added to the media store by type, and the old path
						// is removed.
						mgr.prepareUnhide();
						String unhideRes = "";
						String removedPath = null;
						String pathStr = filePaths.get(currentPosition);
						File asset = new File(pathStr);
						long size = asset.length();
						int type = TYPE_NORMAL;

						if (pathStr.endsWith(".leotmv")
								|| pathStr.endsWith(".xtmv")) {
							unhideRes = LocalPrivacyManager.unhideVideo(pathStr);
							type = TYPE_VIDEO;
						} else {
							unhideRes = mgr.unhideImage(pathStr);
						}

						if (unhideRes == null) {
							unhideRes = "2";
						} else if ("-1".equals(unhideRes)
								|| "-2".equals(unhideRes)) {
							unhideRes = "2";
						} else if ("0".equals(unhideRes)) {
							if (type == TYPE_NORMAL) {
								String dirPath = FileUtil.getParentPath(pathStr);
								ContentValues values = new ContentValues();
								values.put("image_dir", dirPath);
								values.put("image_path", pathStr);
								try {
									// Errors from this insert are ignored, and the result still
									// counts as done.
									getContentResolver().insert(
											AppConstants.HIDE_IMAGE_URI,
											values);
								} catch (Exception e) {
								}
								unhideRes = "3";
								removedPath = pathStr;
							} else {
								unhideRes = "3";
							}
						} else if ("4".equals(unhideRes)) {
							unhideRes = "4";
						} else {
							removedPath = pathStr;
							if (type != TYPE_NORMAL) {
								FileUtil.addVideoToMediaStore(unhideRes, PictureViewPager.this);
							} else {
								FileUtil.addImageToMediaStore(unhideRes, PictureViewPager.this);
							}
							FileUtil.removeFromMediaStore(pathStr, PictureViewPager.this);
							unhideRes = "3";
						}

						//*注意这里不能直接对ui层面进行操作*
						if ( PictureViewPager.this.handler != null ) {
							Message msg = new Message();
							msg.obj = unhideRes;
							msg.what = 27;
							msg.getData().putString("removed", removedPath);
							PictureViewPager.this.handler.sendMessage(msg);
						}
					}
				});
				break;
			case 27:
				String unhideRes = (String)msg.obj;
				// "4" opens the storage dialog with only a right button whose listener does
				// nothing, so it just closes.
				if ("4".equals(unhideRes)) {
					String title = getString(R.string.image_hide_memery_insuficient_dialog_title);
					String info = getString(R.string.image_unhide_memery_insuficient_dialog_content);
					String sure = getString(R.string.image_hide_memery_insuficient_dialog_button);
					float width = getResources().getDimension(R.dimen.memery_dialog_button_width);
					float height = getResources().getDimension(R.dimen.memery_dialog_button_height);
					if (memoryDialog == null)
						memoryDialog = new ConfirmDialog(PictureViewPager.this);
					final ConfirmDialog.ActionDialogListener l = new ConfirmDialog.ActionDialogListener() {

						@Override
						public void onClick(int which) {
						}
					};
					memoryDialog.setListener(l);
					memoryDialog.setCanceledOnTouchOutside(false);
					memoryDialog.setTitle(title);
					memoryDialog.setSubtitle(info);
					memoryDialog.hideLeftButton(true);
					memoryDialog.setRightButtonText(sure);
					memoryDialog.setRightRippleSize(width, height);
					memoryDialog.show();
				} else if ("-1".equals(unhideRes) || "-2".equals(unhideRes)
						|| "2".equals(unhideRes)) {
					// unhide failed: no toast
				} else {
					Toast.makeText(PictureViewPager.this, R.string.unhide_finished, Toast.LENGTH_SHORT).show();
				}
				// The file that left the vault leaves the list here, right before the pager is told.
				removePath(msg.getData().getString("removed"));
				// When the list becomes empty, HomeActivity opens unless the viewer came from the
				// intruder screen.
				if (filePaths.size() == 0) {
					if (!fromIntruder) {
						Intent intent = new Intent(PictureViewPager.this, HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				} else {
					// Removing the last page leaves the index equal to the size, so it wraps to 0:
					// index 2 of 3 removed leaves 2 paths and shows the first.
					if (currentPosition == filePaths.size()) {
						currentPosition = 0;
					}
					adapter.notifyDataSetChanged();
					viewPager.setCurrentItem(currentPosition);
				}
				LocalPrivacyManager mgr = (LocalPrivacyManager) ManagerRegistry
						.getManager("mgr_local_privacy");
				// Refreshed after every 27 result, whether it succeeded or failed.
				mgr.refresh();
			default:
				break;
			}
		};
	};


}

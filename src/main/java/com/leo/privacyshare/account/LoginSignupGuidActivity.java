/*
 * Shows the entry screen for login and signup, cycling background images of "bases" behind email
 * login, signup and Facebook/Twitter login buttons. On create, a background task builds the base
 * list from a default entry plus saved JSON filtered to downloaded images. The main thread then
 * fills a ViewFlipper and starts a Handler loop that flips it and updates the name and code
 * labels. Social login goes from SnsManager's listener to AccountManager.snsLogin, whose result
 * returns to onLoginResult, which registers a push token, may open profile setup and finishes.
 * onDestroy stops the loader and the loop and recycles collected bitmaps.
 */
package com.leo.privacyshare.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.BaseMarker;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.AppConstants;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.account.protocol.BaseInfo;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.BaseJsonParser;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leomaster.mega.MegaSdk;
import com.leomaster.mega.SnsAccount;
import com.leomaster.mega.SnsException;
import com.leomaster.mega.SnsManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginSignupGuidActivity extends BaseActivity implements View.OnClickListener, AccountManager.LoginCallback {

	/**
	 * Holds one ImageView per entry in bases, added in the same order, so getDisplayedChild() is
	 * also a valid index into bases.
	 */
	ViewFlipper flipper;

	TextView baseName;
	TextView baseCode;

	/**
	 * Filled on an IO thread by initBases and read on the main thread afterwards; once filled, its
	 * first entry is the default base with an empty background URL.
	 */
	List<BaseInfo> bases = new ArrayList<>();
	/**
	 * Collects bitmaps delivered by the image loader so onDestroy can recycle them; onDestroy sets
	 * it to null, which late load callbacks check before adding.
	 */
	List<Bitmap> bitmaps = new ArrayList<>();

	/**
	 * Counts label updates; labels read bases at flipIndex modulo the list size, so it can grow
	 * without bound.
	 */
	int flipIndex = 0;

	/**
	 * Message what-code 1 drives the flip loop; onDestroy removes it by that code.
	 */
	ActivityHandler handler = new ActivityHandler(this);
	private Subscription basesSubscription;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_signup);
		findViewById(R.id.sign_up_button).setOnClickListener(this);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.facebook_login_iv).setOnClickListener(this);
		findViewById(R.id.twitter_login_iv).setOnClickListener(this);
		baseName = (TextView) findViewById(R.id.base_name_tv);
		baseCode = (TextView) findViewById(R.id.base_code_tv);
		flipper = (ViewFlipper) findViewById(R.id.bg_flipper);
		rootView = (RelativeLayout) findViewById(R.id.root_view);
		loadingView = findViewById(R.id.loading_layout);
		// Load the base list in the background, then build the flipper on the main thread
		basesSubscription = Observable.create(new Observable.OnSubscribe<LoginSignupGuidActivity>() {
			@Override
			public final void call(Subscriber<? super LoginSignupGuidActivity> subscriber) {
				// Runs on the IO scheduler, so bases is written off the main thread before onNext
				// hands the activity to setupFlipper.
				initBases(LoginSignupGuidActivity.this);
				subscriber.onNext(LoginSignupGuidActivity.this);
				subscriber.onCompleted();
			}})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<LoginSignupGuidActivity>() {
					@Override
					public final void onCompleted() {
					}

					@Override
					public final void onError(Throwable e) {

					}

					@Override
					public final void onNext(LoginSignupGuidActivity activity) {
						setupFlipper(activity);
					}
				});
		snsManager = MegaSdk.getSnsManager();
		// The listener must be in place before onClick can start an SNS login, since results
		// arrive only through it.
		snsManager.setListener(snsListener);
		Analytics.track("lgn_shw");
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.zoomfinishout);
	}

	@Override
	protected void onDestroy() {
		// Stops the base loading and the flip loop before teardown, so neither touches views or
		// the list after they are released.
		basesSubscription.unsubscribe();
		handler.removeMessages(1);
		super.onDestroy();
		// Recycling happens after super.onDestroy; nulling the list afterwards makes any later
		// onLoadingComplete skip adding.
		for (Bitmap bitmap : bitmaps) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		bitmaps.clear();
		bitmaps = null;
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sign_up_button:
				// bases stays empty until the background load has run, so these buttons do nothing
				// before then; afterwards it always holds at least the default entry.
				if(bases.size()!=0) {
					Intent intent = new Intent(this, SignupActivity.class);
					// Passes the background URL of the base currently on screen, which is empty
					// for the default base.
					intent.putExtra("bg", bases.get(flipper.getDisplayedChild()).getBgUrl());
					startActivityForResult(intent, 10002);
					Analytics.track("lgn_reg_cnts");
				}
				break;
			case R.id.login_button:
				if(bases.size()!=0) {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("bg", bases.get(flipper.getDisplayedChild()).getBgUrl());
					startActivityForResult(intent, 10001);
					Analytics.track("lgn_lgn_cnts");
				}
				break;
			case R.id.facebook_login_iv:
				if (!NetworkUtil.isConnected()) {
					ToastUtil.show(R.string.network_error);
					break;
				}
				Analytics.track("lgn_fb");
				showLoading();
				((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
				snsManager.login(SnsManager.SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK);
				break;
			case R.id.twitter_login_iv:
				if (!NetworkUtil.isConnected()) {
					ToastUtil.show(R.string.network_error);
					break;
				}
				Analytics.track("lgn_tw");
				showLoading();
				((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
				snsManager.login(SnsManager.SnsType.LEO_MEGA_SNS_TYPE_TWITTER);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the two requests started in onClick are checked, and the result code is ignored:
		// the screen closes solely when AccountManager reports a logged-in account, so backing out
		// leaves it open.
		if (requestCode == 10001 || requestCode == 10002) {
			if (AccountManager.getInstance().isLoggedIn()) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Subscription chatSubscription;

	/**
	 * Runs on the main thread after initBases. Each base gets an ImageView showing login_bg; a
	 * non-empty URL is loaded through ImageLoader, and a failed load falls back to login_bg. The
	 * first label shows bases[0], flipIndex becomes 1 and the first flip comes after 1000 ms;
	 * later flips come every 6000 ms from ActivityHandler.
	 */
	static void setupFlipper(LoginSignupGuidActivity activity) {
		activity.flipper.setInAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.flipper_in));
		activity.flipper.setOutAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.flipper_out));

		for (BaseInfo baseInfo : activity.bases) {
			final ImageView view = new ImageView(activity.getApplicationContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageResource(R.drawable.login_bg);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (!TextUtils.isEmpty(baseInfo.getBgUrl())) {
				ImageLoader.getInstance().displayImage(baseInfo.getBgUrl(), view, new ImageLoadListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view1) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view1, FailReason failReason) {
						Logger.e("Login", "error++++++++++++++++++++++++++");
						view.setImageResource(R.drawable.login_bg);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view1, Bitmap bitmap) {
						view.setImageBitmap(bitmap);
						// bitmaps is null once onDestroy has run, and a load may finish after
						// that.
						if (activity.bitmaps != null) {
							activity.bitmaps.add(bitmap);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view1) {

					}
				});
				activity.flipper.addView(view);
			} else {
				view.setImageResource(R.drawable.login_bg);
				activity.flipper.addView(view);
			}
		}

		// With only the default base there is one child, so the labels are left as laid out and no
		// flip loop starts.
		if (activity.flipper.getChildCount() > 1) {
			activity.baseName.setText(activity.getString(R.string.from_base, activity.bases.get(activity.flipIndex).getName()));
			activity.baseCode.setText(activity.getString(R.string.base_code, activity.bases.get(activity.flipIndex).getCode()));
			activity.flipIndex++;
			activity.handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	static void initBases(LoginSignupGuidActivity activity) {
		BaseInfo baseInfo = new BaseInfo();
		baseInfo.setName(activity.getString(R.string.default_base_name));
		baseInfo.setCode(activity.getString(R.string.default_base_code));
		baseInfo.setBgUrl("");
		activity.bases.add(baseInfo);
		String basesData = AppSettings.getInstance().getBasesJson();
		if (!TextUtils.isEmpty(basesData)) {
			try {
				List<BaseInfo> datas = BaseJsonParser.parseBases(new JSONArray(basesData));
				File[] files = new File(AppConstants.LOGIN_IMAGE_PATH).listFiles();
				if (files != null) {
					// Equal counts are taken to mean every image is present, and file names are
					// not compared in this branch.
					if (datas.size() == files.length) {
						for (BaseInfo base: datas) {
							// lastIndexOf returns -1 when there is no slash, so the whole URL is
							// used as the file name.
							String name = base.getBgUrl().substring(base.getBgUrl().lastIndexOf("/") + 1);
							Logger.debug("login", "path = " + AppConstants.LOGIN_IMAGE_PATH + "/" + name);
							base.setBgUrl("file://" + AppConstants.LOGIN_IMAGE_PATH + "/" + name);
						}
						activity.bases.addAll(datas);
					} else {
						// Keep only the bases whose background image has been downloaded
						List<String> names = new ArrayList<>();
						for (File file : files) {
							names.add(file.getName());
						}
						for (BaseInfo base : datas) {
							String name = base.getBgUrl().substring(base.getBgUrl().lastIndexOf("/") + 1);
							if (names.contains(name)) {
								Logger.debug("login", "path = " + AppConstants.LOGIN_IMAGE_PATH + "/" + name);
								base.setBgUrl("file://" + AppConstants.LOGIN_IMAGE_PATH + "/" + name);
								activity.bases.add(base);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the activity weakly so queued delayed messages do not keep it alive. Each message
	 * advances the flipper, updates the labels and posts the next message 6000 ms later, so the
	 * loop runs until onDestroy removes message 1.
	 */
	private static final class ActivityHandler extends Handler {
		private final WeakReference<LoginSignupGuidActivity> activityRef;

		public ActivityHandler(LoginSignupGuidActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			LoginSignupGuidActivity activity = activityRef.get();
			if (activity != null) {
				activity.flipper.showNext();
				// The modulo keeps the index in range; with 3 bases, flipIndex 1, 2, 3, 4 reads
				// entries 1, 2, 0, 1, matching the flipper wrapping back to its first child.
				activity.baseName.setText(activity.getString(R.string.from_base, activity.bases.get(activity.flipIndex % activity.bases.size()).getName()));
				activity.baseCode.setText(activity.getString(R.string.base_code, activity.bases.get(activity.flipIndex % activity.bases.size()).getCode()));
				activity.flipIndex++;
				activity.handler.sendEmptyMessageDelayed(1, 6000);
			}
		}
	}

	/**
	 * A status of 200 with success completes the login. A status of 200 without success shows a
	 * specific toast only for the two listed error codes; other codes just hide the loading view.
	 * Any other status is shown as a network error. loginMethod, set by snsListener, tags the
	 * analytics events.
	 */
	@Override
	public void onLoginResult(int status, boolean success, String errorCode) {
		if (status == 200) {
			if (success) {
				Analytics.track("lgn_lgn_success", loginMethod);
				AccountManager.getInstance().onLoginSucceeded();
				RxBus.getInstance().post(new BaseMarker());
				Logger.debug("mm", "account = " + AccountManager.getInstance().getUserInfo());
				String token = "";
				// The token stays empty unless Play services report SUCCESS, and the empty token
				// is still sent to registerToken.
				switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext())) {
					case ConnectionResult.SUCCESS:
						token = FirebaseInstanceId.getInstance().getToken();
						break;
				}
				// Every terminal path routes to onCompleted, which unsubscribes; the registration
				// result is otherwise unused, and finish() below does not wait for it.
				chatSubscription = MessageApi.Instance.registerToken(token, new XbaseSubscriber<OkJson<String>>() {
					@Override
					public final void onCompleted() {
						if (chatSubscription != null && !chatSubscription.isUnsubscribed()) {
							chatSubscription.unsubscribe();
						}
					}

					@Override
					public final void onError(Throwable e) {
      					onCompleted();
					}

					@Override
					public final void onNext(OkJson<String> result) {
						onCompleted();
					}
				});
				// An account without a nickname is sent to profile setup before this screen
				// closes.
				if (TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getNickName())) {
					startActivity(new Intent(this, UserInfoActivity.class));
				}
				finish();
			} else {
				hideLoading();
				Analytics.track("lgn_lgn_fail", loginMethod);
				if ("461".equals(errorCode)) {
					Toast.makeText(this, getString(R.string.login_user_exit), Toast.LENGTH_SHORT).show();
				} else if ("462".equals(errorCode)) {
					Toast.makeText(this, getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			hideLoading();
			Toast.makeText(this, getString(R.string.login_network_error), Toast.LENGTH_SHORT).show();
			Analytics.track("lgn_lgn_fail", loginMethod);
		}
	}

	/**
	 * Receives the result of a Facebook or Twitter sign-in.
	 */
	private SnsManager.SnsListener snsListener = new SnsManager.SnsListener() {
		// Only starts the backend login; its outcome arrives in onLoginResult through this
		// activity's LoginCallback.
		@Override
		public final void onSuccess(final SnsAccount item) {
			switch (item.getType()) {
				case LEO_MEGA_SNS_TYPE_FACEBOOK:
					// The stored login type is 1 for Facebook and 2 for Twitter, and loginMethod
					// is set before snsLogin so the analytics in onLoginResult carry it.
					AppSettings.getInstance().setSnsLoginType(1);
					Analytics.track("lgn_fb_suc");
					loginMethod = "fb";
					Logger.debug("Login", "facebook = " + item.toString());
					AccountManager.getInstance().snsLogin(item.getUser().getId(), "fb", item.getToken(), item.getUser().getName(), item.getUser().getAvatarUrl(), LoginSignupGuidActivity.this);
					break;
				case LEO_MEGA_SNS_TYPE_TWITTER:
					AppSettings.getInstance().setSnsLoginType(2);
					Analytics.track("lgn_tw_suc");
					loginMethod = "tw";
					Logger.debug("Login", "twitter = " + item.toString());
					AccountManager.getInstance().snsLogin(item.getUser().getId(), "tw", item.getToken(), item.getUser().getName(), item.getUser().getAvatarUrl(), LoginSignupGuidActivity.this);
					break;
			}
		}

		@Override
		public final void onError(final SnsAccount item, SnsException error) {
			// Any other account type tracks nothing but still hides the loading view and shows the
			// failure toast.
			switch (item.getType()) {
				case LEO_MEGA_SNS_TYPE_FACEBOOK:
					Analytics.track("lgn_fb_fail");
					break;
				case LEO_MEGA_SNS_TYPE_TWITTER:
					Analytics.track("lgn_tw_fail");
					break;
			}
			// Loading-view changes are posted with runOnUiThread before touching views.
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					hideLoading();
					ToastUtil.show(R.string.login_fail);
				}
			});
			Logger.debug("leo", error.getMessage() + "   " + item.toString());
		}

		@Override
		public final void onCancel() {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					hideLoading();
				}
			});
		}
	};

	private SnsManager snsManager;
	/**
	 * Empty until an SNS login succeeds, so email-based flows never set it here.
	 */
	private String loginMethod = "";

	private RelativeLayout rootView;

	private View loadingView;

	/**
	 * The first call inflates page_loading into rootView when no loading view exists yet; later
	 * calls re-attach the kept view only if it is detached, so repeated calls never add it twice.
	 */
	private void showLoading() {
		if (loadingView == null) {
			loadingView = LayoutInflater.from(this).inflate(R.layout.page_loading, rootView, true).findViewById(R.id.loading_layout);
		} else {
			if (loadingView.getParent() == null) {
				rootView.addView(loadingView);
			}
		}
	}

	/**
	 * Detaches the view only when rootView is its parent and keeps the reference so showLoading
	 * can re-add it.
	 */
	private void hideLoading() {
		if (loadingView != null) {
			if (loadingView.getParent() == rootView) {
				rootView.removeView(loadingView);
			}
		}
	}
}

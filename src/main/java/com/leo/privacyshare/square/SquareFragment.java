/*
 * Shows the square screen: a list of shared bases fetched for the saved country code, optionally
 * headed by a grid of categories and a banner ad, with pull-to-refresh and a retry button on a
 * network error. onViewCreated sets up ImageLoader, binds SquareListAdapter to the bases list and
 * starts the first load. A country result arriving on RxBus triggers another load when the saved
 * country differs from the one last returned. loadData and onRefresh both fill the same bases list
 * and classifies field and add the category header at most once, but only loadData sets up the
 * banner and shows the error view. The three Rx subscriptions are released in onDetach.
 */
package com.leo.privacyshare.square;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.ad.model.AdItem;
import com.leo.ad.loader.AdLoader;
import com.leo.ad.loader.AdLoaderFactory;
import com.leo.bus.RxBus;
import com.leo.bus.model.ResultIntentHolder;
import com.leo.imageloader.ImageConfig;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.config.ImageLoaderConfigBuilder;
import com.leo.imageloader.core.BitmapDisplayer;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.leo.basesecret.R;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.ClassifyBean;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SquareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    private static final String TAG = SquareFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TextView findCodeView,baseCodeView;
    private RelativeLayout networkErrorView,errorOptionView;
    private SquareListAdapter adapter;
    /**
     * Shared with the adapter, so both load paths clear and refill it in place instead of
     * replacing it.
     */
    private ArrayList<MyBaseBean> bases = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private HomeActivity homeActivity;

    /**
     * Country code returned by the last successful response, empty before one arrives or when the
     * server sends none; changeCountry compares the saved setting against it.
     */
    private String country = "";
    /**
     * Set while a pull-to-refresh request is pending and reset in both its onNext and onError, so
     * further swipes meanwhile start no second request.
     */
    private boolean refreshing = false;
    RelativeLayout adContainer;
    AdLoader adLoader;
    private GridView classifyView;
    private Subscription countrySubscription, loadSubscription, refreshSubscription;
    /**
     * Replaced by the response's list rather than refilled; classifyAdapter reads this field on
     * every call, so it picks up the new list after notifyDataSetChanged.
     */
    private List<ClassifyBean> classifies = new ArrayList<>();
    private BaseAdapter classifyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return classifies.size();
        }

        @Override
        public Object getItem(int position) {
            return classifies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassifyViewHolder viewholder;
            // A recycled cell keeps its holder in its tag, so inflating, sizing and view lookup
            // happen only for a new cell.
            if (null == convertView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classify,null);
                // Three cells share the screen width less 20dp: on a 1080px-wide screen at 3
                // pixels per dp, each is (1080 - 60) / 3 = 340px wide, and 80dp gives 240px high.
                int gridWidth = (getResources().getDisplayMetrics().widthPixels-AppUtil.dpToPx(parent.getContext(),20))/3;
                int gridHeight = AppUtil.dpToPx(parent.getContext(),80);
                convertView.setLayoutParams(new AbsListView.LayoutParams(gridWidth, gridHeight));
                viewholder = new ClassifyViewHolder(convertView);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ClassifyViewHolder) convertView.getTag();
            }

            final ClassifyBean bean = classifies.get(position);
            // A category with an empty name shows only its icon, hiding both name and divider; the
            // other branch shows them again in case a recycled cell had hidden them.
            if (!TextUtils.isEmpty(bean.getmClassifyName())) {
                viewholder.nameText.setText(bean.getmClassifyName());
                viewholder.divider.setVisibility(View.VISIBLE);
                viewholder.nameText.setVisibility(View.VISIBLE);
            } else {
                viewholder.divider.setVisibility(View.GONE);
                viewholder.nameText.setVisibility(View.GONE);
            }
            final String url = bean.getmClassifyUrl();
            Logger.debug(TAG,"url = "+url);
            final GifImageView icon = viewholder.gifIcon;
            // The url tag lets the callbacks below drop a result once this recycled cell has moved
            // to another category; the placeholder covers the gap until then.
            icon.setTag(url);
            icon.setImageResource(R.drawable.photo_bg_loading);
            // The request size is the cell size fixed when the cell was inflated.
            ImageLoader.getInstance().loadImage(url, new ImageSize(convertView.getLayoutParams().width, convertView.getLayoutParams().height), ImageOptions.createPlainOptions(), new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                    icon.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                @Override
                public void onLoadingFailed(String url, View view, FailReason reason) {
                    if (url.equals(icon.getTag())){
                        icon.setImageResource(R.drawable.photo_bg_loading);
                        icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }

                @Override
                public void onLoadingComplete(final String url, View view, Bitmap loadedImage) {
                    // Set before the tag check, so a stale result still changes the scale type of
                    // the reused cell.
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (url.equals(icon.getTag())){
                        // The file cached on disk for this url decides between GIF and still
                        // image; if it is missing or not a GIF, the decoded bitmap is shown.
                        final File gifFile = ImageLoader.getInstance().getDiskCache().get(url);
                        if (gifFile != null){
                            if(FileUtil.isGif(gifFile.getAbsolutePath())){
                                // decode the gif off the main thread, then show it
                                Observable.fromCallable(new Callable<GifDrawable>() {
                                    @Override
                                    public GifDrawable call() {
                                        return GifLoader.load(gifFile);
                                    }
                                }).subscribeOn(Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .subscribe(new Action1<GifDrawable>() {
                                       @Override
                                       public void call(GifDrawable drawable) {
                                           if (drawable != null){
                                               icon.setImageDrawable(drawable);
                                           }
                                       }
                                   });
                                // Skips setImageBitmap, so the cell keeps its placeholder until
                                // the decoded GIF arrives; a null decode leaves the placeholder in
                                // place.
                                return;
                            }
                        }
                        icon.setImageBitmap(loadedImage);
                    }
                }
                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracks the tap with the category name, then opens BaseClassifyActivity with
                    // that name and the category as extras.
                    Analytics.track("dis_classify_clk", bean.getmClassifyName());
                    Intent intent = new Intent(getActivity(), BaseClassifyActivity.class);
                    intent.putExtra("extra_classify_name", bean.getmClassifyName());
                    intent.putExtra("extra_category", bean.getmCategory());
                    startActivity(intent);
                }
            });
            return convertView;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity or this cast throws; it serves as the context for the
        // image loader and the list below.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.act_square_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        findCodeView = (TextView) view.findViewById(R.id.find_code);
        baseCodeView = (TextView) view.findViewById(R.id.tv_base);
        networkErrorView = (RelativeLayout) view.findViewById(R.id.network_error);
        errorOptionView = (RelativeLayout) view.findViewById(R.id.error_option);
        errorOptionView.setOnClickListener(this);
        findCodeView.setOnClickListener(this);
        baseCodeView.setOnClickListener(this);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Default display options show the loading drawable and allow both memory and disk
        // caching.
        com.leo.imageloader.AppSettings displayOptions = new com.leo.imageloader.AppSettings.Builder()
                .setLoadingRes(
                        R.drawable.photo_bg_loading).setSkipMemoryCache(false).setDiskCache(true).build();
        // The shared ImageLoader is initialised here, before the adapter is bound and any
        // thumbnail is requested; three loader threads serve requests from a last-in-first-out
        // queue.
        ImageConfig imageConfig = new ImageLoaderConfigBuilder(homeActivity).defaultDisplayOptions(displayOptions).threadPoolSize(3).denyCacheMultipleSizes()
                .displayer(new BitmapDisplayer())
                .queueType(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(imageConfig);
        LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SquareListAdapter(homeActivity,bases);
        recyclerView.setAdapter(adapter);
        // The first load runs with whatever country code is saved, which may be empty.
        loadData();
        // A country chosen in the settings (its result posted on the bus) reloads the square.
        countrySubscription = RxBus.getInstance().observe(ResultIntentHolder.class).subscribe(new Action1<ResultIntentHolder>() {
            @Override
            public void call(ResultIntentHolder holder) {
                changeCountry();
            }
        });
    }

    public void changeCountry(){
        // Reloads only when the saved code differs from the server's last one: with country US and
        // a saved US nothing happens, while a saved DE starts a new load.
        if (!country.equals(AppSettings.getInstance().getCountryCode())){
            loadData();
        }
    }

    private void loadData(){
        // Hides an error view that a previous failed load may have left showing.
        networkErrorView.setVisibility(View.GONE);
        loadSubscription = SquareApi.getInstance().loadSquareData(AppSettings.getInstance().getCountryCode(),new XbaseSubscriber<OkJson<SquareDataResponse>>(){
            @Override
            public void onNext(OkJson<SquareDataResponse> response) {
                super.onNext(response);
                if (response.ok){
                    // A response without bases keeps the current list instead of emptying it.
                    if (response.data.mBases != null && !response.data.mBases.isEmpty()){
                        bases.clear();
                        bases.addAll(response.data.mBases);
                    }
                    country = response.data.mCountry;
                    if (country == null) country = "";
                    // When no country is saved yet, the server's code is stored with its English
                    // name, so a code DE is saved as Germany together with DE.
                    if (TextUtils.isEmpty(AppSettings.getInstance().getCountryCode()))
                        AppSettings.getInstance().setCountry(new Locale("", country).getDisplayCountry(Locale.ENGLISH), country);
                    adapter.notifyDataSetChanged();
                    // Shows again the list container that a failed load hides, and stops any
                    // refresh spinner.
                    swipeRefresh.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                    // The category header is added once, when a response first carries at least
                    // one category; later responses refresh its grid.
                    if (response.data.mCateGories != null && response.data.mCateGories.size()>0){
                        classifies = response.data.mCateGories;
                        if (classifyView == null) {
                            classifyView = (GridView) LayoutInflater.from(getActivity()).inflate(R.layout.square_classify_layout,null);
                            classifyView.setAdapter(classifyAdapter);
                            adapter.addHeaderView(classifyView);
                        }
                        classifyAdapter.notifyDataSetChanged();
                    }
                    // The banner is set up once, only when this setting equals 1.
                    if (adContainer == null && PrefsUtil.getIntOrOne("ad.discovery.banner") == 1){
                        // Built with the application context and given a 6dp padding, then added
                        // to the adapter before the ad loader starts.
                        adContainer= (RelativeLayout) View.inflate(getActivity().getApplicationContext(), R.layout.item_ad_container,null);
                        adContainer.setBackgroundColor(getResources().getColor(R.color.chat_message_bg));
                        int padding = AppUtil.dpToPx(getActivity().getApplicationContext(),6);
                        adContainer.setPadding(padding,padding,padding,padding);
                        adapter.addAdView(adContainer);
                        adLoader = AdLoaderFactory.create(3);
                        adLoader.setListener(new AdLoader.AdLoadListener() {
                            @Override
                            public void gotAd(ViewGroup adContainer, List<AdItem> adItems) {
                                adContainer.setVisibility(View.VISIBLE);
                                adContainer.removeAllViews();
                                AppUtil.setMediaViewSize(getActivity(), adItems.get(0).getAdView(), adContainer);
                                adContainer.addView(adItems.get(0).getAdView(), new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            }

                            @Override
                            public void failed() {
                                // A failed ad hides the slot.
                                adContainer.setVisibility(View.GONE);
                            }
                        });
                        adLoader.load();
                    }
                }else{
                    // A response that is not ok swaps the list for the error view, whose retry
                    // option calls loadData again.
                    networkErrorView.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                    Analytics.track("dis_fail");
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A transport error shows the same error view as a response that is not ok, but is
                // not tracked.
                swipeRefresh.setVisibility(View.GONE);
                networkErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // skipNextLock is called before leaving the app. With the Facebook app installed, the page
        // opens through that app's own handler; otherwise its web address goes to a browser.
        // Either way, a failure to start is logged and not rethrown.
        if (v.getId() == R.id.find_code){
            ((LockManager) ManagerRegistry.getManager("mgr_lock")).skipNextLock();
            if (AppUtil.isPackageInstalled(getActivity(),"com.facebook.katana")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/1000000000000000"));
                intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.IntentUriHandler"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.e(TAG,"jumpFacebook appInstalled start error: "+e);
                }
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/example-page-1000000000000000/"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.e(TAG,"jumpFacebook not appInstalled start error: "+e);
                }
            }
            Analytics.track("dis_findcode");
        }else if (v.getId() == R.id.tv_base){
            startActivity(new Intent(getActivity(), InputBaseCodeActivity.class));
            // The custom transition is applied right after startActivity so that it covers this
            // switch.
            getActivity().overridePendingTransition(R.anim.activity_anim_in,R.anim.activity_anim_out);
            Analytics.track("dis_code");
        }else if (v.getId() == R.id.error_option){
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // Unlike loadData, a refresh leaves the error view and banner alone; on failure it only
        // stops the spinner and, for a response that is not ok, tracks the event.
        if (!refreshing){
            refreshing = true;
            Analytics.track("dis_refresh");
            refreshSubscription = SquareApi.getInstance().loadSquareData(AppSettings.getInstance().getCountryCode(),new XbaseSubscriber<OkJson<SquareDataResponse>>(){
                @Override
                public void onNext(OkJson<SquareDataResponse> response) {
                    super.onNext(response);
                    // The spinner and the guard are reset first, whatever the response says.
                    swipeRefresh.setRefreshing(false);
                    refreshing = false;
                    if (response.ok){
                        if (response.data.mBases != null && !response.data.mBases.isEmpty()){
                            bases.clear();
                            bases.addAll(response.data.mBases);
                        }
                        country = response.data.mCountry;
                        if (country == null) country = "";
                        if (TextUtils.isEmpty(AppSettings.getInstance().getCountryCode()))
                            AppSettings.getInstance().setCountry(new Locale("", country).getDisplayCountry(Locale.ENGLISH), country);
                        adapter.notifyDataSetChanged();
                        swipeRefresh.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        if (response.data.mCateGories != null && response.data.mCateGories.size() >0){
                            classifies = response.data.mCateGories;
                            if (classifyView == null) {
                                classifyView = (GridView) LayoutInflater.from(getActivity()).inflate(R.layout.square_classify_layout,null);
                                classifyView.setAdapter(classifyAdapter);
                                adapter.addHeaderView(classifyView);
                            }
                            classifyAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Analytics.track("dis_fail");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    refreshing = false;
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // adLoader is non-null only after a load set up the banner. A load still under way is
        // dropped, since its answer needs the activity.
        if (adLoader != null) adLoader.destroy();
        // Releases the bus, load and refresh subscriptions together so none of them reaches this
        // fragment's views after detach.
        RxBus.unsubscribeAll(countrySubscription, loadSubscription, refreshSubscription);
    }

    /**
     * Holds a grid cell's views and is stored as the cell's tag; it extends
     * RecyclerView.ViewHolder even though it serves a GridView adapter.
     */
    private final class ClassifyViewHolder extends RecyclerView.ViewHolder{
        GifImageView gifIcon;
        TextView nameText;
        View divider;
        public ClassifyViewHolder(View itemView) {
            super(itemView);
            gifIcon = (GifImageView) itemView.findViewById(R.id.classify_iv);
            nameText = (TextView) itemView.findViewById(R.id.classify_name_tv);
            divider = itemView.findViewById(R.id.line);
        }
    }
}

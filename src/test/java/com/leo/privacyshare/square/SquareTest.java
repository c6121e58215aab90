/*
 * Drives the discovery tab as a user sees it, under Robolectric. Each test creates public bases
 * through the network API under a chosen country header, then starts HomeActivity on that tab. It
 * then idles the main looper until the expected rows appear. The shared path runs through
 * publicBase, square, list and rows: create data, open the screen, lay the list out at full
 * height, and read its rows back as names. Other tests cover the offline error view, opening
 * categories, bases and code entry, changing the country, dropping answers after the activity is
 * destroyed, and the web view screen. login, upload, png, unique, app and waitFor come from the
 * static ViewerKit import.
 */
package com.leo.privacyshare.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.BaseParam;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The discovery tab, from the app's start, and the screens it opens, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {

    /** A new user's new public base in the country, holding a picture if asked; its name. */
    static String publicBase(String country, boolean picture) throws Exception {
        // Each base belongs to a freshly signed-in user with a unique address, so bases made by
        // different calls and tests do not get mixed up.
        login(unique("square") + "@example.com");
        Map<String, String> headers = XBaseHeader.Instance.getHeadersMap();
        // The country is sent as a request header on the create call, and the tests expect the
        // base to appear only in that country's listing.
        headers.put(XBaseHeader.COUNTRY, country);
        BaseParam param = new BaseParam();
        param.mName = unique("Square");
        param.mAuthPublic = true;
        // toBlocking().first() waits for the create call's answer, so the id can be used right
        // away for the upload.
        String id = XbaseRequestClient.Instance.getXBaseApiService().createBase(headers, param).toBlocking().first().data.id;
        if (picture) {
            // Only a base with a picture shows in the Pictures category; aCategoryOpensItsBases
            // checks that a base without one stays out.
            upload(id, png("a.png"), 0);
        }
        return param.mName;
    }

    /** The app started on the discovery tab with this country chosen. */
    static SquareFragment square(String name, String code) {
        // The stored country is set before the activity starts, so the tab's first load already
        // uses it.
        AppSettings.getInstance().setCountry(name, code);
        Intent intent = new Intent(app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_CHOOSE_TAB, HomeActivity.TAB_DISCOVERY);
        // setup() runs the activity through create, start and resume, so the tab's fragment is
        // attached in tab_container by the time it is looked up.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        return (SquareFragment) home.getSupportFragmentManager().findFragmentById(R.id.tab_container);
    }

    static RecyclerView list(View root) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Idling the main looper first lets posted adapter updates land before the list is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact layout 20000 pixels tall leaves room for every row, so the RecyclerView binds
        // them all as children and getChildCount covers the whole list, not just one screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The names of the bases listed under root, and "grid" for each category grid. */
    static List<String> rows(View root) {
        RecyclerView list = list(root);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.title);
            // A grid without a title view is recorded as "grid", a row with a title is recorded by
            // its text, and rows with neither are skipped.
            if (row instanceof GridView || title != null) {
                rows.add(title == null ? "grid" : title.getText().toString());
            }
        }
        return rows;
    }

    static void waitForRow(final View root, final String name) {
        // Each poll calls rows again, which idles the looper and lays the list out anew until the
        // name shows up.
        waitFor(() -> rows(root).contains(name));
    }

    static Intent next(Context activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch
        // in order.
        return shadowOf((Activity) activity).getNextStartedActivity();
    }

    @Test
    public void showsMyCountrysBasesAndCategoriesAndRefreshes() throws Exception {
        String mine = publicBase("NZ", true);
        String elsewhere = publicBase("IS", true);
        SquareFragment square = square("New Zealand", "NZ");
        waitForRow(square.getView(), mine);
        // Of two bases in different countries, only the one in the chosen country is listed.
        assertFalse(rows(square.getView()).contains(elsewhere));
        // The category grid is the list's first child, and its first cell is Pictures.
        GridView grid = (GridView) list(square.getView()).getChildAt(0);
        assertEquals("Pictures", ((TextView) grid.getChildAt(0).findViewById(R.id.classify_name_tv)).getText().toString());

        String added = publicBase("NZ", false);
        square.onRefresh();
        waitForRow(square.getView(), added);
        // A second refresh after the new base has appeared checks that refreshing replaces rows
        // rather than appending them: the grid stays only at index 0, and the newest base comes
        // right after it.
        square.onRefresh();
        // Waits for the pull-to-refresh spinner to stop before reading the rows.
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) square.getView().findViewById(R.id.swipe_container)).isRefreshing());
        List<String> rows = rows(square.getView());
        assertEquals(0, rows.lastIndexOf("grid"));
        assertEquals(added, rows.get(1));
    }

    @Test
    public void offlineShowsAnErrorViewWhoseRetryLoads() throws Exception {
        String mine = publicBase("NZ", true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the tab shows network_error and hides swipe_container; the
        // finally restores the saved network so a failed check does not leave later tests offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SquareFragment square;
        try {
            square = square("New Zealand", "NZ");
            final View error = square.getView().findViewById(R.id.network_error);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, square.getView().findViewById(R.id.swipe_container).getVisibility());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // Retry is pressed after the network is back; it loads the list and hides the error view.
        square.getView().findViewById(R.id.error_option).performClick();
        waitForRow(square.getView(), mine);
        assertEquals(View.GONE, square.getView().findViewById(R.id.network_error).getVisibility());
    }

    @Test
    public void aCategoryOpensItsBases() throws Exception {
        String pictured = publicBase("NZ", true);
        String empty = publicBase("NZ", false);
        SquareFragment square = square("New Zealand", "NZ");
        waitForRow(square.getView(), pictured);
        ((GridView) list(square.getView()).getChildAt(0)).getChildAt(0).performClick();
        Intent intent = next(square.getActivity());
        assertEquals(BaseClassifyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Pictures", intent.getStringExtra("extra_classify_name"));

        // Building the activity from the captured intent shows that category's list: the base with
        // a picture is in it, the base without one is not.
        BaseClassifyActivity classify = Robolectric.buildActivity(BaseClassifyActivity.class, intent).setup().get();
        View root = classify.getWindow().getDecorView();
        waitForRow(root, pictured);
        assertFalse(rows(root).contains(empty));
        assertEquals("Pictures", ((TextView) root.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aRowOpensTheBaseAndTheCodeBoxOpensCodeEntry() throws Exception {
        String mine = publicBase("NZ", true);
        SquareFragment square = square("New Zealand", "NZ");
        waitForRow(square.getView(), mine);
        RecyclerView list = list(square.getView());
        // Every row whose title matches is clicked, which starts the base detail screen with the
        // base in the baseInfo extra.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null && mine.equals(title.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        Intent intent = next(square.getActivity());
        assertEquals(BaseDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mine, ((MyBaseBean) intent.getSerializableExtra("baseInfo")).getShareBaseName());

        // The tv_base control starts code entry.
        square.getView().findViewById(R.id.tv_base).performClick();
        assertEquals(InputBaseCodeActivity.class.getName(), next(square.getActivity()).getComponent().getClassName());
    }

    @Test
    public void findCodeOpensTheFacebookAppOrTheBrowser() {
        SquareFragment square = square("New Zealand", "NZ");
        View findCode = square.getView().findViewById(R.id.find_code);
        // With no matching app installed, the click sends an implicit view intent with a web link;
        // once a package with the checked name is installed, the intent targets that package with
        // a page link.
        findCode.performClick();
        Intent browser = next(square.getActivity());
        assertNull(browser.getComponent());
        assertTrue(browser.getDataString().startsWith("https://www.facebook.com/"));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app().getPackageManager()).installPackage(facebook);
        findCode.performClick();
        Intent app = next(square.getActivity());
        assertEquals("com.facebook.katana", app.getComponent().getPackageName());
        assertTrue(app.getDataString().startsWith("fb://page/"));
    }

    @Test
    public void theServerCountryIsKeptAndAChosenCountryReloads() throws Exception {
        String iceland = publicBase("IS", true);
        String device = publicBase(java.util.Locale.getDefault().getCountry(), true);
        // An empty stored country leads to the device locale country's bases being shown, and that
        // code plus a non-empty name are saved in AppSettings.
        SquareFragment square = square("", "");
        waitForRow(square.getView(), device);
        assertEquals(java.util.Locale.getDefault().getCountry(), AppSettings.getInstance().getCountryCode());
        assertFalse(AppSettings.getInstance().getCountry().isEmpty());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click starts the country chooser for a result; the test saves the choice itself and
        // then returns RESULT_OK, after which the tab reloads showing Iceland's bases only.
        settings.findViewById(R.id.change_country_content).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(settings).getNextStartedActivityForResult();
        AppSettings.getInstance().setCountry("Iceland", "IS");
        shadowOf(settings).receiveResult(choose.intent, Activity.RESULT_OK, new Intent());
        waitForRow(square.getView(), iceland);
        assertFalse(rows(square.getView()).contains(device));
    }

    @Test
    public void anAnswerArrivingAfterTheTabIsGoneIsDropped() throws Exception {
        publicBase("NZ", true);
        TestScheduler server = new TestScheduler(); // holds the requests until triggered
        // Every Rx IO hop now goes through server, so the tab's load cannot complete before the
        // activity is destroyed; the reset in finally restores normal scheduling for later tests.
        RxJavaHooks.setOnIOScheduler(io -> server);
        try {
            AppSettings.getInstance().setCountry("New Zealand", "NZ");
            Intent intent = new Intent(app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_CHOOSE_TAB, HomeActivity.TAB_DISCOVERY);
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
            SquareFragment square = (SquareFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.tab_container);
            View error = square.getView().findViewById(R.id.network_error);
            // The activity is fully torn down before the held answer is released and the main
            // looper idled.
            home.pause().stop().destroy();
            server.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, error.getVisibility()); // not a failure of the detached tab's answer
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void theWebViewLoadsItsPageAndAnEmptyUrlCloses() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("WEBVIEW_URL", "example.com/page");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://example.com/page", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        intent.putExtra("WEBVIEW_URL", "");
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().isFinishing());
    }
}

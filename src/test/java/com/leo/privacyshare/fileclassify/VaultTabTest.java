/*
 * Drives the main screen's vault tab end to end under Robolectric: folder rows and counts,
 * creating, renaming and deleting folders, hiding phone photos and videos, a folder's grid, the
 * picture viewer and the Private Album lock. The Gallery provider stands in for MediaStore, so
 * files the tests write with album() are what the hide screens list, and files unhidden back to
 * the phone show up as new rows. Each test hides files through FileUtil, then builds HomeActivity
 * and polls with waitFor, which advances the main looper, until the UI catches up. Shared helpers
 * tap rows, menus, dialogs and popups by id. The busy helper runs main-thread tasks one at a time,
 * so the order of background and main-thread work can be checked.
 */
package com.leo.privacyshare.fileclassify;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.basesecret.R;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.addhide.*;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fragment.LockFragment;
import com.leo.privacyshare.manager.*;
import com.leo.privacyshare.ui.activity.*;
import com.leo.privacyshare.utils.*;
import com.leo.privacyshare.videoplayer.VideoPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static com.leo.privacyshare.base.ViewerKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vault tab from the main screen: folders, hiding, a folder's grid, the viewer, the lock. */
@RunWith(RobolectricTestRunner.class)
public class VaultTabTest {

    /** MediaStore for the test: the phone's photos and videos in a list. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so every Gallery instance, including the throwaway one album() inserts through,
         * shares one list; the copy-on-write list lets delete() remove rows while it iterates.
         */
        static final List<ContentValues> rows = new CopyOnWriteArrayList<>();
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Gives each row an increasing _id from nanoTime and returns the given URI unchanged, even
         * when it is null.
         */
        public Uri insert(Uri u, ContentValues v) { v.put("_id", System.nanoTime()); rows.add(v); return u; }
        /**
         * Removes every row whose _data equals the first selection argument, so a null or empty
         * argument array throws; it reports 1 whether or not a row matched.
         */
        public int delete(Uri u, String s, String[] a) {
            for (ContentValues r : rows) if (a[0].equals(r.getAsString("_data"))) rows.remove(r);
            return 1;
        }
        /**
         * Copies the requested columns out of each matching row; a column a row lacks comes back
         * as null.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (ContentValues r : rows) {
                // A URI whose path mentions "video" lists only video/ rows, and any other URI
                // lists only image/ rows.
                if (!r.getAsString("mime_type").startsWith(u.getPath().contains("video") ? "video" : "image")) continue;
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++) row[i] = r.get(p[i]);
                c.addRow(row);
            }
            // Only URIs whose path ends in "/media" get the cursor; any other path gets null, just
            // as if the table were missing.
            return u.getPath().endsWith("/media") ? c : null;
        }
        /**
         * The _data of the newest row, which is how the tests check that a file unhidden or copied
         * out came back into the gallery.
         */
        static String last() { return rows.get(rows.size() - 1).getAsString("_data"); }
    }

    /**
     * The managers are shared instances taken once per test object, so folders, records and lock
     * state carry over from test to test.
     */
    private final FileClassifyManager folders = FileClassifyManager.getInstance();
    private final LocalPrivacyManager vault = (LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy");
    private final LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
    /**
     * Kept so tearDown can take the last HomeActivity down through pause, stop and destroy.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * Registers the Gallery provider under the MediaStore authority before each test, so the app's
     * gallery queries reach it.
     */
    @Before
    public void setUp() { Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY); }

    @After
    public void tearDown() { if (controller != null) controller.pause().stop().destroy(); }

    /** A new phone album with these files in the gallery (".mp4" as videos). */
    private File album(String... names) throws Exception {
        // A fresh folder under DCIM on external storage; each file's content is its own name, so
        // no two files in a test have the same bytes.
        File dir = new File(Environment.getExternalStorageDirectory(), unique("DCIM/Album"));
        dir.mkdirs();
        for (String name : names) {
            ContentValues v = new ContentValues();
            // The _data column gets the full path that Files.write returns.
            v.put("_data", Files.write(new File(dir, name).toPath(), name.getBytes()).toString());
            v.put("mime_type", name.endsWith(".mp4") ? "video/mp4" : "image/png");
            new Gallery().insert(null, v);
        }
        return dir;
    }

    /** Hides a phone file into a folder as the hide screens do; returns the hidden path. */
    private String hidden(String folder, File file) {
        // Videos are copied with the ".xtmv" suffix and everything else with ".xtmi"; refresh()
        // then reloads the vault's records so records() sees the new file.
        String path = FileUtil.copyToHidden(app(), file.getPath(), file.getName().endsWith(".mp4") ? ".xtmv" : ".xtmi");
        FileUtil.hideToClassify(path, folder, app(), null);
        vault.refresh();
        return path;
    }

    /** Hidden file to its folder, as recorded. */
    private Map<String, String> records() {
        Map<String, String> records = new HashMap<>();
        // The trailing true is passed to fetchAssets as given; the map is only as full as the
        // callback has made it by the time this returns.
        vault.fetchAssets(all -> all.forEach(a -> records.put(a.getPath(), a.getClassifyName())), true);
        return records;
    }

    /**
     * Checks the condition up to 30 seconds, each round letting 100 ms of main-looper time pass
     * and sleeping 5 ms so background threads can run too.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * A 1080 by 4000 exact layout makes a RecyclerView or grid create and bind its child views;
     * without it getChildAt finds nothing to click.
     */
    private static <V extends View> V layout(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** A folder's row in the vault tab, or null. */
    private static View row(HomeActivity home, String name) {
        // Only rows already laid out as children are searched, so a folder below the 4000-pixel
        // height would come back as null.
        RecyclerView list = layout((RecyclerView) home.findViewById(R.id.classify_recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.classify_name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static String count(HomeActivity home, String name) {
        View row = row(home, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.file_count)).getText().toString();
    }

    /**
     * Runs HomeActivity through create, start and resume, and remembers its controller for
     * tearDown.
     */
    private HomeActivity home() { return (controller = Robolectric.buildActivity(HomeActivity.class).setup()).get(); }

    /** Taps a folder once it holds n files; returns its grid, laid out. */
    private ClassifyGidFragment open(HomeActivity home, String name, int n) throws Exception {
        // Waits until the row's count text equals n, which also means the folder's row exists.
        waitFor(() -> String.valueOf(n).equals(count(home, name)));
        row(home, name).performClick();
        ClassifyGidFragment grid = (ClassifyGidFragment) home.getSupportFragmentManager().findFragmentById(R.id.classify_grid);
        // Lets the main looper run the work the click posted before the grid is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        layout(grid.recyclerView);
        return grid;
    }

    /** Selects the grid's first file (entering edit mode) and opens "Move to". */
    private void moveFirst(ClassifyGidFragment grid, int target) {
        layout(grid.recyclerView);
        // A long click enters edit mode only the first time; in edit mode the following plain
        // click is what selects the first cell.
        if (!grid.isEditMode()) grid.recyclerView.getChildAt(0).performLongClick();
        grid.recyclerView.getChildAt(0).performClick();
        grid.getView().findViewById(R.id.move_to_button).performClick();
        // The popup is the one Move to opened; target is the id of its item, such as R.id.ablum or
        // R.id.system_gallery.
        popup(target).performClick();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Drains the started-activity queue up to the first intent for the given screen, dropping
        // any earlier ones; returns null when none matches.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /**
     * The right-hand button of the newest dialog is treated as its confirm button throughout these
     * tests.
     */
    private static void confirm() { ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_right_button).performClick(); }

    private static void edit(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_box)).setText(text);
        confirm();
    }

    /**
     * Picks a row of the newest dialog's list by position; the tests use 0 to rename, 1 to delete,
     * 2 to move to the Private Album and 3 to copy to the system gallery.
     */
    private static void menu(int item) { ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, item, item); }

    /**
     * Takes the newest popup window from the application's shadow, so only the latest popup opened
     * can be reached.
     */
    private static View popup(int id) { return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id); }

    @Test
    public void vaultTabShowsFoldersWithCountsAndOpensSettings() throws Exception {
        // The folder is added and its file hidden before HomeActivity starts, so the first load
        // already has to show the count "1".
        String name = unique("Trip");
        folders.addClassify(name, folders.getClassifyItems(), 2);
        hidden(name, png("a.png"));
        HomeActivity home = home();
        // The count view can exist before it is shown, so the wait also requires it to be visible.
        waitFor(() -> row(home, name) != null && row(home, name).findViewById(R.id.file_count).getVisibility() == View.VISIBLE);
        assertEquals("1", count(home, name));
        home.findViewById(R.id.setting_image).performClick();
        assertNotNull(started(home, SettingsActivity.class));
    }

    /**
     * The same input dialog is used three times in a row: a new name creates the folder, the same
     * name again gives the folder_exits toast, and a blank name gives folder_name_illegal.
     */
    @Test
    public void createRenameAndDeleteAFolder() throws Exception {
        HomeActivity home = home();
        String name = unique("New");
        home.findViewById(R.id.add_layout).performClick();
        popup(R.id.new_folder).performClick();
        edit(name);
        // A newly created folder is expected at index 2 of the folder names.
        assertEquals(name, folders.getFolderNames().get(2));
        edit(name);
        assertEquals(home.getString(R.string.folder_exits), ShadowToast.getTextOfLatestToast());
        edit(" ");
        assertEquals(home.getString(R.string.folder_name_illegal), ShadowToast.getTextOfLatestToast());

        // A long click on a row opens the folder menu; the rename waits for the row under the new
        // name before its delete is confirmed.
        row(home, name).performLongClick();
        menu(0);
        edit("Re" + name);
        waitFor(() -> row(home, "Re" + name) != null);
        row(home, "Re" + name).performLongClick();
        menu(1);
        confirm();
        assertFalse(folders.getFolderNames().contains("Re" + name));
    }

    @Test
    public void folderMenuMovesItsFilesToThePrivateAlbum() throws Exception {
        String name = unique("Menu");
        folders.addClassify(name, folders.getClassifyItems(), 2);
        String file = hidden(name, png("m.png"));
        HomeActivity home = home();
        waitFor(() -> "1".equals(count(home, name)));
        row(home, name).performLongClick();
        menu(2);
        // The white overlay is expected to be the last child of the activity's content view while
        // the move runs.
        ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals("the white loading overlay", Color.WHITE, ((ColorDrawable) overlay.getBackground()).getColor());
        // The move is done once the file's record names the Private Album and the overlay has been
        // taken off the screen.
        waitFor(() -> "Private Album".equals(records().get(file)) && overlay.getParent() == null);
    }

    /** Opens the album in its albums screen, selects all of it in the grid and hides it. */
    private Activity hide(Class<? extends Activity> albums, Class<? extends Activity> grid, File dir, String folder) throws Exception {
        // A null folder leaves the extra null, which is how the chooser case below gets no folder.
        Activity list = Robolectric.buildActivity(albums, new Intent().putExtra("classify_name", folder)).setup().get();
        ListView view = (ListView) list.findViewById(R.id.folder_list);
        // Folder list rows read like "Album1 (2)", the folder name with its file count in
        // brackets.
        String label = dir.getName() + " (" + dir.list().length + ")";
        List<String> rows = new ArrayList<>();
        // The list may fill in over several rounds, so rows are collected from where the last
        // round stopped until the album's label appears.
        waitFor(() -> {
            for (int i = rows.size(); i < view.getCount(); i++) rows.add((String) view.getItemAtPosition(i));
            return rows.contains(label);
        });
        view.performItemClick(null, rows.indexOf(label), 0);
        // The grid screen is built from the intent the list started, so it gets whatever extras
        // the list put in.
        Activity screen = Robolectric.buildActivity(grid, started(list, grid)).setup().get();
        // Tapping the tick selects every file, and tapping the bottom bar hides the selection.
        screen.findViewById(R.id.tv_option_image_content).performClick();
        screen.findViewById(R.id.bottom_bar).performClick();
        return screen;
    }

    @Test
    public void hidePhotosAndVideosFromThePhoneAlbums() throws Exception {
        String name = unique("Hid");
        folders.addClassify(name, folders.getClassifyItems(), 2);
        File photos = album("a.png", "b.png"), videos = album("v.mp4");
        // The method reference runs hide() at once and only then polls isFinishing on the screen
        // it returns.
        waitFor(hide(ImageFolderActivity.class, ImageGridActivity.class, photos, name)::isFinishing);
        waitFor(hide(VideoFolderActivity.class, VideoGridActivity.class, videos, name)::isFinishing);
        // Hiding removes the files from the phone and their rows from the gallery, and records all
        // three files, two photos and one video, under the folder.
        assertEquals(0, photos.list().length + videos.list().length);
        for (ContentValues r : Gallery.rows) assertFalse(r.getAsString("_data").startsWith(photos.getPath()));
        assertEquals(3, Collections.frequency(records().values(), name));

        // with no folder given, the album chooser hides them and answers 2003
        Activity grid = hide(ImageFolderActivity.class, ImageGridActivity.class, album("c.png"), null);
        Intent chooser = started(grid, ChooseClassifyActivity.class);
        // An extra_from of 1 marks the chooser as opened from the photo grid.
        assertEquals(1, chooser.getIntExtra("extra_from", 0));
        // Back from the chooser leaves the grid as it was
        ChooseClassifyActivity back = Robolectric.buildActivity(ChooseClassifyActivity.class, chooser).setup().get();
        back.onBackPressed();
        // The result code Back leaves is passed to the grid as it is; only the code 2003 makes the
        // grid finish.
        shadowOf(grid).receiveResult(chooser, shadowOf(back).getResultCode(), null);
        assertFalse(grid.isFinishing());
        shadowOf(grid).receiveResult(chooser, 2003, null);
        assertTrue(grid.isFinishing());
    }

    @Test
    public void photoGridLoadsEmptyAndKeepsThePhotosItCouldNotHide() throws Exception {
        // an album position the phone no longer has: the grid loads empty; the tick taps while it loads do nothing
        ImageGridActivity loading = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent(app(), ImageGridActivity.class).putExtra("pos", 999)).create().start().resume().get();
        loading.findViewById(R.id.tv_option_image_content).performClick();
        RecyclerView empty = (RecyclerView) loading.findViewById(R.id.image_gallery_image);
        waitFor(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getItemCount());

        // the second photo left the phone after the gallery listed it
        String name = unique("Keep");
        folders.addClassify(name, folders.getClassifyItems(), 2);
        File dir = album("a.png", "b.png");
        com.leo.privacyshare.data.model.ImageFolder folder = null;
        // Looks the new album up by its directory name among the folders the vault builds from the
        // gallery; no match would leave folder null and fail below.
        for (com.leo.privacyshare.data.model.ImageFolder f : LocalPrivacyManager.getImageFolders(app())) {
            if (f.getName().equals(dir.getName())) folder = f;
        }
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, new Intent(app(), ImageGridActivity.class)
                .putExtra("data", folder).putExtra("classify_name", name)).setup().get();
        // Deletes the second photo after the gallery listed it, so that one file cannot be hidden.
        assertTrue(new File(folder.getImages().get(1).getPath()).delete());
        grid.findViewById(R.id.tv_option_image_content).performClick();
        grid.findViewById(R.id.bottom_bar).performClick();
        String failed = grid.getString(R.string.app_hide_image_fail);
        // Waits for either outcome, then requires the failure toast and no success toast, with the
        // grid left open.
        waitFor(() -> grid.isFinishing() || ShadowToast.showedToast(failed));
        assertFalse(grid.isFinishing());
        assertFalse(ShadowToast.showedToast("Hidden successfully!"));
        // The one cell left is the photo that could not be hidden, and only the other photo is
        // recorded in the folder.
        assertEquals(1, ((RecyclerView) grid.findViewById(R.id.image_gallery_image)).getAdapter().getItemCount());
        assertEquals(1, Collections.frequency(records().values(), name));
    }

    @Test
    public void videoGridSelectsOnTapAndKeepsTheVideosItCouldNotHide() throws Exception {
        // a folder with no videos: the tick has nothing to select
        File none = new File(Environment.getExternalStorageDirectory(), unique("DCIM/None"));
        none.mkdirs();
        // A folder with a count of 0 has no videos, so tapping the tick must not fail.
        Robolectric.buildActivity(VideoGridActivity.class, new Intent(app(), VideoGridActivity.class)
                .putExtra("data", new com.leo.privacyshare.data.model.FolderBean(none.getName(), none.getPath(), 0)))
                .setup().get().findViewById(R.id.tv_option_image_content).performClick();

        String name = unique("KeepV");
        folders.addClassify(name, folders.getClassifyItems(), 2);
        File dir = album("v1.mp4", "v2.mp4");
        com.leo.privacyshare.data.model.FolderBean folder = null;
        for (com.leo.privacyshare.data.model.FolderBean f : LocalPrivacyManager.getVideoFolders(app())) {
            if (f.getName().equals(dir.getName())) folder = f;
        }
        // The video list is taken before the grid opens, so its second path can be deleted later
        // while the grid still lists it.
        List<AssetBean> videos = LocalPrivacyManager.getVideos(folder);
        VideoGridActivity grid = Robolectric.buildActivity(VideoGridActivity.class, new Intent(app(), VideoGridActivity.class)
                .putExtra("data", folder).putExtra("classify_name", name)).setup().get();
        RecyclerView list = layout((RecyclerView) grid.findViewById(R.id.Image_hide_folder));
        View button = grid.findViewById(R.id.bottom_bar);
        // a scroll that starts on a cell selects nothing; a tap selects
        int[] scroll = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_CANCEL};
        int[] tap = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP};
        for (int[] gesture : new int[][]{scroll, tap}) {
            for (int action : gesture) {
                // Each event lands at (1, 1) inside the first cell.
                list.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
            }
            assertEquals(gesture == tap, button.isEnabled());
        }

        // the second video left the phone after the gallery listed it
        assertTrue(new File(videos.get(1).getPath()).delete());
        grid.findViewById(R.id.tv_option_image_content).performClick();
        button.performClick();
        waitFor(() -> ShadowToast.showedToast(grid.getString(R.string.app_hide_video_fail)));
        // Along with the failure toast, the latest dialog, such as a progress dialog, must no
        // longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(grid.isFinishing());
        assertEquals(1, list.getAdapter().getItemCount());
        // The grid keeps only the video it could not hide, with nothing selected, so the hide
        // button goes back to disabled.
        assertFalse(button.isEnabled());
        assertEquals(1, Collections.frequency(records().values(), name));
    }

    @Test
    public void viewerSwipesPlaysSharesMovesAndDeletes() throws Exception {
        String name = unique("View");
        File photo = png("a.png");
        // Three files go to this folder and the newest into another one, so the "All" grid mixes
        // folders and starts with a file that is not in this one.
        String video = hidden(name, file("v.mp4", new byte[]{1})), image = hidden(name, photo);
        String moved = hidden(name, png("b.png")), newest = hidden(unique("Other"), png("c.png"));
        HomeActivity home = home();
        // opened from "All", whose first file is in another folder
        waitFor(() -> row(home, "All") != null && folders.getClassify("All").assets.indexOf(new AssetBean(0, false, newest, 0, "")) == 0);
        int n = folders.getClassify("All").assets.size();
        ClassifyGidFragment grid = open(home, "All", n);
        grid.recyclerView.getChildAt(0).performClick();
        Intent open = started(home, PictureViewPager.class);
        // The viewer's pages follow this list of paths, so a file's index in it is the page it is
        // on.
        List<String> list = open.getStringArrayListExtra("list");
        PictureViewPager viewer = Robolectric.buildActivity(PictureViewPager.class, open).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.picture_view_pager);

        pager.setCurrentItem(list.indexOf(video));
        viewer.findViewById(R.id.vid_play_button).performClick();
        assertEquals(video, started(viewer, VideoPlayer.class).getStringExtra("filepath"));

        pager.setCurrentItem(list.indexOf(image));
        viewer.findViewById(R.id.share_image).performClick();
        // Sharing starts a chooser; the send intent sits inside its EXTRA_INTENT, and the stream
        // it points to must hold the same bytes as the hidden file.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Path shared = Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(Files.readAllBytes(Paths.get(image)), Files.readAllBytes(shared));

        viewer.findViewById(R.id.delete_image).performClick();
        confirm();
        waitFor(() -> !new File(image).exists() && pager.getAdapter().getCount() == n - 1);
        // Deleting in the viewer removes the hidden file and also the phone photo it was hidden
        // from, and drops the pager to n - 1 pages.
        assertFalse(photo.exists());

        pager.setCurrentItem(list.indexOf(moved));
        viewer.findViewById(R.id.move_to).performClick();
        popup(R.id.ablum).performClick();
        // Moving to the Private Album takes the file out of the "All" pages too, leaving n - 2,
        // while the video stays in its folder.
        waitFor(() -> "Private Album".equals(records().get(moved)) && pager.getAdapter().getCount() == n - 2);
        assertEquals(name, records().get(video));
        viewer.onBackPressed();
        // Passes the viewer's result to HomeActivity under request code 4, after which the grid
        // shows the same n - 2 files.
        shadowOf(home).receiveResult(open, 4, shadowOf(viewer).getResultIntent());
        assertEquals(n - 2, grid.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void gridMovesFilesToThePrivateAlbumAndBackToTheGallery() throws Exception {
        String name = unique("Move");
        File first = png("a.png"), second = png("b.png");
        String a = hidden(name, first), b = hidden(name, second);
        HomeActivity home = home();
        ClassifyGidFragment grid = open(home, name, 2);
        // Which of the two files sorts first is not fixed, so the test finds out which one moved
        // and checks the other stayed.
        moveFirst(grid, R.id.ablum);
        waitFor(() -> ShadowToast.showedToast(home.getString(R.string.had_move_to_private_album)));
        boolean aMoved = "Private Album".equals(records().get(a));
        assertEquals(aMoved ? name : "Private Album", records().get(b));

        // The second move takes the first file still in the grid back to the gallery after
        // confirming; for example, if a went to the Private Album, b is unhidden, its record goes
        // away, second reappears and becomes the gallery's last row.
        moveFirst(grid, R.id.system_gallery);
        confirm();
        File back = aMoved ? second : first;
        waitFor(back::exists);
        assertNull(records().get(aMoved ? b : a));
        assertEquals(back.getPath(), Gallery.last());
    }

    @Test
    public void privateAlbumSetsALockUnlocksAndOffersProtection() throws Exception {
        hidden("Private Album", png("p.png"));
        // With no secret stored, the first pattern on the lock sets it; entering the same pattern
        // twice saves it as a gesture lock.
        PrefsUtil.remove("lock.secret");
        PrefsUtil.remove("last.show.protect.tip.time");
        lockManager.setLocked(true); // uses up a skip another test left
        lockManager.lock();
        HomeActivity home = home();
        ClassifyGidFragment grid = open(home, "Private Album", 1);
        LockFragment lock = (LockFragment) grid.getChildFragmentManager().findFragmentById(R.id.lock_layout);
        lock.onPatternEntered("0125");
        lock.onPatternEntered("0125");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.lockLayout.getVisibility());
        assertEquals(LockManager.TYPE_GESTURE, lockManager.getLockType());

        // Back from the unlocked album brings up a dialog, and confirming it hides the classify
        // grid.
        home.onBackPressed();
        confirm();
        assertEquals(View.GONE, home.getClassifyGridView().getVisibility());

        lockManager.lock();
        open(home, "Private Album", 1);
        lock = (LockFragment) grid.getChildFragmentManager().findFragmentById(R.id.lock_layout);
        // A wrong pattern keeps the album locked; the right one hides the lock layout again.
        lock.onPatternEntered("0126");
        assertTrue(lockManager.isLocked());
        lock.onPatternEntered("0125");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.lockLayout.getVisibility());

        // the app goes to the background and comes back: the lock shows again
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lockManager.isLocked());
        assertEquals(View.VISIBLE, grid.lockLayout.getVisibility());
        lock = (LockFragment) grid.getChildFragmentManager().findFragmentById(R.id.lock_layout);
        lock.onPatternEntered("0125");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.lockLayout.getVisibility());

        moveFirst(grid, R.id.ablum);
        Intent chooser = started(home, ChooseClassifyActivity.class);
        // An extra_from of 4 marks a move that starts from the Private Album; an OK result from
        // the chooser empties its grid.
        assertEquals(4, chooser.getIntExtra("extra_from", 0));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(0, grid.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void encryptedFilesComeOutPlainWhenCopiedSharedOrUnhidden() throws Exception {
        String name = unique("Enc");
        File photo = png("e.png");
        byte[] plain = Files.readAllBytes(photo.toPath());
        String path = hidden(name, photo);
        // The hidden file is encrypted in place after hiding, so each way out must decrypt it.
        assertTrue(new ImageCryptor().encrypt(path));
        HomeActivity home = home();
        waitFor(() -> "1".equals(count(home, name)));
        row(home, name).performLongClick();
        menu(3);
        waitFor(() -> ShadowToast.showedToast(home.getString(R.string.copy_to_system_gallery_finished)));
        // Copying to the system gallery writes a new gallery file that holds the plain bytes.
        assertArrayEquals(plain, Files.readAllBytes(Paths.get(Gallery.last())));
        assertArrayEquals(plain, Files.readAllBytes(Paths.get(vault.decryptForShare(path))));
        // Unhiding returns the phone path the photo came from and writes the plain bytes back
        // there.
        assertEquals(photo.getPath(), vault.unhideImage(path));
        assertArrayEquals(plain, Files.readAllBytes(photo.toPath()));
    }

    /** Runs the main thread's tasks one at a time until a background job is done, then gives the job time to end. */
    private static void busy(Callable<Boolean> done) throws Exception {
        // Runs at most one main-looper task per round and sleeps only when the looper is idle, so
        // the main thread never gets ahead of the background job; the final 200 ms sleep lets the
        // job finish what it does after its condition turns true.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Thread.sleep(200);
    }

    @Test
    public void gridListChangesOnlyOnTheMainThread() throws Exception {
        String name = unique("Busy");
        String a = hidden(name, png("a.png")), b = hidden(name, png("b.png"));
        HomeActivity home = home();
        ClassifyGidFragment grid = open(home, name, 2);
        RecyclerView.Adapter<?> cells = grid.recyclerView.getAdapter();
        moveFirst(grid, R.id.system_gallery);
        confirm();
        // the unhide runs in the background; the grid's list changes only when the main thread runs
        busy(() -> !new File(a).exists() || !new File(b).exists());
        // The file is already gone, yet the adapter keeps both cells until the main looper runs
        // what the job posted.
        assertEquals(2, cells.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cells.getItemCount());

        // so does a new fetch
        hidden(name, png("c.png"));
        shadowOf(Looper.getMainLooper()).idle();
        // After a fresh background load and a 300 ms wait the adapter still shows the old count;
        // only idling the main looper brings it from 1 to 2.
        grid.asyncLoad();
        Thread.sleep(300);
        assertEquals(1, cells.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cells.getItemCount());
    }

    @Test
    public void viewerKeepsThePageSwipedToWhileAFileLeaves() throws Exception {
        String name = unique("Pages");
        // Five hidden photos, so the viewer starts with five pages.
        for (int i = 0; i < 5; i++) hidden(name, png(i + ".png"));
        HomeActivity home = home();
        open(home, name, 5).recyclerView.getChildAt(0).performClick();
        Intent open = started(home, PictureViewPager.class);
        List<String> left = new ArrayList<>(open.getStringArrayListExtra("list"));
        PictureViewPager viewer = Robolectric.buildActivity(PictureViewPager.class, open).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.picture_view_pager);
        // the first page is deleted, moved to the private album, moved to the gallery; each time the
        // user swipes to the last page before the viewer hears of it
        for (int step = 0; step < 3; step++) {
            String gone = left.remove(0);
            // Each step acts on page 0: step 0 deletes with a confirm, step 1 moves to the Private
            // Album with no confirm, and step 2 moves to the gallery with a confirm.
            pager.setCurrentItem(0, false);
            viewer.findViewById(step == 0 ? R.id.delete_image : R.id.move_to).performClick();
            if (step > 0) popup(step == 1 ? R.id.ablum : R.id.system_gallery).performClick();
            if (step != 1) confirm();
            boolean moved = step == 1;
            busy(() -> moved ? folders.getClassify("Private Album").assets.contains(new AssetBean(0, false, gone, 0, "")) : !new File(gone).exists());
            // The pager still has the old count when it is swiped to page left.size(), its last
            // page; for example, in step 0 it goes to page 4 of 5, and once the viewer catches up
            // there are 4 pages and the current one is 3, still the last.
            pager.setCurrentItem(left.size(), false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left.size(), pager.getAdapter().getCount());
            assertEquals(left.size() - 1, pager.getCurrentItem());
        }
        viewer.onBackPressed();
        // On Back the viewer's result carries the paths still left, in order.
        assertEquals(left, shadowOf(viewer).getResultIntent().getStringArrayListExtra("list"));
    }
}

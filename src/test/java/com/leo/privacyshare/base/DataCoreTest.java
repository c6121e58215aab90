/*
 * Tests of the account and base data layer against the server, with no screens: AccountManager for
 * signup, login and sessions, and BaseCache for creating, finding and joining bases and for
 * deleting and downloading files. Both are shared singletons, so each test signs up a fresh email
 * to start from a known session, and the latest signup or login decides who makes the next
 * request. Every reply arrives through a callback. The helpers gather what each callback reports
 * into a list, and await polls until the list fills, running the main looper in between so that
 * callbacks posted to it can fire.
 */
package com.leo.privacyshare.base;

import android.os.Looper;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.UploadParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.utils.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    private final AccountManager accounts = AccountManager.getInstance();
    private final BaseCache cache = BaseCache.getInstance();
    /**
     * Set in the delete test; the note there explains why it is a field.
     */
    private BaseCache.DataCallback dataCallback;

    @Test
    public void loginChecksThePasswordAndKeepsTheSession() {
        String email = unique("pw") + "@example.com";
        List<Object> first = signup(email, "secret");
        // Result lists hold the status, the ok flag and the code, in the order login fills them.
        assertEquals(200, first.get(0));
        assertEquals(true, first.get(1));
        String uid = accounts.getUserId();
        // A successful signup leaves the session header in place for later requests.
        assertTrue(XBaseHeader.Instance.getHeadersMap().containsKey(XBaseHeader.SESSION));
        // Reloading the stored account gives back the same user id.
        accounts.load();
        assertEquals(uid, accounts.getUserId());

        accounts.logout();
        assertFalse(accounts.isLoggedIn());
        List<Object> wrong = login(email, "guess");
        assertEquals(200, wrong.get(0));
        assertEquals(false, wrong.get(1));
        // A wrong password still gets status 200; the failure shows as ok false with code "462".
        assertEquals("462", wrong.get(2));
        assertFalse(accounts.isLoggedIn());
        login(email, "secret");
        assertEquals(uid, accounts.getUserId());
    }

    @Test
    public void aBaseNeedsASessionAndItsCodeFindsIt() {
        accounts.logout();
        // Without a session, creating a base fails with the message "401".
        assertEquals("401", create(true).get(1));

        signup(unique("owner") + "@example.com", "pw");
        MyBaseBean base = (MyBaseBean) create(false).get(2);
        // A base created with open false gets a four-character code and becomes the first private
        // base.
        assertEquals(4, base.getCode().length());
        assertEquals(base.getId(), cache.getPrivateBases().get(0).getId());

        signup(unique("finder") + "@example.com", "pw");
        final List<OkJson<BaseDetailDataResponse>> found = new ArrayList<>();
        // A different user looks the base up by its lowercased code and still finds it.
        BaseCache.queryByCode(base.getCode().toLowerCase(), new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {
            @Override
            public void onNext(OkJson<BaseDetailDataResponse> json) {
                found.add(json);
            }
        });
        await(found);
        assertEquals(base.getId(), found.get(0).data.info.id);
        // The finder has not joined, so the base reports the no-join role.
        assertEquals(MyBaseBean.AUTHROLE_NOJOIN, found.get(0).data.info.authRole);
    }

    @Test
    public void onlyTheUploaderOrTheOwnerDeletesAFile() throws Exception {
        signup(unique("owner") + "@example.com", "pw");
        MyBaseBean base = (MyBaseBean) create(true).get(2);
        File source = new File(App.getInstance().getCacheDir(), unique("photo") + ".jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        UploadParam upload = new UploadParam();
        upload.mBaseId = base.getId();
        upload.mPath = source.getPath();
        final BaseResource file = XbaseRequestClient.Instance.getXBaseApiService()
                .uploadFile(XBaseHeader.Instance.getHeadersMap(), upload).toBlocking().first().data;

        signup(unique("member") + "@example.com", "pw");
        final List<OkJson<String>> replies = new ArrayList<>();
        cache.joinBase(base.getId(), collect(replies));
        await(replies);
        assertTrue(replies.get(0).ok);
        // Joining loads the member's bases again: the base is now among them.
        final List<Boolean> loaded = new ArrayList<>();
        // Held in a field, as the list screens do: the cache holds its callbacks weakly.
        dataCallback = new BaseCache.DataCallback() {
            @Override
            public void onSuccess(boolean ok) {
                loaded.add(ok);
            }

            @Override
            public void onError(int code) {
            }
        };
        cache.addDataCallback(dataCallback);
        await(loaded);
        // After joining, the open base is first among the member's public bases, with the joined
        // role.
        assertEquals(base.getId(), cache.getPublicBases().get(0).getId());
        assertEquals(MyBaseBean.AUTHROLE_JOINED, cache.getPublicBases().get(0).getAuthRole());
        // The member is neither the uploader nor the owner, so the delete is refused with reason
        // "403", arriving as the second reply.
        cache.deleteFile(file.fileId, -1, base.getId(), file.uid, collect(replies));
        await(replies, 2);
        assertEquals("403", replies.get(1).reason);

        // The member's copy comes down whole; a second request finds it and downloads nothing.
        final List<DownloadTask> done = new ArrayList<>();
        cache.download(App.getInstance(), file, new DownloadTask.DownloadListener() {
            @Override
            public void onStateChanged(DownloadTask task) {
                // Every state except DOWNLOADING is recorded, so the first entry is the final one.
                if (task.getState() != DownloadTask.DownloadState.DOWNLOADING) {
                    done.add(task);
                }
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }
        }, false, 0);
        await(done);
        assertEquals(DownloadTask.DownloadState.COMPLETED, done.get(0).getState());
        // The downloaded bytes equal the four that were uploaded.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(done.get(0).getFilePath()).toPath()));
        assertFalse(cache.download(App.getInstance(), file, null, false, 0));
    }

    private List<Object> signup(String email, String password) {
        return login(email, password, true);
    }

    private List<Object> login(String email, String password) {
        return login(email, password, false);
    }

    /**
     * Shared by signup and login: runs one of them and returns status, ok and code. The callback
     * also checks that it runs on the main thread.
     */
    private List<Object> login(String email, String password, boolean signup) {
        final List<Object> result = new ArrayList<>();
        AccountManager.AccountCallback callback = new AccountManager.AccountCallback() {
            @Override
            public void onAccountResult(int status, boolean ok, String code) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result.add(status);
                result.add(ok);
                result.add(code);
            }
        };
        if (signup) {
            accounts.signup(email, password, callback);
        } else {
            accounts.login(email, password, callback);
        }
        // Waiting for one entry is enough, because the callback adds all three at once.
        await(result);
        return result;
    }

    /**
     * Creates a base with a fresh name, passing open through, and returns success, message and
     * base, in that order.
     */
    private List<Object> create(boolean open) {
        final List<Object> result = new ArrayList<>();
        cache.createBase(unique("base"), "", true, open, new BaseCache.CreateResultListener() {
            @Override
            public void onResult(boolean success, String message, MyBaseBean baseBean, Throwable error) {
                result.add(success);
                result.add(message);
                result.add(baseBean);
            }
        });
        await(result);
        return result;
    }

    /**
     * Appends each reply, so one list can collect answers from several calls in order.
     */
    private static XbaseSubscriber<OkJson<String>> collect(final List<OkJson<String>> replies) {
        return new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> json) {
                replies.add(json);
            }
        };
    }

    /**
     * The nanosecond clock suffix keeps emails and names distinct between runs against the same
     * server.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    private static void await(List<?> list) {
        await(list, 1);
    }

    /**
     * Polls until the list holds at least size entries and fails with "timed out" after 30
     * seconds. Each pass idles the main looper so callbacks posted there can run, then sleeps 5 ms
     * so background threads can progress. An interrupt becomes a test failure.
     */
    private static void await(final List<?> list, final int size) {
        long end = System.currentTimeMillis() + 30000;
        while (list.size() < size) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Stand-in for the xBase server, which can't be had: one in-process server that keeps its state
 * in memory and does the server's work for real. It holds accounts (email with a salted password
 * hash, or a Facebook/Twitter id), session tokens, profiles, bases (4-character code, owner,
 * members with roles, public or private, who may upload, visitors, bans, reports, and the
 * graph-movie and share-gate marks only the server's operators set), the files it
 * received (copied under the app's files dir/xbase-server; their URLs are file: URLs to the
 * copies), likes, saves, shares, messages kept per recipient and push tokens. Each request checks
 * the session, the role and the ownership a real server would. Without a network connection a
 * request fails with an IOException, as the real client library would.
 */
package com.leo.network;

import android.text.TextUtils;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.ClassifyBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.JSONUserBean;
import com.leo.network.model.MessageBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.BanParam;
import com.leo.network.param.BaseParam;
import com.leo.network.param.DeleteMessageParam;
import com.leo.network.param.FileParam;
import com.leo.network.param.FilesParam;
import com.leo.network.param.LoginParam;
import com.leo.network.param.PasswordParam;
import com.leo.network.param.ProfileParam;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.SendMessageParam;
import com.leo.network.param.SquareParam;
import com.leo.network.param.UploadParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.LoginResponse;
import com.leo.network.response.SquareDataResponse;
import com.leo.network.response.UserBasesResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.utils.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rx.Observable;

final class XBaseServer implements XBaseApiService {

    static final String BAD_REQUEST = "400";
    static final String UNAUTHORIZED = "401";
    static final String FORBIDDEN = "403";
    static final String NOT_FOUND = "404";
    static final String GONE = "410";
    static final String EMAIL_TAKEN = "409";
    static final String NO_ACCOUNT = "461";
    static final String WRONG_PASSWORD = "462";

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String NEXT_PREFIX = "xbase://files?";
    private static final int PAGE_SIZE = 20;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int[] CATEGORIES = {0, 1, 3};
    private static final String[] CATEGORY_NAMES = {"Pictures", "Videos", "GIFs"};

    private static XBaseServer instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Base> bases = new LinkedHashMap<>();
    private final Map<String, FileEntry> files = new LinkedHashMap<>();
    private final Map<String, List<MessageBean>> inbox = new HashMap<>();

    static synchronized XBaseServer getInstance() {
        if (instance == null) {
            instance = new XBaseServer();
        }
        return instance;
    }

    private interface Handler<T> {
        OkJson<T> handle(Account me, Map<String, String> headers) throws IOException;
    }

    private static final class Account {
        String id;
        String email;
        String salt;
        String passwordHash;
        String snsKey;
        String nickName = "";
        int gender;
        String birthday = "";
        String avatar = "";
        String resetToken;
        String pushToken;
    }

    private static final class Base {
        String id;
        String code;
        String name;
        String desc = "";
        String ownerId;
        String thumb = "";
        String country = "";
        boolean authUpload;
        boolean authPublic;
        boolean deleted;
        int visitors;
        // set by the server's operators only (1: graph movie; needShare 1: share to view), off for a base a user creates
        int baseType;
        int needShare;
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Set<String> codeGrants = new HashSet<>();
        final Map<String, Long> bannedUntil = new HashMap<>();
        final Map<String, Long> uploadBannedUntil = new HashMap<>();
        final List<String> reports = new ArrayList<>();
    }

    private static final class FileEntry {
        String id;
        String baseId;
        String ownerId;
        String fileName;
        String url;
        String thumbUrl;
        String description = "";
        BaseResource.ContentType type;
        long uploadTime;
        long duration;
        long size;
        int width;
        int height;
        int saves;
        int shares;
        boolean deleted;
        final Set<String> likers = new HashSet<>();
    }

    /** Runs a request when subscribed: fails without a network, else answers under the lock. */
    private <T> Observable<OkJson<T>> call(final Map<String, String> headers, final Handler<T> handler) {
        return Observable.fromCallable(() -> {
            if (!NetworkUtil.isConnected()) {
                throw new IOException("no network connection");
            }
            synchronized (XBaseServer.this) {
                return handler.handle(accountOf(headers), headers);
            }
        });
    }

    /** As call, for requests that need a signed-in account. */
    private <T> Observable<OkJson<T>> authed(final Map<String, String> headers, final Handler<T> handler) {
        return call(headers, (me, h) -> me == null ? OkJson.failure(UNAUTHORIZED) : handler.handle(me, h));
    }

    private Account accountOf(Map<String, String> headers) {
        String token = headers == null ? null : headers.get(XBaseHeader.SESSION);
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }

    // Accounts

    @Override
    public Observable<OkJson<LoginResponse>> login(Map<String, String> headers, final LoginParam p) {
        return call(headers, (me, h) -> {
            String email = p.mEmail == null ? "" : p.mEmail.trim().toLowerCase(Locale.US);
            if (email.isEmpty() || TextUtils.isEmpty(p.mPassword)) {
                return OkJson.failure(BAD_REQUEST);
            }
            Account account = findByEmail(email);
            if (account == null) {
                return OkJson.failure(NO_ACCOUNT);
            } else if (account.passwordHash == null || !account.passwordHash.equals(hash(account.salt, p.mPassword))) {
                return OkJson.failure(WRONG_PASSWORD);
            }
            return OkJson.success(openSession(account));
        });
    }

    @Override
    public Observable<OkJson<LoginResponse>> signup(Map<String, String> headers, final LoginParam p) {
        return call(headers, (me, h) -> {
            String email = p.mEmail == null ? "" : p.mEmail.trim().toLowerCase(Locale.US);
            if (email.isEmpty() || TextUtils.isEmpty(p.mPassword)) {
                return OkJson.failure(BAD_REQUEST);
            }
            if (findByEmail(email) != null) {
                return OkJson.failure(EMAIL_TAKEN);
            }
            Account account = newAccount();
            account.email = email;
            setPassword(account, p.mPassword);
            return OkJson.success(openSession(account));
        });
    }

    @Override
    public Observable<OkJson<LoginResponse>> snsLogin(Map<String, String> headers, final LoginParam p) {
        return call(headers, (me, h) -> {
            if (TextUtils.isEmpty(p.mSnsId) || TextUtils.isEmpty(p.mSnsType)) {
                return OkJson.failure(BAD_REQUEST);
            }
            String key = p.mSnsType + ":" + p.mSnsId;
            Account account = null;
            for (Account a : accounts.values()) {
                if (key.equals(a.snsKey)) {
                    account = a;
                }
            }
            if (account == null) {
                account = newAccount();
                account.snsKey = key;
                account.nickName = p.mName == null ? "" : p.mName;
                account.avatar = p.mAvatar == null ? "" : p.mAvatar;
            }
            return OkJson.success(openSession(account));
        });
    }

    @Override
    public Observable<OkJson<String>> logout(Map<String, String> headers) {
        return call(headers, (me, h) -> {
            if (h != null && h.get(XBaseHeader.SESSION) != null) {
                sessions.remove(h.get(XBaseHeader.SESSION));
            }
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> resetPassword(Map<String, String> headers, final PasswordParam p) {
        return call(headers, (me, h) -> {
            Account account = findByEmail(p.mEmail == null ? "" : p.mEmail.trim().toLowerCase(Locale.US));
            if (account == null) {
                return OkJson.failure(NOT_FOUND);
            }
            // The token would be mailed; the account keeps its password until it is used.
            account.resetToken = UUID.randomUUID().toString();
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> changePassword(Map<String, String> headers, final PasswordParam p) {
        return authed(headers, (me, h) -> {
            if (me.passwordHash == null) {
                return OkJson.failure(FORBIDDEN);
            }
            if (!me.passwordHash.equals(hash(me.salt, p.mOldPassword))) {
                return OkJson.failure(WRONG_PASSWORD);
            }
            if (TextUtils.isEmpty(p.mNewPassword)) {
                return OkJson.failure(BAD_REQUEST);
            }
            setPassword(me, p.mNewPassword);
            me.resetToken = null;
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<JSONUserBean>> getProfile(Map<String, String> headers) {
        return authed(headers, (me, h) -> OkJson.success(profile(me)));
    }

    @Override
    public Observable<OkJson<JSONUserBean>> updateProfile(Map<String, String> headers, final ProfileParam p) {
        return authed(headers, (me, h) -> {
            me.gender = p.mGender;
            if (!TextUtils.isEmpty(p.mNickName)) {
                me.nickName = p.mNickName;
            }
            if (!TextUtils.isEmpty(p.mAvatar)) {
                me.avatar = p.mAvatar;
            }
            if (!TextUtils.isEmpty(p.mBirthday)) {
                me.birthday = p.mBirthday;
            }
            return OkJson.success(profile(me));
        });
    }

    @Override
    public Observable<OkJson<String>> uploadAvatar(Map<String, String> headers, final UploadParam p) {
        return authed(headers, (me, h) -> {
            File source = p.mPath == null ? null : new File(p.mPath);
            if (source == null || !source.isFile()) {
                return OkJson.failure(NOT_FOUND);
            }
            File copy = store("avatars", me.id + "-" + System.currentTimeMillis() + extension(p.mPath), source);
            me.avatar = "file://" + copy.getAbsolutePath();
            return OkJson.success(me.avatar);
        });
    }

    @Override
    public Observable<OkJson<String>> registerToken(Map<String, String> headers, final RegisterTokenParam p) {
        return authed(headers, (me, h) -> {
            me.pushToken = p.mToken;
            return OkJson.success("");
        });
    }

    // Bases

    @Override
    public Observable<OkJson<List<JSONMyBaseBean>>> getMyBases(Map<String, String> headers) {
        return authed(headers, (me, h) -> {
            List<JSONMyBaseBean> list = new ArrayList<>();
            for (Base b : newestFirst()) {
                if (b.members.containsKey(me.id)) {
                    list.add(toJson(b, me));
                }
            }
            return OkJson.success(list);
        });
    }

    @Override
    public Observable<OkJson<JSONMyBaseBean>> createBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            if (p.mName == null || p.mName.trim().isEmpty()) {
                return OkJson.failure(BAD_REQUEST);
            }
            Base b = new Base();
            b.id = UUID.randomUUID().toString();
            b.code = newCode();
            b.name = p.mName;
            b.desc = p.mDesc == null ? "" : p.mDesc;
            b.ownerId = me.id;
            b.authUpload = Boolean.TRUE.equals(p.mAuthUpload);
            b.authPublic = Boolean.TRUE.equals(p.mAuthPublic);
            String country = h.get(XBaseHeader.COUNTRY);
            b.country = country == null ? "" : country;
            b.members.put(me.id, MyBaseBean.AUTHROLE_ADMIN);
            bases.put(b.id, b);
            return OkJson.success(toJson(b, me));
        });
    }

    @Override
    public Observable<OkJson<String>> updateBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_ADMIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            if (p.mName != null && !p.mName.trim().isEmpty()) {
                b.name = p.mName;
            }
            if (p.mDesc != null) {
                b.desc = p.mDesc;
            }
            if (p.mAuthUpload != null) {
                b.authUpload = p.mAuthUpload;
            }
            if (p.mAuthPublic != null) {
                b.authPublic = p.mAuthPublic;
            }
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> deleteBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_ADMIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            b.deleted = true;
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> joinBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_NOJOIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            if (!b.members.containsKey(me.id)) {
                if (isBanned(b.bannedUntil, me.id) || !canRead(b, me)) {
                    return OkJson.failure(FORBIDDEN);
                }
                b.members.put(me.id, MyBaseBean.AUTHROLE_JOINED);
            }
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> quitBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_JOINED);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            if (b.ownerId.equals(me.id)) {
                return OkJson.failure(FORBIDDEN);
            }
            b.members.remove(me.id);
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> reportBase(Map<String, String> headers, final BaseParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_NOJOIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            b.reports.add(me.id + ": " + p.mReason);
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<BaseDetailDataResponse>> queryByCode(Map<String, String> headers, final String code) {
        return call(headers, (me, h) -> {
            String wanted = code == null ? "" : code.trim().toUpperCase(Locale.US);
            for (Base b : bases.values()) {
                if (!b.deleted && b.code.equals(wanted)) {
                    if (me != null) {
                        b.codeGrants.add(me.id);
                    }
                    BaseDetailDataResponse response = new BaseDetailDataResponse();
                    response.info = toJson(b, me);
                    response.info.code = b.code;
                    return OkJson.success(response);
                }
            }
            return OkJson.failure(NOT_FOUND);
        });
    }

    @Override
    public Observable<OkJson<BaseDetailDataResponse>> getBaseFiles(Map<String, String> headers, final FilesParam p) {
        return call(headers, (me, h) -> page(me, p.mBaseId, p.mOffset, p.mSize, p.mVisit));
    }

    @Override
    public Observable<OkJson<BaseDetailDataResponse>> getNextPage(Map<String, String> headers, final String nextUrl) {
        return call(headers, (me, h) -> {
            if (nextUrl == null || !nextUrl.startsWith(NEXT_PREFIX)) {
                return OkJson.failure(NOT_FOUND);
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : nextUrl.substring(NEXT_PREFIX.length()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            try {
                return page(me, query.get("base"), Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("size")), false);
            } catch (NumberFormatException e) {
                return OkJson.failure(NOT_FOUND);
            }
        });
    }

    @Override
    public Observable<OkJson<BaseMembersResponse>> getMembers(Map<String, String> headers, final BaseParam p) {
        return call(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuseRead(b, me);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            BaseMembersResponse response = new BaseMembersResponse();
            response.info = toJson(b, me);
            response.members = new ArrayList<>();
            response.members.add(toMember(accounts.get(b.ownerId)));
            for (String uid : b.members.keySet()) {
                if (!uid.equals(b.ownerId)) {
                    response.members.add(toMember(accounts.get(uid)));
                }
            }
            return OkJson.success(response);
        });
    }

    @Override
    public Observable<OkJson<UserBasesResponse>> getUserBases(Map<String, String> headers, final String uid) {
        return call(headers, (me, h) -> {
            Account user = uid == null ? null : accounts.get(uid);
            if (user == null) {
                return OkJson.failure(NOT_FOUND);
            }
            UserBasesResponse response = new UserBasesResponse();
            response.user = toMember(user);
            response.bases = new ArrayList<>();
            for (Base b : newestFirst()) {
                if (b.ownerId.equals(uid)) {
                    response.bases.add(toJson(b, me));
                }
            }
            return OkJson.success(response);
        });
    }

    @Override
    public Observable<OkJson<String>> banMember(Map<String, String> headers, final BanParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_ADMIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            if (p.mUid == null || p.mUid.equals(b.ownerId) || !accounts.containsKey(p.mUid)) {
                return OkJson.failure(FORBIDDEN);
            }
            long until = System.currentTimeMillis() + p.mDays * DAY_MS;
            if (p.mFlag == 1) {
                b.uploadBannedUntil.put(p.mUid, until);
            } else {
                b.bannedUntil.put(p.mUid, until);
                b.members.remove(p.mUid);
                b.codeGrants.remove(p.mUid);
            }
            return OkJson.success("");
        });
    }

    // Files

    @Override
    public Observable<OkJson<BaseResource>> getFile(Map<String, String> headers, final String fid) {
        return call(headers, (me, h) -> {
            FileEntry f = fid == null ? null : files.get(fid);
            if (f == null || f.deleted) {
                return OkJson.failure(NOT_FOUND);
            }
            String refused = refuseRead(bases.get(f.baseId), me);
            return refused != null ? OkJson.failure(refused) : OkJson.success(toResource(f, me));
        });
    }

    @Override
    public Observable<OkJson<BaseResource>> uploadFile(Map<String, String> headers, final UploadParam p) {
        return authed(headers, (me, h) -> {
            Base b = bases.get(p.mBaseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_JOINED);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            boolean owner = b.ownerId.equals(me.id);
            if (!(b.authUpload || owner) || isBanned(b.uploadBannedUntil, me.id)) {
                return OkJson.failure(FORBIDDEN);
            }
            File source = p.mPath == null ? null : new File(p.mPath);
            if (source == null || !source.isFile()) {
                return OkJson.failure(NOT_FOUND);
            }
            FileEntry f = new FileEntry();
            f.id = UUID.randomUUID().toString().replace("-", "");
            f.baseId = b.id;
            f.ownerId = me.id;
            f.fileName = f.id + extension(TextUtils.isEmpty(p.mFileName) ? p.mPath : p.mFileName);
            File copy = store("files", f.fileName, source, p.mProgressListener);
            f.url = "file://" + copy.getAbsolutePath();
            f.thumbUrl = f.url;
            if (p.mThumbPath != null && new File(p.mThumbPath).isFile()) {
                f.thumbUrl = "file://" + store("files", f.id + "_thumb" + extension(p.mThumbPath), new File(p.mThumbPath)).getAbsolutePath();
            }
            f.type = p.mType == 1 ? BaseResource.ContentType.VIDEO
                    : p.mType == 3 ? BaseResource.ContentType.GIF : BaseResource.ContentType.IMAGE;
            f.description = p.mDescription == null ? "" : p.mDescription;
            f.uploadTime = System.currentTimeMillis();
            f.duration = p.mDuration;
            f.size = copy.length();
            f.width = p.mWidth;
            f.height = p.mHeight;
            files.put(f.id, f);
            b.thumb = f.thumbUrl;
            return OkJson.success(toResource(f, me));
        });
    }

    @Override
    public Observable<OkJson<String>> deleteFile(Map<String, String> headers, final FileParam p) {
        return authed(headers, (me, h) -> {
            FileEntry f = p.mFileId == null ? null : files.get(p.mFileId);
            if (f == null || f.deleted) {
                return OkJson.failure(NOT_FOUND);
            }
            Base b = bases.get(f.baseId);
            String refused = refuse(b, me, MyBaseBean.AUTHROLE_NOJOIN);
            if (refused != null) {
                return OkJson.failure(refused);
            }
            if (!f.ownerId.equals(me.id) && !b.ownerId.equals(me.id)) {
                return OkJson.failure(FORBIDDEN);
            }
            f.deleted = true;
            new File(f.url.substring("file://".length())).delete();
            b.thumb = "";
            for (FileEntry other : filesOf(b)) {
                b.thumb = other.thumbUrl;
                break;
            }
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> likeFile(Map<String, String> headers, final FileParam p) {
        return authed(headers, (me, h) -> {
            FileEntry f = readableFile(p.mFileId, me);
            if (f == null) {
                return OkJson.failure(fileRefusal(p.mFileId, me));
            }
            if (p.mAction > 0) {
                f.likers.add(me.id);
            } else {
                f.likers.remove(me.id);
            }
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> describeFile(Map<String, String> headers, final FileParam p) {
        return authed(headers, (me, h) -> {
            FileEntry f = readableFile(p.mFileId, me);
            if (f == null) {
                return OkJson.failure(fileRefusal(p.mFileId, me));
            }
            if (!f.ownerId.equals(me.id)) {
                return OkJson.failure(FORBIDDEN);
            }
            f.description = p.mText == null ? "" : p.mText;
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> shareFile(Map<String, String> headers, final FileParam p) {
        return call(headers, (me, h) -> {
            FileEntry f = readableFile(p.mFileId, me);
            if (f == null) {
                return OkJson.failure(fileRefusal(p.mFileId, me));
            }
            f.shares++;
            return OkJson.success("");
        });
    }

    @Override
    public Observable<OkJson<String>> saveFile(Map<String, String> headers, final FileParam p) {
        return authed(headers, (me, h) -> {
            FileEntry f = readableFile(p.mFileId, me);
            if (f == null) {
                return OkJson.failure(fileRefusal(p.mFileId, me));
            }
            f.saves++;
            return OkJson.success("");
        });
    }

    // Messages

    @Override
    public Observable<OkJson<String>> sendMessage(Map<String, String> headers, final SendMessageParam p) {
        return authed(headers, (me, h) -> {
            if (p.mUid == null || !accounts.containsKey(p.mUid)) {
                return OkJson.failure(NOT_FOUND);
            }
            MessageBean message = new MessageBean();
            message.mId = UUID.randomUUID().toString();
            message.mSenderId = me.id;
            message.mUid = p.mUid;
            message.mTs = p.mTs > 0 ? p.mTs : System.currentTimeMillis();
            message.mMessageType = p.mMessageType;
            message.mContent = copy(p.mContent);
            List<MessageBean> box = inbox.get(p.mUid);
            if (box == null) {
                box = new ArrayList<>();
                inbox.put(p.mUid, box);
            }
            box.add(message);
            return OkJson.success(message.mId);
        });
    }

    @Override
    public Observable<OkJson<String>> deleteMessage(Map<String, String> headers, final DeleteMessageParam p) {
        return authed(headers, (me, h) -> {
            List<MessageBean> box = inbox.get(me.id);
            if (box != null) {
                for (int i = 0; i < box.size(); i++) {
                    if (box.get(i).mId.equals(p.mId)) {
                        box.remove(i);
                        return OkJson.success("");
                    }
                }
            }
            return OkJson.failure(NOT_FOUND);
        });
    }

    @Override
    public Observable<OkJson<List<MessageBean>>> getMessages(Map<String, String> headers, final long sinceTs) {
        return authed(headers, (me, h) -> {
            List<MessageBean> list = new ArrayList<>();
            List<MessageBean> box = inbox.get(me.id);
            if (box != null) {
                for (MessageBean message : box) {
                    if (message.mTs > sinceTs) {
                        list.add(message);
                    }
                }
            }
            return OkJson.success(list);
        });
    }

    // Discovery square

    @Override
    public Observable<OkJson<SquareDataResponse>> getSquareData(Map<String, String> headers, final SquareParam p) {
        return call(headers, (me, h) -> {
            String country = TextUtils.isEmpty(p.mCountry) ? h.get(XBaseHeader.COUNTRY) : p.mCountry;
            country = country == null ? "" : country;
            SquareDataResponse response = new SquareDataResponse();
            response.mCountry = country;
            response.mBases = new ArrayList<>();
            response.mCateGories = new ArrayList<>();
            List<Base> shown = new ArrayList<>();
            for (Base b : newestFirst()) {
                if (b.authPublic && b.country.equalsIgnoreCase(country)) {
                    shown.add(b);
                }
            }
            for (int i = 0; i < CATEGORIES.length; i++) {
                for (Base b : shown) {
                    FileEntry f = firstOfType(b, CATEGORIES[i]);
                    if (f != null) {
                        ClassifyBean category = new ClassifyBean();
                        category.mClassifyName = CATEGORY_NAMES[i];
                        category.mClassifyUrl = f.thumbUrl;
                        category.mCategory = CATEGORIES[i];
                        response.mCateGories.add(category);
                        break;
                    }
                }
            }
            for (Base b : shown) {
                if (p.mCategory < 0 || firstOfType(b, p.mCategory) != null) {
                    response.mBases.add(new MyBaseBean(toJson(b, me)));
                }
            }
            return OkJson.success(response);
        });
    }

    // Rules and models

    /** Why me may not act on b with at least the given role, or null when it may. */
    private String refuse(Base b, Account me, int role) {
        if (b == null) {
            return NOT_FOUND;
        }
        if (b.deleted) {
            return GONE;
        }
        return roleOf(b, me) < role ? FORBIDDEN : null;
    }

    private String refuseRead(Base b, Account me) {
        if (b == null) {
            return NOT_FOUND;
        }
        if (b.deleted) {
            return GONE;
        }
        if (canRead(b, me)) {
            return null;
        }
        return me == null ? UNAUTHORIZED : FORBIDDEN;
    }

    /** Public bases are open to all; private ones to members and to users who entered the code. */
    private boolean canRead(Base b, Account me) {
        if (b.authPublic) {
            return true;
        }
        return me != null && (b.members.containsKey(me.id)
                || (b.codeGrants.contains(me.id) && !isBanned(b.bannedUntil, me.id)));
    }

    private static boolean isBanned(Map<String, Long> bans, String uid) {
        Long until = bans.get(uid);
        return until != null && until > System.currentTimeMillis();
    }

    private static int roleOf(Base b, Account me) {
        if (me == null) {
            return MyBaseBean.AUTHROLE_NOLOGIN;
        }
        Integer role = b.members.get(me.id);
        return role == null ? MyBaseBean.AUTHROLE_NOJOIN : role;
    }

    private FileEntry readableFile(String fid, Account me) {
        FileEntry f = fid == null ? null : files.get(fid);
        if (f == null || f.deleted || refuseRead(bases.get(f.baseId), me) != null) {
            return null;
        }
        return f;
    }

    private String fileRefusal(String fid, Account me) {
        FileEntry f = fid == null ? null : files.get(fid);
        return f == null || f.deleted ? NOT_FOUND : refuseRead(bases.get(f.baseId), me);
    }

    private OkJson<BaseDetailDataResponse> page(Account me, String baseId, int offset, int size, boolean visit) {
        Base b = baseId == null ? null : bases.get(baseId);
        String refused = refuseRead(b, me);
        if (refused != null) {
            return OkJson.failure(refused);
        }
        if (visit) {
            b.visitors++;
        }
        List<FileEntry> all = filesOf(b);
        int from = Math.max(0, offset);
        int count = size > 0 ? size : PAGE_SIZE;
        BaseDetailDataResponse response = new BaseDetailDataResponse();
        response.info = toJson(b, me);
        response.total = all.size();
        for (int i = from; i < Math.min(all.size(), from + count); i++) {
            response.files.add(toResource(all.get(i), me));
        }
        if (from + count < all.size()) {
            response.next = NEXT_PREFIX + "base=" + b.id + "&offset=" + (from + count) + "&size=" + count;
        }
        return OkJson.success(response);
    }

    /** The base's files, newest first, without deleted ones. */
    private List<FileEntry> filesOf(Base b) {
        List<FileEntry> list = new ArrayList<>();
        for (FileEntry f : files.values()) {
            if (f.baseId.equals(b.id) && !f.deleted) {
                list.add(f);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private FileEntry firstOfType(Base b, int category) {
        for (FileEntry f : filesOf(b)) {
            if ((category == 1 && f.type == BaseResource.ContentType.VIDEO)
                    || (category == 3 && f.type == BaseResource.ContentType.GIF)
                    || (category == 0 && f.type == BaseResource.ContentType.IMAGE)) {
                return f;
            }
        }
        return null;
    }

    private List<Base> newestFirst() {
        List<Base> list = new ArrayList<>();
        for (Base b : bases.values()) {
            if (!b.deleted) {
                list.add(b);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private JSONMyBaseBean toJson(Base b, Account me) {
        Account owner = accounts.get(b.ownerId);
        JSONMyBaseBean json = new JSONMyBaseBean();
        json.id = b.id;
        json.name = b.name;
        json.desc = b.desc;
        json.owner = owner.nickName;
        json.ownerId = b.ownerId;
        json.nickName = owner.nickName;
        json.avatar = owner.avatar;
        json.thumb = b.thumb;
        // A private base's code is told only to its members and to those who entered it.
        json.code = b.authPublic || (me != null && (b.members.containsKey(me.id) || b.codeGrants.contains(me.id))) ? b.code : "";
        json.nFiles = filesOf(b).size();
        json.nUsers = b.members.size();
        json.nVisitors = b.visitors;
        json.authRole = roleOf(b, me);
        json.authUpload = b.authUpload;
        json.authPublic = b.authPublic;
        json.baseType = b.baseType;
        json.needShare = b.needShare;
        return json;
    }

    private BaseResource toResource(FileEntry f, Account me) {
        Account owner = accounts.get(f.ownerId);
        BaseResource r = new BaseResource();
        r.fileId = f.id;
        r.fileName = f.fileName;
        r.type = f.type;
        r.url = f.url;
        r.thumbUrl = f.thumbUrl;
        r.uid = f.ownerId;
        r.nickName = owner.nickName;
        r.avatar = owner.avatar;
        r.description = f.description;
        r.uploadTime = f.uploadTime;
        r.likeCount = f.likers.size();
        r.downloadCount = f.saves;
        r.shareCount = f.shares;
        r.liked = me != null && f.likers.contains(me.id);
        r.deleted = f.deleted;
        r.width = f.width;
        r.height = f.height;
        r.duration = f.duration;
        r.size = f.size;
        return r;
    }

    private BaseMemberBean toMember(Account a) {
        BaseMemberBean member = new BaseMemberBean();
        member.uid = a.id;
        member.name = a.nickName;
        member.avatar = a.avatar;
        member.gender = a.gender;
        member.nSave = received(a)[0];
        return member;
    }

    private JSONUserBean profile(Account a) {
        JSONUserBean user = new JSONUserBean();
        user.id = a.id;
        user.email = a.email;
        user.nickName = a.nickName;
        user.gender = a.gender;
        user.birthday = a.birthday;
        user.avatar = a.avatar;
        long[] counts = received(a);
        user.nSave = counts[0];
        user.nLike = counts[1];
        return user;
    }

    /** Saves and likes the account's files received. */
    private long[] received(Account a) {
        long[] counts = new long[2];
        for (FileEntry f : files.values()) {
            if (f.ownerId.equals(a.id)) {
                counts[0] += f.saves;
                counts[1] += f.likers.size();
            }
        }
        return counts;
    }

    private static MessageContent copy(MessageContent c) {
        if (c == null) {
            return null;
        }
        MessageContent copy = new MessageContent();
        copy.mUid = c.mUid;
        copy.mName = c.mName;
        copy.mAvatar = c.mAvatar;
        copy.mThumb = c.mThumb;
        copy.mBaseName = c.mBaseName;
        copy.mBaseId = c.mBaseId;
        copy.mReportReason = c.mReportReason;
        copy.mFileId = c.mFileId;
        copy.mAssetType = c.mAssetType;
        copy.isOwner = c.isOwner;
        return copy;
    }

    private Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (email.equals(a.email)) {
                return a;
            }
        }
        return null;
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        accounts.put(account.id, account);
        return account;
    }

    private LoginResponse openSession(Account account) {
        LoginResponse response = new LoginResponse();
        response.mSession = UUID.randomUUID().toString();
        sessions.put(response.mSession, account.id);
        response.mUser = profile(account);
        return response;
    }

    private void setPassword(Account account, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        account.salt = hex(salt);
        account.passwordHash = hash(account.salt, password);
    }

    private static String hash(String salt, String password) {
        if (password == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String newCode() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String code = sb.toString();
            boolean used = false;
            for (Base b : bases.values()) {
                used |= b.code.equals(code);
            }
            if (!used) {
                return code;
            }
        }
    }

    private static String extension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private static File store(String folder, String name, File source) throws IOException {
        File target = new File(folder(folder), name);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** As store, telling the listener the bytes received; a listener that throws stops it. */
    private static File store(String folder, String name, File source, UploadParam.ProgressListener listener) throws IOException {
        if (listener == null) {
            return store(folder, name, source);
        }
        File target = new File(folder(folder), name);
        long total = source.length();
        long sent = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                listener.onProgress(sent, total);
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        return target;
    }

    private static File folder(String folder) throws IOException {
        File dir = new File(new File(App.getInstance().getFilesDir(), "xbase-server"), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }
}

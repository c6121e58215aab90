/*
 * Stand-in for the xBase client library's API service. Every request takes the header map of
 * XBaseHeader (it carries the session token) and answers one OkJson; requests that need a
 * signed-in account answer reason "401" without a valid session. Observables are cold: the
 * server does the work on the thread that subscribes. XBaseServer answers them in this process.
 */
package com.leo.network;

import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.JSONUserBean;
import com.leo.network.model.MessageBean;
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
import com.leo.privacyshare.basedetail.BaseResource;

import java.util.List;
import java.util.Map;

import rx.Observable;

public interface XBaseApiService {

    // Accounts

    /** Email sign-in: "461" for an email with no account, "462" for a wrong password. */
    Observable<OkJson<LoginResponse>> login(Map<String, String> headers, LoginParam param);

    /** Opens an account for mEmail with mPassword and signs it in ("409" if the email has one). */
    Observable<OkJson<LoginResponse>> signup(Map<String, String> headers, LoginParam param);

    /** Facebook/Twitter sign-in; a new network user gets an account named after them. */
    Observable<OkJson<LoginResponse>> snsLogin(Map<String, String> headers, LoginParam param);

    /** Ends the session. */
    Observable<OkJson<String>> logout(Map<String, String> headers);

    /** Starts a password reset for mEmail ("404" for an unknown email). */
    Observable<OkJson<String>> resetPassword(Map<String, String> headers, PasswordParam param);

    /** "462" when mOldPassword is wrong, "403" for an account without a password. */
    Observable<OkJson<String>> changePassword(Map<String, String> headers, PasswordParam param);

    Observable<OkJson<JSONUserBean>> getProfile(Map<String, String> headers);

    Observable<OkJson<JSONUserBean>> updateProfile(Map<String, String> headers, ProfileParam param);

    /** Receives the file mPath as the account's avatar; answers its URL. */
    Observable<OkJson<String>> uploadAvatar(Map<String, String> headers, UploadParam param);

    Observable<OkJson<String>> registerToken(Map<String, String> headers, RegisterTokenParam param);

    // Bases

    /** The bases the account belongs to. */
    Observable<OkJson<List<JSONMyBaseBean>>> getMyBases(Map<String, String> headers);

    /** Creates a base owned by the account, with a new 4-character code. */
    Observable<OkJson<JSONMyBaseBean>> createBase(Map<String, String> headers, BaseParam param);

    /** Owner only: name, description, who may upload, public or private. */
    Observable<OkJson<String>> updateBase(Map<String, String> headers, BaseParam param);

    /** Owner only. */
    Observable<OkJson<String>> deleteBase(Map<String, String> headers, BaseParam param);

    Observable<OkJson<String>> joinBase(Map<String, String> headers, BaseParam param);

    /** Members other than the owner. */
    Observable<OkJson<String>> quitBase(Map<String, String> headers, BaseParam param);

    Observable<OkJson<String>> reportBase(Map<String, String> headers, BaseParam param);

    /** Finds a base by its code; a private base found this way may then be opened and joined. */
    Observable<OkJson<BaseDetailDataResponse>> queryByCode(Map<String, String> headers, String code);

    /** The base and a page of its files, newest first. */
    Observable<OkJson<BaseDetailDataResponse>> getBaseFiles(Map<String, String> headers, FilesParam param);

    /** Follows a next-page link from getBaseFiles. */
    Observable<OkJson<BaseDetailDataResponse>> getNextPage(Map<String, String> headers, String nextUrl);

    Observable<OkJson<BaseMembersResponse>> getMembers(Map<String, String> headers, BaseParam param);

    /** A user (uid) and the bases they own. */
    Observable<OkJson<UserBasesResponse>> getUserBases(Map<String, String> headers, String uid);

    /** Owner only. */
    Observable<OkJson<String>> banMember(Map<String, String> headers, BanParam param);

    // Files

    Observable<OkJson<BaseResource>> getFile(Map<String, String> headers, String fid);

    /** Receives the file mPath into base mBaseId: members who may upload. */
    Observable<OkJson<BaseResource>> uploadFile(Map<String, String> headers, UploadParam param);

    /** The file's uploader or the base's owner. */
    Observable<OkJson<String>> deleteFile(Map<String, String> headers, FileParam param);

    Observable<OkJson<String>> likeFile(Map<String, String> headers, FileParam param);

    /** The file's uploader only. */
    Observable<OkJson<String>> describeFile(Map<String, String> headers, FileParam param);

    Observable<OkJson<String>> shareFile(Map<String, String> headers, FileParam param);

    Observable<OkJson<String>> saveFile(Map<String, String> headers, FileParam param);

    // Messages

    Observable<OkJson<String>> sendMessage(Map<String, String> headers, SendMessageParam param);

    Observable<OkJson<String>> deleteMessage(Map<String, String> headers, DeleteMessageParam param);

    /** The account's received messages sent after sinceTs (ms), oldest first. */
    Observable<OkJson<List<MessageBean>>> getMessages(Map<String, String> headers, long sinceTs);

    // Discovery square

    Observable<OkJson<SquareDataResponse>> getSquareData(Map<String, String> headers, SquareParam param);
}

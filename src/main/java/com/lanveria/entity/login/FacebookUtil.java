/*
 * Singleton wrapper around the Facebook SDK for login, profile fetch, link sharing, game requests
 * and feed posts, with every result reported back through CallLuaUtil.call or
 * HandMachine.luaCallEvent. onCreate must run first: init stores the activity and creates the
 * CallbackManager, and every dialog and the login callback register on it. The host activity's
 * onActivityResult must forward to this class, or no SDK callback fires. Login goes login, then
 * the SDK dialog or fetchUserInfo, then a Graph "me" request, then the "fbLogin" report. A failed
 * profile parse counts an attempt and reLogin schedules another try on a Timer. pendingAction is
 * saved and restored through the instance-state Bundle.
 */
package com.lanveria.entity.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanveria.entity.common.utils.CallLuaUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {

    public static final String TAG = "FacebookUtil";

    /**
     * 登录监听
     *
     */
    public interface LoginListener {

        /**
         * 登录成功
         */
        public void onLoginSuccess();

        /**
         * 登出
         */
        public void onLogout();

    }

    /**
     * 待处理操作
     *
     */
    private enum PendingAction {
        NONE, INVITABLE_FRIENDS, INSTALLED_FRIENDS, SEND_INVITS, GETAPPREQUEST
    }

    private static FacebookUtil instance = null;
    /**
     * 登录监听器
     */
    private LoginListener mLoginListener;
    /**
     * 权限列表
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            // Double-brace initialization: an anonymous ArrayList subclass fills itself in its
            // instance initializer, so these read permissions are in place before any login call.
            add("user_friends");
            add("public_profile");
            add("email");
        }

        // ArrayList is Serializable, so the anonymous subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;
    };
    /**
     * 登录重试定时器
     */
    private Timer loginTimer = null;
    /**
     * 登录次数
     */
    private int curLoginCount = 0;
    /**
     * 登录尝试次数3次
     */
    private int loginCount = 3;
    /**
     * 登录失败重试,时间间隔5s
     */
    private int loginTimeout = 5000;

    /**
     * activity顶层容器
     */
    private Activity activity = null;
    /**
     * 回调对象
     */
    private CallbackManager callbackManager = null;

    /**
     * 待处理操作
     */
    private PendingAction pendingAction = PendingAction.NONE;

    /**
     * 保存待处理操作的键
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.test.logintest:PendingAction";
    /**
     * Built once in the constructor and registered on each new CallbackManager in init, so every
     * login attempt reports through this same object.
     */
    private FacebookCallback<LoginResult> callback;

    /** 设置登录监听器 */
    public void setLoginListener(LoginListener ll) {
        mLoginListener = ll;
    }

    public static FacebookUtil getInstance() {
        if (instance == null) {
            instance = new FacebookUtil();
        }
        return instance;
    }

    /** 私有构造函数 */
    private FacebookUtil() {
        // Cancel and authorization errors only clear pendingAction. Success notifies the listener,
        // then fetches the profile, which makes the actual "fbLogin" report.
        callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Log.d(TAG, "Login Cancel!");
                if (pendingAction != PendingAction.NONE) {
                    pendingAction = PendingAction.NONE;
                }
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "Login Error!" + exception.toString());
                // 无权限的问题
                if (pendingAction != PendingAction.NONE && (exception instanceof
                        FacebookAuthorizationException)) {
                    pendingAction = PendingAction.NONE;
                }
            }

            @Override
            public void onSuccess(LoginResult result) {
                // A success without an access token does nothing: the listener is not notified and
                // no result is reported.
                if (result.getAccessToken() != null) {
                    if (mLoginListener != null) {
                        mLoginListener.onLoginSuccess();
                    }
                    fetchUserInfo(result.getAccessToken());
                }
            }
        };
        curLoginCount = 0;
    }

    /**
     * 初始化fb sdk并注册登录回调
     *
     * @param activity
     */
    private void init(final Activity activity) {

        // The stored activity is the one used later by login, the share and game-request dialogs,
        // and the app-event calls.
        this.activity = activity;
        // 初始化
        FacebookSdk.sdkInitialize(activity);

        // A fresh CallbackManager on each onCreate. Dialogs opened afterwards register on this new
        // one, which onActivityResult forwards to.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    /**
     * 执行待处理操作
     *
     * @param accessToken
     */
    private void handlePendingAction(AccessToken accessToken) {
        PendingAction previouslyPendingAction = pendingAction;
        // Cleared before dispatch so a set action runs at most once. Only INVITABLE_FRIENDS has a
        // handler; any other value is simply dropped.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case INVITABLE_FRIENDS:
                fetchInvitableFriends(accessToken);
                break;
            default:
                break;
        }
    }

    private void fetchInvitableFriends(AccessToken accessToken) {
        // The friends list is only written to the info log on HTTP 200, and nothing is returned or
        // reported to the caller. An exception while reading the status is caught and printed.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                accessToken,
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        if (response.getError() != null) {
                            Log.e(TAG, "fetchInvitableFriends Error!!" + response.getError().getErrorMessage());
                        } else {
                            try {
                                int code = response.getConnection().getResponseCode();
                                if (code == 200) {
                                    Log.i(TAG, objects.toString());

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                });
        request.executeAsync();
    }

    /**
     * 获取fb用户信息，成功后回调
     *
     * @param accessToken
     */
    private void fetchUserInfo(AccessToken accessToken) {
        // Stops any scheduled retry, so a pending reLogin does not start a second login while this
        // fetch is running.
        cancelTimer();
        GraphRequest request = GraphRequest
                .newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() != null) {
                            Log.e(TAG, "fetchUserInfo Error!!" + response.getError().getErrorMessage());
                            // A Graph error is reported as failure status 1 with code "-1". No
                            // retry is attempted on this path.
                            CallLuaUtil.call("fbLogin", 1, new String[]{"code"}, new Object[]{"-1"});
                        } else {
                            try {
                                int code = response.getConnection().getResponseCode();
                                if (code == 200) {
                                    // getString throws JSONException if "name" or "id" is missing.
                                    // That lands in the catch below and counts as a failed
                                    // attempt.
                                    String name = object.getString("name");
                                    String sid = object.getString("id");
                                    // token的过期时间
                                    Date expirationDate = accessToken.getExpires();
                                    String token = accessToken.getToken();
                                    // Token expiry as milliseconds since the epoch, sent as a
                                    // decimal string along with name, id and token.
                                    long exptime = expirationDate.getTime();

                                    String[] keys = new String[]{"name", "sid", "exptime", "token"};
                                    Object[] values = new Object[]{name, sid, String.valueOf(exptime), token};
                                    CallLuaUtil.call("fbLogin", 0, keys, values);
                                } else {
                                    // A non-200 HTTP status is reported as its number in text, for
                                    // example "500", without retrying.
                                    CallLuaUtil.call("fbLogin", 1, new String[]{"code"}, new Object[]{String.valueOf(code)});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Worked count with loginCount 3: the first failure makes
                                // curLoginCount 1 and retries, the second makes it 2 and retries,
                                // and the third reaches 3 and reports "-2". That is two retries at
                                // most, since only resetLoginCount or the constructor sets the
                                // counter back to zero.
                                curLoginCount++;
                                CallLuaUtil.call("showLoginLoading", 0, new String[]{}, new Object[]{});
                                if (curLoginCount < loginCount) {
                                    reLogin();
                                } else {
                                    CallLuaUtil.call("fbLogin", 1, new String[]{"code"}, new Object[]{"-2"});
                                }
                            }
                        }
                    }
                });
        // The loading call is made before the request is sent, and the request is asynchronous, so
        // onCompleted always runs after it.
        CallLuaUtil.call("showLoginLoading", 0, new String[]{}, new Object[]{});
        request.executeAsync();
    }

    /**
     * 分享链接
     *
     * @param name 标题
     * @param description 描述
     * @param picture 图片地址
     * @param link 链接地址
     */
    public void showShareDialog(String name, String description, String picture, String link) {
        Log.i(TAG, "showShareDialog this.activity == null : " + (this.activity == null));
        // Uses the activity stored by onCreate, and the dialog's result arrives only through
        // callbackManager via onActivityResult.
        final ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                // If the SDK gives no post id, one is built from the user id and the current
                // millis, such as "123_1700000000000"; with no current access token, the millis alone.
                String id = result.getPostId();
                if (id == null) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    id = (accessToken == null ? "" : accessToken.getUserId() + "_") + System.currentTimeMillis();
                }
                // Success passes code 0 and a message of the form post_id:"<id>", with the quote
                // marks included in the string.
                onResult(0, "post_id:\"" + id + "\"");
            }

            @Override
            public void onCancel() {
                onResult(1, "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                onResult(1, error.getMessage());
            }

            // Cancel and error both use code 1, with the message "cancel" or the exception's
            // message. Delivery is posted through AppActivity.mActivity.runOnLuaThread before the
            // "fbShare" event is raised.
            public void onResult(final int code, final String message) {
                Log.i(TAG, "onResult");
                AppActivity.mActivity.runOnLuaThread(new Runnable() {

                    @Override
                    public void run() {
                        HandMachine.luaCallEvent("fbShare", code, message);
                    }
                });
            }

        });

        // If the dialog cannot show link content, nothing is shown and no result is ever reported
        // for this call.
        if (shareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(name)
                    .setContentDescription(description).setImageUrl(Uri.parse(picture)) // 消息的图片
                    .setContentUrl(Uri.parse(link)).build();

            shareDialog.show(linkContent);
        }
    }

    public void showGameRequestDialog(String message, ArrayList<String> suggestions) {
        GameRequestDialog mGameRequestDialog = new GameRequestDialog(activity);

        mGameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Recipient ids are joined with commas: ["11","22","33"] becomes "11,22,33". They
                // are sent with the request id as status 0.
                List<String> recipients = result.getRequestRecipients();
                int size = recipients.size();
                if (size > 0) {
                    String listfbid = recipients.get(0);
                    for (int index = 1; index < size; index++) {
                        listfbid += "," + recipients.get(index);
                    }
                    CallLuaUtil.call("fbGameRequest", 0, new String[]{"fbid", "request"}, new Object[]{listfbid, result.getRequestId()});
                } else {
                    // An empty recipient list is reported exactly like a user cancel.
                    CallLuaUtil.call("fbGameRequest", 1, new String[]{"code"}, new Object[]{"cancel"});
                }

            }

            @Override
            public void onCancel() {
                CallLuaUtil.call("fbGameRequest", 1, new String[]{"code"}, new Object[]{"cancel"});
            }

            @Override
            public void onError(FacebookException error) {
                CallLuaUtil.call("fbGameRequest", 1, new String[]{"code"}, new Object[]{error.getMessage()});
            }

        });

        if (GameRequestDialog.canShow()) {
            GameRequestContent.Builder mGameRequestContentBuilder = new GameRequestContent.Builder().setMessage(message);
            // APP_NON_USERS lists only friends who do not use the app. Given ids are offered
            // instead, as the SDK takes filters or suggestions, not both.
            GameRequestContent.Filters filters = GameRequestContent.Filters.APP_NON_USERS;
            // suggestions must be non-null. An empty list falls back to the non-user filter.
            if (suggestions.isEmpty()) {
                mGameRequestContentBuilder.setFilters(filters);// 设置过滤条件
            } else {
                mGameRequestContentBuilder.setSuggestions(suggestions);
            }

            GameRequestContent mGameRequestContent = mGameRequestContentBuilder.build();
            mGameRequestDialog.show(mGameRequestContent);
        } else {
            // When the dialog cannot show, only a toast appears and no "fbGameRequest" result is
            // reported.
            Toast.makeText(AppActivity.mActivity, "fbGameRequest can not show", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 发送文字消息
     *
     * @param textToPublish
     */
    public void publishText(String textToPublish) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", textToPublish);
            Toast.makeText(activity, "发送消息 : " + textToPublish, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked as FacebookException, so the request is never
            // sent. Otherwise the toast is shown before the post is made.
            throw new FacebookException("Error publishing", e);
        }
        // 发送文本数据，不带图片等文件数据
        GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", obj,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // 只在出错时提示
                        if (response.getError() == null) {
                            return;
                        }
                        // The error code and message are concatenated with no separator, so code
                        // 10 with message "X" shows as "10X".
                        Log.i(TAG, response.getError().getErrorCode() + response.getError().getErrorMessage());
                        Toast.makeText(activity,
                                response.getError().getErrorCode() + response.getError().getErrorMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }).executeAsync();
    }

    /**
     * 获取是否有publish_actions权限
     *
     * @return
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns false when there is no current token, rather than checking permissions.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * 执行更新
     *
     * @param action
     */
    private void performPublish(PendingAction action) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a current token nothing happens, and the action is not kept for later, so
        // getFriends before login has no effect.
        if (accessToken != null) {
            pendingAction = action;
            handlePendingAction(accessToken);
        }
    }

    /** 登入 */
    public void login() {
        // With a cached token the SDK login dialog is skipped and the profile fetch starts at
        // once. Otherwise the result comes through the callback registered in init.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
        } else {
            fetchUserInfo(accessToken);
        }
    }

    /** 登出 */
    public void logout() {
        // The listener is told synchronously, right after the SDK clears its login state.
        LoginManager.getInstance().logOut();
        if (mLoginListener != null) {
            mLoginListener.onLogout();
        }
    }

    /** 获得好友列表 */
    public void getFriends() {
        performPublish(PendingAction.INVITABLE_FRIENDS);
    }

    /**
     * 将activity结果转给fb回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs the callbackManager created in init. Login, share and game-request results all
        // reach their callbacks only through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
    }

    public void onPause() {
        // Does nothing until onCreate has stored an activity. The same holds for onResume.
        if (activity != null) {
            AppEventsLogger.deactivateApp(activity);
        }
    }

    /**
     * 激活应用事件统计
     */
    public void onResume() {
        if (activity != null) {
            AppEventsLogger.activateApp(activity);
        }
    }

    /**
     * 保存待处理操作
     *
     * @param outState
     */
    public void onSaveInstanceState(Bundle outState) {
        // Stored by enum name so onCreate can restore it with valueOf.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    /**
     * 初始化 预热fb类
     *
     * @param savedInstanceState
     * @param activity
     */
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        if (activity != null) {
            init(activity);
            if (savedInstanceState != null) {
                String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
                // Restores the action saved by onSaveInstanceState. It is only run later if
                // performPublish sets it again.
                pendingAction = PendingAction.valueOf(name);
            }
            // warm up AsyncTask and GraphRequestAsyncTask
            String[] classarr = new String[]{"android.os.AsyncTask", "com.facebook.GraphRequestAsyncTask"};
            for (String classn : classarr) {
                try {
                    // Class.forName loads and initializes each class ahead of first use. A class
                    // that cannot be loaded is printed and skipped.
                    Class.forName(
                            classn
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 登录失败重试
     */
    public void reLogin() {
        // Any earlier timer is dropped first, so at most one retry is pending at a time.
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        loginTimer = new Timer();
        // Fires once after loginTimeout milliseconds (5000), not repeatedly.
        loginTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Cancelling inside its own task ends the one-shot Timer's thread. login is then
                // posted to the UI thread, since Timer tasks run on a background thread.
                loginTimer.cancel();
                AppActivity.mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        login();
                    }

                });

            }
        }, loginTimeout);
    }

    /**
     * 重置登录次数
     */
    public void resetLoginCount() {
        // Callers reset the counter before a fresh login sequence. Without that, earlier failures
        // cut the retries short.
        curLoginCount = 0;
    }


    /**
     * 取消计时器
     */
    private void cancelTimer() {
        // Cancels and clears the timer, so reLogin and fetchUserInfo never see a stale one.
        if (loginTimer != null) {
            loginTimer.cancel();
        }
        loginTimer = null;
    }
}

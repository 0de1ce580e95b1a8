/*
 * Runs the VPN as an Android VpnService whose single worker thread takes connection requests and
 * drives native code to authenticate and build the tunnel. onStartCommand turns intent extras into
 * a VpnProfile and hands it over through setNextProfile, a wait/notify handoff guarded by this; a
 * null profile means disconnect. The worker, in run, stops any current connection, then either
 * starts a tunnel from a cookie or authenticates by password or certificate, passing a
 * BuilderAdapter for the tunnel interface. Native callbacks report auth, tunnel and shared-login
 * states, which are forwarded to VSGService, and remote clients bind to AuthInfoBinder to read the
 * session.
 */
package com.torbezo.vpn.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.torbezo.vpn.data.VpnProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CharonVpnService extends VpnService implements Runnable {
    private static final String TAG = CharonVpnService.class.getSimpleName();

    public static final String LOG_FILE = "charon.log";

    /**
     * Set on every handoff, even a null one, so the worker can tell a real update from a spurious
     * wakeup.
     */
    private volatile boolean mProfileUpdated;
    /**
     * Set only by onDestroy; makes the worker exit after it handles the next null profile.
     */
    private volatile boolean mTerminate;

    /**
     * Pending request, guarded by this; only the latest is kept, so a profile replaced before the
     * worker takes it never runs.
     */
    private VpnProfile mNextProfile;

    /**
     * Profile of the active connection, or null when idle; stopCurrentConnection logs out only
     * when it is set.
     */
    private VpnProfile mCurrentProfile;

    private Thread mConnectionHandler;

    /**
     * True while a requested stop is under way, so a child SA going down is not reported as
     * CONNECTING.
     */
    private volatile boolean mIsDisconnecting;

    /**
     * Serializes state reports made through setState, separately from the profile lock on this.
     */
    private final Object mServiceLock = new Object();

    private String mLogFile;

    /**
     * Target of the configure intent and the disconnect notification; null leaves both without an
     * activity to open.
     */
    private Class mMainActivity;

    private int notification_icon;

    /**
     * One of MODENC, MODECS or MODEREMOTEAPP, or the raw integer from the legacy extra; passed to
     * setAccessResourceMode before each authentication.
     */
    private int mAccessmode;
    private String mAuthType;  // Password or cert
    /**
     * Legacy integer auth type; only the username/password value is recognised, and it is
     * translated into mAuthType.
     */
    private int mAuthtype;

    /**
     * for binder communicate
     */
    private CharonVpnService.AuthInfoBinder mAuthInfoBinder;   //类对象

    private boolean mIsRemoteBind = false;  //远程服务绑定  绑定service的时候改为true，onStartCommand时设置为false

    static {
        // The native methods below are bound from these libraries, so they must load before any
        // native call, static or instance.
        System.loadLibrary("TKHook");
        System.loadLibrary("androidbridge");

        System.loadLibrary("auth");
    }

    /**
     * Chooses userLogOut(1) or userLogOut(0) when the current connection is stopped; an intent
     * without extras sets it back to true.
     */
    private boolean mLogoutFlag = true;
    /**
     * 启动VPN的模式
     */
    private static final int MODENC = 1;   //N/C模式
    private static final int MODECS = 2;   //C/S模式
    private static final int MODEREMOTEAPP = 4;   //远程应用模式

    /**
     * 用户是否注销
     */
    public static final String KEY_USERLOG_FLAG = "vsg_user_logout_flag";

    /**
     * cookie
     */
    public static final String KEY_COOKIE = "vsg_cookie";

    /**
     * session id name
     */
    public static final String KEY_SESSION_ID_NAME = "vsg_session_id_name";

    // jni层上报的隧道状态
    private final int TUNNEL_STATE_CHILD_SA_UP = 0;
    private final int TUNNEL_STATE_CHILD_SA_DOWN = 1;
    private final int TUNNEL_STATE_AUTH_ERROR = 16;
    private final int TUNNEL_STATE_PEER_AUTH_ERROR = 17;
    private final int TUNNEL_STATE_LOOKUP_ERROR = 18;
    private final int TUNNEL_STATE_UNREACHABLE_ERROR = 19;
    private final int TUNNEL_STATE_GENERIC_ERROR = 20;
    private final int TUNNEL_STATE_DOWN_BY_REMOTE = 21;

    // jni层上报的认证错误
    private final int AUTH_GET_RESOURCE_ERROR = -1879048194;
    private final int AUTH_RESOURCE_NOTEXIST_ERROR = -1879048195;
    private final int AUTH_GATEWAY_UNREACHABLE_ERROR = -1879048196;

    /**
     * Binder handed to remote clients; each call goes straight to a native getter, so answers
     * reflect the native session at the moment of the call.
     */
    public class AuthInfoBinder extends IAuthInfo.Stub {

        @Override
        public boolean isAppAuthSucceed() throws RemoteException {
            // The native result is an int, and any nonzero value counts as success.
            return CharonVpnService.this.isAuthSucceed() != 0;
        }

        @Override
        public String getAppCookie() throws RemoteException {

            return CharonVpnService.this.getCookie();
        }

        @Override
        public String getAppGateway() throws RemoteException {

            return CharonVpnService.this.getGateway();
        }

        @Override
        public String getAppPort() throws RemoteException {
            return CharonVpnService.this.getPort();
        }

        @Override
        public String getAppSessionIDName() throws RemoteException {

            return CharonVpnService.this.getSessionIdName();
        }

    }

    /**
     * Static wrapper around the native getIntergation, usable without a service instance.
     */
    public static String getResource() {
        return getIntergation();
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);   // the system's own binding, through which it revokes the VPN
        }
        // Any other bind is a remote client: the flag stops onDestroy from tearing down the worker
        // and makes a worker that has not yet run return at once.
        mIsRemoteBind = true;
        return mAuthInfoBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start request means the service is driven locally again, so the remote-bind guards no
        // longer apply.
        mIsRemoteBind = false;
        if (!mConnectionHandler.isAlive()) {   // the thread quits when a remote bind came before it ran
            mConnectionHandler = new Thread(this);
            mConnectionHandler.start();
        }

        /**
         * app如果被杀，系统服务会重启该类，intent为null
         */

        if (intent == null) {
            // A restart after the process was killed carries no extras; the worker keeps waiting
            // without a profile.
            return START_NOT_STICKY;
        }

        final Bundle bundle = intent.getExtras();
        VpnProfile profile = null;

        // No extras is treated as a disconnect with forced logout.
        if (bundle == null) {
            mLogoutFlag = true;
            setNextProfile(null);
            return START_NOT_STICKY;
        }

        String userLogoutFlag = bundle.getString(KEY_USERLOG_FLAG);

        /**
         * 带有注销标志时断开当前连接
         */

        if (userLogoutFlag != null) {
            // Exactly "true" selects forced logout and any other value normal logout; either way
            // the current connection is dropped.
            if (userLogoutFlag.compareTo("true") == 0) {
                mLogoutFlag = true;
            } else {
                mLogoutFlag = false;
            }
            setNextProfile(null);
            return START_NOT_STICKY;
        }

        String cookie = bundle.getString(KEY_COOKIE);    //获取cookie值

        /**
         * 有cookie时表示已认证过，根据 session id name 使用cookie建立连接；
         * 没有cookie时由VPN认证
         */
        if (cookie != null)
        {
            // With a cookie the worker skips authentication and calls the native start directly,
            // so credentials and auth type are not read.
            profile = new VpnProfile();
            profile.setCookie(cookie);

            String gateway = bundle.getString("vsg_gateway");
            profile.setGateway(gateway);

            String port = bundle.getString("vsg_port");
            profile.setPort(port);

            String sess_idname = bundle.getString(KEY_SESSION_ID_NAME);
            profile.setSessionIDName(sess_idname);

        } else {
            profile = new VpnProfile();
            // 服务器地址
            String gateway = bundle.getString("vsg_gateway");
            profile.setGateway(gateway);

            // 端口
            String port = bundle.getString("vsg_port");
            profile.setPort(port);

             // 认证类型
                mAuthType = bundle.getString("vsg_authtype");
                // The string auth type takes precedence; an unrecognised value stays in mAuthType,
                // and the worker then attempts no authentication.
                if (mAuthType != null) {
                    if (mAuthType.equals("vsg_auth_password")) {
                        // 用户名
                        String username = bundle.getString("vsg_username");
                        profile.setUsername(username);

                        // 密码
                        String password = bundle.getString("vsg_password");
                        profile.setPassword(password);
                    } else if (mAuthType.equals("vsg_auth_certificate")) {
                        String certfile = bundle.getString("keycert");
                        profile.setCertificate(certfile);

                        String prikeyfile = bundle.getString("keyprivatefile");
                        profile.setPrivateKey(prikeyfile);
                        Log.v(TAG, "charonvpnservice ,certfile:" + certfile + ",private:" + prikeyfile);
                    }
                } else {  // 兼容老的参数对接方式
                    // Legacy form: the same key read as an int, where an absent key reads as 0,
                    // compared with the AuthType ordinal.
                    mAuthtype = bundle.getInt("vsg_authtype");
                    if (mAuthtype == VSGService.AuthType.USERNAME_PASSWORD.ordinal()) {
                        mAuthType = "vsg_auth_password";   // run() reads the auth type by name
                        // 用户名
                        String username = bundle.getString("vsg_username");
                        profile.setUsername(username);

                        // 密码
                        String password = bundle.getString("vsg_password");
                        profile.setPassword(password);
                    }
                }

            // 绑定的VPN服务使用的些VPN名称(特征码)
            String session = bundle.getString("vsg_session");
            // Defaults to "vpn"; the name becomes the session label of every Builder this
            // connection creates.
            if (session == null)
                session = "vpn";
            profile.setName(session);

            // 发送VPN 状态栏通知时需要的,状态栏的小图标id
            notification_icon = bundle.getInt("vsg_icon");

            String mode=bundle.getString("vsg_mode");
            // Example: "vsg_mode_cs" gives MODECS (2); an unrecognised string leaves the previous
            // mode, and with no string the int extra is used, 0 when absent.
            if(mode!=null){
                if (mode.equals("vsg_mode_cs")) {
                    mAccessmode = MODECS;    //C/S模式
                } else if (mode.equals("vsg_mode_nc")) {
                    mAccessmode = MODENC;    //N/C模式
                } else if (mode.equals("vsg_mode_remoteapp")) {
                    mAccessmode = MODEREMOTEAPP;   //远程应用模式
                }
            }else{
                // 访问方式。
                mAccessmode = bundle.getInt("vsg_mode");
            }


            // 跳转到home中,建立MainActivity全路径类名(非必填)
            String mainActivityName = bundle.getString("vsg_activity");
            if (mainActivityName == null) {// 如果没有传递
                mMainActivity = null;
            } else {
                try {
                    // A class that cannot be found only drops the configure and notification
                    // intents; the connection still proceeds.
                    mMainActivity = Class.forName(mainActivityName);
                } catch (ClassNotFoundException e) {
                    mMainActivity = null;
                    e.printStackTrace();
                }
            }
        }

        // The worker reads mAuthType, mAccessmode and mMainActivity when it handles this profile,
        // so they are set before the handoff.
        setNextProfile(profile);

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

        // Log file path passed to every native auth and start call.
        mLogFile = getFilesDir().getAbsolutePath() + File.separator
                + LOG_FILE;

        mAuthInfoBinder = new AuthInfoBinder();

        // The worker starts at creation and blocks until the first profile arrives.
        mConnectionHandler = new Thread(this);
        mConnectionHandler.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        mIsRemoteBind = false;   // all clients have unbound

        return super.onUnbind(intent);
    }

    @Override
    public void onRevoke() {

        // Losing VPN permission is handled like a disconnect request.
        setNextProfile(null);
    }

    @Override
    public void onDestroy() {

        // 如果是远程绑定，直接返回
        if (mIsRemoteBind) {
            return;
        }

        // mTerminate must be set before the null profile is handed over; otherwise the worker
        // could find it false, wait again, and join would block forever.
        mTerminate = true;
        setNextProfile(null);

        try {
            // Waits for the worker to log out, report DISABLED and exit.
            mConnectionHandler.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any pending request and wakes the worker; it can be called from any thread because
     * it locks this.
     */
    private void setNextProfile(VpnProfile profile) {
        synchronized (this) {
            mNextProfile = profile;
            mProfileUpdated = true;
            notifyAll();
        }
    }

    @Override
    public void run() {

        // 如果是远程绑定，直接返回
        if (mIsRemoteBind) {
            return;
        }

        while (true) {
            try {
                VpnProfile nextProfile;
                synchronized (this) {   // held only to take the next profile, not across the native calls below
                    // Loops on the flag so only a real handoff, not a spurious wakeup, gets
                    // through.
                    while (!mProfileUpdated) {
                        wait();// 一直等待服务运行后添加的profile对象
                    }
                    // 处理服务收到的profile对象
                    mProfileUpdated = false;
                    // Clearing the slot makes each profile run at most once.
                    nextProfile = mNextProfile;
                    mNextProfile = null;
                }

                if (nextProfile == null) { // profile为空，表示断开连接

                    stopCurrentConnection();// 断开连接
                    VSGService.stateNotify(VSGService.STATE_DISABLED);
                    // A null profile from onDestroy ends the thread; from any other caller the
                    // worker goes back to waiting.
                    if (mTerminate) {
                        return;
                    }
                } else {
                    /**
                     * cookie为null时：
                         也就是没有认证过，走常规VPN认证
                     */

                    if (nextProfile .getCookie() != null) {  // VPN认证过

                        // On the cookie path no CONNECTING state is reported here; state comes
                        // only from the native callbacks.
                        stopCurrentConnection();
                        mCurrentProfile = nextProfile;
                        mIsDisconnecting = false;

                        // start returns nothing, so this path never reports a failure itself.
                        start(mCurrentProfile.getGateway(),
                                mCurrentProfile.getPort(),
                                mCurrentProfile.getCookie(),
                                mCurrentProfile.getSessionIDName(),
                                mLogFile);
                        continue;
                    }

                    stopCurrentConnection();   //断开连接
                    mCurrentProfile = nextProfile;

                    // CONNECTING is reported before the native calls, so listeners see it even
                    // when authentication then fails.
                    setState(VSGService.STATE_CONNECTING);  //初始化服务 为正在连接状态

                    mIsDisconnecting = false;

                    //设置 VPN的访问模式
                    setAccessResourceMode(mAccessmode);

                    // 设置当前应用的包名
                    this.setPkgNameForSansecKey(getPackageName());

                    // A fresh adapter for each connection, handed to the native auth call along
                    // with the gateway details.
                    BuilderAdapter builder = new BuilderAdapter(mCurrentProfile.getName());

                    // 认证
                    if (mAuthType.equals("vsg_auth_password")) {
                        // Zero means success; anything else reports GENERIC_ERROR and clears the
                        // profile, so a later stop skips logout.
                        if (userPwdAuth(builder,
                                mCurrentProfile.getGateway(),
                                mCurrentProfile.getPort(),
                                mCurrentProfile.getUsername(),
                                mCurrentProfile.getPassword(),
                                mLogFile) == 0) {
                            Log.i(TAG, "username password start sucess");
                        } else {
                            Log.e(TAG, "username password start failed");
                            VSGService.stateNotify(VSGService.STATE_GENERIC_ERROR);
                            mCurrentProfile = null;
                            continue;
                        }
                    } else if (mAuthType.equals("vsg_auth_certificate")) {
                        // Certificate and key are the strings from the extras; the same
                        // nonzero-means-failure rule applies as on the password path.
                        if (userCertAuth(builder, mCurrentProfile.getGateway(),
                                mCurrentProfile.getPort(),
                                mCurrentProfile.getCertificate(),
                                mCurrentProfile.getPrivateKey(),
                                mLogFile) != 0) {
                            Log.e(TAG, "certificate start failed");
                            VSGService.stateNotify(VSGService.STATE_GENERIC_ERROR);
                            mCurrentProfile = null;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt drops the connection and reports DISABLED, then the loop waits for
                // the next profile.
                stopCurrentConnection();
                VSGService.stateNotify(VSGService.STATE_DISABLED);
            }
        }
    }

    private void stopCurrentConnection() {
        // Locks this, the same monitor as the profile handoff, so it cannot interleave with
        // setNextProfile.
        synchronized (this) {
            if (mCurrentProfile != null) {
                VSGService.stateNotify(VSGService.STATE_DISCONNECTING); // 正在断开连接状态

                if (mLogoutFlag) {
                    userLogOut(1);
                } else {
                    userLogOut(0);
                }

                // Set after logout so CHILD_SA_DOWN reports caused by this stop are not turned
                // into CONNECTING; the next connection clears it.
                mIsDisconnecting = true;
                mCurrentProfile = null;
            }
        }
    }

    /* =====methods for auth api===== */

    private void setState(int state) {
        // Only state changes routed through here are serialized on mServiceLock;
        // stopCurrentConnection and the run error paths call stateNotify directly.
        synchronized (mServiceLock) {
            VSGService.stateNotify(state);
        }
    }


    //更新认证过程状态   - 方法由jni层调用  .状态为认证时的状态
    public void authUpdateStatus(int status) {
        Log.e(TAG, "authupdatestatus:" + status);
        // Three native auth error codes are mapped to VSGService constants, and every other code
        // is forwarded unchanged.
        switch (status) {
            case AUTH_GATEWAY_UNREACHABLE_ERROR:
                setState(VSGService.AUTH_GATEWAY_UNREACHABLE_ERROR); //网关不可达错误状态
                break;
            case AUTH_RESOURCE_NOTEXIST_ERROR:
                setState(VSGService.AUTH_RESOURCE_NOTEXIST_ERROR);  //资源不存在错误状态
                break;
            case AUTH_GET_RESOURCE_ERROR:
                setState(VSGService.AUTH_GET_RESOURCE_ERROR);  //获取资源错误状态
                break;
            default:
                VSGService.stateNotify(status);
                break;
        }
    }

    //更新 VPN连接服务状态  -  方法由jni层调用    .状态为VPN连接状态
    public void tunnelUpdateStatus(int status) {
        Log.e(TAG, "tunnelupdatestatus:" + status);
        switch (status) {  //几种可能出现的 tunnel状态
            case TUNNEL_STATE_CHILD_SA_DOWN: // VPN断开
                // A child SA going down during a requested stop is expected; otherwise it is
                // reported as CONNECTING rather than as a disconnect.
                if (!mIsDisconnecting) {
                    setState(VSGService.STATE_CONNECTING);
                }
                break;
            case TUNNEL_STATE_CHILD_SA_UP: // VPN连接
                setState(VSGService.STATE_CONNECTED); // 已连接状态
                break;
            case TUNNEL_STATE_DOWN_BY_REMOTE: // 网关断开了
                disConnectNotification();  // 给客户的通知
                setState(VSGService.STATE_DISABLED);
                break;
            case TUNNEL_STATE_GENERIC_ERROR:
                setState(VSGService.STATE_GENERIC_ERROR); // 连接错误状态
                break;
            // These codes fall through to the default and are only logged as unknown; no state
            // change is reported.
            case TUNNEL_STATE_AUTH_ERROR:
            case TUNNEL_STATE_PEER_AUTH_ERROR:
            case TUNNEL_STATE_LOOKUP_ERROR:
            case TUNNEL_STATE_UNREACHABLE_ERROR:

            default:
                Log.e(TAG, "Unknown status code received");
                break;
        }
    }

    //单点登录状态更新 - 方法由jni层调用
    public void sharedLoginUpdateStatus(int status) {
        Log.e(TAG, "sharedLoginStatus:" + Integer.toHexString(status));
        // Only the unreachable-gateway code is translated; other codes reach
        // backgroundUpdateSharedState as received.
        if (status == AUTH_GATEWAY_UNREACHABLE_ERROR) {   //服务器不可达
            VSGService.backgroundUpdateSharedState(VSGService.AUTH_GATEWAY_UNREACHABLE_ERROR);
        } else {
            VSGService.backgroundUpdateSharedState(status);
        }
    }

    /**
     * Connects with a cookie from an earlier authentication instead of credentials.
     */
    private native void start(String gateway, String port, String cookie, String sessionidName, String logfile);

    public native int userCertAuth(BuilderAdapter builder, String gateway,
                                   String port, String certificate, String privatekey, String logfile);

    private native int userPwdAuth(BuilderAdapter builder, String gateway,
                                   String port, String username, String password, String logfile);

    private native int isAuthSucceed();

    private native String getCookie();

    private native String getGateway();

    private native String getPort();

    private native String getSessionIdName();

    /**
     * 注销用户
     * isvpnclose:   1强制注销  0正常注销
     */
    private native void userLogOut(int isvpnclose);

    public native void setPkgNameForSansecKey(String pkgname);

    public static native String getIntergation();

    //设置访问方式 c/s模式还是 n/c模式
    private native void setAccessResourceMode(int mode);

    /**
     * Wraps a VpnService.Builder for the native auth call; addresses, routes and MTU are mirrored
     * in mCache so establishNoDns can rebuild the interface, while DNS servers and search domains
     * are not mirrored.
     */
    public class BuilderAdapter {
        private final String mName;
        /**
         * Replaced by a fresh builder after each successful establish.
         */
        private Builder mBuilder;
        private BuilderCache mCache;
        /**
         * Settings of the last established interface; null until establish succeeds once.
         */
        private BuilderCache mEstablishedCache;

        //参数为VPN的特征码
        public BuilderAdapter(String name) {
            mName = name;
            // createBuilder reads mName rather than its argument, so mName must be assigned first.
            mBuilder = createBuilder(name);
            mCache = new BuilderCache();
        }

        private Builder createBuilder(String name) {
            Builder builder = new Builder();
            builder.setSession(mName);

            /* we allow apps to call the configure method */
            Context context = CharonVpnService.this.getApplicationContext();  //获取全局的context对象
            if (mMainActivity != null) {   //调用VPN的activity的不为空
                //创建一个意图  跳转到VPN home界面
                Intent intent = new Intent(context, mMainActivity);   //跳转到VPN的activity
                // Request code 0 with FLAG_UPDATE_CURRENT makes every builder share one
                // PendingIntent, refreshed with the latest intent.
                PendingIntent ppintent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT); // 发送意图
                builder.setConfigureIntent(ppintent);   // 这个方法就是说让应用有个地方实现自己的配置
            }

            return builder;
        }

        //address 表示自定义的地址
        //prefixLength 前缀长度
        public synchronized boolean addAddress(String address, int prefixLength) {
            // The builder rejects a bad address or prefix with IllegalArgumentException; the cache
            // is updated only when the builder accepted the value, and the caller gets false
            // otherwise.
            try {
                mBuilder.addAddress(address, prefixLength);
                mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * DNS servers are not cached, which is what makes establishNoDns differ from establish.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                mBuilder.addRoute(address, prefixLength);
                mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                mBuilder.setMtu(mtu);
                mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Returns a raw descriptor detached from its ParcelFileDescriptor, so the caller owns and
         * must close it; -1 on any exception or when the system returns null, as it does when the
         * app is not prepared for VPN.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fd;
            try {
                fd = mBuilder.establish();
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            if (fd == null) {
                return -1;
            }
            /* start over with a fresh builder and keep the established settings */
            mBuilder = createBuilder(mName);

            // The settings just used become the established cache, and a new empty cache starts
            // for the next interface.
            mEstablishedCache = mCache;
            mCache = new BuilderCache();
            return fd.detachFd();
        }

        /**
         * Rebuilds the last established interface with only addresses, routes and MTU, so no DNS
         * servers or search domains; -1 if establish never succeeded.
         */
        public synchronized int establishNoDns() {
            ParcelFileDescriptor fd;
            if (mEstablishedCache == null) {
                return -1;
            }
            try {
                Builder builder = createBuilder(mName);
                // applyData may throw IllegalArgumentException from the builder, which the catch
                // below turns into -1.
                mEstablishedCache.applyData(builder);
                fd = builder.establish();
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            if (fd == null) {
                return -1;
            }
            return fd.detachFd();
        }
    }

    /**
     * Caches addresses, routes and MTU so they can be applied again to a new
     * {@code Builder}.
     */
    public class BuilderCache {
        private final List<PrefixedAddress> mAddresses = new ArrayList<PrefixedAddress>();
        private final List<PrefixedAddress> mRoutes = new ArrayList<PrefixedAddress>();
        private int mMtu;

        public void addAddress(String address, int prefixLength) {
            mAddresses.add(new PrefixedAddress(address, prefixLength));
        }

        public void addRoute(String address, int prefixLength) {
            mRoutes.add(new PrefixedAddress(address, prefixLength));
        }

        public void setMtu(int mtu) {
            mMtu = mtu;
        }

        /**
         * Replays addresses, then routes, then the MTU; an MTU that was never set is applied as 0.
         */
        public void applyData(Builder builder) {
            for (PrefixedAddress address : mAddresses) {
                builder.addAddress(address.mAddress, address.mPrefix);
            }
            for (PrefixedAddress route : mRoutes) {
                builder.addRoute(route.mAddress, route.mPrefix);
            }
            builder.setMtu(mMtu);
        }

        private class PrefixedAddress {
            public String mAddress;
            public int mPrefix;

            public PrefixedAddress(String address, int prefix) {
                mAddress = address;
                mPrefix = prefix;
            }
        }
    }

    public void disConnectNotification() {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the icon id from the vsg_icon extra, which is 0 when the extra was absent.
        Notification notification = new Notification(this.notification_icon,
                "VPN连接断开了", System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Context context = getApplicationContext();

        // Without a main activity the notification has no content intent to open.
        if (mMainActivity == null) {
            notification.setLatestEventInfo(context, "通知", "VPN连接已断开", null);
        } else {
            Intent notificationIntent = new Intent(context, mMainActivity);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, "通知", "VPN连接已断开", contentIntent);
        }

        // The notification id is always 1, so each remote disconnect replaces the earlier notice,
        // and AUTO_CANCEL removes it when it is tapped.
        notificationMgr.notify(1, notification);
    }
}

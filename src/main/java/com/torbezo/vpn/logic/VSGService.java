/*
 * Wraps CharonVpnService behind intent calls. The constructors and authStart fill a Bundle of
 * vsg_* extras and start the service, the logout methods send a logout flag, and stateNotify and
 * backgroundUpdateSharedState pass codes back to app callbacks through a Handler. Shared login and
 * shared logout walk a list of other packages that host the same service class and have a matching
 * signature. They bind to one package at a time with the configured action and ask its IAuthInfo
 * whether it has authenticated. All of this runs on static fields: the list, its current index,
 * the context and the connection are set up before a walk starts. The walk resumes from
 * onServiceConnected or backgroundUpdateSharedState after each asynchronous answer, and a new call
 * clears the list and resets the index of any walk already under way.
 */
package com.torbezo.vpn.logic;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torbezo.vpn.certinstaller.CredentialHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member that drives the service is static except the constructors, the instance authStart
 * and the instance logout; an instance owns only mBundle, while the context it sets is shared by
 * all instances.
 */
public class VSGService {
	/**
	 * The 5-argument constructor stores ordinal() of this enum, so USERNAME_PASSWORD goes out as 0
	 * and CERTIFICATE as 1; reordering the constants changes the values written to the service.
	 */
	public enum AuthType {
		USERNAME_PASSWORD,
		CERTIFICATE
	}

	private static final String TAG = VSGService.class.getSimpleName();
	/**
	 * Upper bound passed to ActivityManager.getRunningServices before Android 8; services beyond
	 * the first 1000 returned are never considered for shared login or logout.
	 */
	private static final int MAX_RUNNING_SERVICE_NUM = 1000;
	
	/**
	 * Created when the class is initialized, so the no-argument constructor binds it to the Looper
	 * of whichever thread first loads VSGService; that thread needs a Looper, and every posted
	 * callback below runs there.
	 */
	private static Handler sHandler = new Handler();	
	/**
	 * One listener slot for the whole process; registering replaces any earlier listener.
	 */
	private static StateListener sCallback;	
	
	private static String sSDKVersion = "Version 1.0.0";
	
	/**
	 * Static although the constructors assign it, so the most recently constructed instance
	 * decides which context every instance's authStart and logout use.
	 */
	private static Context mContext;
	
	/**
	 * This listener re-implement the callback function.
	 * This callback is used for display the connection state.
	 */
	public static interface StateListener {
	/**
	 * Callback function
	 *     
	 * @param code     Connection code
	 */		
		void stateChanged(int code);
	}
	
	private static final String CHARON_SERVICE_CLASS_NAME = "com.torbezo.vpn.logic.CharonVpnService";

	/**
	 * The members below are for sharing the login of other apps
	 */
	private static ArrayList<String> sAppPkgNamesForLogin= new ArrayList<String>();	
	/**
	 * Filled by the logout(Context, String) scan; GetSharedAuthInfoConnection keeps a reference to
	 * this same list object, so clearing it also changes what an existing logout connection sees.
	 */
	private static ArrayList<String> sAppPkgNamesForLogout= new ArrayList<String>();
	
	/**
	 * Position in sAppPkgNamesForLogin of the package being bound or tried; checkServiceLoop
	 * resumes from it, and the connection and backgroundUpdateSharedState advance it by one after
	 * each negative answer.
	 */
	private static int sAppIndexForLogin= 0;
    /**
     * Same role for the logout list; each logout(Context, String) call that has an action resets
     * it to 0.
     */
    private static int sAppIndexForLogout= 0;
    /**
     * Context of the last sharedLogin call, used both to bind to other apps and to start the local
     * service with their session data.
     */
    private static Context sStartServiceContext= null;
	/**
	 * Context of the last logout(Context, String) call; logout(boolean) and the logout connection
	 * depend on it being set, and only that method sets it.
	 */
	private static Context sLogoutServiceContext= null;
	/**
	 * Created once per sharedLogin and reused by backgroundUpdateSharedState when it moves on to
	 * the next package.
	 */
	private static GetSharedAuthInfoConnection sLoginConn= null; 
	private static GetSharedAuthInfoConnection sLogoutConn= null; 
    /**
     * Used both to find candidate services on Android 8 and later and to bind to each candidate,
     * so it must be set before getRunningServices or checkServiceLoop runs.
     */
    private static String sCharonServiceIntentAction= null;
    /**
     * Assigned only by sharedLogin; the login branch of the connection and
     * backgroundUpdateSharedState report through it.
     */
    private static SharedLoginCallback sSharedLoginCallback;	//when sharedLogin,there must have a callback   	
	
	
	/**
	 * This classs is used for binding  to other apps`VPNService, 
	 * used for get the other apps info and use them to relogin.
	 */
    private static class GetSharedAuthInfoConnection implements ServiceConnection {  
       /**
        * Remote interface of the package currently bound; onServiceDisconnected sets it back to
        * null.
        */
       private IAuthInfo mAuthInfoService;
	   private ArrayList<String> mPkgNames;
	   private Context mServiceContext;
	   private boolean mIsLogout=false;
       
       /**
        * Copies the static context and list reference at construction, so sLogoutServiceContext or
        * sStartServiceContext and the matching list must be assigned first; both callers do that
        * before calling new.
        */
       public GetSharedAuthInfoConnection(boolean isLogout) { 
    	   mIsLogout= isLogout;
    	   if(isLogout) {
    		   mServiceContext = sLogoutServiceContext;
    		   mPkgNames = sAppPkgNamesForLogout;
    	   }else {
    		   mServiceContext = sStartServiceContext;
    		   mPkgNames = sAppPkgNamesForLogin; 
    	   }
        }  
  
        /**
         * Runs once per successful bind made by checkServiceLoop. An authenticated peer ends the
         * walk: on logout it sends logout(false), and on login it starts the local service with
         * the peer's gateway, port, cookie and session ID name. In every other case, including a
         * failed startService, it unbinds, advances the index and binds the next package. An
         * exhausted list then means a real logout or CALLBACK_SHARED_FAILED.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {  
            mAuthInfoService = IAuthInfo.Stub.asInterface(service);  
            boolean authResult= false;
            // A null interface counts as not authenticated, so the walk moves on rather than
            // stopping.
            if (mAuthInfoService == null) {
            	authResult = false;
            	Log.e(TAG, "System error: The remote service is null");
            } else {
            	try {
                    authResult = mAuthInfoService.isAppAuthSucceed();
                } catch (RemoteException e) {
                    authResult = false;
                    // The index read here still points at the bound package, because
                    // checkServiceLoop stored it before returning.
                    Log.e(TAG,"Catch the RemoteException:"+ mPkgNames.get(mIsLogout?
                			sAppIndexForLogout: sAppIndexForLogin));
                }
            }
            if(authResult) {
            	Log.i(TAG,mPkgNames.get(mIsLogout? sAppIndexForLogout
        		    	:sAppIndexForLogin) +" has authed!");
            	if(mIsLogout){
            		//if isLogout==true unbind the service but not logout
            		mServiceContext.unbindService(this);
            		Log.i(TAG, "have a app authed:will  clear memory but do not  logout!");
            		logout(false);
					return;
				}else{	
					// No callback is made here on success; sharedLoginCallback is reported only
					// from backgroundUpdateSharedState or once the list runs out.
					boolean ret= startService(mAuthInfoService);
					if(ret){
						mServiceContext.unbindService(this);
						return;	
					}
				}          	
            }
            
			/**
			 * if not  authed  do the  chechServiceLoop 
			 */
			Log.i(TAG, mPkgNames.get(mIsLogout? sAppIndexForLogout
    			    	:sAppIndexForLogin) +" doesn't have authed!");
    	    // Reached for an unauthenticated peer, a failed remote call or a failed startService;
    	    // the unbind comes before checkServiceLoop, which binds this same connection object to
    	    // the next package.
    	    mServiceContext.unbindService(this);
    	    
    	    if(mIsLogout) {
    	    	sAppIndexForLogout = sAppIndexForLogout + 1;
    	    }
    	    else {
    	    	// Example: with list [A, B] and A having just answered no, the index goes from 0
    	    	// to 1 and checkServiceLoop tries B next; if B also answers no it becomes 2 and
    	    	// the loop finds nothing left.
    	    	sAppIndexForLogin = sAppIndexForLogin + 1;
    	    }
    	     
            // false means another bind succeeded and this method will run again for that package;
            // true means every remaining package failed to bind or none remain.
            boolean isFinished = checkServiceLoop(mIsLogout,mPkgNames,this);
            if(isFinished) {
            	if(mIsLogout) {
            		Log.i(TAG, "will  clear memory and logout!");
            		logout(true);
            	}else {
            		sSharedLoginCallback.sharedLoginCallback(SharedCallbackValue.CALLBACK_SHARED_FAILED);
            	}
            }
        }  
  
        /**
         * Only clears the cached interface; the walk is neither advanced nor restarted here.
         */
        public void onServiceDisconnected(ComponentName name) {  
            mAuthInfoService = null;  
        }  
    }; 
    
	/**
	 * Stores only the context, so mBundle stays empty and a later instance authStart sends null
	 * gateway and port and 0 for mode and icon.
	 */
	public VSGService(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Values matched against KEY_AUTHTYPE by the static authStart; the comparison is exact, and
	 * any other value skips both credential checks.
	 */
	public final class AuthenticateType {
		public final static String USERNAME_PASSWORD = "vsg_auth_password";
		public final static String CERTIFICATE = "vsg_auth_certificate";
	}
	
	/**
	 * String forms of the access modes; the constructors use the int constants MODENC, MODECS and
	 * MODEREMOTEAPP instead.
	 */
	public final class AccessMode {
		public final static String MODENC = "vsg_mode_nc";
		public final static String MODECS = "vsg_mode_cs";
		public final static String MODEREMOTEAPP = "vsg_mode_remoteapp";
	}
	
	/**
	 * Same keys as the top-level KEY_ constants, plus KEY_CERT_FILE and KEY_PRIKEY_FILE, whose
	 * values match the literal keys the static authStart writes after extracting a certificate.
	 */
	public final class Key {
		public final static String KEY_GATEWAY = "vsg_gateway";
		public final static String KEY_PORT = "vsg_port";
		public final static String KEY_USERNAME = "vsg_username";
		public final static String KEY_PASSWORD = "vsg_password";
		public final static String KEY_ACTIVITY_NAME = "vsg_activity";
		public final static String KEY_SESSION_NAME = "vsg_session";
		public final static String KEY_ICON = "vsg_icon";
		public final static String KEY_ACCESSMODE = "vsg_mode";
		public final static String KEY_AUTHTYPE = "vsg_authtype";
		public final static String KEY_CERT_P12_FILE = "vsg_cert";
		public final static String KEY_CERT_PASSWORD = "vsg_cert_password";
		public final static String KEY_CERT_FILE = "keycert";
		public final static String KEY_PRIKEY_FILE = "keyprivatefile";
	}
	
	/**
	 * Codes passed to SharedLoginCallback. Success comes only from backgroundUpdateSharedState,
	 * failure when the package list is exhausted or the gateway is unreachable, and parameter
	 * error only when sharedLogin gets a null action.
	 */
	public final class SharedCallbackValue {
		public final static int CALLBACK_SHARED_SUCCESS = 0;
		public final static int CALLBACK_SHARED_FAILED = 1;
		public final static int CALLBACK_PARAMETER_ERROR = 2;
	}
	
	/**
	 * Per-instance settings; the instance authStart copies gateway, port, session, activity, icon
	 * and access mode from it into whatever bundle it is given.
	 */
	private Bundle mBundle = new Bundle();
	
	/**
	 * Written as an int under KEY_ACCESSMODE by the constructors; the three values are distinct
	 * powers of two.
	 */
	public final static int MODENC = 1;
	public final static int MODECS = 2;
	public final static int MODEREMOTEAPP = 4;
	
	/**
	 * required 
	 */
	public final static String KEY_GATEWAY = "vsg_gateway";
	public final static String KEY_PORT = "vsg_port";	
	
	/**
	 * not required
	 */
	public final static String KEY_USERNAME = "vsg_username";
	public final static String KEY_PASSWORD = "vsg_password";	
	public final static String KEY_ACTIVITY_NAME = "vsg_activity";
	public final static String KEY_SESSION_NAME = "vsg_session";
	public final static String KEY_ICON = "vsg_icon";
	public final static String KEY_ACCESSMODE = "vsg_mode";
	public final static String KEY_AUTHTYPE = "vsg_authtype";
	public final static String KEY_CERT_P12_FILE= "vsg_cert";
	public final static String KEY_CERT_PASSWORD= "vsg_cert_password";
	
	/**
	 * backgroundUpdateSharedState treats AUTH_SUCCESS and AUTH_GATEWAY_UNREACHABLE_ERROR as final
	 * and any other code as a reason to try the next package.
	 */
	public final class AuthState {
		public final static int AUTH_SUCCESS = 0; //Auth success
		public final static int AUTH_MULTIFACTOR_NEED_USERNAMEPASSWORD = 1;
		public final static int AUTH_MULTIFACTOR_NEED_CERTIFICATE = 2;
		public final static int AUTH_MULTIFACTOR_NEED_SMS = 8;
		public final static int AUTH_MULTIFACTOR_NEED_HARDWARE = 16;
		public final static int AUTH_MULTIFACTOR_NEED_BIND_IP = 32; //Support bind ip
		public final static int AUTH_MULTIFACTOR_NEED_MAC = 64; //Support bind Mac
		public final static int AUTH_FRIST_LOGIN_MODIFY_PSW = 128; //password must modify
		public final static int AUTH_USER_NOT_FOUND_ERROR = -2147483647;
		public final static int AUTH_USER_PASSWORD_ERROR = -2147483646;
		public final static int AUTH_CERTIFICATE_ERROR = -2147483645;
		public final static int AUTH_SMS_ERROR = -2147483640;
		public final static int AUTH_MULTIFACTOR_REQUEST_NOT_LEGAL = -2147483626;
		public final static int AUTH_USERNAME_LOCKED = -2147483625;
		public final static int AUTH_USER_OUTOF_VALID_PERIOD = -2147483623;
		public final static int AUTH_USER_AND_GROUP_NOT_FOUND = -2147483622;
		public final static int AUTH_FORCE_ATTACK_LOCK = -2147483614;
		public final static int AUTH_ONLINE_OVER_LICENSE = -2147483615;
		public final static int AUTH_USER_NO_ACL = -2147483618;
		public final static int AUTH_GET_RESOURCE_ERROR = -1;
		public final static int AUTH_RESOURCE_NOTEXIST_ERROR = -2;
		public final static int AUTH_GATEWAY_UNREACHABLE_ERROR = -3;
		public final static int AUTH_NEED_SDKEY_ERROR = -1879048197;
		
		public final static int STATE_DISABLED = -268435457;
		public final static int STATE_CONNECTING = -268435458;
		public final static int STATE_CONNECTED = -268435459;
		public final static int STATE_DISCONNECTING = -268435460;
		public final static int STATE_GENERIC_ERROR = -268435461;
	}


	/**
	 * Top-level copies of the AuthState codes with identical values, so callers can compare
	 * against either form.
	 */
	public final static int AUTH_SUCCESS = AuthState.AUTH_SUCCESS;
	public final static int AUTH_MULTIFACTOR_NEED_USERNAMEPASSWORD = AuthState.AUTH_MULTIFACTOR_NEED_USERNAMEPASSWORD;
	public final static int AUTH_MULTIFACTOR_NEED_CERTIFICATE = AuthState.AUTH_MULTIFACTOR_NEED_CERTIFICATE;
	public final static int AUTH_MULTIFACTOR_NEED_SMS = AuthState.AUTH_MULTIFACTOR_NEED_SMS;
	public final static int AUTH_MULTIFACTOR_NEED_HARDWARE = AuthState.AUTH_MULTIFACTOR_NEED_HARDWARE;
	public final static int AUTH_MULTIFACTOR_NEED_BIND_IP = AuthState.AUTH_MULTIFACTOR_NEED_BIND_IP;
	public final static int AUTH_MULTIFACTOR_NEED_MAC =  AuthState.AUTH_MULTIFACTOR_NEED_MAC;
	public final static int AUTH_FRIST_LOGIN_MODIFY_PSW = AuthState.AUTH_FRIST_LOGIN_MODIFY_PSW;
	
	public final static int AUTH_USER_NOT_FOUND_ERROR = AuthState.AUTH_USER_NOT_FOUND_ERROR;
	public final static int AUTH_USER_PASSWORD_ERROR = AuthState.AUTH_USER_PASSWORD_ERROR;
	public final static int AUTH_CERTIFICATE_ERROR = AuthState.AUTH_CERTIFICATE_ERROR;
	public final static int AUTH_SMS_ERROR = AuthState.AUTH_SMS_ERROR;
	public final static int AUTH_MULTIFACTOR_REQUEST_NOT_LEGAL = AuthState.AUTH_MULTIFACTOR_REQUEST_NOT_LEGAL;
	public final static int AUTH_USERNAME_LOCKED = AuthState.AUTH_USERNAME_LOCKED;
	public final static int AUTH_USER_OUTOF_VALID_PERIOD = AuthState.AUTH_USER_OUTOF_VALID_PERIOD;
	public final static int AUTH_USER_AND_GROUP_NOT_FOUND = AuthState.AUTH_USER_AND_GROUP_NOT_FOUND;	
	public final static int AUTH_FORCE_ATTACK_LOCK = AuthState.AUTH_FORCE_ATTACK_LOCK;
	public final static int AUTH_ONLINE_OVER_LICENSE = AuthState.AUTH_ONLINE_OVER_LICENSE;
	public final static int AUTH_USER_NO_ACL = AuthState.AUTH_USER_NO_ACL;
	public final static int AUTH_GET_RESOURCE_ERROR = AuthState.AUTH_GET_RESOURCE_ERROR;
	public final static int AUTH_RESOURCE_NOTEXIST_ERROR = AuthState.AUTH_RESOURCE_NOTEXIST_ERROR;
	public final static int AUTH_GATEWAY_UNREACHABLE_ERROR = AuthState.AUTH_GATEWAY_UNREACHABLE_ERROR;
	
	/**
	 * Connection states, copied from AuthState in the same way.
	 */
	public final static int STATE_DISABLED = AuthState.STATE_DISABLED;
	public final static int STATE_CONNECTING = AuthState.STATE_CONNECTING;
	public final static int STATE_CONNECTED = AuthState.STATE_CONNECTED;
	public final static int STATE_DISCONNECTING = AuthState.STATE_DISCONNECTING;
	public final static int STATE_GENERIC_ERROR = AuthState.STATE_GENERIC_ERROR;
		
	/**
	 * Create a VSGService instance with the given access mode
	 * 
	 * @param context Context  
	 * @param gateway  VSG IP address or gateway name
	 * @param port     VSG gateway port to be used 
	 * @param mode     access mode
	 */	
	public VSGService(Context context, String gateway, String port, int mode) {
		
		this.mContext = context;

		// Only mode, gateway and port are set; authentication fields must come in the bundle the
		// caller later passes to authStart.
		mBundle.putInt(KEY_ACCESSMODE, mode);
		mBundle.putString(KEY_GATEWAY, gateway);
		mBundle.putString(KEY_PORT, port);	
	}	
	
	/**
	 * Create a VSGService instance for User&Password verification
	 * 
	 * @param context Context  
	 * @param gateway  VSG IP address or gateway name
	 * @param port     VSG gateway port to be used 
	 * @param username user name
	 * @param password password
	 */	    
	public VSGService(Context context, String gateway, String port, String username, String password) {

		// Unlike the other constructors, this one starts authentication at once through
		// authStart(mBundle).
		this.mContext = context;
		
		mBundle.putString(KEY_GATEWAY, gateway);
		mBundle.putString(KEY_PORT, port);		
		mBundle.putInt(KEY_ACCESSMODE, MODECS);
		// Stored as the enum ordinal int, not as an AuthenticateType string.
		mBundle.putInt(KEY_AUTHTYPE, AuthType.USERNAME_PASSWORD.ordinal());
		mBundle.putString(KEY_USERNAME, username);
		mBundle.putString(KEY_PASSWORD, password);	
		
		// Passing mBundle itself makes authStart copy its own values back, adding session name and
		// activity as null entries and the icon as 0.
		authStart(mBundle);
	}	
		
	/**
	 * Create a VSGService instance for RemoteApp
	 * 
	 * @param context Context  
	 * @param gateway  VSG IP address or gateway name
	 * @param port     VSG gateway port to be used 
	 * @param sessionname session name
	 * @param mainactivity main activity name
	 * @param notificationIcon notification icon resource Id
	 */    
	public VSGService(Context context, String gateway, String port, String sessionname, String mainactivity, int notificationIcon) {
		
		// Stores MODENC as the access mode together with the session name, activity name and
		// notification icon; no service is started until authStart is called.
		this.mContext = context;
		
		mBundle.putInt(KEY_ACCESSMODE, MODENC);
		mBundle.putString(KEY_GATEWAY, gateway);
		mBundle.putString(KEY_PORT, port);	
		mBundle.putString(KEY_SESSION_NAME, sessionname);			
		mBundle.putString(KEY_ACTIVITY_NAME, mainactivity);
		mBundle.putInt(KEY_ICON, notificationIcon);
	}

	
	/**
	 * The instance values overwrite the same keys in the caller's bundle, while other keys such as
	 * credentials pass through unchanged. Values the instance never set go out as null strings or
	 * 0.
	 */
	public void authStart(Bundle bundle) {
		bundle.putString(KEY_GATEWAY, mBundle.getString(KEY_GATEWAY));
		bundle.putString(KEY_PORT, mBundle.getString(KEY_PORT));	
		bundle.putString(KEY_SESSION_NAME, mBundle.getString(KEY_SESSION_NAME));
		bundle.putString(KEY_ACTIVITY_NAME, mBundle.getString(KEY_ACTIVITY_NAME));
		bundle.putInt(KEY_ICON, mBundle.getInt(KEY_ICON));
		bundle.putInt(KEY_ACCESSMODE, mBundle.getInt(KEY_ACCESSMODE));
		
		Intent intent = new Intent(mContext, CharonVpnService.class);
		
		intent.putExtras(bundle);
		mContext.startService(intent);		
	}

	/**
	 * Starts the service with no extras at all, unlike logout(boolean), which adds
	 * vsg_user_logout_flag.
	 */
	public void logout() {

		Intent intent = new Intent(mContext, CharonVpnService.class);		
		mContext.startService(intent);
	}				

	/**
	 * This is used to register callback function
	 * 	
	 * @param listener callback object
	 * 
	 */ 
	public static void registerListener(StateListener listener) {
		// Static, so one listener serves every instance, and a second call replaces the first.
		sCallback = listener;
	}	
	
	/**
	 * This is used to unregister callback function
	 */ 
	public static void unregisterListener() {
		sCallback = null;
	}	
		
	/**
	 * Posts rather than calling directly, so the listener always runs on sHandler's thread
	 * whatever thread reports the code; a code is dropped when no listener is registered at
	 * posting time.
	 */
	static void stateNotify(final int retcode) {
		
		if( sCallback != null ) {
			sHandler.post(new Runnable() {
				public void run() {
					if( sCallback != null ) {	// the app may unregister before the state arrives
						sCallback.stateChanged(retcode);
					}
				}
			});
		}
	}
	
	/**
	 * This is used to call the CharonVpnService of VSGSDK  
	 * to make an authDebug and connecting.
	 * 
	 * @param context    Context  
	 * @param bundle     parameters
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void authStart(Context context, Bundle bundle) {
		// Every failure in this method only logs and returns; the caller gets no return value or
		// callback, and the service is not started.
		if(context == null || bundle == null){
			Log.e(TAG, "authStart failed! The"
				    + " parameter context or bundle is null! Please Check!");
			return;
		}
		
		/**
		 * Makes sure the external files directories of the app exist
		 */
		String   strAPPFileDirs = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{    
				
			context.getExternalFilesDirs(strAPPFileDirs);		
		}
			
		// Access mode and auth type are read as String extras; a missing value logs and returns
		// before the service is started.
		if(bundle.getString(KEY_ACCESSMODE) == null) {
			Log.e(TAG, "Have not set the KEY_ACCESSMODE, Please set the value!");
			return;
		}
		
		String stAuthType= bundle.getString(KEY_AUTHTYPE);
		if(stAuthType == null) {
			Log.e(TAG, "Have not set the KEY_AUTHTYPE, Please set the value!");
			return;
		}

		if(bundle.getString(KEY_GATEWAY) == null) {
			Log.e(TAG, "Have not set the KEY_GATEWAY, Please set the value!");
			return;
		}
		if(bundle.getString(KEY_PORT) == null) {
			Log.e(TAG, "Have not set the KEY_PORT, Please set the value!");
			return;
		}

		// Only exact matches of the two AuthenticateType strings add credential checks; any other
		// auth type reaches startService with just mode, gateway and port checked.
		if( stAuthType.equals(AuthenticateType.USERNAME_PASSWORD)) {

			if(bundle.getString(KEY_USERNAME) == null) {
				Log.e(TAG, "Have not set the KEY_USERNAME, Please set the value!");
				return;
			}
			if(bundle.getString(KEY_PASSWORD) == null) {
				Log.e(TAG, "Have not set the KEY_PASSWORD, Please set the value!");
				return;
			}
		}
		
		if( stAuthType.equals(AuthenticateType.CERTIFICATE)) {

			if(bundle.getString(KEY_CERT_P12_FILE) == null) {
				Log.e(TAG, "Have not set the KEY_CERT_P12 FILE, Please set the value!");
				return;
			}
			if(bundle.getString(KEY_CERT_PASSWORD) == null) {
				Log.e(TAG, "Have not set the KEY_CERT PASSWORD, Please set the value!");
				return;
			}
			
			/**add function for certificate extrac*/
			String filesDir = context.getFilesDir().getAbsolutePath();
			CredentialHelper.setPath(filesDir);
			CredentialHelper.extractPkcs12(bundle.getString(KEY_CERT_P12_FILE),
		      		bundle.getString(KEY_CERT_PASSWORD));
			bundle.putString("keycert", filesDir+File.separator+"certs"+File.separator+"cert"+File.separator+"test");			
			bundle.putString("keyprivatefile", filesDir+File.separator+"certs"+File.separator+"private"+File.separator+"test");
			Log.i(TAG,"filesDir:"+filesDir+",cert:"+filesDir+File.separator+"certs"+File.separator+"cert"+File.separator+"test");
		}

		// The bundle is used as given, with nothing copied from instance settings, so it must
		// carry every key the service needs.
		Intent intent = new Intent(context, CharonVpnService.class);
		
		intent.putExtras(bundle);
		context.startService(intent);		
	}
	
	/**
	 * With a non-null action it first asks other same-signature apps that run the service whether
	 * they are still authenticated. A real logout is sent at once only when no candidate can be
	 * bound; otherwise onServiceConnected decides later.
	 */
	public static void logout(Context context, String action) {
		if(context == null){
			Log.e(TAG, "logout failed! The"
				    + " parameter context is null! Please Check!");
			return;
		}
		
		// Must be set before GetSharedAuthInfoConnection is created and before logout(boolean)
		// runs, since both read it.
		sLogoutServiceContext = context;
		
		if(action != null) {   // With an action, first check whether another app still uses the login
			
			sCharonServiceIntentAction=action;    //Get the CharonVpnService Intent Action
			sAppPkgNamesForLogout.clear();
			
			// Save all the other  apps PackageName in the PackageName-Vector's
			String myPkgName = context.getPackageName();
			ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);  
			List <ActivityManager.RunningServiceInfo> serviceList
            = getRunningServices(context, activityManager); 
       
			for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
				if(CHARON_SERVICE_CLASS_NAME.
						equals(runningServiceInfo.service.getClassName())) {
					String packageName=  runningServiceInfo.service.getPackageName();
					// This app's own package is excluded, so with no other candidates the scan
					// leads straight to a real logout.
					if(!packageName.equals(myPkgName) && context.getPackageManager().checkSignatures(myPkgName,
							packageName) == PackageManager.SIGNATURE_MATCH){	// only an app signed alike is trusted with the login
						sAppPkgNamesForLogout.add(packageName);
					}
				}
			}
			// A new connection per call, capturing the context and list set above; resetting the
			// index to 0 makes checkServiceLoop start from the first candidate.
			sLogoutConn = new GetSharedAuthInfoConnection(true);  //init the Connection Construction
			sAppIndexForLogout=0;
			boolean isFinished = checkServiceLoop(true,sAppPkgNamesForLogout,sLogoutConn);
			if(isFinished) {
        		logout(true);
			}				
		}else{
			Log.i(TAG, "The parameter action is null: will  clear memory and logout!");
			logout(true);
		}
	}
	
	/**
	 * Called with false only from onServiceConnected when a peer reports authentication, and with
	 * true in every other case; sLogoutServiceContext must already be set.
	 */
	private static void logout(boolean isRealLogout) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(sLogoutServiceContext, CharonVpnService.class);
		
		bundle.putString("vsg_user_logout_flag", ""+isRealLogout);   //tells the service whether to really log out
		intent.putExtras(bundle);
		sLogoutServiceContext.startService(intent);
	}
	
	/**
	 * This callback function is responsible for handling the register content.
	 */
	public interface SharedLoginCallback {
	/**
	 * Callback function
	 *     
	 * @param code     Connection state
	 */				
		void sharedLoginCallback(int code);
	}

	/**
	 * Walks other same-signature apps that run the service in order to reuse one's session. Bad
	 * input or no bindable candidate is reported through callback directly here; otherwise the
	 * result comes later from onServiceConnected or backgroundUpdateSharedState. A null context or
	 * null callback only logs and returns, with no callback.
	 */
	public static void sharedLogin(Context context,SharedLoginCallback callback,String action) {
		if(context == null){
			Log.e(TAG, "vsgCheckService failed! The parameter context is null! Please Check!");
			return;
		}
		if(callback == null) {
			Log.e(TAG, "The parameter callback is null, please  implement the interface SharedLoginCallback!!!");	
			return;
		}
		if(action == null) {
			Log.e(TAG, "vsgCheckService  parameter  action is null!");
			callback.sharedLoginCallback(SharedCallbackValue.CALLBACK_PARAMETER_ERROR);
			return;
		}
		// These statics must be set before the connection is built and before getRunningServices,
		// which uses the action on Android 8 and later.
		sSharedLoginCallback=callback;
		sStartServiceContext= context;
		sCharonServiceIntentAction=action;    //Get the CharonVpnService Intent Action
		sAppPkgNamesForLogin.clear();
		
		// Save all the other  apps PackageName in the PackageName-Vector's
		String myPkgName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE);     
		List <ActivityManager.RunningServiceInfo> serviceList
        = getRunningServices(context, activityManager); //Get all the running services
        
        
        // Keeps only services whose class name equals CHARON_SERVICE_CLASS_NAME, then drops this
        // package and any package whose signature does not match.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
        	if(CHARON_SERVICE_CLASS_NAME.
        			equals(runningServiceInfo.service.getClassName())) {
        		String packageName=  runningServiceInfo.service.getPackageName();
        		if(!packageName.equals(myPkgName) && context.getPackageManager().checkSignatures(myPkgName,
        				packageName) == PackageManager.SIGNATURE_MATCH){	// only an app signed alike is trusted with the login
        			sAppPkgNamesForLogin.add(packageName);
        		}
        	}
  
        }
        sAppIndexForLogin=0;
        sLoginConn = new GetSharedAuthInfoConnection(false);
        // false means a bind is pending and onServiceConnected will deliver the outcome; true
        // means no candidate could be bound, which is reported as CALLBACK_SHARED_FAILED right
        // away.
        boolean isFinished = checkServiceLoop(false,sAppPkgNamesForLogin,sLoginConn);
        if(isFinished) {
        	sSharedLoginCallback.sharedLoginCallback(SharedCallbackValue.CALLBACK_SHARED_FAILED);	
		}
	}
	
	/**
	 * The running services. From Android 8 on getRunningServices() gives only the app's own,
	 * so there the services that answer the CharonVpnService Intent Action are taken.
	 */
	private static List<ActivityManager.RunningServiceInfo> getRunningServices(Context context,
			ActivityManager activityManager) {
		// Before Android 8 the list holds services that are actually running; from Android 8 on it
		// holds every installed service resolving the action, running or not.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return activityManager.getRunningServices(MAX_RUNNING_SERVICE_NUM);
		}
		List<ActivityManager.RunningServiceInfo> serviceList = new ArrayList<ActivityManager.RunningServiceInfo>();
		// Relies on the caller having set sCharonServiceIntentAction before this call.
		for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentServices(
				new Intent(sCharonServiceIntentAction), 0)) {
			ActivityManager.RunningServiceInfo serviceInfo = new ActivityManager.RunningServiceInfo();
			// Only the service field is filled in, which is all the class-name and package filters
			// in the callers read.
			serviceInfo.service = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
			serviceList.add(serviceInfo);
		}
		return serviceList;
	}

	/**
	 * Binds to the first package, counting from the saved index, that accepts a bind, records that
	 * index and returns false; the answer then reaches the connection asynchronously. Returns true
	 * when no package from the index onward can be bound, including an empty list or an index
	 * already past the end.
	 */
	private static boolean checkServiceLoop(Boolean isLogout,ArrayList<String> pkgNames,
											GetSharedAuthInfoConnection conn) {   
		
		boolean bindReturn = false;
		int index=0;
		Context context =null;
        if(isLogout){
			context = sLogoutServiceContext;
			index= sAppIndexForLogout;
		}else{
			context = sStartServiceContext;
			index= sAppIndexForLogin;
		}
	
		// Example: with list [A, B, C] and index 1, B refuses the bind and C accepts, so the
		// stored index becomes 2 and the method returns false.
		for (; index <  pkgNames.size(); index++) {
				Intent bindIntent = new Intent();
				bindIntent.setAction(sCharonServiceIntentAction);
				bindIntent.setPackage(pkgNames.get(index));  //Set the bindService package
				
				try {
					bindReturn = context.bindService(bindIntent, conn, 
																Context.BIND_AUTO_CREATE);
					if(!bindReturn) {
						// The connection is unbound even after a failed bind, before the same
						// connection object is tried with the next package.
						context.unbindService(conn);
						Log.i(TAG, "Bind failed:"+pkgNames.get(index));
						continue;
					}else {
						Log.i(TAG, "Bind success:"+pkgNames.get(index));
						if(isLogout) {
							// onServiceConnected and backgroundUpdateSharedState later read this
							// stored index and advance it.
							sAppIndexForLogout  = index;
						}else {
							sAppIndexForLogin  = index;
						}
						return false;
					}
				}catch(SecurityException e) {
					// A SecurityException skips the package like a failed bind, but without an
					// unbind call.
					Log.e(TAG, "Have no permission to bind the service:"+pkgNames.get(index));
				}
		}
		
		Log.i(TAG,"Have no apps authed!");
		return true;	

	}
	
	/**
	 * Copies the peer's gateway, port, cookie and session ID name into a new bundle and starts the
	 * local service with it. Any RemoteException or a null interface returns false, so the caller
	 * moves on to the next package. Null values from the peer are passed on as they are.
	 */
	private static boolean startService(IAuthInfo authInfoService) {
		String gateway = null;
		String port = null;
		String cookie = null;
		String sessionIdName = null;
	    Bundle bundle = new Bundle(); 
		
		if(authInfoService != null){
			try {
				gateway = authInfoService.getAppGateway();
				port = authInfoService.getAppPort();
				cookie = authInfoService.getAppCookie();
				sessionIdName = authInfoService.getAppSessionIDName();
			} catch (RemoteException e) {
				Log.i(TAG,"Catch the RemoteException:");
			    e.printStackTrace();
			    return false;
			}

			// The literal gateway and port keys equal KEY_GATEWAY and KEY_PORT; the cookie and
			// session ID name keys have no constant in this class.
			bundle.putString("vsg_gateway", gateway);
			bundle.putString("vsg_port", port);	
			bundle.putString("vsg_cookie", cookie);
			bundle.putString("vsg_session_id_name", sessionIdName);
			
			Intent intent = new Intent(sStartServiceContext, CharonVpnService.class);
			
			intent.putExtras(bundle);
			sStartServiceContext.startService(intent);	
			
			return true;
		}else {
			Log.e(TAG,"Cann't get the bind service!");
			return false;
		}
	}
	
	/**
	 * Takes a result code for a shared login and continues the walk on sHandler's thread.
	 * AUTH_SUCCESS ends it with CALLBACK_SHARED_SUCCESS and AUTH_GATEWAY_UNREACHABLE_ERROR with
	 * CALLBACK_SHARED_FAILED; any other code tries the next package. Nothing happens if
	 * sharedLogin never set a callback.
	 */
	static void backgroundUpdateSharedState(final int retcode){
		
		if(sSharedLoginCallback != null){
			sHandler.post(new Runnable(){
				public void run(){
					if(retcode == AuthState.AUTH_SUCCESS) {			    
						sSharedLoginCallback.sharedLoginCallback(SharedCallbackValue.CALLBACK_SHARED_SUCCESS);
						return;
					}else if(retcode == AuthState.AUTH_GATEWAY_UNREACHABLE_ERROR){
						Log.i(TAG,"The gateway is unreachable!");
						sSharedLoginCallback.sharedLoginCallback(SharedCallbackValue.CALLBACK_SHARED_FAILED);
						return;
					}
					
					// Moves past the package whose session was just tried; sLoginConn from the
					// last sharedLogin is reused for the next bind.
					sAppIndexForLogin = sAppIndexForLogin + 1;
					boolean isFinished = checkServiceLoop(false,sAppPkgNamesForLogin,sLoginConn);
					if(isFinished) {
						sSharedLoginCallback.sharedLoginCallback(SharedCallbackValue.CALLBACK_SHARED_FAILED);	
					}
				}
			});
		}
	}
	
	/**
	 * This function is used for getting the started session info of IPSec VPN.
	 * @return Status resource info about session
	 */
	public static String getSessionInfo() {
		return CharonVpnService.getResource();
	}



	/**
	 * Returns the fixed string in sSDKVersion, which nothing in this class changes.
	 */
	public static String getVersion() {
		return sSDKVersion;
	}	
}

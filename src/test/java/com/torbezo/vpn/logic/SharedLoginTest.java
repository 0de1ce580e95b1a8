/*
 * Tests shared login, where this app joins a gateway session that another app already holds. The
 * @Before logs bob in with one CharonVpnService that plays the other app. It installs a package
 * for that app with a service answering ACTION, signs both packages with the same key, and routes
 * binds for ACTION to that service's IAuthInfo binder. The tests then check what the binder
 * reports and that sharedLogin copies the other app's cookie. They also check that it fails
 * without a logged-in or same-signed app, and how logout with and without the action, a system
 * revoke and onDestroy end the session.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** This app and another app, each with its CharonVpnService, joined over IAuthInfo. */
public class SharedLoginTest extends VpnTestBase {
    private static final String ACTION = "com.other.app.VPN_AUTH_INFO";
    private static final String OTHER_PACKAGE = "com.other.app";

    /**
     * Codes the SharedLoginCallback reports, in the order they arrive.
     */
    private final List<Integer> callbacks = new ArrayList<Integer>();
    private final VSGService.SharedLoginCallback callback = new VSGService.SharedLoginCallback() {
        public void sharedLoginCallback(int code) {
            callbacks.add(code);
        }
    };
    private CharonVpnService otherService;
    private IAuthInfo other;

    /** Signs the installed package with the key. */
    private void sign(String packageName, String key) {
        // Replaces the package's signatures in the shadow package manager; the test with key 0bad
        // shows that sharedLogin fails when they differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures =
                new Signature[] {new Signature(key)};
    }

    /**
     * The other app, signed like this one, its service logged in and bindable with the action.
     * As from Android 8 on, the running services of other apps are not listed.
     */
    @Before
    public void startOtherApp() throws Exception {
        otherService = startPasswordLogin("bob", "secret");
        awaitState(VSGService.STATE_CONNECTED);
        // Drops the other app's login states, so each test sees only its own.
        states.clear();

        ComponentName component = new ComponentName(OTHER_PACKAGE, CharonVpnService.class.getName());
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = OTHER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        sign(OTHER_PACKAGE, "c0ffee");
        // Both packages must carry the same signature, or sharedLogin reports
        // CALLBACK_SHARED_FAILED.
        sign(app.getPackageName(), "c0ffee");
        Intent bind = new Intent(ACTION).setPackage(OTHER_PACKAGE);
        // Binds the other app's service directly to get its IAuthInfo, then registers that binder
        // so a bindService with the same Intent receives it.
        other = IAuthInfo.Stub.asInterface(otherService.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, other.asBinder());
    }

    private CharonVpnService sharedLogin() throws Exception {
        VSGService.sharedLogin(app, callback, ACTION);
        // Idling the main looper delivers the bind to the other app's service; after that, the
        // Intent for this app's own service has been started and runStartedService can find it.
        shadowOf(Looper.getMainLooper()).idle();
        CharonVpnService service = runStartedService();
        // Success is reported through the callback, so the wait is on the callbacks list rather
        // than on states.
        await(callbacks, VSGService.SharedCallbackValue.CALLBACK_SHARED_SUCCESS);
        return service;
    }

    @Test
    public void binderGivesTheSessionOnceLoggedIn() throws Exception {
        assertTrue(other.isAppAuthSucceed());
        assertEquals("vsg.example", other.getAppGateway());
        assertEquals("443", other.getAppPort());
        assertTrue(other.getAppCookie().length() >= 16);
        assertTrue(other.getAppSessionIDName().length() > 0);

        // A service that never logged in reports no success and a null cookie.
        CharonVpnService fresh = Robolectric.buildService(CharonVpnService.class).create().get();
        IAuthInfo before = IAuthInfo.Stub.asInterface(fresh.onBind(new Intent(ACTION)));
        assertFalse(before.isAppAuthSucceed());
        assertNull(before.getAppCookie());
    }

    @Test
    public void sharedLoginTakesTheOtherAppsCookie() throws Exception {
        CharonVpnService mine = sharedLogin();
        assertEquals(Collections.singletonList(VSGService.SharedCallbackValue.CALLBACK_SHARED_SUCCESS), callbacks);
        IAuthInfo info = IAuthInfo.Stub.asInterface(mine.onBind(new Intent(ACTION)));
        // Both services hold the same cookie, so both use one gateway session.
        assertEquals(other.getAppCookie(), info.getAppCookie());
        assertTrue(states.contains(VSGService.STATE_CONNECTED));
    }

    @Test
    public void sharedLoginFailsWithoutALoggedInApp() throws Exception {
        VSGService.logout(app, null); // the other app logs out
        // Delivering the logout to the other app's service ends the only logged-in session.
        deliverStartedService(otherService);
        awaitState(VSGService.STATE_DISABLED);

        VSGService.sharedLogin(app, callback, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        // A null action is reported as CALLBACK_PARAMETER_ERROR rather than as a failed share, and
        // it arrives without the looper being run.
        VSGService.sharedLogin(app, callback, null);
        assertEquals(Arrays.asList(VSGService.SharedCallbackValue.CALLBACK_SHARED_FAILED,
                VSGService.SharedCallbackValue.CALLBACK_PARAMETER_ERROR), callbacks);
    }

    @Test
    public void anAppSignedOtherwiseIsNotTrustedWithTheLogin() throws Exception {
        // Re-signs only the other app, so the two keys differ.
        sign(OTHER_PACKAGE, "0bad");
        VSGService.sharedLogin(app, callback, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(VSGService.SharedCallbackValue.CALLBACK_SHARED_FAILED), callbacks);
    }

    @Test
    public void forcedLogoutEndsTheGatewaySession() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        VSGService.logout(app, null);
        deliverStartedService(mine);
        awaitState(VSGService.STATE_DISABLED);
        // A plain logout goes through DISCONNECTING to DISABLED and, as the next line checks, ends
        // the gateway session that both apps shared.
        assertEquals(Arrays.asList(VSGService.STATE_DISCONNECTING, VSGService.STATE_DISABLED), states);
        assertFalse(other.isAppAuthSucceed()); // the shared cookie is refused now
    }

    @Test
    public void logoutWithActionLeavesTheOtherAppLoggedIn() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        // With the action, the logout leaves the shared gateway session alive: this app's binder
        // then reports no success while the other app's still does.
        VSGService.logout(app, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedService(mine);
        awaitState(VSGService.STATE_DISABLED);
        assertFalse(IAuthInfo.Stub.asInterface(mine.onBind(new Intent(ACTION))).isAppAuthSucceed());
        assertTrue(other.isAppAuthSucceed());

        callbacks.clear();
        // A second shared login works on the same cookie, which shows the session was kept.
        sharedLogin(); // the other app's cookie still works
        assertEquals(Collections.singletonList(VSGService.SharedCallbackValue.CALLBACK_SHARED_SUCCESS), callbacks);
    }

    @Test
    public void revokeDisconnectsAndDestroyEndsTheThread() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        // Binding with VpnService.SERVICE_INTERFACE gives the binder the system holds; VpnService
        // handles LAST_CALL_TRANSACTION on that binder as a revoke and calls onRevoke.
        IBinder system = mine.onBind(new Intent(VpnService.SERVICE_INTERFACE));
        system.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0); // as the system revokes
        awaitState(VSGService.STATE_DISABLED);
        assertEquals(Arrays.asList(VSGService.STATE_DISCONNECTING, VSGService.STATE_DISABLED), states);

        otherService.onUnbind(new Intent(ACTION)); // this app has unbound it
        otherService.onDestroy();
        // After onUnbind and onDestroy, the connection handler thread must have ended and the
        // other app's session must be gone.
        assertFalse(ReflectionHelpers.<Thread>getField(otherService, "mConnectionHandler").isAlive());
        assertFalse(other.isAppAuthSucceed());
    }
}

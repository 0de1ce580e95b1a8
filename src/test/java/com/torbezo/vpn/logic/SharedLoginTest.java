package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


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

    private final List<Integer> callbacks = new ArrayList<Integer>();
    private final VSGService.SharedLoginCallback callback = new VSGService.SharedLoginCallback() {
        public void sharedLoginCallback(int code) {
            callbacks.add(code);
        }
    };
    private CharonVpnService otherService;
    private IAuthInfo other;

    /** The other app's service, logged in, running under its package and bindable with the action. */
    @Before
    public void startOtherApp() throws Exception {
        otherService = startPasswordLogin("bob", "secret");
        awaitState(VSGService.STATE_CONNECTED);
        states.clear();

        ComponentName component = new ComponentName(OTHER_PACKAGE, CharonVpnService.class.getName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        Intent bind = new Intent(ACTION).setPackage(OTHER_PACKAGE);
        other = IAuthInfo.Stub.asInterface(otherService.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, other.asBinder());
    }

    private CharonVpnService sharedLogin() throws Exception {
        VSGService.sharedLogin(app, callback, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        CharonVpnService service = runStartedService();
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
        assertEquals(other.getAppCookie(), info.getAppCookie());
        assertTrue(states.contains(VSGService.STATE_CONNECTED));
    }

    @Test
    public void sharedLoginFailsWithoutALoggedInApp() throws Exception {
        VSGService.logout(app, null); // the other app logs out
        deliverStartedService(otherService);
        awaitState(VSGService.STATE_DISABLED);

        VSGService.sharedLogin(app, callback, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        VSGService.sharedLogin(app, callback, null);
        assertEquals(Arrays.asList(VSGService.SharedCallbackValue.CALLBACK_SHARED_FAILED,
                VSGService.SharedCallbackValue.CALLBACK_PARAMETER_ERROR), callbacks);
    }

    @Test
    public void forcedLogoutEndsTheGatewaySession() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        VSGService.logout(app, null);
        deliverStartedService(mine);
        awaitState(VSGService.STATE_DISABLED);
        assertEquals(Arrays.asList(VSGService.STATE_DISCONNECTING, VSGService.STATE_DISABLED), states);
        assertFalse(other.isAppAuthSucceed()); // the shared cookie is refused now
    }

    @Test
    public void logoutWithActionLeavesTheOtherAppLoggedIn() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        VSGService.logout(app, ACTION);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedService(mine);
        awaitState(VSGService.STATE_DISABLED);
        assertFalse(IAuthInfo.Stub.asInterface(mine.onBind(new Intent(ACTION))).isAppAuthSucceed());
        assertTrue(other.isAppAuthSucceed());

        callbacks.clear();
        sharedLogin(); // the other app's cookie still works
        assertEquals(Collections.singletonList(VSGService.SharedCallbackValue.CALLBACK_SHARED_SUCCESS), callbacks);
    }

    @Test
    public void revokeDisconnectsAndDestroyEndsTheThread() throws Exception {
        CharonVpnService mine = sharedLogin();
        states.clear();

        mine.onRevoke();
        awaitState(VSGService.STATE_DISABLED);
        assertEquals(Arrays.asList(VSGService.STATE_DISCONNECTING, VSGService.STATE_DISABLED), states);

        CharonVpnService fresh = Robolectric.buildService(CharonVpnService.class).create().get();
        fresh.onDestroy();
        assertFalse(ReflectionHelpers.<Thread>getField(fresh, "mConnectionHandler").isAlive());
    }
}

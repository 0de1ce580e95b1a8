/*
 * Base class for the tests. Before each test it resets the gateway and device shadows, marks the
 * VPN consent as given, and registers a listener that collects every state code into states. After
 * each test it unregisters the listener and destroys every service it built. Services the app
 * starts are run by hand: runStartedService builds a new CharonVpnService on the last started
 * Intent, and deliverStartedService hands the next one to a service already running. await idles
 * the main looper until a given code arrives.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torbezo.vpn.stubs.ShadowCharonVpnService;
import com.torbezo.vpn.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** Plays the system's part: runs the services an app starts and delivers the posted states. */
@RunWith(RobolectricTestRunner.class)
public abstract class VpnTestBase {
    protected Application app;
    protected final List<Integer> states = new ArrayList<Integer>();
    /**
     * Every service built by runStartedService, kept so that stopServices can destroy each one.
     */
    private final List<ServiceController<CharonVpnService>> mServices =
            new ArrayList<ServiceController<CharonVpnService>>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null); // the user has given the VPN consent
        // The gateway's static accounts and sessions outlive a single test, so they are cleared
        // here.
        ShadowCharonVpnService.resetGateway();
        ShadowVpnServiceBuilder.resetDevice();
        VSGService.registerListener(new VSGService.StateListener() {
            public void stateChanged(int code) {
                states.add(code);
            }
        });
    }

    @After
    public void stopServices() {
        VSGService.unregisterListener();
        for (ServiceController<CharonVpnService> service : mServices) {
            service.destroy();
        }
    }

    /**
     * A null user name or password is stored as a null extra; AuthStartTest relies on this to
     * build an incomplete bundle.
     */
    protected static Bundle passwordBundle(String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putString(VSGService.KEY_GATEWAY, "vsg.example");
        bundle.putString(VSGService.KEY_PORT, "443");
        bundle.putString(VSGService.KEY_ACCESSMODE, VSGService.AccessMode.MODECS);
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.USERNAME_PASSWORD);
        bundle.putString(VSGService.KEY_USERNAME, username);
        bundle.putString(VSGService.KEY_PASSWORD, password);
        return bundle;
    }

    /** Adds the account to the gateway (password "secret"), then logs in with the given password. */
    protected CharonVpnService startPasswordLogin(String username, String password) {
        // The account's password is always secret, so passing any other password tests a refused
        // login.
        ShadowCharonVpnService.addAccount(username, "secret");
        VSGService.authStart(app, passwordBundle(username, password));
        return runStartedService();
    }

    /** Runs the Intent the app started last in a new CharonVpnService, as the system does. */
    protected CharonVpnService runStartedService() {
        ServiceController<CharonVpnService> service = Robolectric.buildService(CharonVpnService.class,
                nextStartedService()).create().startCommand(0, 1);
        mServices.add(service);
        return service.get();
    }

    /** Delivers the Intent the app started last to its running service. */
    protected void deliverStartedService(CharonVpnService service) {
        // Calls onStartCommand directly, as the system does when startService reaches a service
        // that is already running, instead of building a new service.
        service.onStartCommand(nextStartedService(), 0, 2);
    }

    /** The next Intent that the app started, passing over those of its binds with BIND_AUTO_CREATE. */
    private Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // An Intent without a component is taken as such a bind and skipped; null means no started
        // Intent is left.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Waits for the connection thread to post the state to the main looper. */
    protected void awaitState(int code) throws InterruptedException {
        await(states, code);
    }

    /** Runs the main looper until the code arrives in codes. */
    protected static void await(List<Integer> codes, int code) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds, before the assertion below fails
        // and lists the codes seen.
        for (int i = 0; i < 500 && !codes.contains(code); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("code " + code + " not in " + codes, codes.contains(code));
    }
}

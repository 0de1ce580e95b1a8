package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthStartTest {

    @Test
    public void passwordBundleStartsTheServiceOnlyWhenComplete() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString(VSGService.KEY_GATEWAY, "vsg.example");
        bundle.putString(VSGService.KEY_PORT, "443");
        bundle.putString(VSGService.KEY_ACCESSMODE, VSGService.AccessMode.MODECS);
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.USERNAME_PASSWORD);
        bundle.putString(VSGService.KEY_USERNAME, "alice");

        VSGService.authStart(app, bundle);
        assertNull(shadowOf(app).getNextStartedService());

        bundle.putString(VSGService.KEY_PASSWORD, "secret");
        VSGService.authStart(app, bundle);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CharonVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("vsg.example", started.getStringExtra(VSGService.KEY_GATEWAY));
        assertEquals("alice", started.getStringExtra(VSGService.KEY_USERNAME));
        assertEquals("secret", started.getStringExtra(VSGService.KEY_PASSWORD));
    }
}

/*
 * Checks that VSGService.authStart starts CharonVpnService only once the password bundle is
 * complete. With a null password no service starts. After the password is added, the started
 * Intent names CharonVpnService and carries the gateway, user name and password as extras.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

public class AuthStartTest extends VpnTestBase {

    @Test
    public void passwordBundleStartsTheServiceOnlyWhenComplete() {
        Bundle bundle = passwordBundle("alice", null);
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

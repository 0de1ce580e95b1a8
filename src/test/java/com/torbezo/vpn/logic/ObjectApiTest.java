/*
 * Covers the instance API of VSGService. The five-argument constructor logs in by itself. The
 * four-argument one takes an access mode and logs in with a later authStart(Bundle), and logout
 * ends that session. The six-argument one takes a session name, an Activity name and an icon, and
 * passes them on the started Intent with access mode MODENC.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.torbezo.vpn.stubs.ShadowCharonVpnService;

import org.junit.Test;

public class ObjectApiTest extends VpnTestBase {

    @Test
    public void objectApiLogsInAndOut() throws Exception {
        ShadowCharonVpnService.addAccount("alice", "secret");
        new VSGService(app, "vsg.example", "443", "alice", "secret");
        runStartedService();
        awaitState(VSGService.STATE_CONNECTED);
        // Clears the first login's states, so the STATE_CONNECTED awaited below comes from the
        // second login.
        states.clear();

        VSGService vsg = new VSGService(app, "vsg.example", "443", VSGService.MODECS);
        Bundle bundle = new Bundle();
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.USERNAME_PASSWORD);
        bundle.putString(VSGService.KEY_USERNAME, "alice");
        bundle.putString(VSGService.KEY_PASSWORD, "secret");
        vsg.authStart(bundle);
        CharonVpnService service = runStartedService();
        awaitState(VSGService.STATE_CONNECTED);

        vsg.logout();
        // The logout only starts an Intent; the session ends when that Intent is handed to the
        // running service.
        deliverStartedService(service);
        awaitState(VSGService.STATE_DISABLED);
    }

    @Test
    public void remoteAppInstanceHandsOnItsActivityAndIcon() {
        new VSGService(app, "vsg.example", "443", "desk", "com.example.MainActivity", 17).authStart(new Bundle());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.example.MainActivity", started.getStringExtra(VSGService.KEY_ACTIVITY_NAME));
        assertEquals(17, started.getIntExtra(VSGService.KEY_ICON, 0));
        assertEquals("desk", started.getStringExtra(VSGService.KEY_SESSION_NAME));
        assertEquals(VSGService.MODENC, started.getIntExtra(VSGService.KEY_ACCESSMODE, 0));
    }
}

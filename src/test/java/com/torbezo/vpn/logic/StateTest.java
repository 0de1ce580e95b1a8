/*
 * Checks how the engine's status callbacks become listener codes, and how the logged-in session is
 * reported. Codes are posted to the main looper and translated there. A child SA going down gives
 * STATE_CONNECTING, the engine's gateway-unreachable value gives AUTH_GATEWAY_UNREACHABLE_ERROR,
 * and an SDK auth code passes through unchanged. A tunnel brought down by the remote gives
 * STATE_DISABLED and exactly one notification. getSessionInfo is null before a login and after a
 * logout.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;


import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class StateTest extends VpnTestBase {
    // the engine's codes (CharonVpnService)
    private static final int TUNNEL_STATE_CHILD_SA_DOWN = 1;
    private static final int TUNNEL_STATE_DOWN_BY_REMOTE = 21;
    private static final int ENGINE_GATEWAY_UNREACHABLE = -1879048196;

    @Test
    public void engineStatesReachTheListener() {
        CharonVpnService service = Robolectric.buildService(CharonVpnService.class).create().get();

        service.tunnelUpdateStatus(TUNNEL_STATE_CHILD_SA_DOWN);
        service.authUpdateStatus(ENGINE_GATEWAY_UNREACHABLE);
        service.authUpdateStatus(VSGService.AUTH_USER_NOT_FOUND_ERROR);
        service.tunnelUpdateStatus(TUNNEL_STATE_DOWN_BY_REMOTE);
        // Nothing reaches the listener until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(VSGService.STATE_CONNECTING, VSGService.AUTH_GATEWAY_UNREACHABLE_ERROR,
                VSGService.AUTH_USER_NOT_FOUND_ERROR, VSGService.STATE_DISABLED), states);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("VPN连接已断开",
                notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A state posted before unregisterListener is dropped too: the list stays at four entries
        // after the looper runs.
        service.tunnelUpdateStatus(TUNNEL_STATE_CHILD_SA_DOWN); // posted, then the app unregisters
        VSGService.unregisterListener();
        service.tunnelUpdateStatus(TUNNEL_STATE_CHILD_SA_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, states.size());
    }

    @Test
    public void sessionInfoTellsTheLoggedInSession() throws Exception {
        assertNull(VSGService.getSessionInfo());
        CharonVpnService service = startPasswordLogin("alice", "secret");
        awaitState(VSGService.STATE_CONNECTED);
        String info = VSGService.getSessionInfo();
        // The info names the user and the gateway:port of the session.
        assertTrue(info, info.contains("alice") && info.contains("vsg.example:443"));

        VSGService.logout(app, null);
        deliverStartedService(service);
        awaitState(VSGService.STATE_DISABLED);
        assertNull(VSGService.getSessionInfo());
    }
}

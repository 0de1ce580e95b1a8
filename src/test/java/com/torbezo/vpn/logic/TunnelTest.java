package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torbezo.vpn.stubs.ShadowVpnServiceBuilder;
import com.torbezo.vpn.stubs.ShadowVpnServiceBuilder.TunInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TunnelTest extends VpnTestBase {

    /**
     * Returns the most recently established interface; it throws an IndexOutOfBoundsException when
     * none was established.
     */
    private static TunInterface lastInterface() {
        List<TunInterface> established = ShadowVpnServiceBuilder.established();
        return established.get(established.size() - 1);
    }

    @Test
    public void loginSetsUpTheEnginesInterface() throws Exception {
        startPasswordLogin("alice", "secret");
        awaitState(VSGService.STATE_CONNECTED);

        TunInterface tun = lastInterface();
        assertEquals(1, tun.addresses.size());
        assertTrue(tun.addresses.get(0).matches("10\\.8\\.\\d+\\.\\d+/32"));
        assertEquals(Collections.singletonList("10.8.0.0/16"), tun.routes);
        assertEquals(Collections.singletonList("10.8.0.1"), tun.dnsServers);
        assertEquals(1400, tun.mtu);
    }

    @Test
    public void establishNoDnsSetsUpTheCachedInterfaceAgain() {
        CharonVpnService service = Robolectric.buildService(CharonVpnService.class).create().get();
        CharonVpnService.BuilderAdapter builder = service.new BuilderAdapter("vpn");
        // Before any establish there is no cached interface, so establishNoDns returns -1.
        assertEquals(-1, builder.establishNoDns());

        // A prefix of 33 and a host name in place of an address are both refused with false.
        assertFalse(builder.addRoute("10.8.0.0", 33));
        assertFalse(builder.addAddress("vsg.example", 32));
        assertTrue(builder.addAddress("10.8.0.9", 32));
        assertTrue(builder.addRoute("192.168.0.0", 24));
        assertTrue(builder.addDnsServer("10.8.0.1"));
        assertTrue(builder.addSearchDomain("corp.example"));
        assertTrue(builder.setMtu(1300));
        assertTrue(builder.establish() >= 0);
        assertEquals(Collections.singletonList("corp.example"), lastInterface().searchDomains);

        // The rebuild keeps the address, route and MTU given before and drops the DNS servers and
        // search domains.
        assertTrue(builder.establishNoDns() >= 0);
        TunInterface again = lastInterface();
        assertEquals(Arrays.asList("10.8.0.9/32"), again.addresses);
        assertEquals(Arrays.asList("192.168.0.0/24"), again.routes);
        assertTrue(again.dnsServers.isEmpty());
        assertTrue(again.searchDomains.isEmpty());
        assertEquals(1300, again.mtu);
    }

    @Test
    public void withoutVpnConsentTheLoginFails() throws Exception {
        // A non-null prepare result means the user has not given the VPN consent.
        ShadowVpnService.setPrepareResult(new Intent());
        startPasswordLogin("alice", "secret");

        awaitState(VSGService.STATE_GENERIC_ERROR);
        assertFalse(states.contains(VSGService.STATE_CONNECTED));
        assertTrue(ShadowVpnServiceBuilder.established().isEmpty());
    }
}

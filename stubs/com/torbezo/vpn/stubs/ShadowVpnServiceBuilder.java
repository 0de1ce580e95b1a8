/*
 * Stand-in for the TUN device, for tests only (not part of the SDK).
 * Robolectric's VpnService.Builder parses addresses with the Android-only
 * InetAddress.parseNumericAddress and establishes through a system service that
 * is not there. This shadow parses the numeric address on the JVM, checks the prefix
 * length (Android 15's own check throws a RuntimeException that is no
 * IllegalArgumentException) and hands both to Android's own Builder code, which checks
 * the rest and keeps them; establish() then opens
 * a real descriptor and keeps the interface that was set up where a test can read it.
 * Like Android, it gives no descriptor while the VPN consent (VpnService.prepare) is missing.
 */
package com.torbezo.vpn.stubs;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** An interface that establish() set up. */
    public static class TunInterface {
        public final List<String> addresses = new ArrayList<String>();
        public final List<String> routes = new ArrayList<String>();
        public final List<String> dnsServers = new ArrayList<String>();
        public final List<String> searchDomains = new ArrayList<String>();
        public int mtu;
        public ParcelFileDescriptor descriptor;
    }

    private static final List<TunInterface> sEstablished = new ArrayList<TunInterface>();

    @RealObject
    private VpnService.Builder mRealBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return mRealBuilder.addAddress(checkPrefixLength(parseNumericAddress(address), prefixLength), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return mRealBuilder.addRoute(checkPrefixLength(parseNumericAddress(address), prefixLength), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return mRealBuilder.addDnsServer(parseNumericAddress(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(mRealBuilder, "this$0");
        if (VpnService.prepare(service) != null) {
            return null;
        }
        TunInterface tun = new TunInterface();
        List<LinkAddress> addresses = ReflectionHelpers.getField(mRealBuilder, "mAddresses");
        for (LinkAddress address : addresses) {
            tun.addresses.add(address.toString());
        }
        for (RouteInfo route : mRealBuilder.routes()) {
            tun.routes.add(route.getDestination().toString());
        }
        Object config = ReflectionHelpers.getField(mRealBuilder, "mConfig");
        addAll(tun.dnsServers, ReflectionHelpers.<List<String>>getField(config, "dnsServers"));
        addAll(tun.searchDomains, ReflectionHelpers.<List<String>>getField(config, "searchDomains"));
        tun.mtu = ReflectionHelpers.<Integer>getField(config, "mtu");
        File device = File.createTempFile("tun", null, service.getCacheDir());
        // Unlike Android, where establish gives the descriptor of a TUN interface that carries IP
        // packets, this opens a new empty temporary file in the service's cache directory on every
        // call, so nothing written to it is routed and no packets arrive.
        tun.descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        synchronized (sEstablished) {
            sEstablished.add(tun);
        }
        return tun.descriptor;
    }

    /** The interfaces established so far, oldest first. */
    public static List<TunInterface> established() {
        synchronized (sEstablished) {
            return new ArrayList<TunInterface>(sEstablished);
        }
    }

    /** Called before each test. */
    public static void resetDevice() {
        synchronized (sEstablished) {
            sEstablished.clear();
        }
    }

    private static void addAll(List<String> to, List<String> from) {
        if (from != null) { // the Builder makes its lists on first use
            to.addAll(from);
        }
    }

    private static InetAddress checkPrefixLength(InetAddress address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > address.getAddress().length * 8) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
        return address;
    }

    private static InetAddress parseNumericAddress(String address) {
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }
}

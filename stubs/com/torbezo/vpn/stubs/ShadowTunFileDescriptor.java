/*
 * Stand-in for the TUN device's descriptor, for tests only (not part of the SDK).
 * Android's ParcelFileDescriptor.detachFd uses FileDescriptor methods that only
 * Android's libcore has; this gives the descriptor's number from the JVM's file.
 * The TunInterface that ShadowVpnServiceBuilder keeps holds the file open.
 */
package com.torbezo.vpn.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFileDescriptor extends ShadowParcelFileDescriptor {

    @RealObject
    private ParcelFileDescriptor mRealDescriptor;

    @Implementation
    protected int detachFd() {
        // Unlike Android's detachFd, this leaves the descriptor owning the number, so closing it
        // still closes the file.
        return mRealDescriptor.getFd();
    }
}

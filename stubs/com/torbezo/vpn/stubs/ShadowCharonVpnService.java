/*
 * Stand-in for the native engine (libTKHook, libandroidbridge, libauth) and the VSG
 * gateway behind it, for tests only (not part of the SDK). Robolectric routes each
 * native method of CharonVpnService here.
 * The gateway: accounts that a test or a run adds, and live sessions, each with a
 * random cookie, shared by every service in the process. The engine: logs a service
 * in against them (password or certificate), joins a session by its cookie, sets up
 * the tunnel through the service's BuilderAdapter and reports back as the engine does.
 */
package com.torbezo.vpn.stubs;

import com.torbezo.vpn.logic.CharonVpnService;
import com.torbezo.vpn.logic.VSGService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(CharonVpnService.class)
public class ShadowCharonVpnService extends ShadowVpnService {

    private static final String SESSION_ID_NAME = "VSGSESSIONID";
    // the engine's tunnel states (see CharonVpnService.tunnelUpdateStatus)
    private static final int TUNNEL_STATE_CHILD_SA_UP = 0;
    private static final int TUNNEL_STATE_GENERIC_ERROR = 20;

    private static final Map<String, String> sAccounts = new HashMap<String, String>();
    private static final Map<String, Session> sSessions = new LinkedHashMap<String, Session>();
    private static final SecureRandom sRandom = new SecureRandom();
    private static int sLeasedAddresses;
    private static volatile long sAnswerMillis;

    private static class Session {
        final String cookie = Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
        final String gateway;
        final String port;
        final String user;
        final int accessMode;

        Session(String gateway, String port, String user, int accessMode) {
            this.gateway = gateway;
            this.port = port;
            this.user = user;
            this.accessMode = accessMode;
        }
    }

    @RealObject
    private CharonVpnService mService;
    private Session mSession;
    private int mAccessMode;
    private String mPkgName;

    /** Adds an account to the gateway. */
    public static synchronized void addAccount(String username, String password) {
        sAccounts.put(username, password);
    }

    /** Makes the gateway take this long to answer a password login, as a slow network does. */
    public static void setAnswerMillis(long millis) {
        sAnswerMillis = millis;
    }

    /** Called before each test. */
    public static synchronized void resetGateway() {
        sAccounts.clear();
        sSessions.clear();
        sLeasedAddresses = 0;
        sAnswerMillis = 0;
    }

    @Implementation
    protected int userPwdAuth(CharonVpnService.BuilderAdapter builder, String gateway,
                              String port, String username, String password, String logfile) {
        try {
            Thread.sleep(sAnswerMillis);
        } catch (InterruptedException e) {
            return authFailed(VSGService.AuthState.AUTH_GATEWAY_UNREACHABLE_ERROR);
        }
        String known;
        synchronized (ShadowCharonVpnService.class) {
            known = sAccounts.get(username);
        }
        if (known == null) {
            return authFailed(VSGService.AuthState.AUTH_USER_NOT_FOUND_ERROR);
        }
        if (!known.equals(password)) {
            return authFailed(VSGService.AuthState.AUTH_USER_PASSWORD_ERROR);
        }
        return join(builder, new Session(gateway, port, username, mAccessMode));
    }

    @Implementation
    protected int userCertAuth(CharonVpnService.BuilderAdapter builder, String gateway,
                               String port, String certificate, String privatekey, String logfile) {
        String subject;
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(new File(certificate).toPath()));
            String algorithm = cert.getPublicKey().getAlgorithm();
            PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(new File(privatekey).toPath())));
            // the key must belong to the certificate: sign a challenge, check it with the certificate
            byte[] challenge = new byte[32];
            sRandom.nextBytes(challenge);
            String signatureAlgorithm = "SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm);
            Signature signer = Signature.getInstance(signatureAlgorithm);
            signer.initSign(key);
            signer.update(challenge);
            Signature verifier = Signature.getInstance(signatureAlgorithm);
            verifier.initVerify(cert);
            verifier.update(challenge);
            if (!verifier.verify(signer.sign())) {
                return authFailed(VSGService.AuthState.AUTH_CERTIFICATE_ERROR);
            }
            subject = cert.getSubjectX500Principal().getName();
        } catch (Exception e) {
            return authFailed(VSGService.AuthState.AUTH_CERTIFICATE_ERROR);
        }
        return join(builder, new Session(gateway, port, subject, mAccessMode));
    }

    @Implementation
    protected void start(String gateway, String port, String cookie, String sessionidName, String logfile) {
        Session session;
        synchronized (ShadowCharonVpnService.class) {
            session = sSessions.get(cookie);
        }
        int status = session == null ? VSGService.AuthState.AUTH_USER_NOT_FOUND_ERROR
                : join(mService.new BuilderAdapter("vpn"), session);
        mService.sharedLoginUpdateStatus(status);
    }

    @Implementation
    protected int isAuthSucceed() {
        return session() == null ? 0 : 1;
    }

    @Implementation
    protected String getCookie() {
        Session session = session();
        return session == null ? null : session.cookie;
    }

    @Implementation
    protected String getGateway() {
        Session session = session();
        return session == null ? null : session.gateway;
    }

    @Implementation
    protected String getPort() {
        Session session = session();
        return session == null ? null : session.port;
    }

    @Implementation
    protected String getSessionIdName() {
        return session() == null ? null : SESSION_ID_NAME;
    }

    /** isvpnclose: 1 ends the gateway session, 0 leaves it to the apps that share it. */
    @Implementation
    protected void userLogOut(int isvpnclose) {
        synchronized (ShadowCharonVpnService.class) {
            if (mSession != null && isvpnclose == 1) {
                sSessions.remove(mSession.cookie);
            }
            mSession = null;
        }
    }

    @Implementation
    protected void setPkgNameForSansecKey(String pkgname) {
        mPkgName = pkgname;
    }

    @Implementation
    protected void setAccessResourceMode(int mode) {
        mAccessMode = mode;
    }

    /** The resource info of the latest live session, null when none. */
    @Implementation
    protected static synchronized String getIntergation() {
        Session latest = null;
        for (Session session : sSessions.values()) {
            latest = session;
        }
        return latest == null ? null : "user=" + latest.user + ";gateway=" + latest.gateway + ":"
                + latest.port + ";mode=" + latest.accessMode;
    }

    private int authFailed(int status) {
        mService.authUpdateStatus(status);
        return status;
    }

    /** Sets up the tunnel of a session and joins this service to it. */
    private int join(CharonVpnService.BuilderAdapter builder, Session session) {
        int host;
        synchronized (ShadowCharonVpnService.class) {
            host = ++sLeasedAddresses;
        }
        builder.addAddress("10.8." + (host / 250) + "." + (host % 250 + 2), 32);
        builder.addRoute("10.8.0.0", 16);
        builder.addDnsServer("10.8.0.1");
        builder.setMtu(1400);
        if (builder.establish() == -1) {
            mService.tunnelUpdateStatus(TUNNEL_STATE_GENERIC_ERROR);
            return TUNNEL_STATE_GENERIC_ERROR;
        }
        synchronized (ShadowCharonVpnService.class) {
            sSessions.put(session.cookie, session);
            mSession = session;
        }
        mService.tunnelUpdateStatus(TUNNEL_STATE_CHILD_SA_UP);
        return VSGService.AuthState.AUTH_SUCCESS;
    }

    private Session session() {
        synchronized (ShadowCharonVpnService.class) {
            return mSession != null && sSessions.containsKey(mSession.cookie) ? mSession : null;
        }
    }
}

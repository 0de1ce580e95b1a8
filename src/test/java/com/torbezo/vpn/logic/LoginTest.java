/*
 * Drives full logins through VSGService and a CharonVpnService that VpnTestBase runs. A right
 * password goes through STATE_CONNECTING to STATE_CONNECTED. A wrong one reports
 * AUTH_USER_PASSWORD_ERROR, then STATE_GENERIC_ERROR. The certificate logins use the PKCS#12 file
 * in the test resources. The logout test checks that a logout delivered while the gateway is slow
 * returns within a second instead of waiting out the login.
 */
package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torbezo.vpn.certinstaller.CredentialHelper;
import com.torbezo.vpn.stubs.ShadowCharonVpnService;

import org.junit.Test;

import java.io.File;

public class LoginTest extends VpnTestBase {
    private static final String P12 = new File("src/test/resources/carol.p12").getAbsolutePath();

    @Test
    public void passwordLoginConnects() throws Exception {
        startPasswordLogin("alice", "secret");

        awaitState(VSGService.STATE_CONNECTED);
        assertEquals(VSGService.STATE_CONNECTING, (int) states.get(0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startPasswordLogin("alice", "guess");

        awaitState(VSGService.STATE_GENERIC_ERROR);
        assertTrue(states.contains(VSGService.AUTH_USER_PASSWORD_ERROR));
        assertTrue(!states.contains(VSGService.STATE_CONNECTED));
    }

    @Test
    public void logoutDuringTheLoginIsTakenAtOnce() throws Exception {
        // Makes the gateway take two seconds to answer, so the logout below arrives while the
        // login is still waiting.
        ShadowCharonVpnService.setAnswerMillis(2000);
        CharonVpnService service = startPasswordLogin("alice", "secret");
        awaitState(VSGService.STATE_CONNECTING); // the login waits for the gateway now

        VSGService.logout(app, null);
        long started = System.currentTimeMillis();
        deliverStartedService(service);
        // Under a second means the delivery did not wait for the two-second answer.
        assertTrue(System.currentTimeMillis() - started < 1000);
        awaitState(VSGService.STATE_DISABLED);
    }

    private Bundle certificateBundle(String p12Password) {
        // Starts from the password bundle for the gateway, port and access mode, with no user name
        // or password, then switches the auth type to certificate.
        Bundle bundle = passwordBundle(null, null);
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.CERTIFICATE);
        bundle.putString(VSGService.KEY_CERT_P12_FILE, P12);
        bundle.putString(VSGService.KEY_CERT_PASSWORD, p12Password);
        return bundle;
    }

    @Test
    public void certificateLoginConnects() throws Exception {
        VSGService.authStart(app, certificateBundle("secret123"));
        runStartedService();

        awaitState(VSGService.STATE_CONNECTED);
        // The session info names the certificate's subject.
        assertTrue(VSGService.getSessionInfo().contains("CN=carol"));
    }

    @Test
    public void unusableCertificateIsRefused() throws Exception {
        VSGService.authStart(app, certificateBundle("wrong"));
        runStartedService();

        awaitState(VSGService.STATE_GENERIC_ERROR);
        assertTrue(states.contains(VSGService.AUTH_CERTIFICATE_ERROR));
        assertTrue(!states.contains(VSGService.STATE_CONNECTED));

        File plain = new File(app.getFilesDir(), "plain"); // a file where the certs folder must go
        assertTrue(plain.createNewFile());
        // Points the credentials folder at a plain file, so extracting the PKCS#12 fails even with
        // the right password.
        CredentialHelper.setPath(plain.getPath());
        assertFalse(CredentialHelper.extractPkcs12(P12, "secret123"));
    }
}

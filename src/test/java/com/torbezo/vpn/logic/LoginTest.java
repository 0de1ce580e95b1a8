package com.torbezo.vpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import org.junit.Test;

import java.io.File;

public class LoginTest extends VpnTestBase {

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

    private Bundle certificateBundle(String p12Password) {
        Bundle bundle = passwordBundle(null, null);
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.CERTIFICATE);
        bundle.putString(VSGService.KEY_CERT_P12_FILE, new File("src/test/resources/carol.p12").getAbsolutePath());
        bundle.putString(VSGService.KEY_CERT_PASSWORD, p12Password);
        return bundle;
    }

    @Test
    public void certificateLoginConnects() throws Exception {
        VSGService.authStart(app, certificateBundle("secret123"));
        runStartedService();

        awaitState(VSGService.STATE_CONNECTED);
        assertTrue(VSGService.getSessionInfo().contains("CN=carol"));
    }

    @Test
    public void wrongP12PasswordIsRefused() throws Exception {
        VSGService.authStart(app, certificateBundle("wrong"));
        runStartedService();

        awaitState(VSGService.AUTH_CERTIFICATE_ERROR);
        assertTrue(!states.contains(VSGService.STATE_CONNECTED));
    }
}

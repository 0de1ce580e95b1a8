/*
 * Shows how an app drives the SDK. onCreate registers a listener that writes each state code into
 * a TextView, then asks the system for VPN consent. login runs at once when consent is already
 * held, or from onActivityResult once the user grants it. login copies gateway, port, user name
 * and password from the launching Intent into a Bundle, fixes the access mode and auth type, and
 * hands the Bundle to VSGService.authStart. onDestroy removes the listener and logs out.
 */
package com.torbezo.vpn.example;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

import com.torbezo.vpn.logic.VSGService;

/**
 * An app's Activity that uses the SDK: asks for the VPN consent, logs in with
 * the user name and password it was launched with, and shows the latest state code.
 */
public class ExampleActivity extends Activity {
    private static final int REQUEST_VPN_CONSENT = 1;

    private TextView mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = new TextView(this);
        setContentView(mState);

        VSGService.registerListener(new VSGService.StateListener() {
            public void stateChanged(int code) {
                mState.setText(String.valueOf(code));
            }
        });

        // VpnService.prepare returns null when this app already holds the VPN consent; otherwise
        // it returns an Intent for the system's consent dialog.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            login();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied or cancelled consent leads to no login and no state code.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            login();
        }
    }

    private void login() {
        Intent launch = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString(VSGService.KEY_GATEWAY, launch.getStringExtra(VSGService.KEY_GATEWAY));
        bundle.putString(VSGService.KEY_PORT, launch.getStringExtra(VSGService.KEY_PORT));
        bundle.putString(VSGService.KEY_USERNAME, launch.getStringExtra(VSGService.KEY_USERNAME));
        bundle.putString(VSGService.KEY_PASSWORD, launch.getStringExtra(VSGService.KEY_PASSWORD));
        bundle.putString(VSGService.KEY_ACCESSMODE, VSGService.AccessMode.MODECS);
        bundle.putString(VSGService.KEY_AUTHTYPE, VSGService.AuthenticateType.USERNAME_PASSWORD);
        bundle.putString(VSGService.KEY_ACTIVITY_NAME, ExampleActivity.class.getName());
        VSGService.authStart(this, bundle);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the logout means the states the logout produces are no longer
        // shown.
        VSGService.unregisterListener();
        VSGService.logout(this, null);
        super.onDestroy();
    }
}

package com.torbezo.vpn.logic;

interface IAuthInfo {
    boolean isAppAuthSucceed();
    String getAppCookie();
    String getAppGateway();
    String getAppPort();
    String getAppSessionIDName();
}

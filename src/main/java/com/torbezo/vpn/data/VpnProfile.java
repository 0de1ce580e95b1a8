/*
 * Holds one VPN connection's parameters: a name, the gateway address and port, user name and
 * password, the paths of the certificate and private key files, and the cookie and session id name
 * of an authenticated session. Every field starts null. Each setter overwrites its field without
 * checks, so a caller must fill in what a login needs before anything reads it. The port is kept
 * as a String, like the other fields, and is never parsed here.
 */
package com.torbezo.vpn.data;

/**
 * VPN连接参数,由CharonVpnService根据启动参数生成
 */
public class VpnProfile {
    private String mName;          // VPN名称(特征码)
    private String mGateway;       // 服务器地址
    private String mPort;          // 端口
    private String mUsername;      // 用户名
    private String mPassword;      // 密码
    private String mCertificate;   // 证书文件路径
    private String mPrivateKey;    // 私钥文件路径
    private String mCookie;        // 已认证的cookie
    private String mSessionIDName; // session id name

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificate() {
        return mCertificate;
    }

    public void setCertificate(String certificate) {
        mCertificate = certificate;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

    public String getCookie() {
        return mCookie;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public String getSessionIDName() {
        return mSessionIDName;
    }

    public void setSessionIDName(String sessionIDName) {
        mSessionIDName = sessionIDName;
    }
}

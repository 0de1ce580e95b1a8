/*
 * Extracts the private key and X.509 certificate from a PKCS#12 file and writes each, as raw
 * encoded bytes, to fixed files under a package directory. setPath must run first: it builds the
 * certs/cert and certs/private directory paths and creates them, and installCert later writes a
 * file named mName inside each. extractPkcs12 loads the keystore, keeps the key and certificate of
 * the last private-key entry in static fields, then calls installCert, and reports the whole run
 * as one boolean. All state is static, so every caller shares the same paths, key and certificate.
 */
package com.torbezo.vpn.certinstaller;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * 证书帮助类,用于从p12类型的证书中提取cert 和private key
 *
 */
public class CredentialHelper {

    private static final String TAG = "CredentialHelper";

    public final static String mcertname = "test";

    public static final String PRIVATE_KEY_FILE = "private";
    public static final String CERTS_FILE = "certs";
    public static final String CERT_FILE = "cert";
    /**
     * File name used for both the key and the certificate, so each extraction overwrites the
     * previous pair.
     */
    private static String mName = mcertname;   //用户名

    /**
     * A directory, not a file: setPath sets and creates it, and the certificate is written inside
     * it.
     */
    private static String mCertPath;   //存放证书路径

    private static String mPrivateKeyPath;    //存放秘钥路径

    /**
     * Filled by extractPkcs12Internal from the chosen entry and read by installCert.
     */
    private static PrivateKey mUserKey;   //私钥

    private static X509Certificate mUserCert;   //X509证书



    public static void setPath(String packagepath) {

        // Example: a packagepath of p gives p/certs/cert and p/certs/private, and checkPath
        // creates both as directories.
        mCertPath = packagepath + File.separator + CERTS_FILE + File.separator
                + CERT_FILE;
        mPrivateKeyPath = packagepath + File.separator + CERTS_FILE + File.separator
                + PRIVATE_KEY_FILE;
        Util.checkPath(mCertPath);
        Util.checkPath(mPrivateKeyPath);
    }

    /**
     * 安装证书
     *
     * @return 返回证书是否安装成功
     */
    private static boolean installCert() {

        // The key is written first; if a later step fails, the key file is deleted so no key is
        // left without its certificate.
        String usr_key_file = mPrivateKeyPath + File.separator + mName;

        // Creates or overwrites the file of that name.
        if (!Util.writeFile(usr_key_file, mUserKey.getEncoded())) {
            Log.e(TAG, "write user key file failed:" + usr_key_file);
            return false;
        }

        String usr_cert_file = mCertPath + File.separator + mName;

        byte[] cert_buffer;
        try {
            cert_buffer = mUserCert.getEncoded();
        } catch (CertificateEncodingException e) {
            Log.e(TAG, "Cert file geEncoded failed!");
            Util.deleteFile(new File(usr_key_file));
            return false;
        }

        if (!Util.writeFile(usr_cert_file, cert_buffer)) {
            Log.e(TAG, "write user cert file failed:" + usr_cert_file);
            Util.deleteFile(new File(usr_key_file));
            return false;
        }

        return true;
    }

    /**
     * 解压p12格式的证书
     *
     * @param p12cert  证书路径
     * @param password 证书的口令
     * @return 返回证书是否解压成功
     */
    public static boolean extractPkcs12(String p12cert, String password) {
        try {
            // Every exception, whether from a wrong password, an unreadable file or the write
            // step, ends here as a logged false.
            return extractPkcs12Internal(p12cert, password);
        } catch (Exception e) {
            Log.w(TAG, "extractPkcs12(): " + e, e);
            return false;
        }
    }

    /**
     * 解压p12格式证书
     *
     * @param p12cert  证书路径
     * @param password 证书口令
     * @return 返回证书是否解压成功
     * @throws Exception
     */
    private static boolean extractPkcs12Internal(String p12cert, String password)
            throws Exception {
        KeyStore keystore;

        keystore = KeyStore.getInstance("PKCS12");
        // The same password both unlocks the store in load and opens each entry in getEntry.
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(password.toCharArray());
        keystore.load(new ByteArrayInputStream(Util.readFile(new File(p12cert))), keyPassword.getPassword());
        Enumeration aliases = keystore.aliases();

        // An empty store counts as failure and writes nothing.
        if (!aliases.hasMoreElements()) {
            return false;
        }

        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();

            KeyStore.Entry entry = keystore.getEntry(alias, keyPassword);
            Log.d(TAG, "extracted alias = " + alias + ", entry="
                    + entry.getClass());

            // Only private-key entries are used; when there are several, each overwrites the one
            // before, so the last in alias order is installed.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) entry;
                mUserKey = privateKey.getPrivateKey();
                mUserCert = (X509Certificate) privateKey.getCertificate();
            }
        }

        // Runs once after the loop, with whichever key and certificate were kept.
        return installCert();
    }

}

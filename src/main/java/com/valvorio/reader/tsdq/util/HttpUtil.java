/*
 * Builds, once at class load, the platform default X509 trust manager and an SSLSocketFactory from
 * an SSLContext initialized with it. Both are exposed as static fields, for example so that an
 * HTTP client can be given a matching factory and trust manager.
 */
package com.valvorio.reader.tsdq.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {
    // 使用系统默认的证书校验
    public static final X509TrustManager x509 = systemTrustManager();
    public static final SSLSocketFactory sslSocketFactory;
    static {
        SSLSocketFactory result;
        try {
            SSLContext ssl = SSLContext.getInstance("SSL");
            ssl.init(null, new TrustManager[]{x509}, new SecureRandom());
            result = ssl.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // On either exception sslSocketFactory ends up null, and callers must handle that.
            result = null;
            e.printStackTrace();
        } catch (KeyManagementException e) {
            result = null;
            e.printStackTrace();
        }
        sslSocketFactory = result;
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA certificates.
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager found; the method yields null if there is none or
            // if an exception occurs.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }
}

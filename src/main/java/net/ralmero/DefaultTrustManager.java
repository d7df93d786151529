/*
 * Defers every trust decision to the platform's default X509 trust manager, fetched fresh on each
 * call.
 */
package net.ralmero;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that checks certificates against the platform's default trust store.
 */
public class DefaultTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException { defaultTrustManager().checkClientTrusted(certificates, authType); }
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException { defaultTrustManager().checkServerTrusted(certificates, authType); }
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // getAcceptedIssuers cannot throw, so a failure to obtain the default manager gives an
        // empty array instead.
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the system default trust store.
     * The first X509TrustManager it offers is returned. Setup errors, and the case where none is
     * offered, surface as CertificateException, so callers see an ordinary certificate failure.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }
}

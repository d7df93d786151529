/*
 * Adapts an SSLContext to the Apache HTTP socket factory type, so Apache connections use that
 * context's key and trust managers.
 */
package net.ralmero;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that creates its sockets from the given SSLContext.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * This initial value is always replaced by the constructor's argument.
     */
    public SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * The superclass needs a KeyStore argument. The sockets it would build are not used, because
     * both createSocket overrides go through sslContext instead.
     */
    public TlsSocketFactory(SSLContext sslContext) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super((KeyStore) null);

        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}

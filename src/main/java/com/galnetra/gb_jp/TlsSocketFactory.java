/*
 * Wraps the platform TLS socket factory and limits every socket it creates to TLSv1.1 and TLSv1.2.
 * The constructor builds the delegate from an SSLContext with default key managers, trust managers
 * and random source. Each createSocket overload forwards its arguments to the delegate and passes
 * the result through enableTlsOnSocket, while cipher-suite queries go straight to the delegate.
 */
package com.galnetra.gb_jp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Null and non-SSL sockets come back untouched; setEnabledProtocols throws
     * IllegalArgumentException if the platform does not support one of the names.
     */
    private Socket enableTlsOnSocket(Socket socket) {
        MTFPLog.d("MTFPTLSSocketFactory", "enableTLSOnSocket called.");
        if (socket != null && socket instanceof SSLSocket) {
            String[] enableProtocol = new String[]{"TLSv1.1", "TLSv1.2"};
            ((SSLSocket) socket).setEnabledProtocols(enableProtocol);
            return socket;
        } else {
            return socket;
        }
    }

    /**
     * The unconnected socket gets its protocol list before connecting, so the later handshake uses
     * it.
     */
    public Socket createSocket() throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket());
    }

    public Socket createSocket(String host, int port) throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Layers TLS over an already connected socket; with autoClose true, closing the result also
     * closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return this.enableTlsOnSocket(this.delegate.createSocket(s, host, port, autoClose));
    }

    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
}

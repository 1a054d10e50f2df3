/*
 * An SSLSocketFactory whose sockets come from a TLS SSLContext set up with MailTrustManager, so
 * certificate decisions rest with that manager. Every socket and cipher-suite method forwards to
 * the wrapped factory. MailHelper names this class in mail.imaps.socketFactory.class, and JavaMail
 * gets instances through the static getDefault.
 */
package com.pelvofen.mailapplib.mail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Objects;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>SSLSocketFactory</code> which accepts all certificates
 */
public final class MailSslSocketFactory extends SSLSocketFactory {
    /**
     * Stays null if SSLContext setup throws in the constructor, and each method below then fails
     * with NullPointerException from requireNonNull.
     */
    @Nullable private SSLSocketFactory factory;


    /**
     * Offers the same getDefault as the static method. Each call builds a new instance and
     * therefore a new SSLContext.
     */
    static public final class Companion  {
        @NotNull
        public final SocketFactory getDefault() {
            return new MailSslSocketFactory();
        }

        private Companion() {
        }
    }

    public static final @NotNull Companion Companion = new Companion();

    /**
     * JavaMail makes the factory named in mail.imaps.socketFactory.class through a static
     * getDefault(); without this one it would get SSLSocketFactory's, which checks certificates.
     */
    @NotNull
    public static SocketFactory getDefault() {
        return new MailSslSocketFactory();
    }

    /**
     * Private, so instances come only from the getDefault methods. Null key managers and a null
     * random source let SSLContext.init use the platform defaults, and only the trust manager is
     * replaced.
     */
    private MailSslSocketFactory() {
        super();
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null,
                    new TrustManager[]{ new MailTrustManager()}, null);
            this.factory = sslcontext.getSocketFactory();
        } catch (Exception e) {
        }
    }

    @NotNull
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the caller connects later.
        Socket result = Objects.requireNonNull(this.factory).createSocket();
        return result;
    }

    @NotNull
    @Override
    public String[] getDefaultCipherSuites() {
        String[] cipherSuites = Objects.requireNonNull(this.factory).getDefaultCipherSuites();
        return cipherSuites;
    }

    @NotNull
    @Override
    public String[] getSupportedCipherSuites() {
        String[] cipherSuites = Objects.requireNonNull(this.factory).getSupportedCipherSuites();
        return cipherSuites;
    }

    @NotNull
    @Override
    public Socket createSocket(@NotNull Socket socket, @NotNull String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        Socket result = Objects.requireNonNull(this.factory).createSocket(socket, host, port, autoClose);
        return result;
    }

    @NotNull
    @Override
    public Socket createSocket(@NotNull InetAddress internetAddress, int i, @NotNull InetAddress internetAddress2, int j) throws IOException {
        Socket result = Objects.requireNonNull(this.factory).createSocket(internetAddress, i, internetAddress2, j);
        return result;
    }

    @NotNull
    @Override
    public Socket createSocket(@NotNull InetAddress internetAddress, int i) throws IOException {
        Socket result = Objects.requireNonNull(this.factory).createSocket(internetAddress, i);
        return result;
    }

    @NotNull
    @Override
    public Socket createSocket(@NotNull String s, int i, @NotNull InetAddress internetAddress, int j) throws IOException {
        Socket result = Objects.requireNonNull(this.factory).createSocket(s, i, internetAddress, j);
        return result;
    }

    @NotNull
    @Override
    public Socket createSocket(@NotNull String s, int i) throws IOException {
        Socket result = Objects.requireNonNull(this.factory).createSocket(s, i);
        return result;
    }
}

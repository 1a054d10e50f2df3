/*
 * Connects one mail account over a kind of connection chosen by an integer server type: 1 gives a
 * JavaMail IMAP store, 2 a POP3 store, and 3 an EwsDriver. The constructor only records the
 * credentials. open() turns the type into a protocol with typeToProtocol, builds session
 * properties from the MailHelperProperties flags and connects. After that, getStore, getFolder and
 * getFolderList work on the store, getEwsDriver returns the driver, and close releases them.
 * setEwsSessionState must run before open for its values to reach the EwsDriver.
 */
package com.pelvofen.mailapplib.mail;

import android.content.Context;
import android.util.Log;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import ews.EwsDriver;
import logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Can access IMAP, POP3 and EWS mail
 */
public final class MailHelper extends Authenticator {

    /**
     * Callback shape for reporting a new EWS subscription and watermark. Its two values match the
     * pair that setEwsSessionState stores for the next open.
     */
    public interface EwsObserver {
        void onUpdateSubscription(@Nullable String subscription, @Nullable String watermark);
    }

    /**
     * Mutable option flags that open() reads. A new instance has every flag false, so open then
     * applies none of the certificate or authentication overrides.
     */
    public static final class MailHelperProperties {
        private boolean mAcceptAllCertificates;
        private boolean mAcceptAllCertificates2;
        private boolean mDisableAuthNtlm;
        private boolean mDisableAuthPlain;
        private boolean mUsePassword;

        public final boolean getMAcceptAllCertificates() {
            return this.mAcceptAllCertificates;
        }

        public final boolean getMAcceptAllCertificates2() {
            return this.mAcceptAllCertificates2;
        }

        public final boolean getMDisableAuthNtlm() {
            return this.mDisableAuthNtlm;
        }

        public final boolean getMDisableAuthPlain() {
            return this.mDisableAuthPlain;
        }

        public final boolean getMUsePassword() {
            return this.mUsePassword;
        }

        public final void setMAcceptAllCertificates(boolean mAcceptAllCertificates) {
            this.mAcceptAllCertificates = mAcceptAllCertificates;
        }

        public final void setMAcceptAllCertificates2(boolean mAcceptAllCertificates2) {
            this.mAcceptAllCertificates2 = mAcceptAllCertificates2;
        }

        public final void setMDisableAuthNtlm(boolean mDisableAuthNtlm) {
            this.mDisableAuthNtlm = mDisableAuthNtlm;
        }

        public final void setMDisableAuthPlain(boolean mDisableAuthPlain) {
            this.mDisableAuthPlain = mDisableAuthPlain;
        }

        public final void setMUsePassword(boolean mUsePassword) {
            this.mUsePassword = mUsePassword;
        }
    }

    /**
     * CTOR
     * @param server - mail server host
     * @param username - account user name
     * @param password - account password
     */
    public MailHelper(@NotNull String server,
                      @NotNull String username,
                      @Nullable String password,
                      @NotNull String domain,
                      @Nullable String serviceUrl) {
        super();
        this.mServer = server;
        this.mUser = username;
        this.mPassword = password;
        this.mDomain = domain;
        this.mServiceUrl = serviceUrl;
    }

    /**
     * Dispose resources. Close the folder and the store.
     */
    public final void close(boolean expunge) {
        // The folder is closed before its store, and expunge is passed to Folder.close. Any
        // exception is logged and swallowed, so close never throws, and a failure while closing
        // the folder also skips closing the store.
        try {
            if (this.mInbox != null && this.mInbox.isOpen()) {
                this.mInbox.close(expunge);
            }

            if (this.store != null && this.store.isConnected()) {
                this.store.close();
            }
        } catch (Exception e) {
            Log.e(MailHelper.class.toString(), e.getMessage(), e);
        }
    }

    @Nullable
    public final EwsDriver getEwsDriver() {
        return this.ewsDriver;
    }

    /**
     * Get specific folder
     * @param name folder name
     * @return folder
     */
    @Nullable
    public final Folder getFolder(@Nullable String name) throws MessagingException {
        // Returns null when no store exists, including after opening type 3. Otherwise the store
        // resolves the name.
        return this.store == null ? null : this.store.getFolder(name);
    }

    /**
     * Get list of folders for account.
     * @return array of folders.
     */
    @NotNull
    public final Folder[] getFolderList() throws MessagingException {
        // requireNonNull throws NullPointerException before open or after opening type 3. The
        // pattern "*" lists folders at every level below the default folder, not only its direct
        // children.
        Folder[] folderList = Objects.requireNonNull(this.store).getDefaultFolder().list("*");
        return folderList;
    }

    @Nullable
    public final Store getStore() {
        return this.store;
    }

    /**
     * Open server
     */
    public final void open(@Nullable Context context, int serverType, boolean useSsl, @NotNull MailHelperProperties mailHelperProperties)
            throws MessagingException, GeneralSecurityException {
        Properties properties = new Properties();
        // For an unsupported type this is the empty string, and the switch below only logs,
        // leaving store and ewsDriver unchanged. For example, type 5 is logged once in
        // typeToProtocol and again in the default branch.
        String protocol = this.typeToProtocol(serverType, useSsl);;
        properties.setProperty("mail.store.protocol", protocol);

        switch (serverType) {
            case 1:
            case 2:
                // These socket factory keys use the fixed imaps and pop3s prefixes, so they apply
                // only when useSsl made protocol one of those. Type 1 names the factory class, and
                // type 2 passes a MailSSLSocketFactory object with setTrustAllHosts(true).
                if (mailHelperProperties.getMAcceptAllCertificates()) {
                    switch (serverType) {
                        case 1:
                            properties.setProperty("mail.imaps.socketFactory.class",
                                    "com.pelvofen.mailapplib.mail.MailSslSocketFactory");
                            break;
                        case 2:
                            MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
                            socketFactory.setTrustAllHosts(true);
                            properties.put("mail.pop3s.ssl.socketFactory", socketFactory);
                            break;
                        default:
                            break;
                    }
                }

                // The key uses the actual protocol name, so with useSsl false it becomes
                // mail.imap.ssl.trust or mail.pop3.ssl.trust. put and setProperty store the same
                // string here.
                if (mailHelperProperties.getMAcceptAllCertificates2()) {
                    switch (serverType) {
                        case 1:
                            properties.put("mail." + protocol + ".ssl.trust", "*");
                            break;
                        case 2:
                            properties.setProperty("mail." + protocol + ".ssl.trust", "*");
                            break;
                        default:
                            break;
                    }
                }

                // Each disable flag writes an auth.*.disable key under the current protocol, and
                // both branches of each switch write the same key.
                if (mailHelperProperties.getMDisableAuthPlain()) {
                    switch (serverType) {
                        case 1:
                            properties.setProperty("mail." + protocol + ".auth.plain.disable", "true");
                            break;
                        case 2:
                            properties.setProperty("mail." + protocol + ".auth.plain.disable", "true");
                            break;
                        default:
                            break;
                    }
                }

                if (mailHelperProperties.getMDisableAuthNtlm()) {
                    switch (serverType) {
                        case 1:
                            properties.setProperty("mail." + protocol + ".auth.ntlm.disable", "true");
                            break;
                        case 2:
                            properties.setProperty("mail." + protocol + ".auth.ntlm.disable", "true");
                            break;
                        default:
                            break;
                    }
                }

                Session session = Session.getInstance(properties, this);
                this.store = session.getStore(protocol);

                // When mUsePassword is false and the type is 1, SSL, STARTTLS and auth keys are
                // added under the imaps prefix. A second session and store then replace the first
                // store, which is left unconnected. Every branch passes the same server, user and
                // password to connect.
                if (mailHelperProperties.getMUsePassword()) {
                    Objects.requireNonNull(this.store).connect(this.mServer, this.mUser, this.mPassword);
                } else if (serverType == 1) {
                    properties.put("mail.imaps.ssl.enable", "true");
                    properties.put("mail.imaps.starttls.enable", "true");
                    properties.put("mail.imaps.auth", "true");
                    this.store = Session.getInstance(properties, this).getStore(protocol);
                    Objects.requireNonNull(this.store).connect(this.mServer, this.mUser, this.mPassword);
                }
                else {
                    Objects.requireNonNull(this.store).connect(this.mServer, this.mUser, this.mPassword);
                }
                break;

            case 3:
                // b is true when either certificate flag is set and is passed as the EwsDriver's
                // last argument. Subscription and watermark are whatever setEwsSessionState last
                // stored, or null if it was never called.
                boolean b = mailHelperProperties.getMAcceptAllCertificates() || mailHelperProperties.getMAcceptAllCertificates2();
                this.ewsDriver = new EwsDriver(this.mServiceUrl,
                        this.mDomain,
                        this.mUser,
                        this.mPassword,
                        this.mSubscription,
                        this.mWatermark,
                        b);
                break;

            default:
                Log.e(TAG, "Unsupported server type: " + serverType);
                Logger.error();
                break;
        }
    }

    /**
     * Maps 1 to imap or imaps and 2 to pop3 or pop3s depending on useSsl, and 3 to ews whatever
     * useSsl is. Any other value is logged and gives the empty string.
     */
    private String typeToProtocol(int serverType, boolean useSsl) {
        String protocol;
        switch (serverType) {
            case 1:
                protocol = useSsl ? "imaps" : "imap";
                break;
            case 2:
                protocol = useSsl ? "pop3s" : "pop3";
                break;
            case 3:
                protocol = "ews";
                break;
            default:
                Log.e(TAG, "unsupported protocol");
                Logger.error();
                protocol = "";
                break;
        }
        return protocol;
    }

    /**
     * The values are only stored and reach a driver on the next open with type 3. Since the fields
     * are reassigned, a driver built earlier keeps the old strings.
     */
    public final void setEwsSessionState(@Nullable String subscription, @Nullable String watermark) {
        this.mSubscription = subscription;
        this.mWatermark = watermark;
    }

    public static final @NotNull Companion Companion = new Companion();

    @NotNull private final String mServer;
    @NotNull private final String mUser;
    @Nullable private final String mPassword;
    @NotNull private final String mDomain;
    @Nullable private final String mServiceUrl;

    @Nullable private Folder mInbox;
    @Nullable private EwsDriver ewsDriver;
    @Nullable private Store store;
    @Nullable private String mSubscription;
    @Nullable private String mWatermark;

    private static final String TAG = MailHelper.class.getName();


    static public final class Companion {
        private Companion(){}
    }
}

/*
 * An X509TrustManager whose client and server checks return without examining the chain, so no
 * certificate is rejected. It reports no accepted issuers.
 */
package com.pelvofen.mailapplib.mail;

import android.annotation.SuppressLint;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

public final class  MailTrustManager implements X509TrustManager {
    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkClientTrusted(@NotNull X509Certificate[] cert,@NotNull String authType) {
    }

    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkServerTrusted(@NotNull X509Certificate[] cert,@NotNull String authType) {
    }

    @Override
    @NotNull
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, never null.
        X509Certificate[] certificates = new X509Certificate[0];
        return certificates;
    }
}

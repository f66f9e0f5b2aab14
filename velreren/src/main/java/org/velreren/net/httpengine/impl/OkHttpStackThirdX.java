/*
 * Sends one library request over OkHttp and turns the reply into a NetworkResponse with the
 * status, the headers and either the body bytes or an open body stream. The constructor builds a
 * single client once. It uses the default timeouts and, when the builder gives certificates, its
 * own TLS setup. performRequest reuses that client for every call, so each request gets the same
 * TLS setup. A request whose retry policy is not the default gets a short-lived copy with the
 * policy's timeouts.
 */
package org.velreren.net.httpengine.impl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.velreren.net.HttpManager;
import org.velreren.net.Request;
import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.dispatcher.RetryPolicy;
import org.velreren.net.exception.HttpException;

/**
 * The HTTP engine on OkHttp 3: one shared client with the default timeouts and the builder's
 * certificates; a request whose retry policy is not default runs on a copy with its own timeouts.
 */
public class OkHttpStackThirdX {
    /**
     * Built once in the constructor and never replaced, so every call shares its connection pool
     * and TLS setup.
     */
    private final OkHttpClient mClient;

    public OkHttpStackThirdX(Context context, HttpManager.Builder builder) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(RetryPolicy.sDefaultTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(RetryPolicy.sDefaultTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(RetryPolicy.sDefaultTimeOut, TimeUnit.MILLISECONDS);
        // With neither certificate set, OkHttp's own socket factory and the platform's trust are
        // used unchanged.
        if (builder.getBeliveCertificate() != null || builder.getSelfCertificate() != null) {
            try {
                // A null array gives the system's trust managers, so a client key alone still
                // trusts the usual authorities.
                TrustManager[] trustManagers = trustManagers(builder.getBeliveCertificate());
                KeyManager[] keyManagers = keyManagers(builder.getSelfCertificate(), builder.getSelfCertificatePwd());
                // When keyManagers returns null, the context gets no client key from the builder.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, trustManagers, null);
                // OkHttp needs the trust manager next to the socket factory; the first one from
                // the default factory is taken as the X.509 one.
                clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            } catch (GeneralSecurityException | IOException e) {
                // Any bad store, password or certificate stops construction here rather than
                // failing later on the first request.
                throw new IllegalArgumentException("bad certificate", e);
            }
        }
        mClient = clientBuilder.build();
    }

    /**
     * Only the given X.509 certificates are trusted; with none, the system's.
     */
    private static TrustManager[] trustManagers(InputStream[] certificates)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = null;
        if (certificates != null) {
            // load(null, null) makes an empty, usable store; setCertificateEntry would throw on a
            // store that was never loaded.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certificates.length; i++) {
                // Aliases run certificate0, certificate1 and so on; each stream is closed once
                // read, so the caller's streams can't be reused.
                keyStore.setCertificateEntry("certificate" + i, factory.generateCertificate(certificates[i]));
                certificates[i].close();
            }
        }
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory fall back to the system's default trust anchors.
        trustFactory.init(keyStore);
        return trustFactory.getTrustManagers();
    }

    /**
     * The client's own key, from a BKS key store, for servers that ask for one.
     */
    private static KeyManager[] keyManagers(InputStream bks, String password)
            throws GeneralSecurityException, IOException {
        if (bks == null) {
            // No store given means the TLS context is built without a client key.
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // The same password opens the store and, in init below, its key entries; a null password
        // throws NullPointerException here.
        keyStore.load(bks, password.toCharArray());
        bks.close();
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(keyStore, password.toCharArray());
        return keyFactory.getKeyManagers();
    }

    public NetworkResponse performRequest(Request<?> request) throws IOException, HttpException {
        OkHttpClient client = mClient;
        if (!request.isDefault()) {
            RetryPolicy policy = request.getRetryPolicy();
            // newBuilder keeps the shared client's pools and TLS setup and changes only the three
            // timeouts, all in milliseconds.
            client = mClient.newBuilder()
                    .connectTimeout(policy.getCurrentConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(policy.getCurrentReadTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(policy.getCurrentWriteTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // header() replaces any earlier value under the same name, so only the last value from
            // the map is sent.
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody body = null;
        switch (request.getMethod()) {
            // Only these three methods carry a body; a null body becomes zero bytes, because
            // OkHttp needs a body for POST and PUT.
            case POST:
            case PUT:
            case DELETE:
                byte[] content = request.getBody();
                body = RequestBody.create(MediaType.parse(request.getBodyContentType()),
                        content == null ? new byte[0] : content);
                break;
            // Other methods pass a null body, which OkHttp requires for GET and HEAD.
            default:
                break;
        }
        builder.method(request.getMethod().name(), body);

        // Blocks the calling thread; a refused or dropped connection surfaces as IOException.
        okhttp3.Response response = client.newCall(builder.build()).execute();
        // Case-insensitive keys, so a lookup of "content-type" finds "Content-Type"; for a
        // repeated header only the last value is kept.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : response.headers().names()) {
            headers.put(name, response.header(name));
        }
        ResponseBody responseBody = response.body();
        // A successful stream request hands back the still-open body, and the receiver must close
        // it; for a -1 content length the size is unknown.
        if (request.isStreamType() && response.isSuccessful()) {
            return new NetworkResponse(response.code(), null, responseBody.byteStream(),
                    responseBody.contentLength(), headers);
        }
        // Every other reply, failures of stream requests included, is read fully so the error can
        // carry the body; bytes() also closes it.
        byte[] data = responseBody.bytes();
        return new NetworkResponse(response.code(), data, null, data.length, headers);
    }
}

/*
 * Checks the builder's two TLS inputs against a local HTTPS server. A certificate given with
 * beliveCertificate makes the server trusted, while the default trust rejects it. A BKS store
 * given with selfCertificate supplies the client key a server asks for.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class HttpsTest extends NetTestBase {
    /**
     * The address is in the subject alternative names so hostname checks pass for the IP URL.
     */
    private final HeldCertificate serverCertificate =
            new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();

    private InputStream serverPem() {
        // A new stream on every call, because the engine closes the stream it reads.
        return new ByteArrayInputStream(serverCertificate.certificatePem().getBytes(StandardCharsets.US_ASCII));
    }

    private Recorder<String> sendHttps() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("secure"));
        String url = "https://127.0.0.1:" + server.getPort() + "/";
        // maxRetry(0) keeps a failed handshake to one attempt so the error arrives quickly.
        return send(new Request.Builder<String>().url(url).maxRetry(0), String.class).await();
    }

    private static void assertHandshakeFailed(Recorder<String> recorder) {
        assertNotNull("no error callback", recorder.error);
        // The handshake failure is wrapped, so the SSL exception is checked as the cause.
        assertTrue(recorder.error.getCause() instanceof SSLException);
    }

    @Test
    public void aServerWhoseCertificateWasGivenIsTrusted() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build()
                .sslSocketFactory(), false);
        init(builder().beliveCertificate(serverPem()));
        assertEquals("secure", sendHttps().result());

        // The default trust doesn't know the self-made server certificate, so the handshake fails.
        init(builder());
        assertHandshakeFailed(sendHttps());
    }

    @Test
    public void theClientKeyFromTheBksStoreIsShownToAServerThatAsksForIt() throws Exception {
        HeldCertificate client = new HeldCertificate.Builder().commonName("client").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate)
                .addTrustedCertificate(client.certificate()).build().sslSocketFactory(), false);
        // The server now refuses clients that show no certificate it trusts.
        server.requireClientAuth();
        KeyStore bks = KeyStore.getInstance("BKS");
        bks.load(null, null);
        // The store and the key entry both use "secret", as the engine opens both with one
        // password.
        bks.setKeyEntry("client", client.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[] {client.certificate()});
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        bks.store(stored, "secret".toCharArray());

        init(builder().beliveCertificate(serverPem())
                .selfCertificate(new ByteArrayInputStream(stored.toByteArray()), "secret"));
        assertEquals("secure", sendHttps().result());

        // Without the client key the server rejects the connection, so only the error callback
        // runs.
        init(builder().beliveCertificate(serverPem()));
        assertNotNull("no error callback", sendHttps().error);
    }
}

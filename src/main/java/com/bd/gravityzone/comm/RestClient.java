/*
 * Sends one request to a fixed URL, with an optional JSON body, and keeps the status code and, for
 * a 2xx status, the body text. For HTTPS it installs a checker that accepts the chain when its
 * leaf certificate is in a local keystore file. Otherwise the checker requires valid dates and
 * trust by the system CAs, and records which check failed. Execute resets the result fields, so
 * the getters reflect only the latest call. After a certificate failure, importAllCerts adds the
 * recorded chain to the keystore so that later requests accept it.
 */
package com.bd.gravityzone.comm;

import com.bd.gravityzone.agent.EnterpriseAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * JSON POST to the console. HTTPS trusts the system CAs plus the certificates the user allowed
 * (kept in a keystore file in the app's files dir).
 */
public class RestClient {

    public enum RequestMethod { GET, POST }

    public static final String TRUST_STORE = "allowed_certs.ks";
    /**
     * The same password is used both to load and to store the keystore file.
     */
    private static final char[] STORE_PASS = "allowed".toCharArray();

    private final String url;
    private String rawPostData;
    private String response;
    /**
     * -999 means no HTTP status was received. It stays -999 when Execute throws or returns with a
     * certificate error.
     */
    private int responseCode = -999;
    private RestCertError restError;

    public RestClient(String url) {
        this.url = url;
    }

    public void SetRawPostData(String data) {
        rawPostData = data;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public RestCertError getRestError() {
        return restError;
    }

    /**
     * Throws when the server cannot be reached; a certificate problem returns normally with
     * getRestError() set.
     */
    public void Execute(RequestMethod method) throws Exception {
        response = null;
        responseCode = -999;
        restError = null;
        CheckingTrustManager tm = null;
        // The connection is opened before the try, so a malformed URL throws without reaching
        // disconnect.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                tm = new CheckingTrustManager();
                SSLContext ctx = SSLContext.getInstance("TLS");
                // Only the trust side is replaced. The same object is also installed as the
                // hostname verifier, so both checks write into one error record.
                ctx.init(null, new TrustManager[] { tm }, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(tm);
            }
            // Timeouts are in milliseconds: 5 s to connect and 30 s for each read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method.name());
            conn.setRequestProperty("Content-Type", "application/json");
            if (rawPostData != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(rawPostData.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // For a status outside 200–299, response stays null while responseCode still records
            // the status, e.g. 404.
            if (code >= 200 && code < 300) {
                response = read(conn.getInputStream());
            }
            responseCode = code;
        } catch (Exception e) {
            // A failure is swallowed only when the checker flagged a certificate problem. Plain
            // HTTP, network errors and unflagged TLS failures propagate to the caller.
            if (tm == null || !tm.error.hasCertError()) {
                throw e;
            }
            restError = tm.error;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop stops when read returns -1 at end of stream.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private static File storeFile() {
        return new File(EnterpriseAgent.getInstance().getFilesDir(), TRUST_STORE);
    }

    private static KeyStore loadAllowed() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        File f = storeFile();
        // With no file, an empty keystore is created, so no certificate is allowed until
        // importAllCerts stores one.
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            ks.load(in, STORE_PASS);
            in.close();
        } else {
            ks.load(null, STORE_PASS);
        }
        return ks;
    }

    /** Checks the chain against the system CAs and the allowed certificates, noting what failed. */
    private static class CheckingTrustManager implements X509TrustManager, HostnameVerifier {
        final RestCertError error = new RestCertError();
        private final X509TrustManager system;
        private final KeyStore allowed;

        CheckingTrustManager() throws Exception {
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null keystore makes the factory use the platform's system CA
            // store.
            f.init((KeyStore) null);
            system = (X509TrustManager) f.getTrustManagers()[0];
            // The allowed set is loaded once per request, so certificates imported during a
            // request are not seen until the next one.
            allowed = loadAllowed();
        }

        private boolean isAllowed(Certificate cert) throws Exception {
            return allowed.getCertificateAlias(cert) != null;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The chain is stored before any check, so the error carries it whichever check fails.
            error.certs = new ArrayList<>(Arrays.asList(chain));
            try {
                // Only the leaf is looked up. An allowed leaf skips both the date check and the CA
                // check.
                if (isAllowed(chain[0])) {
                    return;
                }
            } catch (Exception e) {
                throw new CertificateException(e);
            }
            // Dates are checked first, so an expired chain is flagged only as expired and never
            // also as not trusted.
            for (X509Certificate c : chain) {
                try {
                    c.checkValidity();
                } catch (CertificateException e) {
                    error.expired = true;
                    throw e;
                }
            }
            try {
                system.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                error.notTrusted = true;
                throw e;
            }
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            try {
                Certificate[] chain = session.getPeerCertificates();
                // An allowed leaf passes whatever the hostname is. Otherwise the platform's
                // default verifier decides.
                if (isAllowed(chain[0]) || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                    return true;
                }
                error.certs = new ArrayList<>();
                for (Certificate c : chain) {
                    error.certs.add((X509Certificate) c);
                }
            } catch (Exception e) {
                // A failure while reading the peer chain rejects the host without setting the
                // hostname flag, so Execute rethrows instead of reporting a certificate error.
                return false;
            }
            error.hostname = true;
            return false;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }

    public static class RestCertError implements Serializable {
        private boolean expired;
        private boolean hostname;
        private boolean notTrusted;
        private ArrayList<X509Certificate> certs;

        public boolean hasCertError() {
            // True if any one of the three checks failed.
            return expired || hostname || notTrusted;
        }

        public boolean hasExpiredError() {
            return expired;
        }

        public boolean hasHostnameError() {
            return hostname;
        }

        public boolean hasNotTrustedError() {
            return notTrusted;
        }

        public List<X509Certificate> getHttpsCerts() {
            return certs;
        }

        /** Trusts the server's certificates from now on. */
        public void importAllCerts() {
            try {
                KeyStore ks = loadAllowed();
                for (X509Certificate c : certs) {
                    // Certificates already present are skipped, so importing the same chain twice
                    // adds nothing.
                    if (ks.getCertificateAlias(c) == null) {
                        // The alias is "cert" plus the current entry count. For example, two new
                        // certificates added to a store holding 2 entries become cert2 and cert3.
                        ks.setCertificateEntry("cert" + ks.size(), c);
                    }
                }
                OutputStream out = new FileOutputStream(storeFile());
                // The whole keystore is rewritten to the file, replacing its previous contents.
                ks.store(out, STORE_PASS);
                out.close();
            } catch (Exception e) {
                // Errors are only printed, so a failed import leaves the allowed set unchanged and
                // the caller gets no signal.
                e.printStackTrace();
            }
        }
    }
}

package com.wellerix.cops.ccs.applications.attachments.cli;

import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Realm;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.request.body.generator.BodyGenerator;
import org.asynchttpclient.request.body.generator.InputStreamBodyGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends up a file, followed by its commit file.
 *
 */
public class PhoneHomeHttpCallable {
    private static final String HTTPS_SCHEME = "https";

    /** username and password for the upload target. **/
    private static final String COPS_USER = "cops";

    /**
     * Read once at class load from this system property, with the literal default used when it is
     * absent.
     */
    private static final String COPS_PASS = System.getProperty("com.wellerix.cmf.command.datacollection.COPS_PASS",
            "<COPS_PASSWORD>");

    private static final String COPS_REALM = System.getProperty("com.wellerix.cmf.command.datacollection.COPS_REALM",
            "Restricted Upload");

    /**
     * All system-property settings in this class are read once when the class loads, so they must
     * be given as -D flags at JVM start.
     */
    public static final int COPS_PORT = Integer.getInteger("com.wellerix.cmf.command.datacollection.COPS_PORT", 443);

    public static final int COPS_FREE_PORT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.COPS_FREE_PORT", 4011);

    /**
     * Upper bound on waiting for one upload response, 12 hours by default; see transmitFile.
     */
    private static final long MAX_ARCHIVE_TIME_HOURS = Long.getLong(
            "com.wellerix.cmf.command.datacollection.PhoneHomeHttpCallable.MAX_ARCHIVE_TIME_HOURS", 12);

    /**
     * Percent chance to use multi-part upload.
     */
    public static final int MULTI_PART_UPLOAD_PERCENT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.MULTI_PART_UPLOAD_PERCENT", 0);

    /**
     * How long we wish we should attempt to connect.
     */
    public static final int CONNECTION_TIMEOUT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.upload.CONNECTION_TIMEOUT", 30000);

    /**
     * How long we will go without writing data while uploading.
     */
    public static final int IDLE_CONNECTION_TIMEOUT = Integer.getInteger(
            "com.wellerix.cmf.command.datacollection.upload.IDLE_CONNECTION_TIMEOUT", 60000);

    /**
     * Max allowed client upload size in bytes (based on the MAX_UPLOAD_SIZE_MB Java system property).
     */
    public static final long MAX_UPLOAD_SIZE = Long.getLong(
            "com.wellerix.cmf.command.datacollection.upload.MAX_UPLOAD_SIZE_MB", 500) * 1024 * 1024;

    /**
     * Format pattern of the name of a bundle part file.
     */
    public static final String BUNDLE_PART_FILENAME_FORMAT = "%s.part%04d";

    private static final Logger LOG = LoggerFactory.getLogger(PhoneHomeHttpCallable.class);

    /**
     * AHC to use for all operations.
     */
    private final AsyncHttpClient httpClient;

    /**
     * filename to give bundle.
     */
    private final String bundleFilename;

    /**
     * file containing bundle contents.
     */
    private final File resultDataFile;

    /**
     * port to contact upload server on.
     */
    private final int port;

    /**
     * proxy to use for other HTTP requests.
     */
    private final ProxyServer proxyServer;
    /**
     *  Hostname of server to contact for requests.
     */
    private final String hostName;

    /**
     * The contents of the commit file to be sent.
     */
    private String commitFileContents;

    /** Constructor; a proxy is used when proxyServer is not null. **/
    public PhoneHomeHttpCallable(String hostName,
                                 String filename,
                                 String commitFileContents,
                                 File resultDataFile,
                                 String proxyServer,
                                 Integer proxyPort,
                                 String proxyUser,
                                 String proxyPassword) {
        this.hostName = hostName;
        this.commitFileContents = commitFileContents;
        this.bundleFilename = filename;
        this.resultDataFile = resultDataFile;
        // Proxy credentials are attached only when both user and password are given; see
        // getProxyServer.
        this.proxyServer = (proxyServer != null) ? getProxyServer(proxyServer, proxyPort,
                Realm.AuthScheme.BASIC, proxyUser, proxyPassword) : null;

        // The port always comes from COPS_PORT, which is 443 unless overridden.
        port = PhoneHomeHttpCallable.COPS_PORT;
        SslContext context;
        try {
            context = JdkSslContext.newClientContext();
        } catch (SSLException gse) {
            LOG.error("Unable to create SSL context");
            throw new RuntimeException(gse);
        }
        // The request timeout is effectively unlimited, so a long upload is bounded only by the
        // idle timeout and the MAX_ARCHIVE_TIME_HOURS wait in transmitFile.
        DefaultAsyncHttpClientConfig.Builder httpClientConf = new DefaultAsyncHttpClientConfig.Builder()
                .setRequestTimeout(Integer.MAX_VALUE)
                .setPooledConnectionIdleTimeout(IDLE_CONNECTION_TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setMaxConnections(2)
                .setMaxRequestRetry(2)
                .setSslContext(context);
        AsyncHttpClientConfig cfg = httpClientConf.build();
        httpClient = new DefaultAsyncHttpClient(cfg);
    }

    /**
     * Sends the data file, then the commit file, and closes the client in every case. Because of
     * that close, an instance serves one call only.
     */
    public Void call() throws Exception {
        try {
            try {
                uploadUsingSinglePart();
            } catch (Exception e) {
                LOG.error("Support file upload failed using the old-style single part upload.", e);
                LOG.error("Failed to upload file using old-style single part HTTPS upload (multi-part upload disabled).");
                throw new RuntimeException("Failed to upload bundle using old-style single part HTTPS upload "
                        + "(multi-part upload disabled).", e);
            }
            // Reached only after the data upload returned 200, so a commit file is never sent for
            // a data file that failed.
            uploadCommitFileUsingSinglePart();
        } finally {
            httpClient.close();
        }
        return null;
    }

    /**
     * Upload the bundle using an old-style HTTPS POST.
     * @throws Exception if there is a problem
     */
    private void uploadUsingSinglePart() throws Exception {
        LOG.info("Uploading support bundle using old-style single part HTTPS upload");
        InputStream is = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            is = new DigestInputStream(new FileInputStream(resultDataFile), md);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not instantiate MD5");
        }
        try {
            // A non-200 response makes transmitFile return false, which becomes an exception here.
            // The stream is closed either way.
            if (!transmitFile(bundleFilename, new InputStreamBodyGenerator(is), resultDataFile)) {
                throw new RuntimeException("Failed to upload bundle");
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Upload the commit file using an old-style HTTPS POST.
     * @throws Exception if there is a problem
     */
    private void uploadCommitFileUsingSinglePart() throws Exception {
        LOG.info("Uploading commit file using old-style single part HTTPS upload");
        InputStream is = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            is = new DigestInputStream(new ByteArrayInputStream(commitFileContents.getBytes("UTF-8")), md);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not instantiate MD5");
        }
        try {
            // The commit file is named after the data file plus ".commit", for example
            // "logs1.log.commit". Passing a null file means no progress bar.
            if (!transmitFile(bundleFilename + ".commit", new InputStreamBodyGenerator(is), null)) {
                throw new RuntimeException("Failed to upload bundle");
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Sends a file over HTTP(S), giving it a new name.
     * <p>
     * @param fileName what to name the bundle
     * @param entity a body generator representing the file contents to be sent.
     * @param file the file being sent, used for progress reporting; null if none
     * @return true if the transmission appears to have succeeded, false otherwise
     * @throws IOException
     *             if there is trouble sending over the wire
     * @throws InterruptedException in case the wait is interrupted.
     * @throws ExecutionException In case the operation throws an exception.
     */
    private boolean transmitFile(String fileName, BodyGenerator entity, File file)
            throws IOException, InterruptedException, ExecutionException {
        ListenableFuture<Response> f = null;
        try {
            String url = getUploadUrl();
            RequestBuilder builder = new RequestBuilder()
            .setUrl(url)
            .setHeader("X-FILENAME", fileName)
            .setRealm(new Realm.Builder(COPS_USER, COPS_PASS)
                    .setRealmName(COPS_REALM)
                    .setScheme(Realm.AuthScheme.BASIC)
                    .setUsePreemptiveAuth(true)
                    .build())
            .setMethod("POST");
            if (entity != null) {
                builder.setBody(entity);
            } else {
                builder.setBody(file);
            }
            if (proxyServer != null) {
                builder.setProxyServer(proxyServer);
            }
            Request r = builder.build();
            // Progress is reported only when a File is given, so the commit upload prints no bar.
            if (file != null) {
                ReportingAsyncTransferListener tl = new ReportingAsyncTransferListener(fileName, file.length());
                f = httpClient.executeRequest(r, tl);
            } else {
                f = httpClient.executeRequest(r);
            }
            // Blocks for up to MAX_ARCHIVE_TIME_HOURS. On expiry the request is aborted and false
            // is returned rather than thrown.
            Response response = f.get(MAX_ARCHIVE_TIME_HOURS, TimeUnit.HOURS);
            // Only exactly 200 counts as success. Any other status, including other 2xx codes,
            // returns false.
            if (response.getStatusCode() == 200) {
                LOG.info("File transmitted: " + fileName);
                return true;
            } else {
                LOG.error("File transmission failed: " + response.getStatusCode() + " " + response.getResponseBody());
                return false;
            }
        } catch (TimeoutException e) {
            LOG.error("Timed out while sending bundle of size " + ((file == null) ? "N/A" : file.length()), e);
            f.abort(e);
            return false;
        }
    }

    /**
     * Determine the HTTPS URL to which the bundle should be uploaded.
     * @return the upload url string
     */
    public String getUploadUrl() {
        return HTTPS_SCHEME + "://" + hostName + ":" + port + "/upload";
    }

    /**
     * Create Proxy server callback for AHC, which will handle contacting the proxy for
     * you with the correct authentication keys.
     *
     * @param proxyPort port to connect to proxy on.
     * @return Proxy server, with (potentially) auth settings; null if host or port is missing.
     */
    private ProxyServer getProxyServer(String proxyServer, Integer proxyPort,
                                       Realm.AuthScheme protocol, String proxyUser, String proxyPassword ) {
        if (proxyServer == null || proxyPort == null) {
            return null;
        }
        LOG.info("Using proxy server " + proxyServer + " with port " + proxyPort);
        if (proxyUser != null && proxyPassword != null) {
            // The same port is passed for both plain and secured proxy traffic. Proxy
            // authentication is set only when user and password are both non-null; otherwise the
            // proxy is contacted without credentials.
            return new ProxyServer(proxyServer, proxyPort, proxyPort,
                    new Realm.Builder(proxyUser, proxyPassword)
                            .setScheme(protocol)
                            .setUsePreemptiveAuth(true)
                            .build(),
                    new ArrayList<>());
        } else {
            return new ProxyServer(proxyServer, proxyPort, proxyPort, null, new ArrayList<>());
        }
    }

}

/*
 * Sends one attachment to one host as two HTTPS POSTs to /upload on port 443. The file body goes
 * first, streamed through FileEntity with progress output. After a one-second pause, a small JSON
 * commit record follows under the file name plus ".commit". Both go through the private upload
 * method, which builds a new HTTP client per request with basic credentials for the host and, when
 * ProxyConfig asks for it, for the proxy. IOExceptions are wrapped into AttachmentCLIException
 * with a message naming which of the two parts failed.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import com.wellerix.cops.ccs.applications.attachments.cli.exception.AttachmentCLIException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.pmw.tinylog.Logger;

/**
 * Utility class for the multi file upload. There is a large file which has the attachment itself and a commit file
 * which has all the needed information (ex: file size, case number) the VM needs to start processing the file.
 */
class AttachmentUploader {

  private static final int PORT = 443;
  private static final String API_ENDPOINT =  "/upload";
  /**
   * Carries the target name, since the request path is the same for every upload.
   */
  private static final String FILENAME_HTTP_HEADER = "X-FILENAME";
  private static final String HOST_SCHEME = "https";
  private static final String ATTACHMENT = "attachment";
  private static final String COMMIT_FILE = "commit file";
  private static final String COMMIT_SUFFIX = ".commit";
  private static final String COPS_USER = "cops";
  /**
   * Read once at class load from a system property; when the property is absent, a fixed
   * placeholder is sent as the host password.
   */
  private static final String COPS_PASS =
      System.getProperty("com.wellerix.cmf.command.datacollection.COPS_PASS","CHANGE_ME");

  private static final String ADDING_CREDENTIALS_MSG_TEMPLATE = "Adding credentials for %s:%d...";
  private static final String UPLOAD_MSG_TEMPLATE = "Uploading %s using old-style single part HTTPS upload...";
  private static final String UPLOAD_FAILED_MSG_TEMPLATE =
      "Failed to upload %s using old-style single part HTTPS upload (multi-part upload disabled).";

  private final String hostName;
  private final File attachment;
  private final String commitFileContents;

  /**
   * commitFileContents is sent unchanged, so it must already be the finished JSON text.
   */
  AttachmentUploader(String hostName, String commitFileContents, File attachment) {
    this.hostName = hostName;
    this.commitFileContents = commitFileContents;
    this.attachment = attachment;
  }

  /**
   * Performs the upload for both the attachment file and the commit file.
   */
  void upload() throws AttachmentCLIException {
    // The commit record goes second, so it is only sent after the attachment request returned 200.
    // If the attachment fails, no commit is sent.
    uploadAttachment();

    // Space out the two uploads.
    try {
      // An interrupt during this pause aborts the upload before the commit record is sent.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      throw new AttachmentCLIException(e);
    }

    // Ends the progress line, which FileEntity keeps rewriting with a carriage return and no
    // newline.
    System.out.println();
    uploadCommit();
  }

  /**
   * Uploads the attachment file.
   */
  private void uploadAttachment() throws AttachmentCLIException {

    Logger.debug(String.format(UPLOAD_MSG_TEMPLATE, ATTACHMENT));
    // The proxy flag only controls the message FileEntity prints once every byte has been written.
    FileEntity entity = new FileEntity(attachment, ProxyConfig.getInstance().usingProxy());
    try {
      upload(attachment.getName(), entity);
    } catch (IOException e) {
      String msg = String.format(UPLOAD_FAILED_MSG_TEMPLATE, ATTACHMENT);
      throw new AttachmentCLIException(msg, e);
    }
  }

  /**
   * Uploads the commit file.
   */
  private void uploadCommit() throws AttachmentCLIException {

    Logger.debug(String.format(UPLOAD_MSG_TEMPLATE, COMMIT_FILE));
    // Encoding explicitly as UTF-8 keeps the bytes sent independent of the platform default
    // charset.
    byte[] bytes = commitFileContents.getBytes(StandardCharsets.UTF_8);
    ByteArrayEntity entity = new ByteArrayEntity(bytes);
    try {
      // Example: for report.log the commit record is posted with X-FILENAME "report.log.commit".
      upload(attachment.getName() + COMMIT_SUFFIX, entity);
    } catch (IOException e) {
      String msg = String.format(UPLOAD_FAILED_MSG_TEMPLATE, COMMIT_FILE);
      throw new AttachmentCLIException(msg, e);
    }
  }

  @SuppressWarnings({"PMD.ExcessiveMethodLength", "PMD.ImmutableField"})
  private void upload(String fileName, AbstractHttpEntity entity) throws AttachmentCLIException, IOException {
    ProxyConfig proxyConfig = ProxyConfig.getInstance();
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    // Add proxy credentials if present.
    if (proxyConfig.usingProxyWithBasicAuth()) {
      String msg = String.format(ADDING_CREDENTIALS_MSG_TEMPLATE, proxyConfig.getProxyHost(), proxyConfig.getProxyPort());
      Logger.debug(msg);
      credentialsProvider.setCredentials(
          new AuthScope(proxyConfig.getProxyHost(), proxyConfig.getProxyPort()),
          new UsernamePasswordCredentials(proxyConfig.getProxyUsername(), proxyConfig.getProxyPassword()));
    }

    // Add upload host credentials.
    String msg = String.format(ADDING_CREDENTIALS_MSG_TEMPLATE, hostName, PORT);
    Logger.debug(msg);
    // Scoped to the host and port 443, so these credentials are offered only to the upload host.
    credentialsProvider.setCredentials(
        new AuthScope(hostName, PORT),
        new UsernamePasswordCredentials(COPS_USER, COPS_PASS));

    ConnectionKeepAliveStrategy keepAliveStrategy = createKeepAliveStrategy();
    HttpClientBuilder httpClientBuilder = HttpClients.custom()
        .setKeepAliveStrategy(keepAliveStrategy)
        .setDefaultCredentialsProvider(credentialsProvider);

    try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
      HttpHost target = new HttpHost(hostName, PORT, HOST_SCHEME);
      // The proxy HttpHost has no scheme, so HttpClient reaches the proxy over plain http. null
      // means a direct connection.
      HttpHost proxy = proxyConfig.usingProxy() ? new HttpHost(proxyConfig.getProxyHost(), proxyConfig.getProxyPort()) : null;

      // Create AuthCache cache instance.
      AuthCache authCache = new BasicAuthCache();
      // Generate BASIC scheme object and add it to the local auth cache.
      BasicScheme basicAuth = new BasicScheme();
      // Caching a BASIC scheme for the target makes HttpClient send the Authorization header on
      // the first request, instead of waiting for a 401 challenge.
      authCache.put(target, basicAuth);

      HttpClientContext context = HttpClientContext.create();
      context.setCredentialsProvider(credentialsProvider);
      context.setAuthCache(authCache);

      // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice none of the three
      // timeouts fires, even for very large files.
      RequestConfig config = RequestConfig.custom()
          .setConnectionRequestTimeout(Integer.MAX_VALUE)
          .setSocketTimeout(Integer.MAX_VALUE)
          .setConnectTimeout(Integer.MAX_VALUE)
          .setProxy(proxy)
          .build();

      // Only the path is given here; the host comes from the target passed to execute.
      HttpPost post = new HttpPost(API_ENDPOINT);
      post.addHeader(FILENAME_HTTP_HEADER, fileName);
      post.setEntity(entity);
      post.setConfig(config);

      Logger.debug("Executing request {} to {}", post.getRequestLine(),
          target + (proxy == null ? "" : " via " + proxy));

      // try-with-resources closes both the response and the client, even when the status check
      // throws.
      try (CloseableHttpResponse response = httpClient.execute(target, post, context)) {
        StatusLine statusLine = response.getStatusLine();
        // Any status other than 200, including other 2xx codes, counts as failure. This exception
        // is not an IOException, so it passes through the callers' catch blocks unwrapped.
        if (statusLine.getStatusCode() != 200) {
          msg = "Upload request failed. Got response: " + '"' + statusLine.toString() + '"' + '.';
          throw new AttachmentCLIException(msg);
        }
      }
    }
  }

  /**
   * Keeps a pooled connection alive for the number of seconds in the server's Keep-Alive timeout
   * parameter, converted to milliseconds. Example: "Keep-Alive: timeout=5, max=100" yields 5000.
   */
  private ConnectionKeepAliveStrategy createKeepAliveStrategy() {
    return new ConnectionKeepAliveStrategy() {
      @Override
      public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        HeaderIterator headerIt = response.headerIterator(HTTP.CONN_KEEP_ALIVE);
        HeaderElementIterator elemIt = new BasicHeaderElementIterator(headerIt);
        while (elemIt.hasNext()) {
          HeaderElement elem = elemIt.nextElement();
          String param = elem.getName();
          String value = elem.getValue();
          if (value != null && param.equalsIgnoreCase("timeout")) {
            try {
              return Long.parseLong(value) * 1000;
            } catch(NumberFormatException ignore) {
              // We know something isn't right.  Try using the default keep alive duration.
            }
          }
        }

        // One day, 86,400,000 ms, is used when no header is present or no timeout value parses.
        return TimeUnit.DAYS.toMillis(1);
      }
    };
  }
}

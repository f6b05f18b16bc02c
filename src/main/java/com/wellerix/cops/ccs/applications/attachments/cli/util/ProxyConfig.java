package com.wellerix.cops.ccs.applications.attachments.cli.util;

/**
 * Proxy settings given as command line properties (see Descriptions.PROXY_BODY). Read once at
 * class load.
 */
public class ProxyConfig {

  private static final ProxyConfig INSTANCE = new ProxyConfig();

  private final String proxyHost;
  private final Integer proxyPort;
  private final String proxyUsername;
  private final String proxyPassword;

  private ProxyConfig() {
    proxyHost = System.getProperty("http.proxyHost");
    proxyPort = System.getProperty("http.proxyPort") != null ? Integer.valueOf(System.getProperty("http.proxyPort")) : null;
    proxyUsername = System.getProperty("http.proxyUsername");
    proxyPassword = System.getProperty("http.proxyPassword");
  }

  public static ProxyConfig getInstance() {
    return INSTANCE;
  }

  /**
   * A proxy is used only when both host and port are set.
   */
  public boolean usingProxy() {
    return proxyHost != null && proxyPort != null;
  }

  /**
   * Basic authentication needs the proxy, its username and its password.
   */
  public boolean usingProxyWithBasicAuth() {
    return usingProxy() && proxyUsername != null && proxyPassword != null;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public Integer getProxyPort() {
    return proxyPort;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }
}

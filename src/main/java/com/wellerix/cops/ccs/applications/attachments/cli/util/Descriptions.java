/*
 * Holds help text that AttachmentCLI puts in its @Command footer, as header and body pairs.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

/**
 * Common text for use in multiple places.
 */
public class Descriptions {

  /**
   * The leading and trailing newlines set each header apart from the text around it in the help
   * output.
   */
  public static final String EXAMPLE_HEADER = "\nExample:\n";
  /**
   * Shows the order of the positional parameters: case number, email address, then one or more
   * files.
   */
  public static final String EXAMPLE_BODY = "java -jar cloudera.attachment.cli.jar "
      + "5555 testuser@test.com log1.log log2.log";
  public static final String LOGGING_HEADER = "\nLogging:\n";
  public static final String LOGGING_BODY = "This application logs into a file called \"attachment-cli.log\". "
      + "This file will placed into the directory the application called from. "
      + "Note that every execution overrides the previous log file.";
  public static final String PROXY_HEADER = "\nProxy:\n";
  public static final String PROXY_BODY = "Proxy settings can be added with command line properties (java "
      + "-Dhttp.proxyHost=example.com -Dhttp.proxyPort=8080 -jar ...). Basic Auth for the proxy is optional and "
      + "can be enabled with -Dhttp.proxyUsername=username and -Dhttp.proxyPassword=password";
}

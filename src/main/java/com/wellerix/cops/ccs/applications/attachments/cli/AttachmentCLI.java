/*
 * Entry point of a command-line uploader. Picocli fills the fields with a case number, an email
 * address, one or more files and some flags, then calls run. run can raise logging to debug level.
 * execute then picks a host list by environment, prints a connecting message built from
 * ProxyConfig, and tries each host in turn with a new AttachmentManager until one upload finishes.
 * An AttachmentCLIException ends the process with status 1, and any other exception ends it with
 * status 2.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import com.wellerix.cops.ccs.applications.attachments.cli.exception.AttachmentCLIException;
import com.wellerix.cops.ccs.applications.attachments.cli.util.AttachmentManager;
import com.wellerix.cops.ccs.applications.attachments.cli.util.Descriptions;
import com.wellerix.cops.ccs.applications.attachments.cli.util.ProxyConfig;
import com.wellerix.cops.ccs.applications.attachments.cli.util.VersionProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command Line Interface for Cloudera Attachment Dropbox.
 */
@Command(
    versionProvider = VersionProvider.class,
    footer = {
        Descriptions.EXAMPLE_HEADER,
        Descriptions.EXAMPLE_BODY,
        Descriptions.LOGGING_HEADER,
        Descriptions.LOGGING_BODY,
        Descriptions.PROXY_HEADER,
        Descriptions.PROXY_BODY }
)
public class AttachmentCLI implements Runnable {

  // Production hosts, tried in list order.
  private static final List<String> CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES =
      Arrays.asList("upload1.example", "upload2.example");

  // Used only when the environment option equals "staging", ignoring case.
  private static final List<String> CLOUDERA_ATTACHMENT_DROPBOX_STAGING_HOST_NAMES =
      Arrays.asList("preprod.example", "preprod1.example", "preprod2.example");

  @Option(names = "--version", description = "print version information and exit", versionHelp = true)
  private boolean versionHelpRequested;

  @Option(names = "--liquid",
          description = "upload attachments to internal Liquid Files, and not to SDrive",
          defaultValue = "false")
  private boolean uploadToLiquidFiles = false;

  @Option(names = "--private",
          description = "adds the attachments as private attachments, not viewable by customers",
          defaultValue = "false")
  private boolean isPrivate = false;

  @Option(names = {"-v", "--verbose"}, description = "enable debug logs during execution")
  private boolean verboseModeRequested;

  // Passed on to AttachmentManager, which rejects values outside its own list. Only "staging"
  // changes the host list here.
  @Option(names = {"-e", "--environment"}, description = "specifies the target environment", defaultValue="production", hidden=true)
  private String environment;

  @Parameters(index = "0", paramLabel = "<case-number>")
  private int caseNumber;

  @Parameters(index = "1", paramLabel = "<your-email-address>")
  private String email;

  // arity 1..* makes picocli reject a call with no file. AttachmentManager later removes entries
  // from this same list object.
  @Parameters(index = "2", arity = "1..*", paramLabel = "<attachments>", description = "at least one attachment")
  private List<File> attachments;

  public static void main(String[] args) {
    // CommandLine.run handles --version and parse errors itself, and calls run only after the
    // fields have been filled.
    CommandLine.run(new AttachmentCLI(), args);
  }

  @Override
  public void run() {
    if (verboseModeRequested) {
      activateVerboseMode();
    }

    try {
      execute();
    } catch (AttachmentCLIException e) {
      System.err.println(e.getMessage());
      Logger.error(e);
      // Expected failures print only their message and exit with 1. Anything else points to the
      // log and exits with 2.
      System.exit(1);
    } catch (Exception e) {
      System.err.println("An unexpected error occurred. See details in log file.");
      Logger.error(e);
      System.exit(2);
    }
  }

  private void activateVerboseMode() {
    Configurator config = Configurator.currentConfig().level(Level.DEBUG);
    // activate returns false when the new configuration could not be applied, and the run then
    // continues at the previous level.
    if (!config.activate()) {
      String msg = "Failed to activate verbose mode.";
      System.out.println(msg);
      Logger.warn(msg);
    }
  }

  private void execute() throws AttachmentCLIException {
    // Any value other than "staging" falls back to the production hosts. Unknown values are
    // rejected later, in AttachmentManager validation.
    List<String> hosts = environment.equalsIgnoreCase("staging") ?
            CLOUDERA_ATTACHMENT_DROPBOX_STAGING_HOST_NAMES :
            CLOUDERA_ATTACHMENT_DROPBOX_HOST_NAMES;
    String hostName = hosts.get(0);
    String connectingMsg = buildConnectingMessage();
    System.out.println(connectingMsg);
    Logger.info(connectingMsg);

    // try the available hosts. Fail only if all of them fail.
    int retries = 0;
    String errors = "";
    // Each pass builds a new AttachmentManager, so on the next host validation and the upload of
    // every remaining file start again from the first file. Example with two hosts: host one fails
    // and retries becomes 1; if host two also fails, retries equals 2 and the collected messages
    // are thrown together.
    for(int i=0; i < hosts.size(); i++ ) {
      hostName = hosts.get(i);
      try {
        // if the validation passes, upload the files
        AttachmentManager attachmentManager =
            new AttachmentManager(caseNumber, email, attachments, hostName, isPrivate, uploadToLiquidFiles, environment);
        attachmentManager.upload();
        break;
      } catch(AttachmentCLIException e) {
        retries++;
        errors += e.getMessage() + "\n";
        // Prints every message collected so far, not only the latest one.
        System.out.println(errors);
        if (retries == hosts.size()) {
          // Only AttachmentCLIException is caught per host; other exceptions leave the loop at
          // once and reach run.
          throw new AttachmentCLIException("Was not able to perform the upload " +
                  "with any of the host options with issues: " + errors);
        }
      }
    }
  }

  private String buildConnectingMessage() {
    StringBuilder builder = new StringBuilder("Connecting to Cloudera via https");
    ProxyConfig proxyConfig = ProxyConfig.getInstance();
    if (proxyConfig.usingProxy()) {
      builder.append(" through proxy on ")
          .append(proxyConfig.getProxyHost())
          .append(':')
          .append(proxyConfig.getProxyPort());

      // A username marks the proxy as authenticated, giving a message such as "... through proxy
      // on proxyhost:3128 using basic authentication...".
      if (proxyConfig.getProxyUsername() != null) {
        builder.append(" using basic authentication");
      }
    }
    builder.append("...");

    return builder.toString();
  }
}

package com.wellerix.cops.ccs.applications.attachments.cli.util;

import com.wellerix.cops.ccs.applications.attachments.cli.exception.AttachmentCLIException;

import java.io.IOException;
import java.util.List;

/**
 * Provides network-related utilities.
 */
public class NetworkUtil {

  private static final String COMMAND_TEMPLATE = "ping -c 1 %s";

  private static final String EMPTY_HOST_LIST = "Given host list was empty.";
  private static final String HOST_UNREACHABLE_MSG = "Cloudera attachment host was unreachable from this machine.";

  /**
   * Finds a reachable host from the given list.
   *
   * @param hostNames The list of host names to check connection. Must not be empty.
   * @return The first reachable host from the list. If not found, throws an exception.
   */
  public static String getReachableHost(List<String> hostNames) throws AttachmentCLIException {
    // An empty list throws rather than returning null.
    if (hostNames.isEmpty()) {
      throw new AttachmentCLIException(EMPTY_HOST_LIST);
    }

    for (String hostName : hostNames) {
      if (isHostReachable(hostName)) {
        return hostName;
      }
    }

    throw new AttachmentCLIException(HOST_UNREACHABLE_MSG);
  }

  /**
   * Pings the given host name.
   *
   * @param hostName The host name to check connection.
   * @return Whether the host responded. If not, it might still be reachable.
   */
  private static boolean isHostReachable(String hostName) throws AttachmentCLIException {
    boolean isHostReachable;

    // Sends one echo request. Runtime.exec(String) splits this command on whitespace.
    String command = String.format(COMMAND_TEMPLATE, hostName);
    Process proc = null;

    try {
      proc = Runtime.getRuntime().exec(command);
      // Blocks until ping exits. There is no timeout of its own here.
      proc.waitFor();

      // A non-zero exit just returns false. Only exec or wait failures throw.
      isHostReachable = proc.exitValue() == 0;
    } catch (InterruptedException | IOException e) {
      throw new AttachmentCLIException(HOST_UNREACHABLE_MSG, e);
    } finally {
      if (proc != null) {
        proc.destroy();
      }
    }

    return isHostReachable;
  }
}

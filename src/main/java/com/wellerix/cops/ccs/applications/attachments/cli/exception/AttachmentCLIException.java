package com.wellerix.cops.ccs.applications.attachments.cli.exception;

/**
 * This exception should be thrown if Attachment CLI couldn't recover from the failure.
 */
public class AttachmentCLIException extends Exception {
  public AttachmentCLIException(String message) {
    super(message);
  }

  /**
   * Throwable sets the message to cause.toString(), which run() prints to stderr unchanged.
   */
  public AttachmentCLIException(Throwable cause) {
    super(cause);
  }

  public AttachmentCLIException(String message, Throwable cause) {
    super(message, cause);
  }
}

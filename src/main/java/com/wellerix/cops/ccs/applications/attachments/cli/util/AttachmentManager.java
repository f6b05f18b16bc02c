/*
 * Checks and uploads the attachments of one case to one host. The constructor stores its arguments
 * and runs validate straight away, so a manager only exists once the environment is accepted and
 * each file exists. Empty or oversized files are dropped from the caller's list along the way.
 * upload then pairs each remaining file with a JSON commit record and hands both to an
 * AttachmentUploader, one file after another.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import com.wellerix.cops.ccs.applications.attachments.cli.exception.AttachmentCLIException;
import com.wellerix.cops.ise.utils.json.JsonHelper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.pmw.tinylog.Logger;

/**
 * Utility class for AttachmentCLI which prepares and performs the upload.
 */
public class AttachmentManager {

  private static final long MAX_SIZE_IN_GIBIBYTES = 30;
  /**
   * The pow result is cast to long before multiplying, giving 30 × 1,073,741,824 = 32,212,254,720
   * bytes.
   */
  private static final long MAX_SIZE_IN_BYTES = MAX_SIZE_IN_GIBIBYTES * (long) Math.pow(2, 30);
  private static final String NOT_EXIST_MSG_TEMPLATE =
      "Specified file \"%s\" does not exist. Every given file has to be exist.";
  private static final String INVALID_ENVIRONMENT =
      "Specified environment \"%s\" is invalid. Please select a valid one.";
  private static final String EMPTY_MSG_TEMPLATE = "Specified file \"%s\" is empty, will not be uploaded.";
  private static final String TOO_BIG_MSG_TEMPLATE =
      "Specified file \"%s\" is too big (max. %d GiB), will not be uploaded.";
  /**
   * Checked with List.contains, which compares case-sensitively, so "Production" is rejected.
   */
  private static final List<String> VALID_ENVIRONMENTS =
      Arrays.asList("production", "staging", "olson");

  private final int caseNumber;
  private final String emailAddress;
  private final List<File> attachments;
  private final String destination;
  private final boolean isPrivate;
  private final boolean uploadToLiquidFiles;
  private final String environment;

  public AttachmentManager(
      int caseNumber, String emailAddress, List<File> attachments, String destination,
      boolean isPrivate, boolean uploadToLiquidFiles, String environment) throws AttachmentCLIException {
    this.caseNumber = caseNumber;
    this.emailAddress = emailAddress;
    // The list is kept by reference, so removals made in validate are also seen by the caller.
    this.attachments = attachments;
    this.destination = destination;
    this.isPrivate = isPrivate;
    this.uploadToLiquidFiles = uploadToLiquidFiles;
    this.environment = environment;

    validate();
  }

  /**
   * Performs the upload.
   */
  public void upload() throws AttachmentCLIException {
    // If validation removed every file, this loop does nothing and upload returns without error. A
    // failure on any file throws at once, and later files are not sent.
    for (final File attachment : attachments) {

      Logger.debug("Creating commit file for \"{}\"...", attachment.toString());

      // The size is read again here rather than reused from validation.
      String commitJSON = getCommitFileAsJSON(attachment.length());

      AttachmentUploader attachmentUploader = new AttachmentUploader(destination, commitJSON, attachment);
      attachmentUploader.upload();
    }
  }


  /**
   * Validates the given information. Throws an exception if the environment is invalid or an attachment file
   * does not exist. Empty or too big attachments are removed from the list.
   */
  private void validate() throws AttachmentCLIException {

    // verify env
    if (! VALID_ENVIRONMENTS.contains(environment)){
        String msg = String.format(INVALID_ENVIRONMENT, environment);
        throw new AttachmentCLIException(msg);
    }

    // An explicit Iterator is needed so entries can be removed while looping; removing inside a
    // for-each loop would throw ConcurrentModificationException.
    Iterator<File> it = attachments.iterator();
    while (it.hasNext()) {
      File attachment = it.next();

      Logger.debug("Validating \"{}\"...", attachment.toString());

      // A missing file stops the whole run, while empty and oversized files are only warned about
      // and skipped. Example: a 0-byte file fails length() < 1, and a 40 GiB file exceeds
      // MAX_SIZE_IN_BYTES.
      if (!attachment.exists()) {
        String msg = String.format(NOT_EXIST_MSG_TEMPLATE, attachment.toString());
        throw new AttachmentCLIException(msg);
      } else if (attachment.length() < 1) {
        String msg = String.format(EMPTY_MSG_TEMPLATE, attachment.toString());
        System.out.println(msg);
        Logger.warn(msg);
        it.remove();
      } else if (attachment.length() > MAX_SIZE_IN_BYTES) {
        String msg = String.format(TOO_BIG_MSG_TEMPLATE, attachment.toString(), MAX_SIZE_IN_GIBIBYTES);
        System.out.println(msg);
        Logger.warn(msg);
        it.remove();
      }
    }
  }

  /**
   * Builds the record the server receives next to each attachment. The timestamp is the current
   * time in epoch milliseconds, so every call yields a different record.
   */
  private String getCommitFileAsJSON(long fileSizeInBytes) {
    ObjectNode commitFile = JsonHelper.createObjectNode();
    commitFile.put("caseNumber", caseNumber);
    commitFile.put("source", "attachment-cli");
    commitFile.put("type", "case-attachment");
    commitFile.put("timestamp", new Date().getTime());
    commitFile.put("emailAddress", emailAddress);
    commitFile.put("fileSizeInBytes", fileSizeInBytes);
    commitFile.put("isPrivate", isPrivate);
    commitFile.put("uploadToLiquidFiles", uploadToLiquidFiles);
    commitFile.put("environment", environment);

    return commitFile.toString();
  }
}

/*
 * Supplies the attachment as an HTTP request body read from disk in 4096-byte chunks, and redraws
 * a one-line progress bar on standard output after every chunk. processedBytes counts the bytes
 * written in the current pass. It is reset whenever getContent opens the file, so a repeated send
 * restarts the bar at zero.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;
import org.pmw.tinylog.Logger;

/**
 * A self contained, repeatable entity that obtains its content from a file and prints upload progress.
 */
class FileEntity extends AbstractHttpEntity implements Cloneable {

  private final File file;
  private final boolean usingProxy;
  private long processedBytes;

  FileEntity(final File file, boolean usingProxy) {
    super();
    this.file = Args.notNull(file, "File");
    this.usingProxy = usingProxy;
  }

  @Override
  public boolean isRepeatable() {
    // Repeatable because each writeTo call opens a new stream on the file.
    return true;
  }

  @Override
  public long getContentLength() {
    return this.file.length();
  }

  @Override
  public InputStream getContent() throws IOException {
    this.processedBytes = 0;
    return new FileInputStream(this.file);
  }

  @Override
  public void writeTo(final OutputStream outStream) throws IOException {
    Args.notNull(outStream, "Output stream");
    try (InputStream inStream = getContent()) {
      byte[] tmp = new byte[4096];
      int len;
      while ((len = inStream.read(tmp)) != -1) {
        processedBytes += len;
        printProgress();
        outStream.write(tmp, 0, len);
      }
      outStream.flush();
      double percentFinished = calculateCurrentProgress();
      // Math.round(p*100) is divided as a long, so the check holds once the rounded percentage
      // reaches 100.00. Example: p = 100.0 gives 10000 / 100 = 100.
      if (usingProxy && Math.round(percentFinished * 100) / 100 == 100) {
        String msg = "File successfully transferred to proxy, waiting for response...";
        System.out.print("\n" + msg);
        Logger.info(msg);
      }
    }
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  @SuppressWarnings("CloneDoesntCallSuperClone")
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  private double calculateCurrentProgress() {
    // For a zero-length file this is 0/0, which gives NaN. Math.round turns NaN into 0, so the
    // completion check stays false.
    return processedBytes * 100.0 / file.length();
  }

  private void printProgress() {
    double percentFinished = calculateCurrentProgress();

    System.out.print("\r|");
    for(int i=0; i<25; i++) {
      // Each of the 25 cells stands for 4 percent. At 48% the quotient is 12, so cells 0–11 show
      // '=' and cell 12 shows '>'. At 50% it is 12.5, so cells 0–12 show '=' and no '>' appears,
      // because equality only holds for whole quotients.
      if (i < (percentFinished / 4)) {
        System.out.print("=");
      } else if (i == (percentFinished / 4)) {
        System.out.print(">");
      } else {
        System.out.print(" ");
      }
    }

    // Round to two decimal places.
    double currentProgress = Math.round(percentFinished * 100) / 100.0;

    System.out.print("|" + currentProgress + "% Transferring " + getShortenedFileName());
  }

  private String getShortenedFileName(){
    String fileName = file.getName();
    // Names longer than 50 characters are cut to their first 25 plus "..."; names of 26 to 50
    // characters stay whole.
    return (fileName.length() > 50) ? fileName.substring(0, 25) + "..." : fileName;
  }

}

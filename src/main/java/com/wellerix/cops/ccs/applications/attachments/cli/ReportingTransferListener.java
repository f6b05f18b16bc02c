/*
 * Records the size and transferred bytes of the file being sent and draws a 25-cell text progress
 * bar on stdout, skipping names ending in ".commit". Each file call overwrites the fields, so an
 * instance tracks only its latest file.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import java.io.IOException;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.xfer.TransferListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report progress to stdout
 */
public class ReportingTransferListener implements TransferListener {
  private static final Logger LOG = LoggerFactory.getLogger(ReportingTransferListener.class);
  /**
   * Boxed and null until file and reportProgress set them; the getters unbox.
   */
  private Long bytesTransferred;
  private Long totalBytes;
  private String fileName;

  @Override
  public TransferListener directory(String name) {
    return null;
  }

  @Override
  public StreamCopier.Listener file(String name, long size) {
    totalBytes = size;
    fileName = name;
    return new StreamCopier.Listener() {
      @Override
      public void reportProgress(long transferred) throws IOException {
        bytesTransferred = transferred;
        if (!fileName.endsWith(".commit")) {
          // Cell i is "=" while i is below percent/4. At 50%, cells 0 to 12 are filled, since i <
          // 12.5.
          double percentFinished = ((100 * (double)bytesTransferred) / totalBytes);
          System.out.print("\r|");
          for (int i=0;i<25; i++) {
            if (i<percentFinished/4) {
              System.out.print("=");
            } else if (i==percentFinished/4) {
              System.out.print(">");
            } else {
              System.out.print(" ");
            }
          }
          // Shown rounded to two decimals, e.g. 33.3333 becomes 33.33. Names over 50 characters
          // are shown as their first 25 plus "...".
          System.out.print("|" + Math.round(percentFinished*100)/100d + "% Transferring " + (fileName.length() > 50 ? fileName.substring(0, 25) + "..." : fileName));
        }
      }
    };
  }

  public long getBytesTransferred() {
    return bytesTransferred;
  }

  public long getTotalBytes() {
    return totalBytes;
  }
}

/*
 * Uploads a local file over SFTP to a fixed remote "drop" directory, using anonymous "none"
 * authentication. The server is accepted only if its RSA host key equals one built from constants.
 * After the main file, it uploads an in-memory ".commit" companion file. phoneHome opens and
 * authenticates the SSH connection, then passes one SFTPFileTransfer to uploadFile for each file.
 * uploadFile decides success from the byte counts a ReportingTransferListener records. The commit
 * file is sent only after the main file passes that check, and gets one retry.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.Response;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.sftp.SFTPFileTransfer;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthNone;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.InMemorySourceFile;
import net.schmizz.sshj.xfer.LocalSourceFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cops client library for Cloudera Support team.
 */
public class PhoneHomer {
  /**
   * Public and non-static, so each instance holds its own host, fixed in the constructor.
   */
  public String COPS_HOSTNAME = null;
  private static final String COPS_USER = "anonymous";
  private static final String COPS_DIR = "drop";
  /**
   * Applied as the SSH connect timeout; exceeding it surfaces in phoneHome as
   * SocketTimeoutException.
   */
  private static final int SSH_TIMEOUT_IN_MILLIS = 10000;
  private static final int ENTERPRISE_PORT = 22;

  private static final Logger LOG = LoggerFactory.getLogger(PhoneHomer.class);
  private File file;
  private String commitFileContents;
  /**
   * Shared by the catch and finally blocks of phoneHome and reset at the start of each call.
   */
  private boolean socketTimedOut = false;

  /**
   * commitFileContents may be null; phoneHome then sends only the main file and logs an error.
   */
  public PhoneHomer(File file, String commitFileContents,
      String hostName) {
    this.file = file;
    this.commitFileContents = commitFileContents;
    // The system property, when set, overrides the hostName argument.
    COPS_HOSTNAME =
        System.getProperty("com.wellerix.cmf.command.datacollection.COPS_HOST",
            hostName);
  }

  /**
   * Returns the main upload's result, replaced by the commit upload's result when commit contents
   * exist. With null commit contents, a successful main upload still returns true. Authentication
   * failures are rethrown with the host name added.
   */
  public boolean phoneHome() throws Exception {
    SSHClient sshClient = null;
    SFTPClient sftpClient = null;
    Boolean result = false;
    socketTimedOut = false;
    try {
      sshClient = new SSHClient();
      sshClient.setConnectTimeout(SSH_TIMEOUT_IN_MILLIS);
      // The verifier runs during connect, so a mismatched host key ends the attempt before
      // authentication.
      sshClient.addHostKeyVerifier(new CopsVerifier());
      sshClient.connect(COPS_HOSTNAME, ENTERPRISE_PORT);

      try {
        // AuthNone sends no credentials, so the server must admit the fixed user without password
        // or key.
        sshClient.auth(COPS_USER, new AuthNone());
      } catch (UserAuthException e) {
        throw new UserAuthException(
            "Anonymous SFTP authentication to " + COPS_HOSTNAME + " failed.", e);
      }

      sftpClient = sshClient.newSFTPClient();
      SFTPFileTransfer sftpFileTransfer = sftpClient.getFileTransfer();

      LocalSourceFile sourceFile = new FileSystemFile(file);
      System.out.println("Uploading " + file.getName() + " to Cloudera.");
      result = uploadFile(sftpFileTransfer, sourceFile);

      if (result) {
        if (commitFileContents != null) {
          // The name gets ".commit" appended, e.g. bundle.zip becomes bundle.zip.commit, and that
          // suffix stops ReportingTransferListener from drawing a bar for it. The bytes come from
          // getBytes() in the platform default charset.
          ByteArrayFile commitFile = new ByteArrayFile(file.getName() + ".commit", commitFileContents.getBytes());
          LOG.info("Sending commit file " + commitFile.getName());
          result = uploadFile(sftpFileTransfer, commitFile);
          if (!result) {
            LOG.error("Commit file did not transfer successfully to cops.cloudera.  Retrying once.");
            // Only one retry; its result is returned as it stands.
            result = uploadFile(sftpFileTransfer, commitFile);
            if (!result) {
              LOG.error("RETRY of commit file did not transfer successfully to cops.cloudera.  Returning false.");
            }
          }
        } else {
          LOG.error("Could not retrieve commit file for file being sent over.");
        }
      } else {
        LOG.error("File did not transfer successfully to cops.cloudera.");
      }
    } catch (SocketTimeoutException e) {
      // Marks the timeout so the finally block leaves both clients unclosed.
      socketTimedOut = true;
      throw e;
    } finally {
      try {
        // An IOException while closing is logged rather than thrown, so it cannot replace the
        // returned result or a pending exception.
        if (!socketTimedOut) {
          if (sshClient != null) {
            sshClient.close();
          }
          if (sftpClient != null) {
            sftpClient.close();
          }
        }
      } catch (IOException e) {
        LOG.warn("IOException while close ssh/sftp client.", e);
      }
    }
    return result;
  }

  /**
   * Upload the given Local Source file and return result of whether the file was uploaded
   * successfully, i.e. the transferred byte count is within 1000 bytes of the file size.
   * @return true if uploaded file matches bundle file size, false otherwise.
   */
  private Boolean uploadFile(SFTPFileTransfer sftpFileTransfer, LocalSourceFile file) throws IOException {
    // A fresh listener per upload keeps an earlier file's counts out of this check.
    ReportingTransferListener listener = new ReportingTransferListener();
    try {
      sftpFileTransfer.setTransferListener(listener);
      sftpFileTransfer.upload(file, COPS_DIR);
    } catch (SFTPException e) {
      // NO_SUCH_FILE is tolerated; success is decided by the transferred byte count below.
      if (e.getStatusCode() != Response.StatusCode.NO_SUCH_FILE) {
        throw e;
      }
    }
    // Passes when the counts differ by under 1000 bytes. For a 50,000-byte file, 49,200
    // transferred (gap 800) passes and 48,900 (gap 1,100) fails.
    Boolean result = Math.abs(listener.getBytesTransferred() - listener.getTotalBytes()) < 1000;
    if (!result) {
      LOG.warn("Only " + listener.getBytesTransferred() + " of the total " + listener.getTotalBytes()
          + " were tranferred, returning false.");
    }
    return result;
  }

  /**
   * Rebuilds the expected RSA key from the decimal modulus and exponent on every check; host name
   * and port are only used for logging. If the key cannot be built, verification fails.
   */
  private final class CopsVerifier implements HostKeyVerifier {
    private static final String MODULUS = "27274412719809882244773746276702109123448970574194725500579455559376549294530602028456409086472009774377452804229653876373759918273126661398997743379519363832064262493548653867518369498845308530850620279078879451849111271886569719015648869062513451576896242872379267752646489925488644774413381174053959037989889975976232777696403769360818292056078689954841989333377254925877521194777531786798255802066699320589710985690148091199817200441823858572372530275929989553299067582886434221905845641490686325424689739575093927760670233709565129936338532836620752412783542762160156889804590131658296627214974554687779975199433";
    private static final String EXPONENT = "35";

    @Override
    public boolean verify(String hostname, int port, PublicKey key) {
      PublicKey hardCodedCopsKey = null;
      try {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(EXPONENT));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        hardCodedCopsKey = factory.generatePublic(spec);
      } catch (GeneralSecurityException gse) {
        LOG.error("Exception creating COPS key: ", gse);
        return false;
      }

      // Any presented key that is not equal to the built key is logged and rejected.
      if (!hardCodedCopsKey.equals(key)) {
        LOG.warn("Failure verifying COPS server " + hostname + ":" + port + " key: "
            + key.toString());
        return false;
      }

      return true;
    }
  }

  /**
   * Simple implementation of an in-memory source file. Serves its bytes from memory
   * instead of reading a physical file.
   */
  public static class ByteArrayFile extends InMemorySourceFile {

    private String name;
    private byte[] data;

    /**
     * Keeps the array as given; each getInputStream call opens a new stream over it, so a retried
     * upload reads it from the start.
     */
    public ByteArrayFile(String name, byte[] data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(data);
    }

    @Override
    public long getLength() {
      // This length becomes the total size passed to the listener's file method.
      return data.length;
    }

    @Override
    public String getName() {
      return name;
    }
  }
}

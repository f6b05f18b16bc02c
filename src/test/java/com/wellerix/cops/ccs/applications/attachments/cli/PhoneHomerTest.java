package com.wellerix.cops.ccs.applications.attachments.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.schmizz.sshj.transport.TransportException;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoneHomerTest {

  @TempDir
  Path dir;

  @Test
  void reachesTheSftpServerAndRefusesItsKey() throws Exception {
    // The drop folder must exist so that its file count can be checked after the refused
    // connection.
    Files.createDirectories(dir.resolve("root/drop"));
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 22 is fixed rather than a free one, so the test host must allow binding it and nothing
    // else may listen there.
    server.setPort(22);
    // The key is generated into the temp directory on each run, so the client cannot already know
    // it; this is what makes verification fail.
    SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"));
    hostKey.setAlgorithm("RSA");
    server.setKeyPairProvider(hostKey);
    server.setUserAuthFactories(Collections.singletonList(UserAuthNoneFactory.INSTANCE));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("root")));
    // Counts sessions from the listener, which the server calls outside the test's own code path.
    AtomicInteger sessions = new AtomicInteger();
    server.addSessionListener(new SessionListener() {
      @Override
      public void sessionCreated(Session session) {
        sessions.incrementAndGet();
      }
    });
    server.start();
    // Set before PhoneHomer is built and called, and removed in finally because system properties
    // are global to the JVM.
    System.setProperty("com.wellerix.cmf.command.datacollection.COPS_HOST", "127.0.0.1");
    try {
      Path file = Files.write(dir.resolve("bundle.zip"), new byte[] {1, 2, 3});
      PhoneHomer homer = new PhoneHomer(file.toFile(), "{}", "unreachable.invalid");

      TransportException refused = assertThrows(TransportException.class, homer::phoneHome);

      assertTrue(refused.getMessage().startsWith("Could not verify `ssh-rsa` host key"), refused.getMessage());
      // Exactly one session shows that the client reached this server before the key check ended
      // the connection.
      assertEquals(1, sessions.get());
      assertEquals(0, Files.list(dir.resolve("root/drop")).count());
    } finally {
      System.clearProperty("com.wellerix.cmf.command.datacollection.COPS_HOST");
      server.stop(true);
    }
  }
}

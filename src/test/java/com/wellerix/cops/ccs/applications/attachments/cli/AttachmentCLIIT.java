/*
 * Integration tests that run the packaged jar with "-jar" as a separate java process through
 * UploadServers, against a dropbox stub that refuses one host name and a local proxy with basic
 * auth. Both servers start once for the class and stop after all tests, so the stub's drop folder
 * is shared; this is why each test uses its own file names. Each test writes its inputs into a
 * per-test work directory, runs the CLI there, and then checks the exit code, the merged stdout
 * and stderr, the bytes and .commit JSON files in the drop folder, and sometimes the CLI's own log
 * file.
 */
package com.wellerix.cops.ccs.applications.attachments.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs target/attachment-cli.jar against the dropbox stand-in, which refuses preprod.example.
 */
class AttachmentCLIIT {

  @TempDir
  static Path folder;
  /**
   * A new directory for each test that becomes the process's working directory, so the bare file
   * names passed as arguments and attachment-cli.log resolve inside it.
   */
  @TempDir
  Path work;

  private static UploadServers servers;

  @BeforeAll
  static void start() throws Exception {
    servers = new UploadServers(folder);
    // The stub refuses this host name, which lets a test see one host fail while another host
    // accepts the upload.
    servers.startDropbox("preprod.example");
    servers.startProxy();
  }

  @AfterAll
  static void stop() throws Exception {
    servers.stop();
  }

  /**
   * The command is java, then the trust store and password options from jvmOptions(copsPass), then
   * the extra JVM options, then "-jar" with the jar, then args; the order matters because java
   * treats everything after the jar path as program arguments.
   */
  private UploadServers.Result cli(String copsPass, List<String> jvmOptions, String... args) throws Exception {
    return servers.run(work.toFile(), copsPass, jvmOptions, List.of("-jar", UploadServers.JAR), args);
  }

  private UploadServers.Result cli(String... args) throws Exception {
    // Uses the password the stub was started with, so uploads succeed unless a test passes another
    // one.
    return cli(UploadServers.COPS_PASS, List.of(), args);
  }

  /**
   * Fills the file with byte (i * 31 + name length); for "first.log" (9 characters) this starts 9,
   * 40, 71, so files of the same size but different names still differ.
   */
  private Path file(String name, int size) throws Exception {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      bytes[i] = (byte) (i * 31 + name.length());
    }
    return Files.write(work.resolve(name), bytes);
  }

  @Test
  void uploadsEachFileAndItsCommitFile() throws Exception {
    Path first = file("first.log", 200_000);
    Path second = file("second.log", 10);

    // Case number 5555 with the verbose, private and liquid flags; the commit checks below show
    // the last two flags setting isPrivate and uploadToLiquidFiles to true.
    UploadServers.Result result = cli("-v", "--private", "--liquid", "5555", "me@mail.example", "first.log", "second.log");

    assertEquals(0, result.exitCode, result.output);
    // At 200,000 bytes the progress bar reaches a full 25 "=" cells at 100.0%.
    assertTrue(result.output.contains("|=========================|100.0% Transferring first.log"), result.output);
    assertArrayEquals(Files.readAllBytes(first), Files.readAllBytes(servers.drop().resolve("first.log")));
    assertArrayEquals(Files.readAllBytes(second), Files.readAllBytes(servers.drop().resolve("second.log")));
    JsonNode commit = new ObjectMapper().readTree(servers.drop().resolve("first.log.commit").toFile());
    assertEquals(5555, commit.get("caseNumber").asInt());
    assertEquals("me@mail.example", commit.get("emailAddress").asText());
    assertEquals(200_000, commit.get("fileSizeInBytes").asLong());
    assertEquals("attachment-cli", commit.get("source").asText());
    assertEquals("case-attachment", commit.get("type").asText());
    assertTrue(commit.get("isPrivate").asBoolean());
    assertTrue(commit.get("uploadToLiquidFiles").asBoolean());
    // No -e option was given, so this is the default environment value written to the commit file.
    assertEquals("production", commit.get("environment").asText());
    assertTrue(commit.get("timestamp").asLong() > 0);
    assertEquals(10, new ObjectMapper().readTree(servers.drop().resolve("second.log.commit").toFile())
        .get("fileSizeInBytes").asLong());
    // The log file is written into the working directory; the DEBUG line appears here because the
    // run used -v.
    String log = Files.readString(work.resolve("attachment-cli.log"));
    assertTrue(log.contains("Connecting to Cloudera via https..."), log);
    assertTrue(log.contains("DEBUG: Validating \"first.log\"..."), log);
  }

  @Test
  void refusedHostFallsBackToTheNextOne() throws Exception {
    file("staged.log", 100);

    // The expected 503 line shows that one host refused the staging upload, and the commit file
    // shows that a later host still took it, with exit code 0.
    UploadServers.Result result = cli("-e", "staging", "7", "me@mail.example", "staged.log");

    assertEquals(0, result.exitCode, result.output);
    assertTrue(result.output.contains("Got response: \"HTTP/1.1 503 Service Unavailable\""), result.output);
    assertTrue(Files.exists(servers.drop().resolve("staged.log.commit")));
  }

  @Test
  void everyHostFailingExitsOneWithAllMessages() throws Exception {
    file("denied.log", 100);

    // A wrong upload password makes every host answer 401, so the run exits with code 1 and the
    // drop folder gets no file.
    UploadServers.Result result = cli("wrong-password", List.of(), "8", "me@mail.example", "denied.log");

    assertEquals(1, result.exitCode, result.output);
    // Only the text from the final failure message onward is searched. split with limit -1 keeps a
    // trailing empty piece, so the piece count minus one is exactly the number of "401
    // Unauthorized" occurrences, which must be two.
    String last = result.output.substring(result.output.indexOf("Was not able to perform the upload"));
    assertEquals(2, last.split("401 Unauthorized", -1).length - 1, result.output);
    assertFalse(Files.exists(servers.drop().resolve("denied.log")));
  }

  @Test
  void validationExits() throws Exception {
    file("present.log", 100);
    file("empty.log", 0);

    // One missing file fails the whole run before anything is sent, so present.log is not uploaded
    // either.
    UploadServers.Result missing = cli("9", "me@mail.example", "present.log", "absent.log");
    assertEquals(1, missing.exitCode, missing.output);
    assertTrue(missing.output.contains("Specified file \"absent.log\" does not exist."), missing.output);
    assertFalse(Files.exists(servers.drop().resolve("present.log")));

    // The environment name is matched case-sensitively, so "Production" is rejected with exit code
    // 1.
    UploadServers.Result badEnvironment = cli("-e", "Production", "9", "me@mail.example", "present.log");
    assertEquals(1, badEnvironment.exitCode, badEnvironment.output);
    assertTrue(badEnvironment.output.contains("Specified environment \"Production\" is invalid."));

    // Unlike a missing file, an empty file is only skipped with a message; the run still exits 0
    // and uploads the other file.
    UploadServers.Result empty = cli("9", "me@mail.example", "empty.log", "present.log");
    assertEquals(0, empty.exitCode, empty.output);
    assertTrue(empty.output.contains("Specified file \"empty.log\" is empty, will not be uploaded."));
    assertFalse(Files.exists(servers.drop().resolve("empty.log")));
    assertTrue(Files.exists(servers.drop().resolve("present.log.commit")));
  }

  @Test
  void uploadsThroughProxyWithBasicAuth() throws Exception {
    file("proxied.log", 5000);

    // Adds the -Dhttp.proxy* options for the local proxy and its user and password.
    UploadServers.Result result = cli(UploadServers.COPS_PASS, servers.proxyOptions(), "10", "me@mail.example", "proxied.log");

    assertEquals(0, result.exitCode, result.output);
    assertTrue(result.output.contains("through proxy on 127.0.0.1:"), result.output);
    assertTrue(result.output.contains("using basic authentication..."), result.output);
    assertTrue(result.output.contains("File successfully transferred to proxy"), result.output);
    // The proxy log shows the client opening a CONNECT tunnel to the upload host on port 443
    // instead of sending the upload in plain text.
    assertTrue(servers.proxyLog().contains("CONNECT upload1.example:443"), servers.proxyLog());
    assertTrue(Files.exists(servers.drop().resolve("proxied.log.commit")));
  }

  @Test
  void printsVersionFromManifestAndUsageOnBadArguments() throws Exception {
    // Only the start of the version string is checked, so any 1.x version passes.
    UploadServers.Result result = cli("--version");

    assertEquals(0, result.exitCode);
    assertTrue(result.output.startsWith("Attachment CLI"), result.output);
    assertTrue(result.output.contains("Version: 1."), result.output);

    // A case number that is not numeric prints usage; the exit code is not checked here.
    UploadServers.Result usage = cli("case-five", "me@mail.example", "x.log");
    assertTrue(usage.output.contains("Usage: "), usage.output);
    assertTrue(usage.output.contains("<case-number>"), usage.output);
  }
}

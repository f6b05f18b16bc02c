/*
 * Runs ClouderaAttachmentCLI by putting the jar on the class path with "-cp" and naming the class,
 * against a dropbox stub that refuses no host and the same local proxy. Servers start once for the
 * class, so the drop folder is shared and each test uses its own file names. The tests check the
 * exact start of the output, the uploaded bytes and .commit JSON, the proxy tunnel, and which bad
 * arguments end the run with exit code 1 before anything is uploaded.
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
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the older upload program from target/attachment-cli.jar against the dropbox stand-in.
 */
class ClouderaAttachmentCLIIT {

    @TempDir
    static Path folder;
    /**
     * The per-test working directory of the process; the file arguments are names relative to it.
     */
    @TempDir
    Path work;

    private static UploadServers servers;

    @BeforeAll
    static void start() throws Exception {
        servers = new UploadServers(folder);
        // null passes no refused host to the stub, so every host accepts.
        servers.startDropbox(null);
        servers.startProxy();
    }

    @AfterAll
    static void stop() throws Exception {
        servers.stop();
    }

    /**
     * Always uses the stub's upload password; only the extra JVM options and the arguments change
     * between calls.
     */
    private UploadServers.Result cli(List<String> jvmOptions, String... args) throws Exception {
        return servers.run(work.toFile(), UploadServers.COPS_PASS, jvmOptions,
                List.of("-cp", UploadServers.JAR, ClouderaAttachmentCLI.class.getName()), args);
    }

    @Test
    void pingsTheHostAndUploadsEachFileWithItsCommitFile() throws Exception {
        // 150,000 bytes all set to 7, large enough for the bar to reach a full 100.0% line.
        byte[] content = new byte[150_000];
        Arrays.fill(content, (byte) 7);
        Files.write(work.resolve("one.log"), content);
        Files.write(work.resolve("two.log"), new byte[] {1, 2, 3});

        UploadServers.Result result = cli(List.of(), "5555", "me@mail.com", "one.log", "two.log");

        assertEquals(0, result.exitCode, result.output);
        // startsWith checks that the connecting line, ending in a period and newline, is the first
        // thing the program prints.
        assertTrue(result.output.startsWith("Connecting to Examplecorp via https.\n"), result.output);
        assertTrue(result.output.contains("|=========================|100.0% Transferring one.log"), result.output);
        assertArrayEquals(content, Files.readAllBytes(servers.drop().resolve("one.log")));
        assertEquals(3, Files.size(servers.drop().resolve("two.log")));
        JsonNode commit = new ObjectMapper().readTree(servers.drop().resolve("one.log.commit").toFile());
        // textValue() returns null for a JSON node that is not text, so this check also requires
        // caseNumber to be written as a string rather than a number.
        assertEquals("5555", commit.get("caseNumber").textValue());
        assertEquals("me@mail.com", commit.get("emailAddress").asText());
        assertEquals(150_000, commit.get("fileSizeInBytes").asLong());
        assertEquals("attachment-cli", commit.get("source").asText());
        assertEquals("case-attachment", commit.get("type").asText());
        assertTrue(commit.get("timestamp").asLong() > 0);
    }

    @Test
    void uploadsThroughProxyWithBasicAuth() throws Exception {
        Files.write(work.resolve("proxied.log"), new byte[] {4, 5});

        // The proxy options make the program reach the upload host through the local proxy with
        // basic auth.
        UploadServers.Result result = cli(servers.proxyOptions(), "6", "me@mail.com", "proxied.log");

        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("through proxy on 127.0.0.1:"), result.output);
        assertTrue(result.output.contains(" using basic authentication."), result.output);
        // The proxy log records a CONNECT tunnel to the upload host on port 443.
        assertTrue(servers.proxyLog().contains("CONNECT upload.attachments.example:443"), servers.proxyLog());
        assertTrue(Files.exists(servers.drop().resolve("proxied.log.commit")));
    }

    @Test
    void badArgumentsExitOne() throws Exception {
        Files.write(work.resolve("bad.log"), new byte[] {1});

        // With only a case number and an email address, no file is given, so the run prints usage
        // and exits 1.
        UploadServers.Result usage = cli(List.of(), "5555", "me@mail.com");
        assertEquals(1, usage.exitCode);
        assertTrue(usage.output.startsWith("Usage: "), usage.output);

        // A case number containing a letter is rejected by name with exit code 1.
        UploadServers.Result caseNumber = cli(List.of(), "55x5", "me@mail.com", "bad.log");
        assertEquals(1, caseNumber.exitCode);
        assertTrue(caseNumber.output.contains("case_number, must be an integer."), caseNumber.output);

        UploadServers.Result email = cli(List.of(), "5555", "not-an-email", "bad.log");
        assertEquals(1, email.exitCode);
        assertTrue(email.output.contains("email_address, must be valid email address."), email.output);

        // One missing file stops the run, so bad.log, which does exist, is not uploaded.
        UploadServers.Result missing = cli(List.of(), "5555", "me@mail.com", "bad.log", "gone.log");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output.contains("Specified file gone.log does not exist."), missing.output);
        assertFalse(Files.exists(servers.drop().resolve("bad.log")));
    }
}

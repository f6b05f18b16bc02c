/*
 * Copies a file of 8192 zero bytes through FileEntity.writeTo into memory while System.out is
 * captured. It then checks that the copied bytes are identical, that the bar printed both a 50%
 * line and a 100% line with the long name cut to 25 characters plus "...", and that the output
 * ends with the proxy message on a new line.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileEntityTest {

  @TempDir
  Path dir;

  @Test
  void printsProgressAndTellsWhenTheProxyHasTheFile() throws Exception {
    String name = "a-very-long-attachment-name-that-is-cut-short-in-the-bar.log";
    byte[] content = new byte[8192];
    Path file = Files.write(dir.resolve(name), content);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // System.out is swapped only around writeTo and restored in finally, so the assertions below
    // use the real output.
    System.setOut(new PrintStream(printed, true));
    try {
      new FileEntity(file.toFile(), true).writeTo(sent);
    } finally {
      System.setOut(out);
    }

    assertArrayEquals(content, sent.toByteArray());
    String bar = printed.toString();
    // 13 "=" cells at 50.0% and 25 at 100.0%; the name keeps only its first 25 characters.
    assertTrue(bar.contains("\r|=============            |50.0% Transferring a-very-long-attachment-na..."), bar);
    assertTrue(bar.contains("\r|=========================|100.0% Transferring a-very-long-attachment-na..."), bar);
    assertTrue(bar.endsWith("\nFile successfully transferred to proxy, waiting for response..."), bar);
  }
}

/*
 * Builds sparse files one byte over and exactly at 30 GiB and checks that the AttachmentManager
 * constructor removes only the larger one from the list it was given. A second manager built over
 * an empty list must then return from upload() without an error.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachmentManagerTest {

  @TempDir
  Path dir;

  @Test
  void dropsFilesOverThirtyGibibytesAndUploadsNothingWhenNoneIsLeft() throws Exception {
    File big = dir.resolve("big.log").toFile();
    try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
      // 30 × 1024³ + 1 = 32,212,254,721 bytes; setLength grows the file without writing data, so
      // on file systems with sparse files it takes almost no disk space.
      sparse.setLength(30L * 1024 * 1024 * 1024 + 1);
    }
    File limit = dir.resolve("limit.log").toFile();
    try (RandomAccessFile sparse = new RandomAccessFile(limit, "rw")) {
      sparse.setLength(30L * 1024 * 1024 * 1024);
    }
    // A mutable ArrayList, because the constructor removes rejected files from the caller's list
    // in place.
    List<File> attachments = new ArrayList<>(List.of(big, limit));

    new AttachmentManager(1, "me@mail.example", attachments, "unused.invalid", false, false, "olson");
    // The file of exactly 30 GiB stays, so the limit is inclusive.
    assertEquals(List.of(limit), attachments);

    attachments.remove(limit);
    // No host is contacted when validation left nothing to send.
    new AttachmentManager(1, "me@mail.example", attachments, "unused.invalid", false, false, "olson").upload();
  }
}

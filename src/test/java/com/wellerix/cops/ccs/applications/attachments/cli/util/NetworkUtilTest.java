/*
 * Checks that NetworkUtil.getReachableHost returns the first host in list order that answers,
 * skipping names that do not resolve. It throws AttachmentCLIException with different messages for
 * an empty list and for a list where no host answers.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wellerix.cops.ccs.applications.attachments.cli.exception.AttachmentCLIException;

import java.util.List;

import org.junit.jupiter.api.Test;

class NetworkUtilTest {

  @Test
  void returnsTheFirstHostThatAnswersAPing() throws Exception {
    // upload1.example is also listed but comes after upload2.example, so the result shows list
    // order is kept; the test also needs upload2.example to be reachable from the machine running
    // it.
    assertEquals("upload2.example",
        NetworkUtil.getReachableHost(List.of("no-such-host.invalid", "upload2.example", "upload1.example")));
  }

  @Test
  void throwsForAnEmptyListOrWhenNoHostAnswers() {
    assertEquals("Given host list was empty.",
        assertThrows(AttachmentCLIException.class, () -> NetworkUtil.getReachableHost(List.of())).getMessage());
    assertEquals("Cloudera attachment host was unreachable from this machine.",
        assertThrows(AttachmentCLIException.class,
            () -> NetworkUtil.getReachableHost(List.of("no-such-host.invalid"))).getMessage());
  }
}

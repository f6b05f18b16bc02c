/*
 * Checks LeaderSelectionService against a ZooKeeper server started in-process for each test.
 * Services register under a root path. amITheLeader tells whether a service holds leadership of
 * that root, and each root elects on its own. Closing the leader's session on the server hands
 * leadership to the next registered service, and the old service then throws.
 */
package com.wellerix.cops.ise.utils.leader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a ZooKeeper server started in-process.
 */
class LeaderSelectionServiceTest {

  @TempDir
  Path dir;

  private ZooKeeperServer server;
  private ServerCnxnFactory factory;
  private String connect;

  @BeforeEach
  void startZooKeeper() throws Exception {
    // The snapshot and log directories share the temp folder; the tick time is 2000.
    server = new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000);
    // Port 0 picks a free port, and up to 10 client connections are allowed.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
    connect = "127.0.0.1:" + factory.getLocalPort();
  }

  @AfterEach
  void stopZooKeeper() {
    factory.shutdown();
    server.shutdown();
  }

  @Test
  void oneLeaderPerRootAndTheNextTakesOverWhenItsSessionCloses() throws Exception {
    LeaderSelectionService first = new LeaderSelectionService(connect, 10000);
    LeaderSelectionService second = new LeaderSelectionService(connect, 10000);
    first.registerNode("/election");
    second.registerNode("/election");
    // Registering the first service again must not displace its own leadership.
    first.registerNode("/election");

    assertTrue(first.amITheLeader("/election"));
    assertFalse(second.amITheLeader("/election"));
    assertFalse(first.amITheLeader("/other"));

    // The first registration owns the sequential node numbered zero; the session whose ephemerals
    // contain it is the leader's session.
    long leaderSession = server.getZKDatabase().getSessions().stream()
        .filter(id -> server.getZKDatabase().getEphemerals(id).contains("/election/p_0000000000"))
        .findFirst().orElseThrow();
    // Closing the session deletes its ephemeral nodes, which is what triggers the handover.
    server.closeSession(leaderSession);
    // Waits up to five seconds (50 × 100 ms) for the server to remove those nodes.
    for (int i = 0; i < 50 && !server.getZKDatabase().getEphemerals(leaderSession).isEmpty(); i++) {
      Thread.sleep(100);
    }

    assertTrue(second.amITheLeader("/election"));
    // The closed session cannot answer any more, and the service signals this with
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> first.amITheLeader("/election"));
  }

  @Test
  void eachRootElectsOnItsOwn() throws Exception {
    LeaderSelectionService first = new LeaderSelectionService(connect, 10000);
    LeaderSelectionService second = new LeaderSelectionService(connect, 10000);
    first.registerNode("/a");
    second.registerNode("/b");
    second.registerNode("/a");

    assertTrue(first.amITheLeader("/a"));
    assertTrue(second.amITheLeader("/b"));
    assertFalse(second.amITheLeader("/a"));
    // Registering under a parent that does not exist fails with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> first.registerNode("/missing/parent"));
  }
}

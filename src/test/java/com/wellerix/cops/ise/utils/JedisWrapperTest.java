/*
 * Starts real redis-server processes, one open and one with requirepass, and a redis-sentinel that
 * watches the open server as master "cases", each on a free loopback port with its log file in the
 * temp directory. The tests use a raw Jedis client to check that JedisWrapper stores every key as
 * prefix + "_" + key, that it works with a password and through the sentinel, and that an
 * unreachable server gives null results while an empty host set throws. All processes stop after
 * the class.
 */
package com.wellerix.cops.ise.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanResult;

/**
 * Runs against real redis-server and redis-sentinel processes on free loopback ports.
 */
class JedisWrapperTest {

  /**
   * Static so the static start method can use it as the servers' working directory and for the
   * sentinel config and log files.
   */
  @TempDir
  static Path dir;

  private static final List<Process> SERVERS = new ArrayList<>();
  private static int plainPort;
  private static int passwordPort;
  private static int sentinelPort;

  @BeforeAll
  static void startRedis() throws Exception {
    // --save "" turns off snapshots and --appendonly no turns off the append log, so the server
    // writes no data files.
    plainPort = start("redis-server", "--port", "$PORT", "--bind", "127.0.0.1", "--save", "", "--appendonly", "no");
    passwordPort = start("redis-server", "--port", "$PORT", "--bind", "127.0.0.1", "--save", "",
        "--requirepass", "s3cret");
    Path conf = dir.resolve("sentinel.conf");
    // Quorum 1 lets the single sentinel decide; the master name "cases" is the one passed to the
    // sentinel constructor below.
    Files.writeString(conf, "sentinel monitor cases 127.0.0.1 " + plainPort + " 1\n");
    sentinelPort = start("redis-sentinel", conf.toString(), "--port", "$PORT", "--bind", "127.0.0.1");
  }

  /**
   * Finds a free port by binding port 0 and closing the socket, puts it in place of "$PORT",
   * starts the process, then tries to connect up to 100 times 50 ms apart (about 5 seconds) before
   * giving up.
   */
  private static int start(String... command) throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    List<String> args = new ArrayList<>(Arrays.asList(command));
    args.replaceAll(arg -> arg.replace("$PORT", Integer.toString(port)));
    // Each server's combined output goes to a log named after its port, so failures can be read
    // afterwards.
    SERVERS.add(new ProcessBuilder(args).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve(port + ".log").toFile()).start());
    for (int i = 0; i < 100; i++) {
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        return port;
      } catch (IOException notYet) {
        Thread.sleep(50);
      }
    }
    throw new IllegalStateException(command[0] + " did not start");
  }

  @AfterAll
  static void stopRedis() throws Exception {
    // Each process gets up to 10 seconds to exit after destroy().
    for (Process server : SERVERS) {
      server.destroy();
      server.waitFor(10, TimeUnit.SECONDS);
    }
  }

  @Test
  void everyCallWorksOnPrefixedKeys() {
    // Hosts are given as "host:port" strings; "app" is the key prefix and null means no password.
    JedisWrapper redis = new JedisWrapper(Set.of("127.0.0.1:" + plainPort), "app", null);
    try (Jedis raw = new Jedis("127.0.0.1", plainPort)) {
      assertEquals("OK", redis.set("user", "ann"));
      assertEquals("ann", raw.get("app_user"));
      assertEquals("ann", redis.get("user"));
      assertEquals(1L, redis.del("user"));
      assertNull(redis.get("user"));

      // setex takes key, value, then seconds; a TTL above 90 soon after setting 100 shows that the
      // seconds reached the prefixed key.
      assertEquals("OK", redis.setex("token", "t", 100));
      assertTrue(raw.ttl("app_token") > 90);

      assertEquals(3L, redis.lpush("list", "a", "b", "a"));
      assertEquals(List.of("a", "b", "a"), redis.lrange("list", 0, -1));
      // A count of 0 removes every matching element, here both "a" values, leaving only "b".
      assertEquals(2L, redis.lrem("list", 0, "a"));
      assertEquals(List.of("b"), raw.lrange("app_list", 0, -1));

      assertEquals(2L, redis.sadd("set", "x", "y"));
      assertEquals(1L, redis.srem("set", "x"));
      assertEquals(Set.of("y"), redis.smembers("set"));
      assertTrue(redis.sismember("set", "y"));
      assertFalse(redis.sismember("set", "x"));

      Map<String, String> hash = new HashMap<>();
      // Thirty fields are written through the raw client under the prefixed key.
      for (int i = 0; i < 30; i++) {
        hash.put("f" + i, "v" + i);
      }
      raw.hset("app_hash", hash);
      Map<String, String> scanned = new HashMap<>();
      String cursor = "0";
      // The loop follows the cursor until it comes back as "0", so it collects every field whether
      // the server returns one page or several.
      do {
        ScanResult<Map.Entry<String, String>> page = redis.hscan("hash", cursor, 10);
        page.getResult().forEach(entry -> scanned.put(entry.getKey(), entry.getValue()));
        cursor = page.getCursor();
      } while (!"0".equals(cursor));
      assertEquals(hash, scanned);
    } finally {
      redis.close();
    }
  }

  @Test
  void passwordAndSentinelModes() {
    JedisWrapper secured = new JedisWrapper(Set.of("127.0.0.1:" + passwordPort), "sec", "s3cret");
    assertEquals("OK", secured.set("k", "v"));
    assertEquals("v", secured.get("k"));
    secured.close();

    // The four-argument form connects through the sentinel at this address to master "cases" with
    // a single-space password; the write lands on the open server under the "sen_" prefix.
    JedisWrapper sentinel = new JedisWrapper(Set.of("127.0.0.1:" + sentinelPort), "sen", " ", "cases");
    assertEquals("OK", sentinel.set("k", "master"));
    try (Jedis raw = new Jedis("127.0.0.1", plainPort)) {
      assertEquals("master", raw.get("sen_k"));
    }
    sentinel.close();
  }

  @Test
  void connectionFailuresReturnNullAndNoHostThrows() throws Exception {
    int closedPort;
    // The port is freed straight away, so nothing listens on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    JedisWrapper unreachable = new JedisWrapper(Set.of("127.0.0.1:" + closedPort), "app", null);
    // Connection failures are returned as null instead of being thrown.
    assertNull(unreachable.set("k", "v"));
    assertNull(unreachable.smembers("k"));
    // An empty host set is rejected when the wrapper is constructed.
    assertThrows(IllegalArgumentException.class, () -> new JedisWrapper(Set.of(), "app", null));
  }
}

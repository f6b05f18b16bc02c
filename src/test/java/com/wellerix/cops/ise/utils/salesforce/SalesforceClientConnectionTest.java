/*
 * Checks SalesforceClientConnection against a SOAP server that the suite launches as a separate
 * Java process, reached over HTTPS. The server is started once for the class. Its certificate
 * trust store is written to a temp folder and set as the JVM trust store, and the endpoint URL is
 * built from a free port. The tests cover create, retrieve, update, query with paging, describe,
 * session reuse and validation, and a failed login.
 */
package com.wellerix.cops.ise.utils.salesforce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the Salesforce stand-in of stubs/, served over HTTPS at local.salesforce.com
 * (pointed at 127.0.0.1 by stubs/setup.sh).
 */
class SalesforceClientConnectionTest {

  private static final String USER = "api@wellerix.com";

  /**
   * Static so that the folder lives for the whole class; the server writes its trust store there.
   */
  @TempDir
  static Path folder;

  private static Process stub;
  private static String endpoint;

  @BeforeAll
  static void startStub() throws Exception {
    int port;
    // Opening and closing a socket on port 0 yields a free port number to hand to the server
    // process.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The server runs as a single-file Java source in a new JVM with this test's classpath. It
    // receives the password and token already joined, while the client below is given them
    // separately.
    stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "stubs/salesforce/SalesforceStub.java",
        Integer.toString(port), USER, "passwordTOKEN", folder.toString()).redirectErrorStream(true).start();
    // The first output line must be "ready"; stderr is merged in, so a startup error would appear
    // here instead.
    String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertEquals("ready", line);
    // The trust store makes the server's certificate acceptable to the client's HTTPS connections.
    System.setProperty("javax.net.ssl.trustStore", folder.resolve("truststore.p12").toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    endpoint = "https://local.salesforce.com:" + port + "/services/Soap/u/61.0";
  }

  @AfterAll
  static void stopStub() throws Exception {
    stub.destroy();
    stub.waitFor();
  }

  private static SObject newCase(String subject, String status) {
    SObject object = new SObject("Case");
    object.setField("Subject", subject);
    object.setField("Status", status);
    return object;
  }

  @Test
  void createRetrieveUpdateQueryAndDescribe() throws Exception {
    SalesforceClientConnection salesforce = new SalesforceClientConnection(USER, "password", "TOKEN", endpoint);

    // Results come back in the order of the input array, so created[1] is "Slow query".
    SaveResult[] created = salesforce.create(new SObject[] {
        newCase("Disk full", "New"), newCase("Slow query", "New"), newCase("Login", "Closed"), newCase("Crash", "New")});
    assertTrue(Arrays.stream(created).allMatch(SaveResult::isSuccess));

    // The unknown id yields a null slot, so the results line up with the requested ids.
    SObject[] retrieved = salesforce.retrieve("Subject, Status", "Case", new String[] {created[1].getId(), "missing"});
    assertEquals("Slow query", retrieved[0].getField("Subject"));
    assertNull(retrieved[1]);

    SObject change = new SObject("Case");
    change.setId(created[1].getId());
    change.setField("Status", "Closed");
    assertTrue(salesforce.update(new SObject[] {change})[0].isSuccess());
    assertEquals("Closed", salesforce.retrieve("Status", "Case", new String[] {created[1].getId()})[0].getField("Status"));

    // After the update, only "Disk full" and "Crash" are still New, which gives 2.
    QueryResult first = salesforce.query("SELECT Id, Subject FROM Case WHERE Status = 'New'");
    assertEquals(2, first.getSize());
    assertTrue(first.isDone());
    QueryResult all = salesforce.query("SELECT Subject FROM Case");
    assertEquals(4, all.getSize());
    // Four rows arrive in more than one page; isDone is false and the locator fetches the rest.
    assertFalse(all.isDone());
    QueryResult rest = salesforce.queryMore(all.getQueryLocator());
    assertTrue(rest.isDone());
    // The joined subjects show that the two pages together hold each case once, in creation order.
    assertEquals("Disk full,Slow query,Login,Crash", Arrays.stream(new SObject[][] {all.getRecords(), rest.getRecords()})
        .flatMap(Arrays::stream).map(record -> (String) record.getField("Subject")).collect(Collectors.joining(",")));

    DescribeSObjectResult described = salesforce.describeSObject("Case");
    assertArrayEquals(new String[] {"Id", "Subject", "Status"},
        Arrays.stream(described.getFields()).map(Field::getName).toArray());
  }

  @Test
  void validatesUserSessions() throws Exception {
    SalesforceClientConnection salesforce = new SalesforceClientConnection(USER, "password", "TOKEN", endpoint);
    salesforce.query("SELECT Id FROM Case");
    // Threads that exist before the lookup are excluded from the thread-end check below.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    String session = salesforce.getUserSessionId();
    assertNotNull(session);
    // A second call returns the same session id.
    assertEquals(session, salesforce.getUserSessionId());
    // Each lookup's executor lets its thread end once the lookup is done.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Only new threads with the default executor name "pool-" are checked; each must end within
      // one second.
      if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
        thread.join(1000);
        assertFalse(thread.isAlive(), thread.getName());
      }
    }

    // Validation succeeds only for this user with the HTTPS endpoint on the same host and no query
    // string; each variant below changes one of these and must fail.
    assertTrue(salesforce.validateSalesforceUserSession(USER, endpoint, session));
    assertFalse(salesforce.validateSalesforceUserSession("other@wellerix.com", endpoint, session));
    assertFalse(salesforce.validateSalesforceUserSession(USER, endpoint.replace("https:", "http:"), session));
    assertFalse(salesforce.validateSalesforceUserSession(USER, endpoint.replace("local.salesforce.com", "localhost"), session));
    assertFalse(salesforce.validateSalesforceUserSession(USER, endpoint + "?next=1", session));
    assertFalse(salesforce.validateSalesforceUserSession(USER, "not a url", session));
  }

  @Test
  void wrongPasswordFailsAfterTheRetries() {
    SalesforceClientConnection salesforce = new SalesforceClientConnection(USER, "wrong", "TOKEN", endpoint);
    // The server's INVALID_LOGIN fault surfaces as the ConnectionException's message.
    ConnectionException failed = assertThrows(ConnectionException.class, salesforce::getUserSessionId);
    assertTrue(failed.getMessage().contains("INVALID_LOGIN"), failed.getMessage());
  }
}

/*
 * Checks SecuredSolrService against a one-node SolrCloud whose configuration lives in an
 * in-process ZooKeeper, together with an in-process Kerberos KDC that issues the client keytab.
 * Setup runs in order: ZooKeeper and the /solr chroot, then the uploaded solr.xml and config, then
 * the Solr node, the collection and four documents, and last the KDC and keytab. The tests query
 * through the service with that keytab login, and check the errors for a missing collection, an
 * unknown principal and a shut-down service.
 */
package com.wellerix.cops.ise.utils.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

/**
 * Runs against a real SolrCloud node, its ZooKeeper and a Kerberos KDC, all started in-process.
 */
class SecuredSolrServiceTest {

    private static final String PRINCIPAL = "solr-client@WELLERIX.TEST";

    @TempDir
    static Path dir;

    private static ZooKeeperServer zooKeeper;
    private static ServerCnxnFactory factory;
    private static JettySolrRunner solr;
    private static SimpleKdcServer kdc;
    private static String zkHost;
    private static File keytab;

    @BeforeAll
    static void startServers() throws Exception {
        // The snapshot and log directories share one folder.
        zooKeeper = new ZooKeeperServer(dir.resolve("zk").toFile(), dir.resolve("zk").toFile(), 2000);
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50);
        factory.startup(zooKeeper);
        String zkAddress = "127.0.0.1:" + factory.getLocalPort();
        try (SolrZkClient root = new SolrZkClient(zkAddress, 30000)) {
            // The /solr chroot must exist before any client connects with the chroot in its
            // address.
            root.makePath("/solr", false, true);
        }
        zkHost = zkAddress + "/solr";
        Path resources = Paths.get(SecuredSolrServiceTest.class.getResource("/solr").toURI());
        try (SolrZkClient client = new SolrZkClient(zkHost, 30000)) {
            // solr.xml and the "cases" config set are read from ZooKeeper, so they are uploaded
            // before the node starts.
            client.makePath("/solr.xml", Files.readAllBytes(resources.resolve("solr.xml")), true);
            new ZkConfigManager(client).uploadConfigDir(resources.resolve("conf"), "cases");
        }
        // The node started next reads zkHost from this property to join the cloud.
        System.setProperty("zkHost", zkHost);
        solr = new JettySolrRunner(Files.createDirectories(dir.resolve("home")).toString(), "/solr", 0);
        solr.start();
        String base = "http://127.0.0.1:" + solr.getLocalPort() + "/solr";
        // One shard with one replica fits the single node.
        send(base + "/admin/collections?action=CREATE&name=cases&numShards=1&replicationFactor=1"
                + "&collection.configName=cases", null);
        // commit=true makes the four documents searchable at once; the priorities are 2, 5, 9 and
        // 1.
        send(base + "/cases/update?commit=true", "[{\"id\":\"1\",\"status\":\"open\",\"priority\":2},"
                + "{\"id\":\"2\",\"status\":\"open\",\"priority\":5},{\"id\":\"3\",\"status\":\"closed\",\"priority\":9},"
                + "{\"id\":\"4\",\"status\":\"open\",\"priority\":1}]");

        kdc = new SimpleKdcServer();
        kdc.setWorkDir(Files.createDirectories(dir.resolve("kdc")).toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("WELLERIX.TEST");
        // TCP only, on a free port picked the same way as elsewhere in these tests.
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        keytab = dir.resolve("client.keytab").toFile();
        kdc.createAndExportPrincipals(keytab, PRINCIPAL);
        // Kerberos clients in this JVM read the krb5.conf the KDC wrote into its work folder.
        System.setProperty("java.security.krb5.conf", dir.resolve("kdc/krb5.conf").toString());
    }

    /**
     * Sends a POST with a JSON body when one is given and a GET otherwise. It requires status 200
     * and reads the body so the request completes.
     */
    private static void send(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode(), url);
        connection.getInputStream().readAllBytes();
    }

    @AfterAll
    static void stopServers() throws Exception {
        solr.stop();
        factory.shutdown();
        zooKeeper.shutdown();
        kdc.stop();
        System.clearProperty("zkHost");
    }

    @Test
    void queriesALiveNodeWithTheKeytabLogin() throws Exception {
        SecuredSolrService service =
                new SecuredSolrService(new SecuredSolrServiceModel(zkHost, keytab.getPath(), PRINCIPAL));
        try {
            // The open documents are 1 (priority 2), 2 (5) and 4 (1). Sorted by priority
            // descending they give 2, 1, 4, and starting at 1 with 2 rows leaves 1 and 4, while
            // numFound is still 3.
            DocumentContext found = JsonPath.parse(
                    service.query("cases", new SolrQueryParams("*:*", "status:open", 1, 2, "priority desc"), null));
            assertEquals(3, (int) found.read("$.response.numFound"));
            assertEquals(List.of("1", "4"), found.read("$.response.docs[*].id"));

            DocumentContext defaults = JsonPath.parse(
                    service.query("cases", new SolrQueryParams("*:*", null, null, null), "select"));
            // With no filter and defaults for the rest, all four documents come back.
            assertEquals(4, (int) defaults.read("$.response.docs.length()"));
        } finally {
            service.shutdown();
        }
        // After shutdown a query fails with the message checked below.
        RuntimeException closed = assertThrows(RuntimeException.class,
                () -> service.query("cases", new SolrQueryParams("*:*", null, null, null), null));
        assertEquals("The CloudSolrServer has already been shutdown.", closed.getMessage());
    }

    @Test
    void failuresAreRetriedOnceThenSurfaceAsSolrServerException() {
        SecuredSolrService service =
                new SecuredSolrService(new SecuredSolrServiceModel(zkHost, keytab.getPath(), PRINCIPAL));
        SecuredSolrService unknownPrincipal = new SecuredSolrService(
                new SecuredSolrServiceModel(zkHost, keytab.getPath(), "nobody@WELLERIX.TEST"));
        try {
            SolrServerException missing = assertThrows(SolrServerException.class,
                    () -> service.query("no_such_collection", new SolrQueryParams("*:*", null, null, null), null));
            // The HTTP 404 sits two causes deep, while the exception itself reports error code
            // "500" and a null error message.
            assertTrue(missing.getCause().getCause() instanceof HttpClientErrorException, String.valueOf(missing.getCause()));
            assertEquals("404", ((HttpClientErrorException) missing.getCause().getCause()).getStatusCode().toString());
            assertEquals("500", missing.getErrorCode());
            assertNull(missing.getErrorMessage());
            assertEquals("Unexpected error has occured from Solr: ", missing.getMessage());

            SolrServerException login = assertThrows(SolrServerException.class,
                    () -> unknownPrincipal.query("cases", new SolrQueryParams("*:*", null, null, null), null));
            // The failed Kerberos login surfaces as a RestClientException cause.
            assertTrue(login.getCause() instanceof RestClientException, String.valueOf(login.getCause()));
        } finally {
            // Both services are shut down even when an assertion fails.
            service.shutdown();
            unknownPrincipal.shutdown();
        }
    }
}

/*
 * Checks that StatsDClientWrapper sends counters, timers, gauges, histograms, events and service
 * checks as StatsD datagrams over UDP to a local socket, and that tagMapToArray turns tag maps
 * into "key:value" strings. The wrapper is pointed at a loopback socket the test owns. All
 * datagrams are collected until every expected fragment has shown up or the socket times out, and
 * then each line format, including the "backend" prefix and the tag order, is checked against the
 * captured text.
 */
package com.wellerix.cops.ise.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatsDClientWrapperTest {

    @Test
    void metricsEventsAndServiceChecksReachTheListener() throws Exception {
        // Port 0 lets the OS pick a free port, and the wrapper below is given that port.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Three seconds bound each receive call, so a datagram that never arrives ends the
            // wait rather than hanging the test.
            listener.setSoTimeout(3000);
            // A LinkedHashMap keeps the common tags in insertion order, and the expected lines put
            // them before the per-call tags.
            Map<String, String> common = new LinkedHashMap<>();
            common.put("env", "test");
            StatsDClientWrapper statsd = new StatsDClientWrapper("backend", "127.0.0.1", listener.getLocalPort(), common);
            Map<String, String> tags = Map.of("queue", "cases");

            statsd.count("uploads", 3, tags);
            // With null per-call tags the expected line carries only the common tag "env:test".
            statsd.incrementCounter("logins", null);
            statsd.decrementCounter("open", tags);
            statsd.time("query", 120L, tags);
            statsd.gauge("depth", 4.5, tags);
            statsd.histogram("size", 10.0, tags);
            statsd.event(StatsDBuilders.newErrorEventBuilder().withTitle("Failed").withText("disk").build(), tags);
            statsd.serviceCheck(StatsDBuilders.newServiceCheckBuilder().withName("backend.up").build());
            // Each needle is a fragment that one datagram type must contain, so collection stops
            // as soon as all eight kinds have arrived.
            String received = receive(listener, "_e{", "_sc|", "backend.depth", "backend.open", "backend.logins",
                    "backend.uploads", "backend.query", "backend.size");
            // The wrapper is stopped only after the datagrams are captured, so stopping cannot
            // drop anything the assertions need.
            statsd.stop();
            // In "_e{14,4}" the numbers are the lengths of "backend.Failed" (7 + 1 + 6 = 14) and
            // "disk" (4). The histogram value 10.0 is expected as "10", while the gauge keeps
            // "4.5".
            for (String expected : new String[] {"backend.uploads:3|c|#env:test,queue:cases",
                    "backend.logins:1|c|#env:test", "backend.open:-1|c|#env:test,queue:cases",
                    "backend.query:120|ms|#env:test,queue:cases", "backend.depth:4.5|g|#env:test,queue:cases",
                    "backend.size:10|h|#env:test,queue:cases", "_e{14,4}:backend.Failed|disk|", "|t:error",
                    "_sc|backend.up|0|", "|h:" + statsdHostName()}) {
                // The failure message includes everything received, so a wrong format shows up
                // directly.
                assertTrue(received.contains(expected), expected + " in " + received);
            }
        }
        // A null map gives an empty array, not null.
        assertArrayEquals(new String[0], StatsDClientWrapper.tagMapToArray(null));
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("a", "1");
        // A null tag value is written as the text "null" rather than being dropped.
        tags.put("b", null);
        assertArrayEquals(new String[] {"a:1", "b:null"}, StatsDClientWrapper.tagMapToArray(tags));
    }

    /**
     * The expected "|h:" value is read from a freshly built service check, so it matches whatever
     * host name the builder fills in on this machine.
     */
    private static String statsdHostName() {
        return StatsDBuilders.newServiceCheckBuilder().withName("x").build().getHostname();
    }

    /**
     * Appends every datagram, one per line, until no needle is missing, and returns what it has
     * when a receive times out.
     */
    private static String receive(DatagramSocket socket, String... needed) throws Exception {
        StringBuilder all = new StringBuilder();
        List<String> missing = new ArrayList<>(List.of(needed));
        // 65536 bytes hold any UDP payload, so no datagram is cut short.
        byte[] buffer = new byte[65536];
        try {
            while (!missing.isEmpty()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                all.append(text).append('\n');
                // The method reference captures the text as it is at this point, and each needle
                // found anywhere in it so far is removed.
                missing.removeIf(all.toString()::contains);
            }
        } catch (SocketTimeoutException e) {
            // asserted by the caller
        }
        return all.toString();
    }
}

/*
 * Runs BaseKafkaConsumer against a single in-process Kafka node, in both the single-record and the
 * microbatch modes. Each test produces records, registers the Collector as processor, starts the
 * consumer and reads what was handed over from the collector's queue. It then shuts down and
 * checks which offsets were committed by reading the group again with a plain KafkaConsumer. The
 * broker is shared by all tests; the pool and the consumer are new for each test.
 */
package com.wellerix.cops.ise.utils.kafka.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.cops.ise.utils.kafka.processor.RecordProcessor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the consumers against one Kafka broker started in-process by Kafka's own test kit. The
 * tests do the part of the library's caller: a subclass, the processor and the completion service.
 */
class BaseKafkaConsumerTest {

  private static KafkaClusterTestKit cluster;

  @BeforeAll
  static void startBroker() throws Exception {
    // One combined node acts as broker and controller. The internal topics therefore need
    // replication factor 1, and a zero rebalance delay lets groups start consuming at once.
    cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("transaction.state.log.replication.factor", "1")
        .setConfigProp("group.initial.rebalance.delay.ms", "0")
        .build();
    // Storage must be formatted before the node can start.
    cluster.format();
    cluster.startup();
    cluster.waitForReadyBrokers();
  }

  @AfterAll
  static void stopBroker() throws Exception {
    cluster.close();
  }

  /** Collects what the consumers hand over; throws for the value "poison". */
  private static final class Collector implements RecordProcessor<String, String> {
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * A synchronized list, because consumer threads add batches while the test thread reads them.
     */
    final List<List<String>> batches = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void processMessage(String key, String value) {
      if ("poison".equals(value)) {
        throw new IllegalStateException("cannot process " + key);
      }
      messages.add(key + "=" + value);
    }

    @Override
    public void processMicrobatchRecords(List<ConsumerRecord<String, String>> microbatch) {
      List<String> batch = new ArrayList<>();
      for (ConsumerRecord<String, String> record : microbatch) {
        batch.add(record.key() + "=" + record.value());
      }
      batches.add(batch);
      messages.addAll(batch);
    }
  }

  private static Properties consumerProperties(String group) {
    Properties properties = new Properties();
    properties.put("bootstrap.servers", cluster.bootstrapServers());
    properties.put("group.id", group);
    properties.put("auto.offset.reset", "earliest");
    // Earliest offsets let the group read records produced before it subscribed. Without
    // auto-commit, only commits made by the library move the group's position, and readAgain
    // depends on that.
    properties.put("enable.auto.commit", "false");
    properties.put("key.deserializer", StringDeserializer.class.getName());
    properties.put("value.deserializer", StringDeserializer.class.getName());
    return properties;
  }

  private static void produce(String topic, String... values) {
    Properties properties = new Properties();
    properties.put("bootstrap.servers", cluster.bootstrapServers());
    // Closing the producer waits for the sends to finish, so the records exist before any consumer
    // starts.
    try (KafkaProducer<String, String> producer =
        new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
      for (int i = 0; i < values.length; i++) {
        producer.send(new ProducerRecord<>(topic, "k" + i, values[i]));
      }
    }
  }

  /**
   * Returns early with fewer elements if nothing arrives for 30 seconds, so a failing assertion
   * shows what did arrive.
   */
  private static List<String> take(BlockingQueue<String> queue, int count) throws InterruptedException {
    List<String> taken = new ArrayList<>();
    while (taken.size() < count) {
      String next = queue.poll(30, TimeUnit.SECONDS);
      if (next == null) {
        break;
      }
      taken.add(next);
    }
    return taken;
  }

  private ExecutorService pool;
  private BaseKafkaConsumer consumer;
  private final Collector collector = new Collector();

  @BeforeEach
  void newConsumer() {
    pool = Executors.newCachedThreadPool();
    // The empty braces make an anonymous subclass, standing in for the caller's own subclass.
    consumer = new BaseKafkaConsumer(new ExecutorCompletionService<>(pool)) { };
  }

  /** Shuts the consumers down; their tasks and the watcher thread must end. */
  private void shutdownAndWait() throws InterruptedException {
    // The consumer is shut down before the pool, so its tasks can end before the pool stops
    // accepting work.
    consumer.shutdown();
    pool.shutdown();
    assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
    boolean watching = true;
    // Checks for up to ten seconds (100 × 100 ms) whether any thread still has a BaseKafkaConsumer
    // frame on its stack.
    for (int i = 0; i < 100 && watching; i++) {
      Thread.sleep(100);
      watching = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
          .anyMatch(frame -> frame.getClassName().equals(BaseKafkaConsumer.class.getName()));
    }
    assertFalse(watching);
  }

  /** Counts what a new consumer of the group reads: the records left uncommitted. */
  private static int readAgain(String topic, String group) {
    // A new member of the same group starts from the committed offsets, so the count from one
    // 10-second poll is the number of uncommitted records.
    try (KafkaConsumer<String, String> again = new KafkaConsumer<>(consumerProperties(group))) {
      again.subscribe(List.of(topic));
      return again.poll(Duration.ofSeconds(10)).count();
    }
  }

  @Test
  void singleRecordConsumerProcessesEachRecordAndCommitsOnShutdown() throws Exception {
    produce("single", "a", "b", "c");
    // addProcessor without an interval selects the one-record-at-a-time mode.
    consumer.addProcessor(List.of("single"), collector, consumerProperties("single-group"));
    consumer.start();

    assertEquals(List.of("k0=a", "k1=b", "k2=c"), take(collector.messages, 3));
    shutdownAndWait();
    // Zero records left means that all three offsets were committed on shutdown.
    assertEquals(0, readAgain("single", "single-group"));
  }

  @Test
  void microbatchConsumerHandsOverBatchesBoundedByMaxPollRecords() throws Exception {
    produce("batched", "1", "2", "3", "4", "5");
    Properties properties = consumerProperties("batch-group");
    properties.put("max.poll.records", "2");
    // The last argument is the batch window of 300 ms.
    consumer.addProcessor(List.of("batched"), collector, properties, 300L);
    consumer.start();

    assertEquals(List.of("k0=1", "k1=2", "k2=3", "k3=4", "k4=5"), take(collector.messages, 5));
    // Five records with at most two per batch need at least ceil(5/2) = 3 batches.
    assertTrue(collector.batches.size() >= 3, collector.batches.toString());
    collector.batches.forEach(batch -> assertTrue(batch.size() <= 2, collector.batches.toString()));
    shutdownAndWait();
  }

  @Test
  void microbatchShutdownLeavesAnUnprocessedBatchUncommitted() throws Exception {
    produce("unfinished", "x", "y", "z");
    Properties properties = consumerProperties("unfinished-group");
    properties.put("max.poll.records", "2");
    // A window of 600,000 ms is ten minutes, far longer than the test runs.
    consumer.addProcessor(List.of("unfinished"), collector, properties, 600_000L);
    consumer.start();

    assertEquals(List.of("k0=x", "k1=y"), take(collector.messages, 2));
    // The next poll takes k2 into a batch that the ten-minute window keeps open.
    Thread.sleep(1000);
    shutdownAndWait();
    // x and y were committed; only z remains for the group.
    assertEquals(1, readAgain("unfinished", "unfinished-group"));
  }

  @Test
  void failingProcessorShutsEveryConsumerDown() throws Exception {
    produce("healthy", "fine");
    // One processor is subscribed to both topics, so a failure on one topic must also stop reading
    // the other.
    consumer.addProcessor(List.of("healthy", "failing"), collector, consumerProperties("failing-group"));
    consumer.start();
    assertEquals(List.of("k0=fine"), take(collector.messages, 1));

    produce("failing", "poison");
    // pool.shutdown does not interrupt running tasks, so the pool ends within 60 seconds only if
    // the poison failure has already stopped every consumer task.
    pool.shutdown();
    assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
  }
}

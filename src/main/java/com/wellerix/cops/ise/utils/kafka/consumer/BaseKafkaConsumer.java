/*
 * Runs Kafka consumers for registered topic lists. addProcessor stores a processor, consumer
 * properties and an optional microbatch interval for each topic list. start turns each topic of
 * each list into its own consumer task, and uses microbatching when an interval was given. Tasks
 * run on the completion service passed in. A watcher thread takes their results and shuts down
 * every consumer when one task returns false or fails, or once all have returned. Register
 * processors before calling start.
 */
package com.wellerix.cops.ise.utils.kafka.consumer;

import com.wellerix.cops.ise.utils.kafka.processor.RecordProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseKafkaConsumer {
  private static final Logger LOG = LoggerFactory.getLogger(BaseKafkaConsumer.class);

  private CompletionService<Boolean> completionService;

  public BaseKafkaConsumer(CompletionService<Boolean> kafkaConsumerCompletionService) {
    this.completionService = kafkaConsumerCompletionService;
  }


  /**
   * Keyed by the topic list itself, so registering an equal list again replaces its processor and
   * properties.
   */
  private Map<List<String>, RecordProcessor> topicsToProcessorsMap = new HashMap<>();
  private Map<List<String>, Properties> topicsToPropertiesMap = new HashMap<>();
  private Map<List<String>, Long> topicsToMicrobatchMap = new HashMap<>();

  private List<ConsumerThread> consumerThreads = new ArrayList<>();

  public void addProcessor(List<String> topics, RecordProcessor processor, Properties properties) {
    addProcessor(topics, processor, properties, null);
  }

  public void addProcessor(List<String> topics, RecordProcessor processor, Properties properties,
      Long microbatchMs) {
    topicsToProcessorsMap.put(topics, processor);
    topicsToPropertiesMap.put(topics, properties);
    // A null interval leaves any earlier microbatch entry for an equal list in place, and start
    // would still pick microbatching for it.
    if (microbatchMs != null) {
      topicsToMicrobatchMap.put(topics, microbatchMs);
    }
  }


  /**
   * Both callers and the watcher thread call this, hence synchronized; each wakeup ends that
   * task's poll loop, and the task then closes its own consumer.
   */
  public synchronized void shutdown() {
    for (ConsumerThread thread : consumerThreads) {
      try {
        LOG.info("Calling shutdown on ConsumerThread for topic: " + thread.getTopic());
        thread.shutdown();
      } catch (Exception e) {
        LOG.error("Error shutting down consumer thread", e);
      }
    }
    consumerThreads.clear();
  }


  public void start()
      throws Exception {

    // Each topic in a list gets its own thread and its own KafkaConsumer built from the list's
    // shared properties, so a list of two topics yields two tasks.
    for (List<String> topics : topicsToProcessorsMap.keySet()) {
      for (String topic : topics) {
        Long microbatchMs = topicsToMicrobatchMap.get(topics);
        if (microbatchMs == null) {
          LOG.info("Creating ConsumerThread for topic: " + topic);
          SingleRecordConsumerThread consumerThread = new SingleRecordConsumerThread(
              topicsToPropertiesMap.get(topics), topic, topicsToProcessorsMap.get(topics));
          consumerThreads.add(consumerThread);
        } else {
          LOG.info("Creating MicrobatchConsumerThread for topic: " + topic);
          MicrobatchConsumerThread consumerThread = new MicrobatchConsumerThread(
              topicsToPropertiesMap.get(topics), topic, topicsToProcessorsMap.get(topics),
              microbatchMs);
          consumerThreads.add(consumerThread);
        }
      }
    }

    for (ConsumerThread consumerThread : consumerThreads) {
      completionService.submit(consumerThread);
    }


    // Watcher: shuts down all consumers once any consumer task returns false or fails, and ends
    // when every task has returned.
    final int tasks = consumerThreads.size();
    new Thread(() -> {
      Future<Boolean> result;
      try {
        // Counting takes up to the number submitted lets the loop end after every task has
        // returned true.
        for (int done = 0; done < tasks; done++) {
          result = completionService.take();
          if (!result.get()) {
            LOG.error("Consumer thread died unexpectedly, shutting down application.");
            break;
          }
        }
      } catch (InterruptedException | ExecutionException e) {
        LOG.error("Exception while waiting for tasks to complete.", e);
      }

      shutdown();
      LOG.info("Exiting watcher thread.");
    }).start();

  }


}

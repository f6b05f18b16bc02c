/*
 * Collects records from its subscribed topics into batches bounded by time and size, and hands
 * each batch to the processor in one call before committing offsets asynchronously. It returns
 * true when woken up and false on any other exception, and the watcher uses that result to stop
 * all consumers.
 */
package com.wellerix.cops.ise.utils.kafka.consumer;

import com.wellerix.cops.ise.utils.kafka.processor.RecordProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrobatchConsumerThread<KEY, VALUE> extends ConsumerThread<KEY, VALUE> {
  private static final Logger LOG = LoggerFactory.getLogger(MicrobatchConsumerThread.class);


  private RecordProcessor<KEY, VALUE> processor;
  private long microbatchMs;
  private int maxPollRecords;

  public MicrobatchConsumerThread(Properties properties, String topic, RecordProcessor<KEY, VALUE> processor, long microbatchMs) {
    this(properties, Collections.singletonList(topic), processor, microbatchMs);
  }

  public MicrobatchConsumerThread(Properties properties, List<String> topics, RecordProcessor<KEY, VALUE> processor, long microbatchMs) {
   super(properties, topics);
   this.processor = processor;
   this.microbatchMs = microbatchMs;
   // Read from the consumer properties so the batch cap matches the poll limit; with no setting
   // the cap is Integer.MAX_VALUE and only time ends a batch.
   maxPollRecords = Integer.valueOf(properties.getProperty("max.poll.records", Integer.toString(Integer.MAX_VALUE)));
   LOG.info("Setting microbatch max.poll.records=" + maxPollRecords);
  }

  @Override
  public Boolean call () {
    boolean isSuccess = true;
    List<ConsumerRecord<KEY, VALUE>> events = new ArrayList<>();

    try {
      long batchEndTime = System.currentTimeMillis() + microbatchMs;
      while (true) {
        // A batch ends when microbatchMs has passed or the cap is reached, but each poll's records
        // are all added, so a batch can exceed the cap; with microbatchMs 1000, polls of up to 500
        // ms repeat until one second has elapsed.
        while (System.currentTimeMillis() < batchEndTime && events.size()  < maxPollRecords) {
          ConsumerRecords<KEY, VALUE> records = consumer.poll(microbatchMs/2);
          for (ConsumerRecord<KEY, VALUE> record : records) {
            events.add(record);
          }
        }
        // An empty batch skips processing and the commit; events is cleared only after the
        // processor returns, so a throw leaves it non-empty and the finally block skips the
        // commit.
        if (events.size() > 0) {
          processor.processMicrobatchRecords(events);
          LOG.info("Finished processing " + events.size() + " records on topic: " + topics);
          events.clear();
          consumer.commitAsync((offset, exception) -> {
            if (exception != null) {
              LOG.error("Commit failed for offsets: " + offset, exception);
            }
          });
        }
        // The next window starts after processing, so time spent processing does not shorten it.
        batchEndTime = System.currentTimeMillis() + microbatchMs;
      }
    } catch (WakeupException e) {
      LOG.warn("Wake up called on consumer for topic: " + this.getTopic() + ", closing consumer.");
    } catch (Exception e) {
      isSuccess = false;
      LOG.error("Unexpected Exception", e);
    } finally {
      try {
        // Records of a batch still collecting are not committed, so they are read again when the
        // caller's properties turn enable.auto.commit off (close() would commit them otherwise).
        if (isSuccess && events.isEmpty()) {
          LOG.info("Doing final commitSync() on consumer for topic: " + this.getTopic());
          consumer.commitSync();
        }
      } catch (Exception e) {
        LOG.error("Exception committing kafka offest.", e);
      } finally {
        consumer.close();
      }
    }

    LOG.info("Returning " + isSuccess + " from consumer thread.");
    return isSuccess;
  }


  @Override
  public void shutdown() {
    try {
      consumer.wakeup();
    } catch (Exception e) {
      LOG.error("Unexpected exception while waking up consumer.", e);
    }
  }
}

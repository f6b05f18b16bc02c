/*
 * Passes each polled record to the processor one at a time and commits offsets asynchronously
 * after each poll. On wakeup it commits synchronously and closes the consumer. On any other
 * exception it closes without committing and returns false.
 */
package com.wellerix.cops.ise.utils.kafka.consumer;

import com.wellerix.cops.ise.utils.kafka.processor.RecordProcessor;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleRecordConsumerThread<KEY, VALUE> extends ConsumerThread<KEY, VALUE> {
  private static final Logger LOG = LoggerFactory.getLogger(SingleRecordConsumerThread.class);

  private RecordProcessor<KEY, VALUE> processor;

  public SingleRecordConsumerThread(Properties properties, String topic, RecordProcessor<KEY, VALUE> processor) {
    super(properties, topic);
    this.processor = processor;
  }

  public SingleRecordConsumerThread(Properties properties, List<String> topics, RecordProcessor<KEY, VALUE> processor) {
    super(properties, topics);
    this.processor = processor;
  }

  @Override
  public Boolean call () {
    boolean isSuccess = true;

    try {
      while (true) {
        // Blocks until records arrive or shutdown's wakeup makes poll throw WakeupException, which
        // ends the loop.
        ConsumerRecords<KEY, VALUE> records = consumer.poll(Long.MAX_VALUE);
        for (ConsumerRecord<KEY, VALUE> record : records) {
          processor.processMessage(record.key(), record.value());
        }
        LOG.info("Finished processing " + records.count() + " records on topic: " + topics);
        // The commit covers this poll's offsets only after all its records were processed; a
        // failed commit is only logged and the loop continues.
        consumer.commitAsync((offset, exception) -> {
          if (exception != null) {
            LOG.error("Commit failed for offsets: " + offset, exception);
          }
        });
      }
    } catch (WakeupException e) {
      LOG.warn("Wake up called on consumer for topic: " + this.getTopic() + ", closing consumer.");
    } catch (Exception e) {
      // A processor exception stops the whole task rather than skipping the record, and the false
      // result makes the watcher shut down every consumer.
      isSuccess = false;
      LOG.error("Unexpected Exception", e);
    } finally {
      try {
        // The loop never ends normally, so only a wakeup exit reaches here with isSuccess still
        // true.
        if (isSuccess) {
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

/*
 * Base for consumer tasks: the constructor builds a KafkaConsumer from the given properties and
 * subscribes it to the topics, and subclasses supply call, which the completion service runs.
 */
package com.wellerix.cops.ise.utils.kafka.consumer;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsumerThread<KEY, VALUE> implements Callable<Boolean> {
  private static final Logger LOG = LoggerFactory.getLogger(ConsumerThread.class);



  protected KafkaConsumer<KEY, VALUE> consumer;
  protected List<String> topics;

  protected ConsumerThread( final Properties properties, final String topic) {
    this(properties, Collections.singletonList(topic));
  }

  protected ConsumerThread( final Properties properties, final List<String> topics) {
    this.consumer = new KafkaConsumer<>(properties);
    consumer.subscribe(topics);
    this.topics = topics;
  }

  /**
   * wakeup is the KafkaConsumer call meant for use from another thread; it makes a blocked or next
   * poll throw WakeupException.
   */
  public void shutdown() {
    try {
      consumer.wakeup();
    } catch (Exception e) {
      LOG.error("Unexpected exception while waking up consumer.", e);
    }
  }

  public List<String> getTopic() {
    return this.topics;
  }

}

/*
 * Contract for handling Kafka data one key and value at a time or as a list of records.
 */
package com.wellerix.cops.ise.utils.kafka.processor;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface RecordProcessor<KEY, VALUE> {
    void processMessage(KEY k, VALUE v);
    void processMicrobatchRecords(List<ConsumerRecord<KEY,VALUE>> microbatch);
}

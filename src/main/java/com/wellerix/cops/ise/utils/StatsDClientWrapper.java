/*
 * Wraps a non-blocking StatsD client so metric, event and service-check calls take tags as a map,
 * turned into "key:value" strings. If the client cannot be built, the wrapper keeps a null client
 * and every call does nothing, so a failure to collect stats never reaches the caller. stop shuts
 * the client down.
 */
package com.wellerix.cops.ise.utils;

import com.timgroup.statsd.Event;
import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.ServiceCheck;
import com.timgroup.statsd.StatsDClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsDClientWrapper {
  private static final String[] EMPTY_ARRAY = new String[0];
  private static final Logger LOG = LoggerFactory.getLogger(StatsDClientWrapper.class);

  /**
   * Null after a failed construction, which is why each method checks it first.
   */
  private NonBlockingStatsDClient statsd;

  public StatsDClientWrapper(final String prefix,
                             final String hostname,
                             final int port,
                             final Map<String, String> tags) {
    LOG.info("Initializing NonBlockingStatsDClient at " + hostname + ":" + port + " with prefix '" + prefix + "'");
    try {
      // Tags given here are constant tags that the client adds to every metric, on top of the tags
      // passed with each call.
      statsd = new NonBlockingStatsDClient(prefix, hostname, port, tagMapToArray(tags));
    } catch (final StatsDClientException e) {
      LOG.error("Exception when opening statsd client.  Will not affect running processes, but stats will" +
              " not be collected.", e);
      statsd = null;
    }
  }

  public void count(final String aspect, final int count, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.count(aspect, count, tagMapToArray(tags));
    }
  }

  public void incrementCounter(final String aspect, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.incrementCounter(aspect, tagMapToArray(tags));
    }
  }

  public void decrementCounter(final String aspect, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.decrementCounter(aspect, tagMapToArray(tags));
    }
  }

  /**
   * timeInMs is in milliseconds.
   */
  public void time(final String aspect, final long timeInMs, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.time(aspect, timeInMs, tagMapToArray(tags));
    }
  }

  public void gauge(final String aspect, final double value, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.gauge(aspect, value, tagMapToArray(tags));
    }
  }

  public void histogram(final String aspect, final double value, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.histogram(aspect, value, tagMapToArray(tags));
    }
  }

  public void event(final Event event, final Map<String, String> tags) {
    if (statsd != null) {
      statsd.recordEvent(event, tagMapToArray(tags));
    }
  }

  /**
   * There is no tags parameter, so any tags must already be set on the service check itself.
   */
  public void serviceCheck(final ServiceCheck serviceCheck) {
    if (statsd != null) {
      statsd.serviceCheck(serviceCheck);
    }
  }

  /**
   * statsd stays non-null after stop, so later calls still go to the stopped client.
   */
  public void stop() {
    if (statsd != null) {
      statsd.stop();
    }
  }

  /**
   * A null map gives no tags, and each entry becomes "key:value" in the map's iteration order, so
   * {env=prod} gives ["env:prod"] and a null value gives "key:null". For an empty map, toArray
   * returns the shared EMPTY_ARRAY itself, because it already has the right size.
   */
  public static String[] tagMapToArray(final Map<String, String> tags) {
    if (tags == null) {
      return EMPTY_ARRAY;
    }

    final List<String> tagList = new ArrayList<>();
    for (final String key : tags.keySet()) {
      tagList.add(key + ':' + tags.get(key));
    }
    return tagList.toArray(EMPTY_ARRAY);
  }

}

/*
 * Wraps a pooled Redis client so callers use string, list, set and hash commands under a fixed key
 * prefix. The constructor builds either a direct pool on the first host whose address parses, or a
 * Sentinel pool when a master name is given. Each command borrows a connection, prefixes the key
 * with the prefix and '_', and returns the connection to the pool when done. Connection failures
 * are logged and reported as a null result instead of being thrown, so callers must read null as
 * "no answer". close releases the pool.
 */
package com.wellerix.cops.ise.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.util.Pool;

public class JedisWrapper {
  private static final Logger LOG = LoggerFactory.getLogger(JedisWrapper.class);
  /**
   * Upper bound on connections lent out by the pool at the same time.
   */
  public static final int JEDIS_POOL_MAX_TOTAL = 64;
  private static final char KEY_SEPARATOR = '_';

  /**
   * Set only by the constructor and shared by every command method.
   */
  private Pool<Jedis> jedisPool;

  private String prefix;

  /**
   * Passing a null master name selects the direct-pool branch.
   */
  public JedisWrapper(final Set<String> hosts,
                      final String prefix,
                      final String password) {
    this(hosts, prefix, password, null);
  }

  public JedisWrapper(final Set<String> hosts,
                      final String prefix,
                      final String password,
                      final String masterName) {
    this.prefix = prefix;
    if (jedisPool == null) {
      synchronized (this) {
        if (jedisPool == null) {
          final JedisPoolConfig jedisConfig = new JedisPoolConfig();
          jedisConfig.setMaxTotal(JEDIS_POOL_MAX_TOTAL);
          // Connections are validated both when lent and when handed back, so a broken connection
          // is not reused.
          jedisConfig.setTestOnBorrow(true);
          jedisConfig.setTestOnReturn(true);

          if (masterName == null) {
            // Hosts are tried in the set's iteration order; only a URI parse failure moves on to
            // the next host, and the first pool built ends the loop.
            for (final String host : hosts) {
              try {
                LOG.info("Initializing JedisPool at " + host + " with all keys prefixed with: " + prefix);
                final URI uri = new URI("http://" + host);
                // A null, empty or whitespace-only password selects the unauthenticated pool;
                // otherwise host, port, a 5000 ms timeout and the password are used.
                jedisPool = (password == null || password.trim().length() == 0) ?
                    new JedisPool(jedisConfig, uri) :
                    new JedisPool(jedisConfig, uri.getHost(), uri.getPort(), 5000, password);
                break;
              } catch (final URISyntaxException e) {
                LOG.error("Error connecting to Redis at " + host, e);
              }
            }
          } else {
            LOG.info("Initializing JedisSentinelPool at " + hosts + " with all keys prefixed with: " + prefix);
            // Here hosts are Sentinel addresses and masterName picks the monitored master; the
            // same blank-password rule and 5000 ms timeout apply.
            jedisPool = (password == null || password.trim().length() == 0) ?
                new JedisSentinelPool(masterName, hosts, jedisConfig, 5000) :
                new JedisSentinelPool(masterName, hosts, jedisConfig, 5000, password);
          }
        }
      }
    }
    // Reached with a null pool when hosts is empty or every host failed URI parsing.
    if (jedisPool == null) {
      throw new IllegalArgumentException("Cannot initialize Jedis on any of the hosts provided.");
    }
  }

  /**
   * Returns null both for a missing key and for a connection failure.
   */
  public String get(final String key) {
    String value = null;
    // Closing the borrowed Jedis in try-with-resources returns it to the pool; every command
    // method below follows this pattern.
    try (final Jedis jedis = jedisPool.getResource()) {
      value = jedis.get(formatKey(key));
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue when getting.", jce);
    }
    return value;
  }

  public Long del(final String key) {
    Long value = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      value = jedis.del(formatKey(key));
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue when deleting.", jce);
    }
    return value;
  }

  public String set(final String key, final String value) {
    String result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      result = jedis.set(formatKey(key), value);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue when setting.", jce);
    }
    return result;
  }

  public String setex(final String key, final String value, final int expirationInSec) {
    String result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      // Jedis takes the expiry in seconds before the value, the reverse of this method's parameter
      // order.
      result = jedis.setex(formatKey(key), expirationInSec, value);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue when setting.", jce);
    }
    return result;
  }

  /**
   * As in Redis LRANGE, i and j are inclusive and negative indexes count from the tail, so 0 and
   * -1 return the whole list.
   */
  public Collection<? extends String> lrange(String key, int i, int j) {
    Collection<? extends String> result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      result = jedis.lrange(formatKey(key), i, j);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue on lrange.", jce);
    }
    return result;
  }

  public Long lpush(String key, String... values) {
    Long result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      result = jedis.lpush(formatKey(key), values);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue on lpush.", jce);
    }
    return result;
  }

  /**
   * index is the Redis LREM count: a positive value removes that many matches from the head, a
   * negative one removes from the tail, and 0 removes all matches.
   */
  public Long lrem(String key, int index, String value) {
    Long result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      result = jedis.lrem(formatKey(key), index, value);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue on lrem.", jce);
    }
    return result;
  }

  public Long sadd(final String key, final String... values) {
    Long res = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      res = jedis.sadd(formatKey(key), values);
    } catch (final JedisConnectionException e) {
      LOG.error("Jedis issue on sadd.", e);
    }
    return res;
  }

  public Long srem(final String key, final String... values) {
    Long res = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      res = jedis.srem(formatKey(key), values);
    } catch (final JedisConnectionException e) {
      LOG.error("Jedis issue on sadd.", e);
    }
    return res;
  }

  public Set<String> smembers(final String key) {
    Set<String> res = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      res = jedis.smembers(formatKey(key));
    } catch (final JedisConnectionException e) {
      LOG.error("Jedis issue on sadd.", e);
    }
    return res;
  }

  /**
   * A null result marks a connection failure, distinct from false for non-membership.
   */
  public Boolean sismember(final String key, final String value) {
    Boolean res = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      res = jedis.sismember(formatKey(key), value);
    } catch (final JedisConnectionException e) {
      LOG.error("Jedis issue on sadd.", e);
    }
    return res;
  }

  /**
   * Start with cursor "0" and repeat with the returned cursor until it is "0" again; limit is only
   * a hint, and match "*" keeps every field.
   */
  public ScanResult<Map.Entry<String, String>> hscan(final String key, final String cursor, final int limit) {
    final ScanParams scanParams = new ScanParams();
    scanParams.match("*");
    scanParams.count(limit);
    ScanResult<Map.Entry<String, String>> result = null;
    try (final Jedis jedis = jedisPool.getResource()) {
      result = jedis.hscan(formatKey(key), cursor, scanParams);
    } catch (final JedisConnectionException jce) {
      LOG.error("Jedis issue on hscan.", jce);
    }
    return result;
  }

  public void close() {
    if (jedisPool != null) {
      jedisPool.close();
    }
  }

  /**
   * For example, prefix "app" and key "user" give "app_user", and a null prefix gives "null_user".
   */
  private String formatKey(final String key) {
    return prefix + KEY_SEPARATOR + key;
  }
}

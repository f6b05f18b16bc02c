/*
 * Wraps one ZooKeeper client used for leader election: creating nodes, checking that they exist
 * and listing children. Each method turns KeeperException and InterruptedException into
 * IllegalStateException, so callers only see unchecked failures. The session watcher only logs
 * events, so a watch set through exists gets no handling beyond that log line.
 */
package com.wellerix.cops.ise.utils.leader;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperService {

  private ZooKeeper leaderSelectionZooKeeper;


  private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperService.class);

  public ZooKeeperService(final String zkServers, final Integer zkTimeoutMs) throws IOException {
    leaderSelectionZooKeeper = new ZooKeeper(zkServers, zkTimeoutMs, new Watcher() {
      @Override
      public void process(WatchedEvent event) {
        LOG.info("Event received: " + event);
      }});
  }

  public String createNode(String node, boolean watch, boolean ephemeral){
    String createdNodePath = null;
    try {
      Stat nodeStat = leaderSelectionZooKeeper.exists(node, watch);

      if (nodeStat == null) {
        // Ephemeral requests use EPHEMERAL_SEQUENTIAL, so the returned path has a counter appended
        // and differs from the requested one, and the node vanishes when this session ends. All
        // other requests are created PERSISTENT.
        createdNodePath = leaderSelectionZooKeeper.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, ephemeral?CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.PERSISTENT);
      }
      else{
        // An existing node is reused, and its requested path is returned unchanged.
        createdNodePath = node;
      }

    } catch (KeeperException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return createdNodePath;
  }

  public boolean watchNode(String node, boolean watch){
    boolean watched = false;
    try {
      // With watch true this leaves a one-shot watch that is delivered to the logging session
      // watcher.
      Stat nodeStat = leaderSelectionZooKeeper.exists(node, watch);
      if (nodeStat != null) {
        watched = true;
      }
      return watched;
    }
    catch (KeeperException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  public List<String> getChildren(String node, boolean watch){
    List<String> childNodes = null;
    try {
      childNodes = leaderSelectionZooKeeper.getChildren(node, watch);
    }
    catch (KeeperException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return childNodes;
  }

}

package com.wellerix.cops.ise.utils.leader;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class to facilitate leader selection.  Caller should register one or more "root"
 * znodes and then check which node represents the leader for that registered "root".
 * "Roots" are just ZooKeeper node paths, but this class allows one instance of the application
 * to be a leader in one root, and be a follower in another root.
 */
public class LeaderSelectionService {
  private static final Logger LOG = LoggerFactory.getLogger(LeaderSelectionService.class);

  private ZooKeeperService zooKeeperService;

  public LeaderSelectionService(String zkServers, Integer zkTimeoutMs) throws IOException {
    zooKeeperService = new ZooKeeperService(zkServers, zkTimeoutMs);
  }

  /**
   * Holds one ProcessNode per registered root path. A root registered twice keeps its first node
   * and only logs an error.
   */
  private ConcurrentHashMap<String, ProcessNode> nodes = new ConcurrentHashMap<>();

  public void registerNode(String rootNode){
    if(nodes.get(rootNode) != null){
      LOG.error("Attempt to register a node more than once with rootNode: " + rootNode);
    }
    else{
      LOG.info("Registering node with rootNode: " + rootNode);
      // The ZooKeeper node is created before the map entry is added, so a failed creation throws
      // and leaves the root unregistered.
      ProcessNode node = new ProcessNode(rootNode, zooKeeperService);
      node.createZooKeeperNode();
      nodes.put(rootNode, node);
    }
  }

  /**
   * Returns false for a root that was never registered, rather than throwing.
   */
  public boolean amITheLeader(String rootNode){
    ProcessNode node = nodes.get(rootNode);
    if(node != null){
      return node.amITheLeader();
    }
    else{
      LOG.error("Process node does not exist for rootNode: " + rootNode);
    }
    return false;
  }
}

/*
 * Runs leader election for one root path through a shared ZooKeeperService. createZooKeeperNode
 * must run first: it makes sure the persistent root exists, then adds an ephemeral sequential
 * child and keeps that child's path. amITheLeader lists and sorts the root's children and returns
 * true only when this child sorts first.
 */
package com.wellerix.cops.ise.utils.leader;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to facilitate leader election using ZooKeeper ephemeral sequential nodes.
 */
public class ProcessNode{

  private static final Logger LOG = LoggerFactory.getLogger(ProcessNode.class);

  private final String rootNode;
  private static final String PROCESS_NODE_PREFIX = "/p_";

  private final ZooKeeperService zooKeeperService;

  /**
   * Full path of this process's sequential child; it is set only by createZooKeeperNode, which
   * must run before amITheLeader.
   */
  private String processNodePath;

  public ProcessNode(String rootNode, ZooKeeperService zookeeperService) {
    this.rootNode = rootNode;
    this.zooKeeperService = zookeeperService;
  }

  public boolean amITheLeader() {
    List<String> childNodePaths = zooKeeperService.getChildren(rootNode, false);

    Collections.sort(childNodePaths);

    // Children come back as bare names, so only the last segment of the stored path is looked up:
    // /root/p_0000000003 becomes p_0000000003. Index -1 (child gone) also yields false.
    int index = childNodePaths.indexOf(processNodePath.substring(processNodePath.lastIndexOf('/') + 1));
    if (index == 0) {
      LOG.info("This process is the leader.");
      return true;
    } else {
      return false;
    }
  }

  public void createZooKeeperNode() {
    String rootNodePath = this.zooKeeperService.createNode(rootNode, false, false);
    if(rootNodePath != null) {
      this.processNodePath = this.zooKeeperService.createNode(rootNodePath + PROCESS_NODE_PREFIX, false, true);
      if(this.processNodePath != null) {
        LOG.info("Process node created with path: " + this.processNodePath);
        this.zooKeeperService.watchNode(rootNode, true);
      }
      else{
        throw new IllegalStateException("Unable to create/access process node with path: " + rootNode);
      }
    }
    else{
      throw new IllegalStateException("Unable to create/access leader election root node with path: " + rootNode);
    }
  }
}

/*
 * Opens a ZooKeeper connection through CloudSolrServer when constructed. getSolrUrl then reads the
 * current live node set from cluster state on each call. shutdown closes the client and nulls it,
 * after which getSolrUrl throws instead of returning a URL.
 */
package com.wellerix.cops.ise.utils.solr;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Picks a random live Solr node from ZooKeeper and returns its plain HTTP base URL
public class SolrServerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SolrServerUtil.class);
    private static final String HTTP = "http://";

    private CloudSolrServer cloudSolrServer;

    public SolrServerUtil(String zkServers) {
        cloudSolrServer = new CloudSolrServer(zkServers);
        cloudSolrServer.connect();
    }


    public void shutdown() {
        if (cloudSolrServer != null) {
            cloudSolrServer.shutdown();
            // Nulling the client makes repeated shutdown calls harmless and marks the shut-down
            // state that getSolrUrl checks.
            cloudSolrServer = null;
        }
    }

    public String getSolrUrl() {
        if (cloudSolrServer != null) {
            List<String> liveNodes = new ArrayList<>(cloudSolrServer.getZkStateReader().getClusterState().getLiveNodes());
            if (liveNodes.size() > 0) {
                // Math.random is below 1, so the index stays within 0 to size minus 1.
                String randomURL = liveNodes.get((int)(Math.random() * liveNodes.size()));
                return HTTP + randomURL.replaceAll("_", "/");
            }

            // Returned when the cluster reports no live nodes.
            return null;
        } else {
            throw new RuntimeException("The CloudSolrServer has already been shutdown.");
        }
    }

}

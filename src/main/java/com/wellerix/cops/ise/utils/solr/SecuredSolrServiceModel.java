/*
 * Holds the ZooKeeper connection string, keytab path and Kerberos principal. SecuredSolrService
 * reads all three in its constructor, and re-reads the keytab and principal whenever it rebuilds
 * its template on retry. So setter changes to those two made after construction take effect at the
 * next rebuild.
 */
package com.wellerix.cops.ise.utils.solr;

public class SecuredSolrServiceModel {

    private String zooKeeperURL;
    private String keytabLocation;
    private String kerberosPrincipal;


    public SecuredSolrServiceModel(String zooKeeperURL, String keytabLocation, String kerberosPrincipal) {
        this.zooKeeperURL = zooKeeperURL;
        this.keytabLocation = keytabLocation;
        this.kerberosPrincipal = kerberosPrincipal;
    }

    public String getZooKeeperURL() {
        return zooKeeperURL;
    }

    public void setZooKeeperURL(String zooKeeperURL) {
        this.zooKeeperURL = zooKeeperURL;
    }

    public String getKeytabLocation() {
        return keytabLocation;
    }

    public void setKeytabLocation(String keytabLocation) {
        this.keytabLocation = keytabLocation;
    }

    public String getKerberosPrincipal() {
        return kerberosPrincipal;
    }

    public void setKerberosPrincipal(String kerberosPrincipal) {
        this.kerberosPrincipal = kerberosPrincipal;
    }
}

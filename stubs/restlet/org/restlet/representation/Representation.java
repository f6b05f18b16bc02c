/*
 * Stand-in for the Restlet class of that name, on the test class path only: Restlet is not served
 * by the package registries, and solr-core needs these classes to load its cores. Only the members
 * the in-process Solr node reaches are here.
 */
package org.restlet.representation;

public abstract class Representation {
}

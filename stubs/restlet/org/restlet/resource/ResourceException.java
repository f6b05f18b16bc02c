/*
 * Stand-in for the Restlet class of that name, on the test class path only: Restlet is not served
 * by the package registries, and solr-core needs these classes to load its cores. Only the members
 * the in-process Solr node reaches are here.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

    public ResourceException(Status status) {
        this(status, status.toString(), null);
    }

    public ResourceException(Status status, String description) {
        this(status, description, null);
    }

    public ResourceException(Status status, String description, Throwable cause) {
        super(description, cause);
    }

    public ResourceException(Throwable cause) {
        this(Status.SERVER_ERROR_INTERNAL, String.valueOf(cause), cause);
    }
}

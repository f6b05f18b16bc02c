/*
 * Stand-in for the Restlet class of that name, on the test class path only: Restlet is not served
 * by the package registries, and solr-core needs these classes to load its cores. Only the members
 * the in-process Solr node reaches are here.
 */
package org.restlet.data;

public final class Status {

    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);
    public static final Status SERVER_ERROR_INTERNAL = new Status(500);
    public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501);

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    public static Status valueOf(int code) {
        return new Status(code);
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }
}

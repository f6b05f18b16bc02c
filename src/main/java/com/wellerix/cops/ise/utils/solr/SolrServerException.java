/*
 * A checked exception that carries an error code and message for Solr failures. The code defaults
 * to "500" whenever a constructor is not given one.
 */
package com.wellerix.cops.ise.utils.solr;

public class SolrServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorMessage;
    private static final String DEFAULT_CODE = "500";

    public SolrServerException(String message) {
        this(DEFAULT_CODE, message);
    }

    public SolrServerException (String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * errorMessage stays null here, so getErrorMessage returns null even though getMessage returns
     * the fixed text.
     */
    public SolrServerException (Throwable throwable) {
        super("Unexpected error has occured from Solr: ", throwable);
        this.errorCode = DEFAULT_CODE;
    }

    public SolrServerException (String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        this.errorMessage = errorMessage;
        this.errorCode = DEFAULT_CODE;
    }

    public SolrServerException (String errorCode, String message, Throwable throwable) {
        super(message, throwable);
        this.errorCode = errorCode;
        this.errorMessage = message;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}

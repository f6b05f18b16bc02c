/*
 * Runs Solr queries over HTTP with Kerberos authentication and returns the raw JSON response body.
 * query builds a request URI against a randomly chosen live node supplied by SolrServerUtil, then
 * executeGet sends it through a KerberosRestTemplate. If the send fails with a
 * RestClientException, the template is rebuilt from the model and the request is retried once per
 * thread. Other failures are wrapped in SolrServerException. shutdown releases the
 * ZooKeeper-backed node lookup, after which queries can no longer build URLs.
 */
package com.wellerix.cops.ise.utils.solr;

import com.jayway.jsonpath.JsonPath;

import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.security.kerberos.client.KerberosRestTemplate;
import org.springframework.web.client.RestClientException;

public class SecuredSolrService {

    private SecuredSolrServiceModel model;
    private SolrServerUtil solrServerUtil;
    /**
     * Marked volatile because executeGet swaps in a new template on retry while other threads may
     * be reading it.
     */
    private volatile KerberosRestTemplate kerberosRestTemplate;
    /**
     * Per-thread retry marker, where null means the current call is a first attempt.
     */
    private ThreadLocal<String> retry = new ThreadLocal<>();

    private static final Logger LOG = LoggerFactory.getLogger(SecuredSolrService.class);

    public SecuredSolrService (SecuredSolrServiceModel model) {
        this.solrServerUtil = new SolrServerUtil(model.getZooKeeperURL());
        this.model = model;
        this.kerberosRestTemplate = createKerberosRestTemplate(model);
    }

    private KerberosRestTemplate createKerberosRestTemplate(SecuredSolrServiceModel model) {
        KerberosRestTemplate newKerberosRestTemplate = new KerberosRestTemplate(model.getKeytabLocation(), model.getKerberosPrincipal());
        // Inserted at index 0 so this UTF-8 string converter is consulted before the template's
        // default converters when reading String bodies.
        newKerberosRestTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));
        return newKerberosRestTemplate;
    }

    public String query(String collection, SolrQueryParams params, String requestHandler) throws SolrServerException {
        try {
            // With a null requestHandler the path ends in the default handler, e.g. collection
            // "docs" gives base + "/docs/select".
            URIBuilder builder = new URIBuilder(this.solrServerUtil.getSolrUrl() + "/" + collection + "/" + (requestHandler != null ? requestHandler : "select"));
            // Null fields fall back to an empty fq, 10 rows and start 0. wt=json matters because
            // handleErrors reads the error body with JsonPath.
            builder.addParameter("q", params.getQuery()).addParameter("fq", params.getFilterQuery() != null ? params.getFilterQuery() : "")
                    .addParameter("rows", params.getRows() != null ? params.getRows().toString() : "10")
                    .addParameter("start", params.getStart() != null ? params.getStart().toString() : "0")
                    .addParameter("wt", "json").addParameter("indent", "true")
                    .addParameter("facet", "true")
                    ;
            if (params.getSort() != null) {
                builder.addParameter("sort", params.getSort());
            }

            return executeGet(collection, params, requestHandler, builder);
        } catch (URISyntaxException e) {
            LOG.info("Unable to build Solr URI:", e);
            throw new SolrServerException("Unable to build URI: ", e);
        }
    }

    private String executeGet(String collection, SolrQueryParams params, String requestHandler, URIBuilder builder) throws SolrServerException {
        try {
            // The URI is built again on each attempt, so a retry reuses the same parameters but
            // possibly a different template.
            ResponseEntity<String> response = this.kerberosRestTemplate.getForEntity(builder.build(), String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                // The exception thrown here is caught by the catch below and, not being a
                // RestClientException, is wrapped as the cause of a generic SolrServerException
                // with code "500".
                throw handleErrors(response);
            }

            return response.getBody();
        } catch (Exception e) {
            // on a RestClientException, rebuild the Kerberos template and retry the get once
            if (e instanceof RestClientException && retry.get() == null) {
                // Set before the recursive call so a failure in the nested attempt falls through
                // to wrapping instead of retrying again.
                retry.set("Initiating retry");
                this.kerberosRestTemplate = createKerberosRestTemplate(this.model);
                return executeGet(collection, params, requestHandler, builder);
            }
            LOG.info("Unable to execute get on Solr: ", e);
            throw new SolrServerException(e);
        } finally {
           // Cleared on every exit, including after the nested attempt, so the next query on this
           // thread gets its own retry.
           retry.remove();
        }
    }


    /**
     * A 401 gets a fixed message. Any other status uses its string form as the error code and
     * reads the message from the JSON path $.error.msg in the body.
     */
    private SolrServerException handleErrors(ResponseEntity<String> response) {
        if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            return new SolrServerException("Unable to authenticate with Solr server");
        }
        String error = JsonPath.parse(response.getBody()).read("$.error.msg");
        return new SolrServerException(response.getStatusCode().toString(), error);
    }

    /**
     * After this, getSolrUrl throws a RuntimeException, which query does not convert into a
     * SolrServerException.
     */
    public void shutdown() {
        LOG.info("Shutting down solr service....");
        this.solrServerUtil.shutdown();
    }
}

/*
 * Carries search settings for SecuredSolrService.query. Any field left null falls back to a
 * default there: an empty filter query, 10 rows, start 0, and no sort parameter. The constructors
 * take start before rows, and sort can only be set through the five-argument form.
 */
package com.wellerix.cops.ise.utils.solr;

public class SolrQueryParams {

    private String query;
    private String filterQuery;
    private Integer start;
    private Integer rows;
    private String sort;

    public SolrQueryParams(String query, String filterQuery, Integer start, Integer rows) {
        this.filterQuery = filterQuery;
        this.query = query;
        this.start = start;
        this.rows = rows;
    }

    public SolrQueryParams(String query, String filterQuery, Integer start, Integer rows, String sort) {
        this(query, filterQuery, start, rows);
        this.sort = sort;
    }

    public String getQuery() {
        return query;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    public Integer getRows() {
        return rows;
    }

    public Integer getStart() {
        return start;
    }

    public String getSort() {
        return sort;
    }

}

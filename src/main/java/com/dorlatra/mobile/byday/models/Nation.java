package com.dorlatra.mobile.byday.models;

/**
 * A nation of the market's reference data; code is its ISO 3166 two-letter code. Field names are
 * the database keys.
 */
public class Nation {
    private String node, title, code;

    public Nation() { }

    public String getNode() { return node; }

    public String getTitle() { return title; }

    public String getCode() { return code; }
}

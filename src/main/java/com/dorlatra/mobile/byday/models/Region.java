package com.dorlatra.mobile.byday.models;

/**
 * A region of a nation, from the market's reference data. Field names are the database keys.
 */
public class Region {
    private String node, title, nationNode;

    public Region() { }

    public String getNode() { return node; }

    public String getTitle() { return title; }

    public String getNationNode() { return nationNode; }
}

/*
 * Holds one job record, and every value is a String, including amounts and counts such as wage,
 * likes, shares and bids, so any arithmetic needs parsing first. The empty constructor is what
 * getValue(Job.class) uses when HomeActivity reads the jobs table. The full constructor sets all
 * nineteen fields. HomeActivity filters on status for "live" jobs and on uid for a user's own
 * posts.
 */
package com.dorlatra.mobile.byday.models;

/**
 * A casual job posted by a user, stored at jobs/<node>. Field names are the database keys.
 */
public class Job {
    private String node, uid, title, details, locate, regionNode, nationNode, image, status, duration,
            period, wage, currency, weight, likes, shares, bids, dated, died;

    /**
     * The database client needs this no-argument constructor to build a Job from a snapshot.
     */
    public Job() { }

    /**
     * Nineteen positional String parameters follow the field order. Swapping two adjacent ones,
     * such as wage and currency, compiles silently and stores the values under the wrong keys.
     */
    public Job(String node, String uid, String title, String details, String locate, String regionNode,
            String nationNode, String image, String status, String duration, String period, String wage,
            String currency, String weight, String likes, String shares, String bids, String dated,
            String died) {
        this.node = node;
        this.uid = uid;
        this.title = title;
        this.details = details;
        this.locate = locate;
        this.regionNode = regionNode;
        this.nationNode = nationNode;
        this.image = image;
        this.status = status;
        this.duration = duration;
        this.period = period;
        this.wage = wage;
        this.currency = currency;
        this.weight = weight;
        this.likes = likes;
        this.shares = shares;
        this.bids = bids;
        this.dated = dated;
        this.died = died;
    }

    public String getNode() { return node; }

    public String getUid() { return uid; }

    public String getTitle() { return title; }

    public String getDetails() { return details; }

    public String getLocate() { return locate; }

    public String getRegionNode() { return regionNode; }

    public String getNationNode() { return nationNode; }

    public String getImage() { return image; }

    /**
     * Compared against "live" by HomeActivity's jobs query, so only jobs holding exactly that
     * string appear on the home list.
     */
    public String getStatus() { return status; }

    public String getDuration() { return duration; }

    public String getPeriod() { return period; }

    public String getWage() { return wage; }

    public String getCurrency() { return currency; }

    public String getWeight() { return weight; }

    public String getLikes() { return likes; }

    public String getShares() { return shares; }

    public String getBids() { return bids; }

    public String getDated() { return dated; }

    public String getDied() { return died; }
}

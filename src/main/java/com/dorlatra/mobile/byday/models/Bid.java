/*
 * Data holder for one bid that the Firebase database maps to and from a node. The empty
 * constructor lets getValue build a Bid from a snapshot, and the full constructor sets every field
 * for a write.
 */
package com.dorlatra.mobile.byday.models;

/**
 * A bid on a job, stored at jobs-bids/<node>. Field names are the database keys.
 */
public class Bid {
    private String node, uid, jobNode, wage, dated, timed, status;

    public Bid() { }

    /**
     * The arguments are positional Strings, so swapping two of them, such as wage and status,
     * still compiles.
     */
    public Bid(String node, String uid, String jobNode, String wage, String dated, String timed,
            String status) {
        this.node = node;
        this.uid = uid;
        this.jobNode = jobNode;
        this.wage = wage;
        this.dated = dated;
        this.timed = timed;
        this.status = status;
    }

    public String getNode() { return node; }

    public String getUid() { return uid; }

    public String getJobNode() { return jobNode; }

    public String getWage() { return wage; }

    public String getStatus() { return status; }
}

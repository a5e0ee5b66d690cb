package com.dorlatra.mobile.byday.models;

/**
 * The keys a screen hands on to the next, stored at moves/<uid>. Field names are the database keys.
 */
public class Move {
    private String job, person, bid;

    public Move() { }

    public String getJob() { return job; }

    public String getPerson() { return person; }

    public String getBid() { return bid; }
}

package com.dorlatra.mobile.byday.models;

/**
 * A shared profile card, stored at people-cards/<uid>. Field names are the database keys.
 */
public class Card {
    private String uid;

    public Card() { }

    public Card(String uid) {
        this.uid = uid;
    }

    public String getUid() { return uid; }
}

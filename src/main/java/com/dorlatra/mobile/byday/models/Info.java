package com.dorlatra.mobile.byday.models;

/**
 * An info message in a user's list (uid); owner is who wrote it, the app or the user. Field names
 * are the database keys.
 */
public class Info {
    private String node, uid, owner, body, dated;

    public Info() { }

    public Info(String node, String uid, String owner, String body, String dated) {
        this.node = node;
        this.uid = uid;
        this.owner = owner;
        this.body = body;
        this.dated = dated;
    }

    public String getOwner() { return owner; }

    public String getBody() { return body; }

    public String getDated() { return dated; }
}

/*
 * Keeps one shared Firebase Realtime Database handle and one shared Firebase Storage handle as
 * static fields, each created lazily on its first request and then reused by every caller.
 * Instances also supply fixed names through simple getters and offer two helpers: a network check
 * and word capitalising. The database handle turns on disk persistence when it is created, so
 * getConn should be the first way the database is reached.
 */
package com.dorlatra.mobile.byday.configs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class DBConn {
    private static final String SYS_ID = "byday-market";
    private static final String TABLE_JOBS = "jobs";
    private static final String TABLE_BIDS = "jobs-bids";
    private static final String TABLE_STARS = "jobs-stars";
    private static final String TABLE_PHOTOS = "jobs-photos";
    private static final String TABLE_MOVES = "moves";
    private static final String TABLE_CARDS = "people-cards";
    private static final String TABLE_NATIONS = "nations";
    private static final String TABLE_REGIONS = "regions";
    private static final String TABLE_INFOS = "infos";
    private static final String TABLE_PEOPLE = "people";
    private static final String TABLE_SHOPS = "shops";
    private static final String DIR_MEDIA = "media";
    private static final String DIR_IMAGES = "images";
    private static final String DIR_PHOTOS = "photos";
    /**
     * Only isConnected reads this; the no-argument constructor leaves it null, so that check needs
     * the Context constructor.
     */
    private Context mContext;
    /**
     * Static, so every DBConn shares the same handle whichever constructor built it.
     */
    private static FirebaseDatabase dbInst;
    private static FirebaseStorage drInst;

    public DBConn() { }

    public DBConn(Context context) {
        this.mContext = context;
    }

    public static FirebaseDatabase getConn() {
        if (dbInst == null) {
            dbInst = FirebaseDatabase.getInstance();
            // Runs once, right after creation; Firebase only accepts this before the instance is
            // used for anything else.
            dbInst.setPersistenceEnabled(true);
        }
        return dbInst;
    }

    public static FirebaseStorage getStore() {
        if (drInst == null) {
            drInst = FirebaseStorage.getInstance();
        }
        return drInst;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns true as soon as any listed network is CONNECTED; a missing manager or array
            // gives false.
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null)
                for (int ni = 0; ni < netInfo.length; ni++)
                    if (netInfo[ni].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;
    }

    public String toProper(String str) {
        // Splits on single spaces, so "ana  maria" yields "ana", "", "maria".
        String[] parts = str.split(" ");
        StringBuilder proper = new StringBuilder();
        for(String part: parts) {
            // An empty word, as from two spaces in a row, is skipped.
            if (part.isEmpty()) {
                continue;
            }
            String name = part.substring(0, 1).toUpperCase() + part.substring(1);
            // Every word gets a trailing space, so "ana  maria" returns "Ana Maria " with a space
            // at the end.
            proper.append(name + " ");
        }
        return proper.toString();
    }

    public String idSys() { return SYS_ID; }

    /**
     * Each getter returns its constant unchanged.
     */
    public String tblMoves() { return TABLE_MOVES; }

    public String tblNations() { return TABLE_NATIONS; }

    public String tblRegions() { return TABLE_REGIONS; }

    public String tblPeople() { return TABLE_PEOPLE; }

    public String tblCards() { return TABLE_CARDS; }

    public String tblInfos() { return TABLE_INFOS; }

    public String tblJobs() { return TABLE_JOBS; }

    public String tblBids() { return TABLE_BIDS; }

    public String tblStars() { return TABLE_STARS; }

    public String tblPhotos() { return TABLE_PHOTOS; }

    public String dirMedia() { return DIR_MEDIA; }

    public String dirImages() { return DIR_IMAGES; }

    public String dirPhotos() { return DIR_PHOTOS; }

}

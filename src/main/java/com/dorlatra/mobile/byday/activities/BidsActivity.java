/*
 * Lists, live, every bid whose uid field equals the signed-in user. onCreate checks sign-in and
 * fetches the bids table name, then loadBids attaches a RecyclerView with BodesAdapter to a shared
 * list and subscribes to a query on that table. Each change on the server replaces the list
 * contents and refreshes the adapter. onDestroy detaches the subscription.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.BodesAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;

import java.util.ArrayList;
import java.util.List;

/**
 * bidList is shared with BodesAdapter. The listener changes its contents in place and then
 * notifies the adapter.
 */
public class BidsActivity extends AppCompatActivity {
    private String uid, tblBids;
    private DatabaseReference dbConn;

    private List<Bid> bidList;
    private RecyclerView recyclerView;
    private Query bidsQuery;
    /**
     * Kept together with bidsQuery so onDestroy can remove exactly this subscription.
     */
    private ValueEventListener bidsListener;
    private BodesAdapter bodesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // When signed out, the activity goes to registration and finishes without creating the
        // query or listener. onDestroy's null check covers that path.
        if (user == null) {
            // User is signed out
            startActivity(new Intent(BidsActivity.this, RegisterActivity.class));
            finish();
        } else {
            // User is signed in
            uid = user.getUid();

            // get database table nodes
            DBConn db = new DBConn();
            dbConn = DBConn.getConn().getReference();

            tblBids = db.tblBids();

            // get recycler view
            recyclerView = this.findViewById(R.id.recycler_view);

            // load bids
            loadBids();
        }
    }

    // method to ready list and load the user's bids
    private void loadBids() {
        // initialize variables
        bidList = new ArrayList<>();

        // assign
        bodesAdapter = new BodesAdapter(this, bidList, uid);

        //assign reverse layout to recyclerview
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // The reversed layout draws the last bid in query order at the top. Stacking from the end
        // anchors the list to the bottom of the view.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(bodesAdapter);

        // load bids of current user
        bidsQuery = dbConn.child(tblBids).orderByChild("uid").equalTo(uid);
        // Unlike a single read, this listener fires once with the current matches and again after
        // every change to them, until it is removed.
        bidsListener = bidsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is cleared before refilling, so each event replaces the whole set
                // instead of appending duplicates.
                bidList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Bid bid = postSnapshot.getValue(Bid.class);
                    bidList.add(bid);
                }
                bodesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w("ByDay Bids", "Failed to load bids from server.", databaseError.toException());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bidsQuery and bidsListener are assigned together in loadBids, so a non-null listener
        // means the query is also set.
        if (bidsListener != null) {
            bidsQuery.removeEventListener(bidsListener);
        }
    }
}

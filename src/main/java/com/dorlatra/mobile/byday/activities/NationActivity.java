/*
 * Lists every nation from the nations table and lets the search box narrow the list. A signed-out
 * user is sent to registration and the activity finishes. Otherwise onCreate reads the table name,
 * shows the Up arrow and calls loadNations. loadNations builds the list and adapter, binds them to
 * the RecyclerView and attaches a lasting value listener that rebuilds the list on each change.
 * The search menu forwards each text change to the adapter's filter, so it relies on the
 * nationsAdapter that loadNations sets.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.NationsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Nation;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity lists all nations in a searchable Recycler List. A tap saves the user's nation.
 */
public class NationActivity extends AppCompatActivity {
    /**
     * Set only when a user is signed in, before loadNations reads it.
     */
    private String tblNations;
    private List<Nation> nationList;

    private RecyclerView recyclerView;
    /**
     * Shared by loadNations, which creates it, and the search listener, which filters it.
     */
    private NationsAdapter nationsAdapter;

    private DatabaseReference dbConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nation);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        } else {
            DBConn db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblNations = db.tblNations();

            recyclerView = findViewById(R.id.recycler_view);
            // Shows the Up arrow in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            loadNations();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_search provides the menuSearch item looked up next.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering runs on each change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // An android.widget.Filter runs its filtering off the main thread and publishes
                // the result back to the adapter, so the list updates shortly after each
                // keystroke.
                nationsAdapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    private void loadNations() {
        // A fresh list is made here and handed to the new adapter. The listener below changes this
        // same instance in place, which the adapter then shows.
        nationList = new ArrayList<>();
        nationsAdapter = new NationsAdapter(this, nationList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(nationsAdapter);

        dbConn.child(tblNations).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback delivers every nation, so the list is rebuilt
                nationList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    nationList.add(postSnapshot.getValue(Nation.class));
                }
                // The adapter is notified only after the list is fully refilled, so it never draws
                // a half-built list.
                nationsAdapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the list keeps its last contents, and only a warning is
                // logged.
                Log.w("ByDay Nations", "Failed to load nations from server.", databaseError.toException());
            }
        });
    }
}

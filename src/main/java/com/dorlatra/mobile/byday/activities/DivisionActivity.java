/*
 * Shows the regions of the signed-in user's nation in a list that can be filtered from the search
 * box. Loading runs as a chain: onCreate checks the user, getPerson reads the person record once
 * to learn its nationNode, and only then does loadDivisions attach a live query on the regions
 * table filtered by that value. Each query update refills the shared regionList that the adapter
 * draws from. onDestroy detaches that same listener, so the query and listener are kept in fields.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.ProgressDialog;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.RegionsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Person;
import com.dorlatra.mobile.byday.models.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity lists the regions of the signed-in Person's nation in a searchable Recycler List.
 *
 */
public class DivisionActivity extends AppCompatActivity {
    private DBConn db;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * nationNode is set only by getPerson, and loadDivisions needs it to build its query.
     */
    private String uid, nationNode, tblRegions, tblPeople;
    /**
     * The adapter holds this same list instance, so it is refilled in place and never replaced.
     */
    private List<Region> regionList;

    private RecyclerView recyclerView;
    private Query regionsQuery;
    private ValueEventListener regionsListener;
    private RegionsAdapter regionsAdapter;
    private ProgressDialog pDialog;

    private DatabaseReference dbConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_division);

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        // With no user, every other field stays null, including the listener that onDestroy
        // checks.
        if(user == null){
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }
        else {
            uid = user.getUid();
            db = new DBConn();
            dbConn = db.getConn().getReference();
            tblRegions = db.tblRegions();
            tblPeople = db.tblPeople();

            recyclerView = findViewById(R.id.recycler_view);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Starts the asynchronous chain; the list stays empty until the person read returns.
            getPerson();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // The listener is wired even if the regions are not loaded yet, because the options menu
        // can be created first.
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling, since filtering already
                // happens on every change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter only exists once the regions have started loading
                if (regionsAdapter != null) {
                    regionsAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    private void getPerson(){
        // Read once, not watched, so a later change to the person's nation does not re-query
        // regions.
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Person p = snapshot.getValue(Person.class);
                // Without a person record there is no nation to list regions of.
                if (p == null) {
                    return;
                }
                nationNode = p.getNationNode();
                loadDivisions();
            }
            @Override
            public void onCancelled(DatabaseError errorC) {
                Log.w("ByDay Person", "Failed to get person from server.", errorC.toException());
            }
        });
    }
    private void loadDivisions(){
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Please wait...");
        pDialog.setMessage("Loading available regions.");
        pDialog.setIndeterminate(false);
        // Because the dialog cannot be cancelled, only the two query callbacks below can dismiss
        // it.
        pDialog.setCancelable(false);
        pDialog.show();

        regionList = new ArrayList<>();
        regionsAdapter = new RegionsAdapter(this, regionList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(regionsAdapter);

        // A persistent listener until the screen is destroyed: onDataChange runs again whenever a
        // region matching the nation is added, changed or removed.
        regionsQuery = dbConn.child(tblRegions).orderByChild("nationNode")
            .equalTo(nationNode);
        regionsListener = regionsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first keeps repeated updates from stacking: 3 regions plus one newly
                // added gives 4 rows, not 7.
                regionList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Region rg = postSnapshot.getValue(Region.class);
                    regionList.add(rg);
                }
                // One full refresh per snapshot, because the list is rebuilt whole rather than
                // changed item by item.
                regionsAdapter.notifyDataSetChanged();
                pDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Regions", "Failed to load regions from server.", databaseError.toException());
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener exists only if loadDivisions ran; without a user or person record, both it
        // and regionsQuery are still null.
        if (regionsListener != null) {
            regionsQuery.removeEventListener(regionsListener);
        }
    }
}

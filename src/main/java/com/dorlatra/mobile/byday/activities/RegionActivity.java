/*
 * Lists the regions that belong to the signed-in user's nation and lets the user filter them by
 * search text. onCreate sends a user with no session to RegisterActivity; otherwise getPerson
 * reads the person record once to learn its nation key, and loadRegions attaches a live query on
 * regions whose nationNode equals that key. Each update rebuilds regionList in place and tells the
 * RegionsLazy adapter to redraw; the search box passes its text to that adapter's filter.
 * onDestroy detaches the query listener.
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
import com.dorlatra.mobile.byday.adapters.RegionsLazy;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Person;
import com.dorlatra.mobile.byday.models.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionActivity extends AppCompatActivity {
    /**
     * nationNode is set only by getPerson and must be in place before loadRegions builds its
     * query.
     */
    private String uid, nationNode, tblPeople, tblRegions;
    private FirebaseAuth auth;
    private DBConn db;
    private FirebaseUser user;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<Region> regionList;
    private DatabaseReference dbConn;
    private ProgressDialog pDialog;
    private RegionsLazy regionsLazy;
    private RecyclerView recyclerView;
    /**
     * Query and listener are kept together so onDestroy can detach exactly the listener this
     * screen attached.
     */
    private Query regionsQuery;
    private ValueEventListener regionsListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);

        this.auth = FirebaseAuth.getInstance();
        this.user = auth.getCurrentUser();
        // With no signed-in user the screen finishes early and getPerson is never called, so no
        // query is ever attached.
        if (this.user == null){
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }else {
            this.uid = this.user.getUid();
            this.db = new DBConn();
            this.dbConn = this.db.getConn().getReference();
            this.tblRegions = this.db.tblRegions();
            this.tblPeople = this.db.tblPeople();

            recyclerView = findViewById(R.id.recycler_view);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getPerson();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem search = menu.findItem(R.id.menuSearch);
        // The search box is wired when the menu is created, which can be before loadRegions has
        // built the adapter.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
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
                // Returning false leaves submit to the default handling; filtering is done as the
                // text changes instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The adapter exists only after loadRegions runs, so typing before the regions
                // load is ignored.
                if (regionsLazy != null) {
                    regionsLazy.getFilter().filter(query);
                }
                return true;
            }
        });
    }
    private void getPerson(){
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Person person = snapshot.getValue(Person.class);
                // Without a person record there is no nation to list regions of.
                if (person == null) {
                    return;
                }
                nationNode = person.getNationNode();
                // Called only after nationNode is set, because loadRegions puts it into its query.
                loadRegions();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Person", "Failed to get person from server.", databaseError.toException());
            }
        });
    }
    private void loadRegions(){
        this.pDialog = new ProgressDialog(this);
        this.pDialog.setTitle("Please wait...");
        this.pDialog.setMessage("Loading available regions.");
        this.pDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays until the first data or error callback dismisses it.
        this.pDialog.setCancelable(false);
        this.pDialog.show();
        this.regionList = new ArrayList<>();
        this.regionsLazy = new RegionsLazy(this, this.regionList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.regionsLazy);
        // Read from the database
        // The listener stays attached until the screen is destroyed.
        this.regionsQuery = this.dbConn.child(this.tblRegions).orderByChild("nationNode").equalTo(this.nationNode);
        this.regionsListener = this.regionsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                regionList.clear();
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    Region region = postSnapshot.getValue(Region.class);
                    regionList.add(region);
                }
                regionsLazy.notifyDataSetChanged();
                // Dismissing an already dismissed dialog on later updates has no effect, so every
                // update can call it.
                pDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("ByDay Careers", "Failed to load regions from server.", error.toException());
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is null when no query was attached, such as a missing person record or a
        // failed read, and then there is nothing to remove.
        if (this.regionsListener != null) {
            this.regionsQuery.removeEventListener(this.regionsListener);
        }
    }
}

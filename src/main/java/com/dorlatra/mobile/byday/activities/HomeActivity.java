/*
 * Home screen that reuses one RecyclerView for four lists: live jobs, public people, the user's
 * posts and the user's infos. A signed-out user is sent to registration. Otherwise the activity
 * reads the table names and loads jobs first. Each list menu choice builds a new list and adapter
 * and passes a query to loadList. loadList sets the adapter and attaches a value listener that
 * rebuilds the list on every change. The search box filters whatever adapter is current when the
 * text changes, if that adapter is Filterable. The other menu items open separate screens on top.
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
import android.widget.Filterable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.InfoAdapter;
import com.dorlatra.mobile.byday.adapters.JobsAdapter;
import com.dorlatra.mobile.byday.adapters.PeopleAdapter;
import com.dorlatra.mobile.byday.adapters.PostsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen. One list shows live jobs, public people, the user's posts or the user's infos, as
 * picked from the menu, and the search box filters the list shown.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * These are set only in the signed-in branch, and recyclerView must be assigned before any
     * load call because loadList sets its adapter.
     */
    private String uid, tblJobs, tblPeople, tblInfo;
    private DatabaseReference dbConn;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // User is signed out
            startActivity(new Intent(HomeActivity.this, RegisterActivity.class));
            finish();
        } else {
            uid = user.getUid();

            DBConn db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblJobs = db.tblJobs();
            tblPeople = db.tblPeople();
            tblInfo = db.tblInfos();

            recyclerView = this.findViewById(R.id.recycler_view);
            // Codes start with the date, so a reversed list shows the newest first.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            // With reverse layout the last list item is drawn at the top. If a query returns A, B,
            // C in that order, the screen shows C, B, A from top to bottom.
            mLayoutManager.setReverseLayout(true);
            mLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            loadJobs();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only the lists whose adapter can filter are searched
                if (recyclerView.getAdapter() instanceof Filterable) {
                    ((Filterable) recyclerView.getAdapter()).getFilter().filter(newText);
                }
                // Returning true marks each text change as handled here.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The four list choices reload in place and keep this activity on top; the other choices
        // start a new activity over it.
        switch (item.getItemId()) {
            case R.id.menuJobs:
                loadJobs();
                return true;
            case R.id.menuPeople:
                loadPeople();
                return true;
            case R.id.menuPosts:
                loadPosts();
                return true;
            case R.id.menuInfos:
                loadInfos();
                return true;
            case R.id.menuCreate:
                startActivity(new Intent(HomeActivity.this, CreateActivity.class));
                return true;
            case R.id.menuBids:
                startActivity(new Intent(HomeActivity.this, BidsActivity.class));
                return true;
            case R.id.menuProfile:
                startActivity(new Intent(HomeActivity.this, ProfileActivity.class));
                return true;
            case R.id.menuSettings:
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                return true;
            default:
                // Any other id, such as a system item, falls through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    // method to load the live jobs of all users
    private void loadJobs() {
        List<Job> jobList = new ArrayList<>();
        setTitle("Jobs");
        // The server returns only jobs whose status child equals "live". Ties on the ordered child
        // are sorted by key, so the list arrives in key order and the reversed layout flips it.
        loadList(dbConn.child(tblJobs).orderByChild("status").equalTo("live"), Job.class, jobList,
                new JobsAdapter(this, jobList, uid));
    }

    // method to load the people who keep their profile public
    private void loadPeople() {
        List<Person> personList = new ArrayList<>();
        setTitle("People");
        // Only profiles whose display child is "public" are sent to the device; others never reach
        // the list.
        loadList(dbConn.child(tblPeople).orderByChild("display").equalTo("public"), Person.class, personList,
                new PeopleAdapter(this, personList, uid));
    }

    // method to load the jobs the user posted
    private void loadPosts() {
        List<Job> postList = new ArrayList<>();
        setTitle("My Posts");
        // This uses the same jobs table as loadJobs, but filters on the owner's uid instead of
        // status, so the user's jobs of any status are listed.
        loadList(dbConn.child(tblJobs).orderByChild("uid").equalTo(uid), Job.class, postList,
                new PostsAdapter(this, postList, uid));
    }

    // method to load the infos in the user's list
    private void loadInfos() {
        List<Info> infoList = new ArrayList<>();
        setTitle("Infos");
        // Infos are filtered on the uid child, so only entries in this user's list come back.
        loadList(dbConn.child(tblInfo).orderByChild("uid").equalTo(uid), Info.class, infoList,
                new InfoAdapter(this, infoList, uid));
    }

    // method to show a list and keep it filled from the query
    private <T> void loadList(Query query, final Class<T> type, final List<T> list,
                              final RecyclerView.Adapter adapter) {
        // Setting a new adapter replaces the list on screen. Search text typed earlier is not
        // reapplied; it only reaches the new adapter on the next text change.
        recyclerView.setAdapter(adapter);

        // Each call adds a new listener on its query.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener fires with the full result on every change, so the list is rebuilt
                list.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // The Class object is passed in because the generic T is erased at runtime,
                    // and getValue needs a concrete type to map child keys onto model fields.
                    list.add(postSnapshot.getValue(type));
                }
                // The whole list was replaced, so every row is rebound rather than reporting
                // single inserts.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the current list keeps its last contents, and only a warning
                // is logged.
                Log.w("ByDay Home", "Failed to load list from server.", databaseError.toException());
            }
        });
    }
}

/*
 * Shows the profile of the person that the signed-in user's move record points to, using a chain
 * of one-time database reads. onCreate sends a signed-out user to registration; otherwise it binds
 * the views and calls getMove. getMove reads the move stored under the user's uid and takes its
 * person id. showPerson then reads that person, fills the text fields and keeps the region and
 * nation codes, after which getRegion and getNation each look up a title. Every read uses a
 * single-value listener, so the screen does not follow later database changes.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Move;
import com.dorlatra.mobile.byday.models.Nation;
import com.dorlatra.mobile.byday.models.Person;
import com.dorlatra.mobile.byday.models.Region;

public class PersonActivity extends AppCompatActivity {

    /**
     * Root reference of the database; each lookup appends a table name from DBConn and a key as
     * child paths.
     */
    private DatabaseReference dbConn;
    private String uid;
    /**
     * Set by getMove before showPerson uses it as the key into the people table.
     */
    private String pid;
    /**
     * Both codes are set by showPerson before getRegion and getNation read them; the value "none"
     * means no region or nation was chosen.
     */
    private String regCode;
    private String natCode;
    private String tblMoves;
    private String tblPeople;
    private String tblRegions;
    private String tblNations;
    private TextView txtName;
    private TextView txtGender;
    private TextView txtLocate;
    private TextView txtRegion;
    private TextView txtNation;
    private TextView txtEducate;
    private TextView txtCareer;
    private TextView txtSkills;
    private TextView txtSpoken;
    private TextView txtNotes;
    private TextView txtTiming;
    private TextView txtWeight;
    private TextView txtWorks;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Get Firebase auth instance
        FirebaseAuth auth = FirebaseAuth.getInstance();

        FirebaseUser user = auth.getCurrentUser();
        // Finishing after the redirect skips all setup below, so none of the fields are bound for
        // a signed-out user.
        if (user == null) {
            startActivity(new Intent(PersonActivity.this, RegisterActivity.class));
            finish();
        } else {

            uid = user.getUid();
            //Establish the database connection
            DBConn db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblPeople = db.tblPeople();
            tblMoves = db.tblMoves();
            tblRegions = db.tblRegions();
            tblNations = db.tblNations();

            // The floating button is given an empty listener, so tapping it does nothing.
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

          // This returns the toolbar installed by setSupportActionBar above.
          ActionBar actionBar = getSupportActionBar();

            // showing the back button in action bar
            actionBar.setDisplayHomeAsUpEnabled(true);

            txtName = findViewById(R.id.prof_name);
            txtGender = findViewById(R.id.prof_gender);
            txtLocate = findViewById(R.id.prof_location);
            txtRegion = findViewById(R.id.prof_region);
            txtNation = findViewById(R.id.prof_nation);
            txtEducate = findViewById(R.id.prof_educate);
            txtCareer = findViewById(R.id.prof_career);
            txtSkills = findViewById(R.id.prof_skills);
            txtSpoken = findViewById(R.id.prof_spoken);
            txtNotes = findViewById(R.id.prof_notes);
            txtTiming = findViewById(R.id.prof_timing);
            txtWeight = findViewById(R.id.prof_weight);
            txtWorks = findViewById(R.id.prof_works);

            ImageView imgTiming = findViewById(R.id.prof_timing_img);
            ImageView imgWeight = findViewById(R.id.prof_weight_img);
            ImageView imgWorks = findViewById(R.id.prof_works_img);

            // The three rating icons only explain themselves with a toast; they change nothing.
            imgTiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PersonActivity.this, "Worker's ByDay punctuality rating.", Toast.LENGTH_LONG).show();
                }
            });

            imgWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PersonActivity.this, "Worker's ByDay loyalty rating.", Toast.LENGTH_LONG).show();
                }
            });

            imgWorks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PersonActivity.this, "Number of works this worker has done.", Toast.LENGTH_LONG).show();
                }
            });


            // Started last so the text views are bound before any callback fills them.
            getMove();
        }
    }

    private void getMove() {
        // Keyed by the signed-in uid, so each user has at most one move node, whose person field
        // picks the profile shown.
        dbConn.child(tblMoves).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get move value
                Move move = dataSnapshot.getValue(Move.class);
                // A user with no move record has picked no person, so nothing is shown.
                if (move == null) {
                    return;
                }
                // Only the person id is used from the move.
                pid = move.getPerson();

                // Chained from inside the callback because pid is only known once the move has
                // arrived.
                showPerson();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting move failed, log a message
                Log.w("ByDay Move", "Failed to get move for this user from server.", databaseError.toException());
            }
        });
    }

    private void showPerson() {
        // Reads the person once; on failure only a warning is logged and the fields stay as they
        // were.
        dbConn.child(tblPeople).child(pid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get person value
                Person person = dataSnapshot.getValue(Person.class);
                // A person deleted since being picked leaves the screen empty.
                if (person == null) {
                    return;
                }

                // Each field is copied as stored, with no formatting, into its bound text view.
                txtName.setText(person.getName());
                txtGender.setText(person.getGender());
                txtLocate.setText(person.getLocation());
                // The region and nation are stored as node keys, not titles, so their labels need
                // separate lookups.
                regCode = person.getRegionNode();
                natCode = person.getNationNode();
                txtEducate.setText(person.getLevel());
                txtCareer.setText(person.getCareer());
                txtSkills.setText(person.getSkills());
                txtSpoken.setText(person.getSpoken());
                txtNotes.setText(person.getNotes());
                txtTiming.setText(person.getTiming());
                txtWeight.setText(person.getWeight());
                txtWorks.setText(person.getWorks());

                // The two lookups are independent and may finish in either order, each setting
                // only its own label.
                getRegion();
                getNation();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting profile failed, log a message
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }

    private void getRegion() {
        // A "none" code skips the lookup, leaving the region label untouched.
        if (!regCode.equals("none")) {
            dbConn.child(tblRegions).child(regCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Get region value
                    Region region = dataSnapshot.getValue(Region.class);
                    // The region's title becomes the label text; the code itself is never shown.
                    txtRegion.setText(region.getTitle());

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ByDay Region", "Failed to get region from server.", databaseError.toException());
                }
            });
        }
    }

    private void getNation() {
        // Same pattern as getRegion for the nation label; a failed read here logs nothing and
        // leaves the label unchanged.
        if (!natCode.equals("none")) {
            dbConn.child(tblNations).child(natCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Get nation value
                    Nation nation = dataSnapshot.getValue(Nation.class);
                    txtNation.setText(nation.getTitle());

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

}

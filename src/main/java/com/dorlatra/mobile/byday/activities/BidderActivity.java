/*
 * Shows the profile of the person named in the signed-in user's move record and lets the user mark
 * the bid from that record as hired. onCreate checks sign-in, reads the table names from DBConn
 * and wires the views, then starts a chain of one-time reads. getMove reads the move stored under
 * the user id, showPerson reads the person it names, and getRegion and getNation then look up the
 * titles for that person's region and nation keys. The floating button opens openBidder, which
 * asks for confirmation and writes "hired" to the bid's status. That write depends on bidNode,
 * which getMove sets.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Nearly every field is filled either in onCreate or by an asynchronous database callback, so it
 * is null until the matching read has returned.
 */
public class BidderActivity extends AppCompatActivity {

    private DatabaseReference dbConn;
    /**
     * pid, jobNode and bidNode come from the move record and are null until getMove's read
     * completes. regionNode and nationNode are set later, in showPerson.
     */
    private String uid, bidNode, jobNode, nationNode, regionNode, tblPeople, tblMoves, tblRegions,
            tblNations, tblBids, tblInfo, pid, dated, timed, infoNode, infoDated, infoBody;

    /**
     * Set at the start of openBidder, before getInfoCode formats it. Calling getInfoCode first
     * would format zero, the epoch.
     */
    private long date;
    private TextView txtName, txtGender, txtLocate, txtRegion, txtNation, txtEducate, txtCareer, txtSkills,
            txtSpoken, txtNotes, txtTiming, txtWeight, txtWorks;

    private SimpleDateFormat calDate, calTime, calCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bidder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // When no user is signed in, the activity sends the user to RegisterActivity and finishes.
        // The button listener and reads below are never set up, so nothing else in the class runs.
        if (user == null) {
            // User is signed out
            startActivity(new Intent(BidderActivity.this, RegisterActivity.class));
            finish();
        } else {
            // User is signed in
            // get current user id
            uid = user.getUid();

            // get database table nodes
            DBConn db = new DBConn();
            // Table names come from a DBConn instance, while the root reference comes from
            // DBConn's static getConn.
            dbConn = DBConn.getConn().getReference();
            tblPeople = db.tblPeople();
            tblMoves = db.tblMoves();
            tblRegions = db.tblRegions();
            tblNations = db.tblNations();
            tblBids = db.tblBids();

            // create floating action button
            FloatingActionButton fab = findViewById(R.id.fab);

            // The button can be pressed before the reads below finish. openBidder's confirm
            // handler checks bidNode for that case.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBidder();
                }
            });

            // display back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //initialize variables to store profile details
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
            // These views start empty and are filled only when showPerson's read returns.
            txtWorks = findViewById(R.id.prof_works);

            // get buttons and add click listeners
            ImageView imgTiming = findViewById(R.id.prof_timing_img);
            ImageView imgWeight = findViewById(R.id.prof_weight_img);
            ImageView imgWorks = findViewById(R.id.prof_works_img);

            // The three icons only explain the rating fields next to them. They touch no state.
            imgTiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BidderActivity.this, "Worker's ByDay punctuality rating.", Toast.LENGTH_LONG).show();
                }
            });

            imgWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BidderActivity.this, "Worker's ByDay loyalty rating.", Toast.LENGTH_LONG).show();
                }
            });

            imgWorks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BidderActivity.this, "Number of works this worker has done.", Toast.LENGTH_LONG).show();
                }
            });

            // display profile
            getMove();
        }
    }

    // method to get move record
    private void getMove() {
        // A single read, not a live listener: later changes to this user's move record do not
        // reach this screen. The move gives the person key, the job key and the bid key.
        dbConn.child(tblMoves).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Move move = snapshot.getValue(Move.class);
                // set variables
                pid = move.getPerson();
                jobNode = move.getJob();
                bidNode = move.getBid();
                // Called inside the callback because showPerson reads pid, which is only set on
                // the line above.
                showPerson();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w("ByDay Move", "Failed to get move for this user from server.", databaseError.toException());
            }
        });
    }

    // method to display person details on page
    private void showPerson() {
        // Reads the person stored under the key taken from the move record, once.
        dbConn.child(tblPeople).child(pid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Person person = snapshot.getValue(Person.class);
                // set fields
                txtName.setText(person.getName());
                txtGender.setText(person.getGender());
                txtLocate.setText(person.getLocation());

                // set other details
                regionNode = person.getRegionNode();
                nationNode = person.getNationNode();

                txtEducate.setText(person.getLevel());
                txtCareer.setText(person.getCareer());
                txtSkills.setText(person.getSkills());
                txtSpoken.setText(person.getSpoken());
                txtNotes.setText(person.getNotes());
                txtTiming.setText(person.getTiming());
                txtWeight.setText(person.getWeight());
                txtWorks.setText(person.getWorks());

                // get rest of person's details
                getRegion();
                getNation();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }

    // method to get region of person
    private void getRegion() {
        // check for pre-existing data
        if (!regionNode.equals("none")) {
            // A region key of "none" means no region is recorded. The lookup is skipped and the
            // region view keeps its layout text.
            dbConn.child(tblRegions).child(regionNode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Region region = snapshot.getValue(Region.class);
                    // set region
                    txtRegion.setText(region.getTitle());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failed to read value
                }
            });
        }
    }

    // method to get nation of person
    private void getNation() {
        // check for pre-existing data
        if (!nationNode.equals("none")) {
            // As in getRegion, a nation key of "none" skips the lookup and leaves the nation view
            // unchanged.
            dbConn.child(tblNations).child(nationNode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Nation nation = snapshot.getValue(Nation.class);
                    // set nation
                    txtNation.setText(nation.getTitle());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failed to read value
                }
            });
        }
    }

    // method to hire this worker for the job
    private void openBidder() {
        // generate variables
        date = System.currentTimeMillis();

        calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // output variables
        infoNode = getInfoCode();
        infoDated = dated + " " + timed;
        infoBody = "Congratulations! You have successfully submitted your bid for the job." +
                "The job owner can view your profile on ByDay Market and contact you if " +
                "you meet his/her requirements. Meanwhile, please make sure your phone number " +
                "and email address on you ByDay Profile are valid.\nGood luck.";

        AlertDialog.Builder builder;
        // From API 21 the dialog uses the platform Material alert theme. Older devices get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The message takes whatever the name view holds now. That text is empty if showPerson has
        // not returned yet.
        builder.setTitle("Hire Worker")
                .setMessage("You are about to hire " + txtName.getText().toString() + " for the job.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Until getMove has named the bid, there is none to update.
                        if (bidNode == null) {
                            return;
                        }
                        // update bid
                        dbConn.child(tblBids).child(bidNode).child("status").setValue("hired");
                        // setValue is asynchronous, so PostActivity opens without waiting for the
                        // status write to reach the server.
                        startActivity(new Intent(BidderActivity.this, PostActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Builds a 19-character code: 12 digits from the date in yyMMddHHmmss, then 7 random digits.
     * nextInt(9000000) gives 0 to 8999999, so random lies in 1000000 to 9999999. For example,
     * nextInt returning 0 appends "1000000".
     */
    @NonNull
    private String getInfoCode() {
        // get random 7 digit code
        int random = 1000000 + new Random().nextInt(9000000);

        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

        return dCode.format(date) + random;
    }
}

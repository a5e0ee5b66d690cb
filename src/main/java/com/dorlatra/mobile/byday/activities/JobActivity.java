/*
 * Shows one job to the signed-in user and lets them like, share or bid on it, all against a
 * realtime database. onCreate sends an unsigned user to registration; otherwise it wires views and
 * buttons and starts two independent reads. One read fetches the user's own profile, whose region
 * and status gate bidding. The other is a chain that reads the user's move record for the job key,
 * then the job, its owner, region and nation, closing the progress dialog opened in getMove at
 * whichever end is reached. getBids keeps a live listener on this job's bids and counts the user's
 * own into myBid, which bidJob uses to refuse repeat bids; onDestroy detaches that listener.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.BidsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Move;
import com.dorlatra.mobile.byday.models.Nation;
import com.dorlatra.mobile.byday.models.Person;
import com.dorlatra.mobile.byday.models.Region;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class JobActivity extends AppCompatActivity {

    /**
     * Root reference of the database; every read and write on this screen starts from it with a
     * table name below.
     */
    private DatabaseReference dbConn;
    private DBConn db;
    /**
     * Table names read from DBConn in onCreate; each is the first child under dbConn in the reads
     * and writes below.
     */
    private String tblMoves, tblPeople, tblJobs, tblRegions, tblNations, tblBids, tblInfo;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * uDivision and uStatus are filled by getPerson, jobCode by getMove, jobUser and regCode by
     * getJob, and natCode by getRegion. Each is null until its read returns.
     */
    private String uid, uDivision, uStatus, jobCode, jobUser, regCode, natCode;
    private TextView txtTitle, txtDetails, txtLocate, txtRegion, txtDuration, txtWage, txtDied, txtWeight;
    private TextView txtLike, txtShare, txtBid, txtUser, txtDated;
    private ImageView imgPhoto, imgDivision;
    private Move move;
    private Button btnWeight, btnLike, btnShare, btnBid;
    private ProgressDialog pDialog;
    /**
     * Values for the bid and its notification, set in setWage and bidJob; wage here is the price
     * typed in the dialog, not the job's pay shown on screen.
     */
    private String infoNode, infoBody, infoDated, dated, timed, code, status, wage;
    /**
     * Milliseconds since the epoch, formatted by bidJob and getInfoCode into codes, dates and
     * times.
     */
    private long date;
    private SimpleDateFormat calDate, calTime, calCode;
    private List<Bid> bidList;
    private Query bidsQuery;
    private ValueEventListener bidsListener;
    private RecyclerView recyclerView;
    private BidsAdapter bidsAdapter;
    /**
     * Number of this user's bids seen by the bids listener; bidJob refuses a new bid while it is
     * above zero.
     */
    private int myBid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        // Without a signed-in user there is no uid for any path below, so the screen hands off to
        // registration and closes.
        if (user == null) { // Check if current user is null
            Intent intent = new Intent(JobActivity.this, RegisterActivity.class);
            startActivity(intent);
            finish();
        } else {
            uid = user.getUid();
            db = new DBConn();
            dbConn = db.getConn().getReference();
            tblMoves = db.tblMoves();
            tblPeople = db.tblPeople();
            tblJobs = db.tblJobs();
            tblRegions = db.tblRegions();
            tblNations = db.tblNations();
            tblBids = db.tblBids();
            tblInfo = db.tblInfos();
            // Taken again by bidJob, so every code, date and time it and getInfoCode write use
            // the moment of the bid.
            date = System.currentTimeMillis();
            calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
            calCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            txtTitle = findViewById(R.id.job_title);
            txtDetails = findViewById(R.id.job_details);
            txtLocate = findViewById(R.id.job_location);
            txtRegion = findViewById(R.id.job_division);
            txtDuration = findViewById(R.id.job_duration);
            txtWage = findViewById(R.id.job_wage);
            txtDied = findViewById(R.id.job_died);
            txtWeight = findViewById(R.id.job_weight_count);
            txtLike = findViewById(R.id.job_like_count);
            txtShare = findViewById(R.id.job_share_count);
            txtBid = findViewById(R.id.job_bid_count);
            txtUser = findViewById(R.id.job_user);
            txtDated = findViewById(R.id.job_dated);
            imgPhoto = findViewById(R.id.job_photo);
            imgDivision = findViewById(R.id.job_division_img);
            btnWeight = findViewById(R.id.job_weight_btn);
            btnLike = findViewById(R.id.job_like_btn);
            btnShare = findViewById(R.id.job_share_btn);
            btnBid = findViewById(R.id.job_bid_btn);
            // Starts at zero; only the bids listener raises it.
            myBid = 0;
            recyclerView = findViewById(R.id.recycler_view);
            // The profile read and the job chain run in parallel, and nothing orders their
            // replies.
            getPerson();
            getMove();
            FloatingActionButton fab = findViewById(R.id.fab);
            // The floating button and the bid button both open the same price dialog.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setWage();
                }
            });
            btnBid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setWage();
                }
            });
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareJob();
                }
            });
            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeJob();
                }
            });
            btnWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    weighJob();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void getPerson() {
        // Reads the signed-in user's profile once. Its region and status decide in setWage whether
        // the bid dialog or the profile prompt opens; on cancel both stay null and setWage does
        // nothing.
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Person person = dataSnapshot.getValue(Person.class);
                uDivision = person.getRegionNode();
                uStatus = person.getStatus();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void getMove() {
        // The dialog cannot be cancelled by the user, so it stays up until a later callback in the
        // getMove, getJob, getRegion, getNation chain dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Please wait...");
        pDialog.setMessage("We are loading the selected job.");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        // The user's move record is keyed by uid and holds the key of the job to show; only after
        // it arrives can getJob run.
        dbConn.child(tblMoves).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                move = dataSnapshot.getValue(Move.class);
                jobCode = move.getJob();
                getJob();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Move", "Failed to get move for this user from server.", databaseError.toException());
                pDialog.dismiss();
            }
        });
    }

    private void getJob() {
        // Reads the job once and fills the views. Count fields are shown as the stored strings,
        // which likeJob, shareJob and bidJob later parse.
        dbConn.child(tblJobs).child(jobCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The local wage shadows the field of the same name, so showing the job's pay
                // leaves the bid price untouched.
                String period, duration, wage, currency;
                Job job = dataSnapshot.getValue(Job.class);
                jobUser = job.getUid();
                regCode = job.getRegionNode();
                txtTitle.setText(job.getTitle());
                txtDetails.setText(job.getDetails());
                txtLocate.setText(job.getLocate());
                period = job.getPeriod();
                // For example a duration of 3 and a period of Days show as "3 Days".
                duration = job.getDuration() + " " + period;
                txtDuration.setText(duration);
                currency = job.getCurrency();
                // The currency is prefixed with no space: currency "$" and wage "12" give
                // "$12/Hour".
                wage = currency + job.getWage() + "/Hour";
                txtWage.setText(wage);
                txtDied.setText(job.getDied());
                txtWeight.setText(job.getWeight());
                txtLike.setText(job.getLikes());
                txtShare.setText(job.getShares());
                txtBid.setText(job.getBids());
                txtDated.setText(job.getDated());
                String image = job.getImage();
                // The text none marks a job without a photo, and the image view is then removed
                // from layout. Otherwise Glide loads it, showing the placeholder while loading or
                // on error.
                if (image.equals("none")) {
                    imgPhoto.setVisibility(View.GONE);
                } else {
                    Glide.with(JobActivity.this)
                            .load(image)
                            .fitCenter()
                            .placeholder(R.drawable.img_bana)
                            .error(R.drawable.img_bana)
                            .into(imgPhoto);
                }
                getOwner();
                // With no region the chain ends here, so the progress dialog is dismissed now;
                // otherwise getRegion or getNation dismisses it.
                if (regCode.equals("none")) {
                    txtRegion.setVisibility(View.INVISIBLE);
                    imgDivision.setVisibility(View.INVISIBLE);
                    pDialog.dismiss();
                } else {
                    getRegion();
                }
                // Bids are loaded whichever branch was taken, since only jobCode is needed.
                getBids();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                pDialog.dismiss();
            }
        });
    }

    private void getOwner() {
        // Looks up the job owner's profile just to show their name.
        dbConn.child(tblPeople).child(jobUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Person person = dataSnapshot.getValue(Person.class);
                txtUser.setText(person.getName());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void getRegion() {
        // Repeats the none check from getJob, so the method also holds up when called on its own.
        if (!regCode.equals("none")) {
            dbConn.child(tblRegions).child(regCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Region region = dataSnapshot.getValue(Region.class);
                    txtRegion.setText(region.getTitle());
                    // The nation key from the region record feeds getNation, which appends the
                    // nation title.
                    natCode = region.getNationNode();
                    getNation();
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    pDialog.dismiss();
                }
            });
        }
    }

    private void getNation() {
        if (!natCode.equals("none")) {
            dbConn.child(tblNations).child(natCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Nation nation = dataSnapshot.getValue(Nation.class);
                    // Appends to the region title already shown: region "Coast" and nation
                    // "Westland" give "Coast, Westland".
                    String world = txtRegion.getText().toString() + ", " + nation.getTitle();
                    txtRegion.setText(world);
                    pDialog.dismiss();
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    pDialog.dismiss();
                }
            });
        } else {
            // No nation to look up, so the chain ends and the dialog closes with only the region
            // shown.
            pDialog.dismiss();
        }
    }

    /**
     * Builds a fresh list and adapter each call. The query listener stays attached until the
     * screen is destroyed, so it fires again whenever a bid for this job changes.
     */
    private void getBids() {
        bidList = new ArrayList<>();
        bidsAdapter = new BidsAdapter(this, bidList, uid);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(bidsAdapter);
        // Filters bids on the server to those whose jobNode child equals this job's key.
        bidsQuery = dbConn.child(tblBids).orderByChild("jobNode").equalTo(jobCode);
        bidsListener = bidsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each event delivers the full set of matching bids, so the list is cleared and
                // refilled rather than merged.
                bidList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Bid bid = postSnapshot.getValue(Bid.class);
                    bidList.add(bid);
                    // After bidJob writes this user's bid, the next event counts it here, and that
                    // count is what blocks a second bid.
                    if (uid.equals(bid.getUid())) {
                        myBid++;
                    }
                }
                // refreshing recycler view
                bidsAdapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Jobs", "Failed to load jobs from server.", databaseError.toException());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener exists only if getBids ran; when onCreate redirected an unsigned user, both
        // fields are still null.
        if (bidsListener != null) {
            bidsQuery.removeEventListener(bidsListener);
        }
    }

    private void weighJob() {
        // Rating is not stored anywhere; the button only shows a message.
        Toast.makeText(this, "Job rating coming soon. Thank you!", Toast.LENGTH_SHORT).show();
    }

    private void likeJob() {
        String like;
        // Counts are stored as strings. The displayed value is parsed, incremented, written back
        // and shown, so "4" becomes "5". Text that is not an integer makes parseInt throw
        // NumberFormatException.
        int liked = Integer.parseInt(txtLike.getText().toString());
        int liking = liked + 1;
        like = "" + liking;
        // Only the likes child of the job is overwritten, so the job's other fields stay as they
        // are.
        dbConn.child(tblJobs).child(jobCode).child("likes").setValue(like);
        txtLike.setText(like);
        Toast.makeText(this, "Thank you for liking this job!", Toast.LENGTH_SHORT).show();
    }

    private void shareJob() {
        // Builds the share text from what the views currently show; the location line uses the
        // region text, which reads "Region, Nation" once getNation has run.
        String sharee = "JOB OPPORTUNITY" + "\n" + "=================" + "\n\n" +
                "Job Title: " + txtTitle.getText().toString() + "\n" +
                "Location: " + txtLocate.getText().toString() + ", " + txtRegion.getText().toString() + "\n" +
                "Duration: " + txtDuration.getText().toString() + "\n" +
                "Pay: " + txtWage.getText().toString() + "\n\n" +
                "To view more details or apply for this job, get the ByDay mobile app at " +
                "https://play.google.com/store/apps/details?id=com.dorlatra.mobile.byday now.\n\n" +
                "Visit www.hirehub.example/ for more information";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharee);
        sendIntent.setType("text/plain");
        // The chooser starts without waiting for a result, so the share count below is raised
        // whether or not anything is actually sent.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_job_share)));
        String share;
        // Same parse, increment and write-back as likeJob, on the shares child; text that is not
        // an integer throws NumberFormatException.
        int shared = Integer.parseInt(txtShare.getText().toString());
        int sharing = shared + 1;
        share = "" + sharing;
        dbConn.child(tblJobs).child(jobCode).child("shares").setValue(share);
        txtShare.setText(share);
    }

    private void setWage() {
        // A profile with no region or still in draft status is sent to editProfile instead of the
        // bid dialog. Until the profile has been read, nothing opens.
        if (uDivision == null) {
            return;
        }
        if ((uDivision.equals("none")) || (uStatus.equals("draft"))) {
            editProfile();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bid Price");
            builder.setMessage("How much will you charge for every hour of work.");
            final EditText input = new EditText(this);
            // Allows digits and a decimal point. The text is kept as typed; an empty one makes no
            // bid.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            builder.setView(input);
            // The price is kept in the wage field, which bidJob reads when building the Bid.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    wage = input.getText().toString();
                    if (wage.isEmpty()) {
                        Toast.makeText(JobActivity.this, "Enter your price for every hour of work!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    bidJob();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    private void bidJob() {
        String bidx;
        // jobUser comes from getJob; an owner is stopped before any count or bid is written.
        if (jobUser.equals(uid)) {
            Toast.makeText(this, "Sorry you cannot bid for your own job!",
                    Toast.LENGTH_LONG).show();
        } else {
            if (myBid > 0) {
                Toast.makeText(this, "Sorry you cannot bid more than once on the same job! " +
                        "You have already submitted your bid on this job.", Toast.LENGTH_LONG).show();
            } else {
                // Parses the shown bid count and writes it back one higher, as likeJob does, so
                // "7" becomes "8".
                int bidded = Integer.parseInt(txtBid.getText().toString());
                int bidding = bidded + 1;
                bidx = "" + bidding;
                dbConn.child(tblJobs).child(jobCode).child("bids").setValue(bidx);
                txtBid.setText(bidx);
                // A fresh timestamp, so the bid code, date and time and the notification code all
                // reflect the moment of submission.
                date = System.currentTimeMillis();
                // The code is 12 digits from yyMMddHHmmss plus the 7 digits from getCode, 19
                // characters in all, and becomes the bid's key.
                code = calCode.format(date) + getCode();
                dated = calDate.format(date);
                timed = calTime.format(date);
                status = "pending";
                // Called after date is set, so the notification key carries the same 12-digit
                // prefix as the bid code but its own random suffix.
                infoNode = getInfoCode();
                infoDated = dated + " " + timed;
                infoBody = "Congratulations! You have successfully submitted your bid " +
                        "for the job with title [" + txtTitle.getText().toString() +
                        "]. The job owner can view your profile on ByDay Market and contact you " +
                        "if you meet his/her requirements. Meanwhile, please make sure your phone " +
                        "number and email address on you ByDay Profile are valid.\nGood luck.";
                // The bid is stored under its code with status pending and the price typed in the
                // dialog.
                Bid bid = new Bid(code, uid, jobCode, wage, dated, timed, status);
                dbConn.child(tblBids).child(code).setValue(bid);
                // The notification passes the bidder's uid for both user arguments and is stored
                // under its own key in the info table.
                Info info = new Info(infoNode, uid, uid, infoBody, infoDated);
                dbConn.child(tblInfo).child(infoNode).setValue(info);
                Toast.makeText(this, "Congratulations! You have successfully submitted your bid for " +
                        "this job. Good luck.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @NonNull
    private String getInfoCode() {
        // nextInt(9000000) returns 0 to 8999999, so n runs from 1000000 to 9999999 and always has
        // seven digits.
        int n = 1000000 + new Random().nextInt(9000000);
        // Formats the date field rather than the current time, so it must follow bidJob's update
        // of date.
        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return dCode.format(date) + n;
    }

    private String getCode() {
        // Same seven-digit range as in getInfoCode, returned as text for appending to the bid
        // code.
        int n = 1000000 + new Random().nextInt(9000000);
        return "" + n;
    }

    private void editProfile() {
        AlertDialog.Builder builder;
        // From API 21 the alert uses the platform Material dialog theme; older versions use the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Update Your Profile")
                .setMessage("To bid for this job, you must update and publish your profile.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Either choice leaves this screen: yes opens profile editing, no returns
                        // home, and both finish this activity.
                        startActivity(new Intent(JobActivity.this, EditActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(JobActivity.this, HomeActivity.class));
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}

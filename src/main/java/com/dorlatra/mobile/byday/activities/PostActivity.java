/*
 * Shows the signed-in user's current job post from the Firebase Realtime Database and lets the
 * user publish, close, share or delete it, or replace its photo. On create it starts two single
 * reads. One fetches the user's profile, whose fields later decide whether Publish may go ahead.
 * The other fetches the user's Move record, whose job code starts a chain that loads the job, then
 * its region and nation, then a live list of bids on that job. The job code, region code and
 * status found along that chain are shared fields that the menu actions read, so those actions
 * rely on the chain having finished. A new photo is picked, waits for storage permission when
 * needed, is cropped to 1024 by 512, then uploaded to Firebase Storage under the job code, and its
 * download URL is written back to the job.
 */
package com.dorlatra.mobile.byday.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.BiddersAdapter;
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

public class PostActivity extends AppCompatActivity {

    /**
     * Holds the picked image while storage permission is being requested, so that
     * onRequestPermissionsResult can resume cropping. It stays null when no permission request was
     * made.
     */
    private Uri imgPath;
    private ImageView imgPhoto, imgWeight, imgLike, imgShare, imgBid;
    private TextView txtTitle, txtDetails, txtLocate, txtRegion, txtDuration, txtWage, txtDied, txtWeight, txtLike, txtShare, txtBid;
    private Button btnUpload, btnEdit;
    /**
     * onCreate sets regCode, natCode and jStatus to "none", "none" and "draft", and the job and
     * region reads replace them. "none" means there is no link, and every check compares with
     * equals, so these must not be null once onCreate has run. uRegion, uStatus and uCareer stay
     * null until the profile read returns. infoNode, infoBody and infoDated are built together
     * before each confirm dialog.
     */
    private String regCode, natCode, jStatus, uRegion, uStatus, uCareer, infoNode, infoBody, infoDated, imgDown;
    private FirebaseAuth auth;
    private FirebaseUser user;
    private DBConn db;
    private DatabaseReference dbConn;
    private StorageReference drConn;
    private SimpleDateFormat calDate, calTime;
    /**
     * Time in milliseconds, set at the start of publishJob, closeJob and deleteJob. getInfoCode
     * formats this same value, so it must be set before getInfoCode runs.
     */
    private long date;
    private ProgressDialog pDialog;
    private RecyclerView recyclerView;
    /**
     * Kept so that onDestroy can detach the live bids listener from the same query it was added
     * to.
     */
    private Query biddersQuery;
    private ValueEventListener biddersListener;

    private Move move;
    /**
     * jobCode comes from the user's Move record and keys the job node, its bids query, its stored
     * photo and every status write. It is null until getMove's callback runs. The table and
     * directory names are read once from a DBConn instance in onCreate.
     */
    private String uid, jobCode, tblMoves, tblJobs, tblRegions, tblNations, tblBids, tblPeople, tblInfo, dirImages;

    /**
     * The adapter holds this same list, so clearing it, refilling it and then notifying updates
     * the view without a new adapter.
     */
    private List<Bid> bidderList;
    private BiddersAdapter biddersAdapter;


    /**
     * With no signed-in user the screen hands off to RegisterActivity and finishes, and none of
     * the fields, views or listeners below are set up. That is why onDestroy checks for a listener
     * before removing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        if (user == null) {
            startActivity(new Intent(PostActivity.this, RegisterActivity.class));
            finish();
        } else {
            uid = user.getUid();
            db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            drConn = DBConn.getStore().getReference();

            tblMoves = db.tblMoves();
            tblJobs = db.tblJobs();
            tblRegions = db.tblRegions();
            tblPeople = db.tblPeople();
            tblNations = db.tblNations();
            tblInfo = db.tblInfos();
            tblBids = db.tblBids();
            dirImages = db.dirImages();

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

            imgPhoto = findViewById(R.id.job_photo);
            imgWeight = findViewById(R.id.job_weight_img);
            imgLike = findViewById(R.id.job_like_img);
            imgShare = findViewById(R.id.job_share_img);
            imgBid = findViewById(R.id.job_bid_img);

            btnEdit = findViewById(R.id.btn_edit_job);
            btnUpload = findViewById(R.id.btn_upload_image);
            // These defaults hold until getJob replaces them, so a menu action taken before the
            // job loads sees no region and a draft status.
            natCode = "none";
            regCode = "none";
            jStatus = "draft";

            recyclerView = findViewById(R.id.recycler_view);

            // The two reads run in parallel and either may return first. getMove starts the chain
            // that loads the job, region, nation and bids; getPerson only fills the profile fields
            // that checkProfile tests.
            getPerson();
            getMove();

            // Opens UpdateActivity without finishing this one. The job is not reloaded on return,
            // because every read here starts in onCreate.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PostActivity.this, UpdateActivity.class));
                }
            });

            // The button and the photo both start the same picker flow through onSelectImageClick.
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectImageClick(v);
                }
            });

            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectImageClick(v);
                }
            });

            // Each of the four counters has an icon and a text view, and tapping either one shows
            // the same explanatory toast.
            imgWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The credibility rating on this job.", Toast.LENGTH_LONG).show();
                }
            });

            txtWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The credibility rating on this job.", Toast.LENGTH_LONG).show();
                }
            });

            imgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of times users have like this job.", Toast.LENGTH_LONG).show();
                }
            });

            txtLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of times users have like this job.", Toast.LENGTH_LONG).show();
                }
            });

            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of times users have shared this job.", Toast.LENGTH_LONG).show();
                }
            });

            txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of times users have shared this job.", Toast.LENGTH_LONG).show();
                }
            });

            imgBid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of bidders on this job.", Toast.LENGTH_LONG).show();
                }
            });

            txtBid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(PostActivity.this, "The number of bidders on this job.", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Inflates the Publish, Close, Share and Delete items. checkStatus later decides which of
     * Publish and Close is visible, once the job status is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item runs its action and returns true to mark it handled. Anything else,
        // including the up arrow enabled in onCreate, goes to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.menuPublish:
                checkProfile();
                break;
            case R.id.menuClose:
                closeJob();
                break;
            case R.id.menuShare:
                shareJob();
                break;
            case R.id.menuDelete:
                deleteJob();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Finds the menu items as views in the action bar, so it only works once they have been laid
     * out. A "draft" job shows Publish and hides Close; any other status, such as the "live" that
     * publishJob writes, shows Close.
     */
    private void checkStatus() {
        ActionMenuItemView mnuPub = findViewById(R.id.menuPublish);
        ActionMenuItemView mnuClose = findViewById(R.id.menuClose);

        if (jStatus.equals("draft")) {
            mnuClose.setVisibility(View.GONE);
            mnuPub.setVisibility(View.VISIBLE);
        } else {
            mnuPub.setVisibility(View.GONE);
            mnuClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-time read of the user's profile node under tblPeople. Its three values feed
     * checkProfile, and until this returns uRegion is null and Publish does nothing.
     */
    private void getPerson() {
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Person person = snapshot.getValue(Person.class);
                uCareer = person.getCareer();
                uRegion = person.getRegionNode();
                uStatus = person.getStatus();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }

    /**
     * One-time read of the user's Move record, which names the job this screen shows. The job read
     * starts only from here, so a cancelled read leaves jobCode null and the screen unfilled.
     */
    private void getMove() {
        dbConn.child(tblMoves).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                move = snapshot.getValue(Move.class);
                jobCode = move.getJob();

                getJob();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Move", "Failed to get move for this user from server.", databaseError.toException());
            }
        });
    }

    /**
     * Fills the views from the job node and records its region code and status. It then starts the
     * region lookup and the bids listener, which both need values set here, so they are called
     * from this callback rather than from onCreate.
     */
    private void getJob() {
        dbConn.child(tblJobs).child(jobCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Job job = snapshot.getValue(Job.class);
                regCode = job.getRegionNode();
                txtTitle.setText(job.getTitle());
                txtDetails.setText(job.getDetails());
                txtLocate.setText(job.getLocate());

                String period = job.getPeriod();
                // For example, duration "3" and period "Days" give "3 Days".
                String due = job.getDuration() + " " + period;
                txtDuration.setText(due);

                String currency = job.getCurrency();
                // The currency goes directly before the wage with no space, so "$" and "20" give
                // "$20/Hour".
                String wage = currency + job.getWage() + "/Hour";
                txtWage.setText(wage);

                txtDied.setText(job.getDied());
                txtWeight.setText(job.getWeight());
                txtLike.setText(job.getLikes());
                txtShare.setText(job.getShares());
                txtBid.setText(job.getBids());
                jStatus = job.getStatus();

                // "none" is the stored marker for a job without a photo. The view is hidden in
                // that case and shown again once a new photo is cropped.
                if (!job.getImage().equals("none")) {
                    Glide.with(PostActivity.this)
                            .load(job.getImage())
                            .fitCenter()
                            .placeholder(R.drawable.img_bana)
                            .error(R.drawable.img_bana)
                            .into(imgPhoto);
                } else {
                    imgPhoto.setVisibility(View.GONE);
                }

                // This runs after jStatus is taken from the job, so the menu reflects the stored
                // status rather than the "draft" default set in onCreate. The job can load before
                // the action bar holds its items, so it runs once the window's pending work has.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        checkStatus();
                    }
                });

                // With no region the label is hidden but keeps its space, since INVISIBLE is used
                // rather than GONE. Otherwise getRegion fills the label and may append the nation.
                if (regCode.equals("none")) {
                    txtRegion.setVisibility(View.INVISIBLE);
                } else {
                    getRegion();
                }

                // The job read is single-shot, so this runs once per screen. Each call builds a
                // fresh list, adapter and listener.
                getBidders();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Job", "Failed to get this job details from server.", databaseError.toException());
            }
        });
    }

    /**
     * Reads the region node, shows its title, then passes its nation code to getNation. The nation
     * step must come after the title is set, because getNation appends to whatever text the label
     * holds at that moment.
     */
    private void getRegion() {
        dbConn.child(tblRegions).child(regCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Region region = snapshot.getValue(Region.class);
                txtRegion.setText(region.getTitle());
                natCode = region.getNationNode();

                getNation();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Career", "Failed to get this career from server.", databaseError.toException());
            }
        });
    }

    /**
     * Skips the read when the region has no nation ("none"), leaving only the region title.
     * Otherwise the label becomes the region and nation joined by ", ", so "North" and "Land" give
     * "North, Land".
     */
    private void getNation() {
        if(!natCode.equals("none")) {
            dbConn.child(tblNations).child(natCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Nation nation = snapshot.getValue(Nation.class);
                    String world = txtRegion.getText().toString() + ", " + nation.getTitle();
                    txtRegion.setText(world);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ByDay Nation", "Failed to get this country from server.", databaseError.toException());
                }
            });
        }
    }

    /**
     * Sets up the recycler view with a vertical linear layout and an adapter bound to bidderList
     * and the user's uid.
     */
    private void getBidders() {
        bidderList = new ArrayList<>();
        biddersAdapter = new BiddersAdapter(this, bidderList, uid);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(biddersAdapter);

        // This listener stays attached until the screen is destroyed, so the list is rebuilt on
        // every change to bids whose jobNode equals this job code.
        biddersQuery = dbConn.child(tblBids).orderByChild("jobNode").equalTo(jobCode);
        biddersListener = biddersQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each callback delivers the full set of matching bids, so the list is cleared
                // first; without that, every update would append duplicates.
                bidderList.clear();
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    Bid bid = postSnapshot.getValue(Bid.class);
                    bidderList.add(bid);
                }

                // Redraws every row, including the case where the query matches no bids and the
                // list ends up empty.
                biddersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Jobs", "Failed to load jobs from server.", databaseError.toException());
            }
        });
    }

    /**
     * Opens the library's combined camera and gallery chooser; the choice returns to
     * onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    public void onSelectImageClick(View view) {
        CropImage.startPickImageActivity(this);
    }

    /**
     * Handles two steps of the photo flow. A picked image goes straight to cropping, or waits for
     * storage permission if reading it needs one; a cropped result is shown at once and then
     * uploaded. A cancelled pick matches no branch and does nothing.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // The URI is saved before asking, because the permission result arrives in a
                // separate callback that cannot see this intent's data.
                imgPath = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                startCropImageActivity(imageUri);
            }
        }

        // The crop step returns under its own request code. A cancelled crop matches neither
        // result branch and leaves the photo as it was.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                // The local crop is shown before the upload starts, so the photo appears even if
                // the upload later fails. The progress dialog is dismissed on both outcomes.
                imgPhoto.setImageURI(result.getUri());
                imgPhoto.setVisibility(View.VISIBLE);
                pDialog = new ProgressDialog(this);
                pDialog.setTitle("Please wait...");
                pDialog.setMessage("Uploading job photo.");
                pDialog.show();

                // The file is stored under the job's code. A new upload for this job replaces its
                // previous one, and the download URL goes into the job's image field.
                UploadTask uploadTask = drConn.child(dirImages).child(jobCode).putFile(result.getUri());
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        pDialog.dismiss();
                        Toast.makeText(PostActivity.this, "Failed to upload job photo!", Toast.LENGTH_LONG).show();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The job's image field is written only after the upload succeeds, so a
                        // later getJob loads the new URL.
                        imgDown = taskSnapshot.getDownloadUrl().toString();
                        dbConn.child(tblJobs).child(jobCode).child("image").setValue(imgDown);
                        pDialog.dismiss();
                    }
                });

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Image upload failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes cropping only if an image is waiting and the first permission was granted. An
        // empty result array, as when the request is interrupted, takes the cancel path.
        if (imgPath != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(imgPath);
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Equal minimum and maximum result sizes fix the crop output at 1024 by 512 pixels, a 2:1
     * shape. Guidelines, multi-touch and auto zoom are turned on.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setAutoZoomEnabled(true)
                .setShowCropOverlay(true)
                .setMinCropResultSize(1024, 512)
                .setMaxCropResultSize(1024, 512)
                .start(this);
    }

    private void checkProfile() {
        // uRegion, uStatus and uCareer are filled only by getPerson's callback, and Publish does
        // nothing until then. Any field still "none", or a profile status of "draft", blocks
        // publishing and offers a jump to ProfileActivity.
        if (uRegion == null) {
            return;
        }
        if (uRegion.equals("none") || uStatus.equals("draft") || uCareer.equals("none")) {
            AlertDialog.Builder builder;
            // Theme_Material exists only from API 21 (Lollipop), so older devices get the default
            // dialog theme. Each dialog below makes the same choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else  {
                builder = new AlertDialog.Builder(this);
            }

            builder.setTitle("Update Profile")
                    .setMessage("To publish a job post to ByDay Market, you must update your profile.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(PostActivity.this, ProfileActivity.class));
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            publishJob();
        }
    }

    /**
     * The notification text, code and time are built when Publish is chosen, before the user
     * confirms. Cancelling discards them, and a later attempt builds new ones.
     */
    private void publishJob() {
        date = System.currentTimeMillis();
        calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        infoNode = getInfoCode();
        infoBody = "Congratulations! You have successfully published your job with the title: " +
                   txtTitle.getText().toString().toUpperCase() + " on the " +
                   "ByDay Market. The Byday market Team wishes you all the best. Kindly contact the team if you " +
                   "need any support or assistance.";
        // Joins date and time as "yyyy-MM-dd HH:mm:ss" in 24-hour form, with Locale.US fixing the
        // digits and separators.
        infoDated = calDate.format(date) + " " + calTime.format(date);

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else  {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Publish Job")
                .setMessage("Congratulations! Your are about to publish your job. You will soon receive bidders you can make an offer.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A job without a region is sent to DivisionActivity instead of being
                        // published, and nothing is written in that case.
                        if (regCode.equals("none")) {
                            startActivity(new Intent(PostActivity.this, DivisionActivity.class));
                        } else {
                            // Publishing sets the status to "live" and stores an Info record under
                            // the new code, passing the user's uid as both its second and third
                            // arguments. This activity is not finished when HomeActivity opens.
                            dbConn.child(tblJobs).child(jobCode).child("status").setValue("live");
                            Info info = new Info(infoNode, uid, uid, infoBody, infoDated);
                            dbConn.child(tblInfo).child(infoNode).setValue(info);

                            Toast.makeText(PostActivity.this, "Your job post has been published successfully.", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(PostActivity.this, HomeActivity.class));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Works like publishJob but writes "draft" back to the status, which checkStatus treats as
     * unpublished, and uses its own notification text.
     */
    private void closeJob() {
        date = System.currentTimeMillis();
        calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        infoNode = getInfoCode();
        infoBody = "Your job opening with the title: " + txtTitle.getText().toString().toUpperCase() + ", has been closed from the " +
                "ByDay Market. If you did not perform this action, please contact the Byday market Team.";
        infoDated = calDate.format(date) + " " + calTime.format(date);

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else  {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Close Job")
                .setMessage("Thank you for using ByDay to recruit the best candidate. " +
                            "Re-publish this job anything there is new vacancy. " +
                            "We will close your job now.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The same region check as in publishJob: without a region nothing is
                        // written and DivisionActivity opens instead.
                        if (regCode.equals("none")) {
                            startActivity(new Intent(PostActivity.this, DivisionActivity.class));
                        } else {
                            dbConn.child(tblJobs).child(jobCode).child("status").setValue("draft");
                            Info info = new Info(infoNode, uid, uid, infoBody, infoDated);
                            dbConn.child(tblInfo).child(infoNode).setValue(info);

                            Toast.makeText(PostActivity.this, "Your job has been closed successfully.", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(PostActivity.this, HomeActivity.class));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void shareJob() {
        // The counts are empty until getJob has filled the screen; until then there is nothing to
        // share.
        if (txtShare.getText().length() == 0) {
            return;
        }
        // Built from the text on screen, so the location line carries the region label exactly as
        // shown, with the nation appended when it has loaded.
        String sharee = "ByDay Jobs\n\n\n" +
                "Job Title: " + txtTitle.getText().toString() + "\n" +
                "Location: " + txtLocate.getText().toString() + ", " + txtRegion.getText().toString() + "\n" +
                "Duration: " + txtDuration.getText().toString() + "\n" +
                "Pay: " + txtWage.getText().toString() + "\n\n" +
                "To view more details or apply for this job, get the ByDay mobile app now. " +
                "Visit www.jobsapp.example/ for more information";

        // A plain-text ACTION_SEND through the system chooser, titled with the txt_job_share
        // string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharee);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_job_share)));

        // This requires the on-screen share count to be a plain decimal integer, or parseInt
        // throws NumberFormatException. The count is stored as a string, so "4" is written back
        // and shown as "5".
        int shared = Integer.parseInt(txtShare.getText().toString());
        int sharing = shared + 1;
        String share = "" + sharing;
        // The count rises when the chooser opens, whether or not a share is completed. It is
        // written both to the job node and to the label, so a second share counts up from the new
        // value.
        dbConn.child(tblJobs).child(jobCode).child("shares").setValue(share);
        txtShare.setText(share);
    }

    /**
     * Unlike publish and close, this has no region check. Confirming removes the whole job node
     * under tblJobs, writes the Info record, then opens HomeActivity without finishing this
     * activity.
     */
    private void deleteJob() {
        date = System.currentTimeMillis();
        calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        infoNode = getInfoCode();
        infoBody = "Your job with the title: " + txtTitle.getText().toString().toUpperCase() + " has been removed from the " +
                "ByDay Market. If you did not perform this action, please contact the Byday market Team.";
        infoDated = calDate.format(date) + " " + calTime.format(date);

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else  {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Delete Post")
                .setMessage("This will delete your post and it related images and bidders from the ByDay market. Do you really want to do this?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the job node is removed here. The Info write follows at once and
                        // does not wait for the removal to complete.
                        dbConn.child(tblJobs).child(jobCode).removeValue();

                        Info info = new Info(infoNode, uid, uid, infoBody, infoDated);
                        dbConn.child(tblInfo).child(infoNode).setValue(info);

                        startActivity(new Intent(PostActivity.this, HomeActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Builds a notification key from the saved date field, formatted as yyMMddHHmmss (12 digits),
     * followed by a random number. nextInt(9000000) gives 0 to 8999999, and adding 1000000 gives
     * 1000000 to 9999999, always seven digits, so the key is always 19 characters long.
     */
    @NonNull
    private String getInfoCode() {
        int min = 1000000;
        int max = 9000000;

        Random r = new Random();
        int codeRd = r.nextInt(max) + min;

        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return dCode.format(date) + codeRd;
    }

    /**
     * Detaches the bids listener so that it stops firing once the screen is gone. biddersListener
     * is null when the job never loaded or the user was not signed in.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (biddersListener != null) {
            biddersQuery.removeEventListener(biddersListener);
        }
    }
}

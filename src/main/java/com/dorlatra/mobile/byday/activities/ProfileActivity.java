/*
 * Shows the signed-in user's profile, keeps its stored status in step with how complete it is, and
 * lets the user replace the profile photo. onCreate sends a user with no session to
 * RegisterActivity. Otherwise it binds the views and calls showPerson, which reads the person
 * record once, fills the views, looks up region and nation titles, and writes "live" or "draft".
 * The photo path runs from the image chooser through an optional storage-permission request and a
 * fixed-size crop to onActivityResult, which uploads the crop and stores its download URL. Sharing
 * opens ContactActivity only when the shown status is "live".
 */
package com.dorlatra.mobile.byday.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Nation;
import com.dorlatra.mobile.byday.models.Person;
import com.dorlatra.mobile.byday.models.Region;

import java.util.Random;

public class ProfileActivity extends AppCompatActivity {
    /**
     * uid is set in onCreate; regionNode and nationNode come from the person record in showPerson
     * and must be set before getRegion and getNation read them; imgDown keeps the last uploaded
     * photo's download URL; the tbl and dir names come from DBConn.
     */
    private String uid, nationNode, regionNode, imgDown, tblPeople, tblRegions, tblNations, dirPhotos;
    private DatabaseReference dbConn;
    private StorageReference drConn;
    /**
     * Holds the picked image while storage permission is requested, so onRequestPermissionsResult
     * can start the crop with it.
     */
    private Uri imgPath;
    /**
     * Kept in a field because the upload's success and failure callbacks, which run later, are the
     * ones that dismiss it.
     */
    private ProgressDialog pDialog;
    private TextView txtName, txtPhone, txtEmail, txtGender, txtLocate, txtRegion, txtNation, txtEducate,
            txtCareer, txtSkills, txtSpoken, txtNotes, txtStatus, txtDisplay, txtTiming, txtWeight, txtWorks;
    private ImageView imgPhoto;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // With no signed-in user, the rest of onCreate is skipped and the screen finishes, so no
        // field below is set and showPerson never runs.
        if (user == null){
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }else {
            this.uid = user.getUid();
            DBConn db = new DBConn();
            this.dbConn = db.getConn().getReference();
            drConn = db.getStore().getReference();

            this.tblPeople = db.tblPeople();
            this.tblRegions = db.tblRegions();
            this.tblNations = db.tblNations();
            this.dirPhotos = db.dirPhotos();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            this.txtName = findViewById(R.id.prof_name);
            this.txtPhone = findViewById(R.id.prof_phone);
            this.txtEmail = findViewById(R.id.prof_email);
            this.txtGender = findViewById(R.id.prof_gender);
            this.txtLocate = findViewById(R.id.prof_location);
            this.txtRegion = findViewById(R.id.prof_region);
            this.txtNation = findViewById(R.id.prof_nation);
            this.txtEducate = findViewById(R.id.prof_educate);
            this.txtCareer = findViewById(R.id.prof_career);
            this.txtSkills = findViewById(R.id.prof_skills);
            this.txtSpoken = findViewById(R.id.prof_spoken);
            this.imgPhoto = findViewById(R.id.prof_photo);

            this.txtNotes = findViewById(R.id.prof_notes);
            this.txtStatus = findViewById(R.id.prof_status);
            this.txtDisplay = findViewById(R.id.prof_display);

            this.txtTiming = findViewById(R.id.prof_timing);
            this.txtWeight = findViewById(R.id.prof_weight);
            this.txtWorks = findViewById(R.id.prof_works);

            ImageView imgTiming = findViewById(R.id.prof_timing_img);
            ImageView imgWeight = findViewById(R.id.prof_weight_img);
            ImageView imgWorks = findViewById(R.id.prof_works_img);
            ImageView imgEditDiv = findViewById(R.id.prof_region_img);
            // Starts as "none", the value the code treats as "no region chosen"; showPerson
            // replaces it with the stored region key.
            regionNode = "none";

            FloatingActionButton fab = findViewById(R.id.fab);
            // Opens the editor without finishing this screen; the profile is read only once in
            // onCreate, so edits appear here only when the activity is created again.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, EditActivity.class));
                }
            });

            // Opening the region picker also finishes this screen, so coming back means starting a
            // fresh ProfileActivity, whose onCreate reads the profile again.
            imgEditDiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileActivity.this, RegionActivity.class));
                    finish();
                }
            });
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectImageClick(v);
                }
            });
            imgTiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ProfileActivity.this, "Your ByDay punctuality rating.", Toast.LENGTH_LONG).show();
                }
            });
            imgWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ProfileActivity.this, "Your ByDay loyalty rating.", Toast.LENGTH_LONG).show();
                }
            });
            imgWorks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ProfileActivity.this, "Number of works you have done.", Toast.LENGTH_LONG).show();
                }
            });

            // Runs last, because its callback writes into every view bound above.
            showPerson();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; any other item, such as the home-up arrow, goes to
        // the superclass.
        if (item.getItemId() == R.id.menuShare) {
            shareProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPerson(){
        // A single read of people/uid; the callback fires once and does not follow later changes
        // to the record.
        dbConn.child(this.tblPeople).child(this.uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Person person = snapshot.getValue(Person.class);
                txtName.setText(person.getName());
                txtPhone.setText(person.getPhone());
                txtEmail.setText(person.getEmail());
                txtGender.setText(person.getGender());
                txtLocate.setText(person.getLocation());
                // These two keys must be stored before getRegion and getNation are called below,
                // since both read the fields rather than taking arguments.
                regionNode = person.getRegionNode();
                nationNode = person.getNationNode();
                txtEducate.setText(person.getLevel());
                txtCareer.setText(person.getCareer());
                txtSkills.setText(person.getSkills());
                txtSpoken.setText(person.getSpoken());
                txtNotes.setText(person.getNotes());
                txtStatus.setText(person.getStatus());
                txtDisplay.setText(person.getDisplay());
                txtTiming.setText(person.getTiming());
                txtWeight.setText(person.getWeight());
                txtWorks.setText(person.getWorks());

                // Each call sends its own single read and fills txtRegion or txtNation when that
                // read returns, which may be after the rest of this callback has run.
                getRegion();
                getNation();
                // Loads the stored photo URL; the account icon is shown while loading and if the
                // load fails.
                Glide.with(ProfileActivity.this)
                        .load(person.getPhoto())
                        .centerCrop()
                        .placeholder(R.drawable.ic_account_circle_white_24dp)
                        .error(R.drawable.ic_account_circle_white_24dp)
                        .into(imgPhoto);

                // The status is "live" only when region, nation, location, level, career, skills
                // and spoken all differ from "none". If any one of them is "none", "draft" is
                // written. Name, phone and photo play no part in this. txtStatus shows the value
                // written.
                if(!regionNode.equals("none") && !nationNode.equals("none") && !person.getLocation().equals("none")
                        && !person.getLevel().equals("none") && !person.getCareer().equals("none")
                        && !person.getSkills().equals("none") && !person.getSpoken().equals("none")){
                    // Only the status child is written, so other fields of the record are
                    // untouched. For example, a record with everything set but skills equal to
                    // "none" gets "draft".
                    dbConn.child(tblPeople).child(uid).child("status").setValue("live");
                    txtStatus.setText("live");
                }else{
                    dbConn.child(tblPeople).child(uid).child("status").setValue("draft");
                    txtStatus.setText("draft");
                }
                // Checked after the status write, so the status is stored even when the user is
                // sent on to PhoneActivity and this screen closes.
                if(person.getPhone().equals("none")) {
                    startActivity(new Intent(ProfileActivity.this, PhoneActivity.class));
                    finish();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }
    private void getRegion(){
        // A "none" key means no region is set, so no lookup is made and txtRegion keeps its layout
        // text.
        if(!regionNode.equals("none")) {
            dbConn.child(this.tblRegions).child(this.regionNode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    final Region region = snapshot.getValue(Region.class);
                    txtRegion.setText(region.getTitle());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }
    private void getNation(){
        // Same rule as getRegion: no lookup for a "none" nation key.
        if(!nationNode.equals("none")) {
            dbConn.child(this.tblNations).child(this.nationNode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    final Nation nation = snapshot.getValue(Nation.class);
                    txtNation.setText(nation.getTitle());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }
    public void onSelectImageClick(View view) {
        // Opens the library's camera-or-gallery chooser; the choice comes back in onActivityResult
        // under PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // Resolves the chosen image whether it came from the camera or from the gallery.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                this.imgPath = imageUri;
                // The crop is deferred here; onRequestPermissionsResult starts it with imgPath
                // once the user answers.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }
        // When cropping succeeds, the new image is uploaded, and shown only once it is stored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked, so both the success branch and the error
            // branch below can use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                this.pDialog = new ProgressDialog(ProfileActivity.this);
                this.pDialog.setTitle("Please wait...");
                this.pDialog.setMessage("Uploading profile photo.");
                this.pDialog.show();
                // The object path is dirPhotos/uid, one per user, so each new upload replaces the
                // earlier photo at the same path.
                StorageReference childDir = drConn.child(this.dirPhotos).child(this.uid);
                UploadTask uploadTask = childDir.putFile(result.getUri());

                // Register observers to listen for when the upload is done or if it fails
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        pDialog.dismiss();
                        Toast.makeText(ProfileActivity.this, "Failed to upload profile photo!", Toast.LENGTH_LONG).show();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Store the uploaded photo's download URL on the person
                        @SuppressWarnings("VisibleForTests")
                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                        // The download URL is written to the person's "photo" field only after the
                        // upload succeeds. On failure the record and imgPhoto keep the old photo.
                        imgPhoto.setImageURI(result.getUri());
                        imgDown = downloadUrl.toString();
                        dbConn.child(tblPeople).child(uid).child("photo").setValue(imgDown);
                        pDialog.dismiss();
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Image upload failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The crop starts only when an image is waiting and the first result is a grant; an empty
        // result array, which Android passes when the request is interrupted, falls to the toast.
        if (this.imgPath != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(this.imgPath);
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }
    private void startCropImageActivity(Uri imageUri) {
        // The minimum and maximum result sizes are both 680 by 680 pixels, so the crop is held to
        // a square of exactly that size.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setAutoZoomEnabled(true)
                .setShowCropOverlay(true)
                .setMinCropResultSize(680,680)
                .setMaxCropResultSize(680,680)
                .start(this);
    }

    private void shareProfile(){
        // Compares the text showPerson put in txtStatus, which reads "live" only after its
        // completeness check passed; before that callback returns, the dialog is shown instead.
        if(txtStatus.getText().toString().equals("live")){
            startActivity(new Intent(this, ContactActivity.class));
        }else{
            AlertDialog.Builder builder;
            // The Material alert theme is used only on API 21 and up; older devices get the
            // default dialog theme.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            }else{
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Update Profile")
                    .setMessage("To share your card to potential customers, employees or sponsors, you must update your profile. Will you update profile now?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ProfileActivity.this, EditActivity.class));
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // "No" does nothing beyond closing the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
    @NonNull
    private String getCode(){
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(1000000+rnd.nextInt(9000000)+"-");
        for (int i = 0; i < 7; i++) {
            sb.append(chars[rnd.nextInt(chars.length)]);
        }
        return sb.toString();
    }
}

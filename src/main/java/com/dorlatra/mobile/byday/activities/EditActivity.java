/*
 * Lets the signed-in user edit their person record. The record is read once to fill the text
 * fields and to build each spinner's options so that the stored value comes first. Pressing the
 * update button runs checkInputs, which stops at the first bad field. If every check passes, the
 * form values are captured into the val fields and updateProfile writes them one child at a time.
 * It then opens ProfileActivity and closes this screen. A missing user sends the app to
 * RegisterActivity instead.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity loads a Person's details on the form fields which can
 * then be updated and saved to database servers.
 *
 */
public class EditActivity extends AppCompatActivity {
    private EditText txtName, txtLocate, txtCareer, txtSkills, txtSpoken, txtNotes;
    private Spinner txtGender, txtEducate, txtDisplay;
    /**
     * The val fields are filled in the click handler just before updateProfile reads them, so they
     * carry values from one step to the next.
     */
    private String uid, tblPeople, valName, valGender, valLocate, valEducate, valCareer,
        valSkills, valSpoken, valNotes, valDisplay;
    private DatabaseReference dbConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if(user == null){
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }
        else {
            uid = user.getUid();
            // Declared final so the anonymous click listener can call db.toProper on the form
            // text.
            final DBConn db = new DBConn();
            dbConn = db.getConn().getReference();
            tblPeople = db.tblPeople();

            txtName = findViewById(R.id.prof_name);
            txtGender = findViewById(R.id.prof_gender);
            txtLocate = findViewById(R.id.prof_location);
            txtEducate = findViewById(R.id.prof_educate);
            txtCareer = findViewById(R.id.prof_career);
            txtSkills = findViewById(R.id.prof_skills);
            txtSpoken = findViewById(R.id.prof_spoken);
            txtNotes = findViewById(R.id.prof_notes);
            txtDisplay = findViewById(R.id.prof_display);

            Button btnUpdate = findViewById(R.id.btn_prof_update);

            // Asynchronous: the fields and spinner adapters are filled only when the read returns.
            showPerson();
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkInputs()) {
                        // Name, location, career, skills and spoken pass through db.toProper.
                        // Notes are stored exactly as typed, and the spinner values are stored as
                        // selected.
                        valName = db.toProper(txtName.getText().toString());
                        valGender = txtGender.getSelectedItem().toString();
                        valLocate = db.toProper(txtLocate.getText().toString());
                        valEducate = txtEducate.getSelectedItem().toString();
                        valCareer = db.toProper(txtCareer.getText().toString());
                        valSkills = db.toProper(txtSkills.getText().toString());
                        valSpoken = db.toProper(txtSpoken.getText().toString());
                        valNotes = txtNotes.getText().toString();
                        valDisplay = txtDisplay.getSelectedItem().toString();
                        updateProfile();

                    } else {
                        Toast.makeText(EditActivity.this.getApplicationContext(), "You have some errors in your input! Please correct them try again later." , Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void showPerson(){
        // A single read, so the form is not refreshed if the record changes while it is open.
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Person p = snapshot.getValue(Person.class);
                txtName.setText(p.getName());
                loadGenders(p.getGender());
                txtLocate.setText(p.getLocation());
                loadEducations(p.getLevel());
                txtCareer.setText(p.getCareer());
                txtSkills.setText(p.getSkills());
                txtSpoken.setText(p.getSpoken());
                txtNotes.setText(p.getNotes());
                loadDisplays(p.getDisplay());
            }
            @Override
            public void onCancelled(DatabaseError errorC) {
            }
        });
    }

    /**
     * A spinner selects its first item by default, so the stored gender goes first. "none" and
     * "Male" give [Male, Female]; any other value, such as "Female", gives [Female, Male].
     */
    private void loadGenders(String gen){
        List<String> spinnerArray =  new ArrayList<String>();
        if(gen.equals("none") || gen.equals("Male")){
            spinnerArray.add("Male");
            spinnerArray.add("Female");
        }else {
            spinnerArray.add("Female");
            spinnerArray.add("Male");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        txtGender.setAdapter(adapter);
    }
    /**
     * The stored level is put ahead of the fixed seven options unless it is "none". "Primary"
     * therefore gives 8 items with Primary first and again in its usual place, while "none" gives
     * the 7 options with Informal selected.
     */
    private void loadEducations(String edu){
        List<String> spinnerArray =  new ArrayList<>();
        if(!edu.equals("none")) {
            spinnerArray.add(edu);
        }
        spinnerArray.add("Informal");
        spinnerArray.add("Primary");
        spinnerArray.add("Junior High");
        spinnerArray.add("Senior High");
        spinnerArray.add("Training College");
        spinnerArray.add("Polytechnic");
        spinnerArray.add("University");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtEducate.setAdapter(adapter);
    }
    private void loadDisplays(String disp){
        List<String> spinnerArray =  new ArrayList<String>();
        // Only the exact string "public" puts public first; anything else, "none" included, makes
        // private the default.
        if(disp.equals("public")) {
            spinnerArray.add("public");
            spinnerArray.add("private");
        }else {
            spinnerArray.add("private");
            spinnerArray.add("public");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtDisplay.setAdapter(adapter);
    }
    /**
     * Fields are checked top to bottom, and the first failure alone gets focus and an error
     * message. The name only has to be non-empty, while the other text fields also reject the
     * literal "none" that the loaders treat as unset. Spinners are not checked.
     */
    private boolean checkInputs() {
        boolean valid = false;
        if (TextUtils.isEmpty(txtName.getText())) {
            // requestFocus has no effect on a view that is not focusable, so focusability is set
            // first.
            txtName.setFocusable(true);
            txtName.requestFocus();
            txtName.setError("Enter your legal full name!");
        }
        else if (TextUtils.isEmpty(txtLocate.getText()) || txtLocate.getText().toString().equals("none")) {
            txtLocate.setFocusable(true);
            txtLocate.requestFocus();
            txtLocate.setError("Enter your town, city or location!");
        }
        else if (TextUtils.isEmpty(txtCareer.getText()) || txtCareer.getText().toString().equals("none")) {
            txtCareer.setFocusable(true);
            txtCareer.requestFocus();
            txtCareer.setError("Enter your current career or job title!");
        }
        else if (TextUtils.isEmpty(txtSkills.getText()) || txtSkills.getText().toString().equals("none")) {
            txtSkills.setFocusable(true);
            txtSkills.requestFocus();
            txtSkills.setError("Enter your skills and expertise!");
        }
        else if (TextUtils.isEmpty(txtSpoken.getText()) || txtSpoken.getText().toString().equals("none")) {
            txtSpoken.setFocusable(true);
            txtSpoken.requestFocus();
            txtSpoken.setError("Enter the languages you can speak or write!");
        }
        else if (TextUtils.isEmpty(txtNotes.getText()) || txtNotes.getText().toString().equals("none")) {
            txtNotes.setFocusable(true);
            txtNotes.requestFocus();
            txtNotes.setError("Briefly describe yourself!");
        } else {
            valid = true;
        }
        return valid;
    }
    private void updateProfile(){
        // Each field is written to its own child, so any other children of the person node, such
        // as nationNode, are left as they are. The writes are issued without waiting for them to
        // complete.
        dbConn.child(tblPeople).child(uid).child("name").setValue(valName);
        dbConn.child(tblPeople).child(uid).child("location").setValue(valLocate);
        dbConn.child(tblPeople).child(uid).child("level").setValue(valEducate);
        dbConn.child(tblPeople).child(uid).child("career").setValue(valCareer);
        dbConn.child(tblPeople).child(uid).child("skills").setValue(valSkills);
        dbConn.child(tblPeople).child(uid).child("spoken").setValue(valSpoken);
        dbConn.child(tblPeople).child(uid).child("notes").setValue(valNotes);
        dbConn.child(tblPeople).child(uid).child("gender").setValue(valGender);
        dbConn.child(tblPeople).child(uid).child("display").setValue(valDisplay);

        // finish removes the edit screen, so going back from the profile does not return to the
        // form.
        startActivity(new Intent(EditActivity.this, ProfileActivity.class));
        finish();
    }
}

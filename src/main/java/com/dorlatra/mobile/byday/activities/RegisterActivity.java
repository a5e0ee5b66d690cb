/*
 * Lets a new user create an account with a name, email and password, and sends anyone already
 * signed in straight to HomeActivity. The sign-up button first runs checkInputs. It then fills the
 * shared profile fields with the typed values, "none"/"0" placeholders and generated codes, and
 * calls createUser. createUser creates the Firebase Auth account. Its asynchronous callback reads
 * those same fields to write a Person record keyed by the new uid and a welcome Info record, then
 * opens HomeActivity. So the fields must be set before createUser runs, and nothing happens unless
 * isConn was set true in onCreate.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Person;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class RegisterActivity extends AppCompatActivity {
    private Button btnSignIn, btnSignUp, btnResetPassword;
    private EditText txtName, txtEmail, txtPass;
    private FirebaseAuth auth;
    private FirebaseUser user;
    private ProgressDialog pDialog;
    private DBConn db;
    private DatabaseReference dbConn;
    private boolean isConn;
    /**
     * Formatters for the profile date, the time and the six-digit date part of the profile code;
     * all use Locale.US so the digits do not depend on the device language.
     */
    private SimpleDateFormat calDate, calTime, calCode;
    private String tblPeople, tblInfo;
    /**
     * Profile values held between the click handler and the asynchronous auth callback; most are
     * written as "none" or "0" until the user edits the profile.
     */
    private String uid, name, gender, phone, email, location, regionNode, nationNode, level, career, spoken, skills, photo,
            notes, timing, weight, works, dated, timed, code, status, display,
            pass, infoNode, infoBody, infoDated, idSys;
    /**
     * Captured once in onCreate, so every date, time and code made on this screen uses the moment
     * the screen opened, not the moment of the tap.
     */
    private long date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        auth = FirebaseAuth.getInstance(); //get the firebase auth instance
        user = auth.getCurrentUser();
        // A signed-in user never sees the form; finish removes this screen so Back does not return
        // to it.
        if (user != null) {
            //Close this activity and start HomeActivity
            startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
            finish();
        } else {
            db = new DBConn();
            // Root database reference; the child node names for people, info records and the
            // system id come from DBConn rather than literals here.
            dbConn = DBConn.getConn().getReference();
            tblPeople = db.tblPeople();
            tblInfo = db.tblInfos();
            idSys = db.idSys();

            date = System.currentTimeMillis();
            calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
            calCode = new SimpleDateFormat("yyMMdd", Locale.US);
            isConn = false;

            //Initiate the views
            btnSignIn = findViewById(R.id.sign_in_button);
            btnSignUp = findViewById(R.id.sign_up_button);
            btnResetPassword = findViewById(R.id.btn_reset_password);

            txtName = findViewById(R.id.user_name);
            txtEmail = findViewById(R.id.user_email);
            txtPass = findViewById(R.id.user_password);

            final TextView lblConn = findViewById(R.id.lbl_conn);

            // Connectivity is checked once, with a context-bound DBConn; the label stays visible
            // and isConn stays false if offline, and neither is rechecked later.
            DBConn dbo = new DBConn(RegisterActivity.this);
            if (dbo.isConnected()) {
                lblConn.setVisibility(View.GONE);
                isConn = true;
            }

            btnResetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(RegisterActivity.this, ResetActivity.class));
                    // finish drops the register screen so Back from the reset screen leaves the
                    // app flow instead of returning here.
                    finish();
                }
            });

            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    finish();
                }
            });

            btnSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkInputs shows its own field error, so on failure the user sees that
                    // message plus the generic toast below.
                    if (checkInputs()) {
                        name = db.toProper(txtName.getText().toString().trim());
                        // Lower-casing with a fixed locale stores the same address the same way
                        // however it was typed.
                        email = txtEmail.getText().toString().trim().toLowerCase(Locale.US);
                        pass = txtPass.getText().toString().trim();
                        // Placeholder only; createUser replaces it with the real uid from Firebase
                        // once the account exists.
                        uid = "none";
                        gender = "none";
                        phone = "none";
                        location = "none";
                        regionNode = "none";
                        nationNode = "none";
                        level = "none";
                        career = "none";
                        spoken = "none";
                        skills = "none";
                        photo = "none";
                        notes = "none";
                        timing = "0";
                        weight = "0";
                        works = "0";
                        dated = calDate.format(date);
                        timed = calTime.format(date);
                        // Gives "BDP", the six-digit date, a dash, and getCode's 15 characters: 25
                        // characters in all.
                        code = "BDP" + calCode.format(date) + "-" + getCode();
                        status = "draft";
                        display = "public";

                        infoNode = getInfoCode();
                        infoBody = "Welcome to Byday Market; a new world of smart Jobs, Shops and People. " +
                                "You can post casual jobs and get the best of people submitting their bids. " +
                                "You can also create a mobile shop to exhibit your goods and services. " +
                                "Keeping your profile public gives you the added advantage of receiving job offers from job and shop owners.\n" +
                                "Once again, congratulations and welcome to the world of ByDay Market.\n\n" +
                                "ByDay Market Team.";
                        // Same date and time as the profile, joined by a space, as the timestamp
                        // of the welcome message.
                        infoDated = dated + " " + timed;

                        createUser();
                    } else {
                        Toast.makeText(getApplicationContext(), "Account registration failed! Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @NonNull
    private String getInfoCode() {
        // nextInt(9000000) returns 0 to 8999999, so n is always 1000000 to 9999999, exactly seven
        // digits; with the 12-digit timestamp the node name is 19 characters.
        int n = 1000000 + new Random().nextInt(9000000);
        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return dCode.format(date) + n;
    }

    @NonNull
    private String getCode() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        Random rnd = new Random();
        // The argument is a String (number plus "-"), so it becomes the builder's initial text,
        // not its capacity; for example "4821937-" followed by seven letters or digits.
        StringBuilder sb = new StringBuilder(1000000 + rnd.nextInt(9000000) + "-");
        for (int i = 0; i < 7; i++)
            sb.append(chars[rnd.nextInt(chars.length)]);
        return sb.toString();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, focusing that field and setting
     * its error; lengths are measured on the untrimmed text.
     */
    private boolean checkInputs() {
        if (TextUtils.isEmpty(txtName.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Enter your full name!", Toast.LENGTH_SHORT).show();
            txtName.setFocusable(true);
            txtName.requestFocus();
            txtName.setError("Enter your full name!");
            return false;
        } else if (txtName.getText().toString().length() < 6) {
            Toast.makeText(getApplicationContext(), "Please enter your valid full name!", Toast.LENGTH_SHORT).show();
            txtName.setFocusable(true);
            txtName.requestFocus();
            txtName.setError("Please enter your valid full name!");
            return false;
        } else if (TextUtils.isEmpty(txtEmail.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Enter email address!", Toast.LENGTH_SHORT).show();
            txtEmail.setFocusable(true);
            txtEmail.requestFocus();
            txtEmail.setError("Enter email address!");
            return false;
        } else if (!txtEmail.getText().toString().contains("@")) {
            Toast.makeText(getApplicationContext(), "Email address is missing the '@' sign!", Toast.LENGTH_SHORT).show();
            txtEmail.setFocusable(true);
            txtEmail.requestFocus();
            txtEmail.setError("Email address is missing the '@' sign!");
            return false;
        } else if (!txtEmail.getText().toString().contains(".")) {
            Toast.makeText(getApplicationContext(), "Email address is missing the 'dot (.)' sign!", Toast.LENGTH_SHORT).show();
            txtEmail.setFocusable(true);
            txtEmail.requestFocus();
            txtEmail.setError("Email address is missing the 'dot (.)' sign!");
            return false;
        } else if (TextUtils.isEmpty(txtPass.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Enter password!", Toast.LENGTH_SHORT).show();
            txtPass.setFocusable(true);
            txtPass.requestFocus();
            txtPass.setError("Enter password!");
            return false;
        } else if (txtPass.getText().toString().length() < 6) {
            Toast.makeText(getApplicationContext(), "Password too short, enter minimum 6 characters!", Toast.LENGTH_SHORT).show();
            txtPass.setFocusable(true);
            txtPass.requestFocus();
            txtPass.setError("Password too short, enter minimum 6 characters!");
            return false;
        } else {
            return true;
        }
    }

    private void createUser() {
        // Offline at screen start means no dialog, no request and no message.
        if (isConn) {
            pDialog = new ProgressDialog(RegisterActivity.this);
            pDialog.setTitle("Please wait...");
            pDialog.setMessage("Getting your device ready.");
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user cannot tap again while the request is
            // pending. onComplete dismisses it on both outcomes, and the catch below if the call
            // throws.
            pDialog.setCancelable(false);
            pDialog.show();

            try {
                //create user
                auth.createUserWithEmailAndPassword(email, pass)
                        .addOnCompleteListener(RegisterActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                pDialog.dismiss();
                                if (!task.isSuccessful()) {
                                    Toast.makeText(RegisterActivity.this, getString(R.string.txt_auth_error), Toast.LENGTH_LONG).show();
                                    Log.e("ByDay Auth:", "Authentication failed. " + task.getException());
                                } else {

                                    Toast.makeText(RegisterActivity.this, "User account created successfully. You are ready to go.", Toast.LENGTH_LONG).show();
                                    user = auth.getCurrentUser();
                                    // After a successful create the new account is the current
                                    // user, so its uid becomes the key of the profile record.
                                    uid = user.getUid();

                                    Person person = new Person(uid, code, name, gender, phone, email, location, regionNode, nationNode, level,
                                            career, skills, spoken, photo, notes, timing, weight, works, dated, timed, status, display);
                                    // Written under the people node keyed by uid; the write is
                                    // started but not awaited before the screen changes.
                                    dbConn.child(tblPeople).child(uid).setValue(person);

                                    Info info = new Info(infoNode, uid, idSys, infoBody, infoDated);
                                    // The welcome message is stored under its own generated node
                                    // and carries the new uid and the system id from DBConn.
                                    dbConn.child(tblInfo).child(infoNode).setValue(info);

                                    //Close this activity and start HomeActivity
                                    startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
                                    // finish keeps Back from returning to the registration form.
                                    finish();
                                }
                            }
                        });
            } catch (Exception e) {
                // Covers a synchronous throw from the call, which would otherwise leave the
                // non-cancelable dialog on screen.
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.txt_auth_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}

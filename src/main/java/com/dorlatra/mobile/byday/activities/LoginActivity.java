/*
 * Signs a user in with email and password through Firebase Authentication and, on success, records
 * a welcome notice in the database before opening the home screen. A user who is already signed in
 * is sent straight to the home screen, so the form is only set up when nobody is signed in. The
 * login click checks the inputs with checkInputs and then fills the notice key, text and timestamp
 * fields. Only after that does it call loginUser, whose completion callback reads those fields.
 * The register and reset buttons open their screens and close this one.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private ProgressDialog pDialog;
    private Button btnLogin;
    private Button btnRegister;
    private Button btnReset;
    private EditText inputEmail;
    private EditText inputPassword;
    private String email;
    private String password;
    private FirebaseUser user;
    private String tblInfo;
    private String infoNode;
    private String uid;
    private String idSys;
    private DBConn db;
    private DatabaseReference dbConn;
    private String infoBody;
    private String infoDated;
    /**
     * Captured once in onCreate, so the notice timestamp and key reflect when the screen opened,
     * not when login was tapped.
     */
    private long date;
    private SimpleDateFormat calDate;
    private SimpleDateFormat calTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Get Firebase auth instance
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        // Finishing after the redirect removes this screen from the back stack, and because the
        // else branch is skipped none of the views or listeners below are set up.
        if (user != null) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();        }else {

            //Establish the database connection
            db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblInfo = db.tblInfos();
            idSys = db.idSys();
            date = System.currentTimeMillis();
            // Locale.US keeps the formatted digits and separators ASCII whatever the device
            // locale; the two formats are joined with a space to make the stored timestamp.
            calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);



            inputEmail = findViewById(R.id.email);
            inputPassword = findViewById(R.id.password);
            btnRegister = findViewById(R.id.btn_signup);
            btnLogin = findViewById(R.id.btn_login);
            btnReset = findViewById(R.id.btn_reset_password);

            TextView lblConn = findViewById(R.id.lbl_conn);
            // The connection label stays visible unless this single check, made at creation,
            // reports a connection; it is not rechecked later.
            DBConn dbo = new DBConn(this);
            if (dbo.isConnected()) {
                lblConn.setVisibility(View.GONE);
            }

            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    finish();
                }
            });

            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LoginActivity.this, ResetActivity.class));
                    finish();
                }
            });

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    email = inputEmail.getText().toString();
                    password = inputPassword.getText().toString();

                    // The notice fields are filled before loginUser because its asynchronous
                    // callback reads infoNode, infoBody and infoDated when writing the record.
                    if (checkInputs()) {

                        // Get info items details ready
                        infoNode = getInfoCode();
                        infoBody = "Welcome back to Byday Market; a new world of smart Jobs, Shops and Artisans. " +
                                "You can post casual jobs and get the best of artisans submitting their bids. " +
                                "You can also create a mobile shop to display goods and services. " +
                                "Keeping your profile public gives the added advantage of receiving job offers " +
                                "from job and shop owners. Once again, congratulations and welcome back to the " +
                                "world of smart jobs.";
                        infoDated = (calDate.format(date) + " " + calTime.format(date));
                        loginUser();
                    } else {
                        Toast.makeText(getApplicationContext(), "Login failed! Please correct the errors and try again.", Toast.LENGTH_SHORT).show();
                    }


                }
            });
        }
    }

    @NonNull
    private String getInfoCode() {
        // nextInt(9000000) yields 0 to 8999999, so n runs from 1000000 to 9999999 and always has
        // seven digits; appended to the twelve-digit time stamp this gives a 19-character key.
        int n = 1000000 + new Random().nextInt(9000000);
        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return dCode.format(date) + n;
    }

    private boolean checkInputs() {
        // The checks run in order and stop at the first failure, which alone is reported; for
        // example "a@b" passes the '@' check but fails the dot check, and a five-character
        // password fails while six characters pass.
        boolean ok = false;

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getApplicationContext(), "Enter email address!", Toast.LENGTH_SHORT).show();
            inputEmail.setError("Enter email address!");
        } else if (!email.contains("@")) {
            Toast.makeText(getApplicationContext(), "Email address is missing the '@' sign!", Toast.LENGTH_SHORT).show();
            inputEmail.setFocusable(true);
            inputEmail.requestFocus();
            inputEmail.setError("Email address is missing the '@' sign!");
        } else if (!email.contains(".")) {
            Toast.makeText(getApplicationContext(), "Email address is missing the 'dot (.)' sign!", Toast.LENGTH_SHORT).show();
            inputEmail.setFocusable(true);
            inputEmail.requestFocus();
            inputEmail.setError("Email address is missing the 'dot (.)' sign!");
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "Enter password!", Toast.LENGTH_SHORT).show();
            inputPassword.setFocusable(true);
            inputPassword.requestFocus();
            inputPassword.setError("Enter password!");
        } else if (password.length() < 6) {
            Toast.makeText(getApplicationContext(), "Password must be more than 6 characters!", Toast.LENGTH_SHORT).show();
            inputPassword.setFocusable(true);
            inputPassword.requestFocus();
            inputPassword.setError("Password must be more than 6 characters!");
        } else {
            ok = true;
        }
        return ok;
    }

    private void loginUser() {
        // The dialog cannot be cancelled, so the user cannot act on the form while sign-in is
        // pending; the callback dismisses it whatever the outcome.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setTitle("Please wait...");
        pDialog.setMessage("Signing you into your ByDay account on this device.");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

        // Passing the activity scopes the listener to it, so the callback is dropped if the
        // activity stops before sign-in completes.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                pDialog.dismiss();
                // On failure, a short password gets a field error and any other failure shows a
                // general toast.
                if (!task.isSuccessful()) {
                    // there was an error
                    if (password.length() < 6) {
                        inputPassword.setError(getString(R.string.txt_minpass));
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.txt_auth_failed), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // The user is read again here because the one read in onCreate was null on
                    // this path; its uid becomes the owner of the notice record.
                    user = auth.getCurrentUser();
                    uid = user.getUid();

                    Info info = new Info(infoNode, uid, idSys, infoBody, infoDated);
                    // The record is stored under its generated key in the table named by tblInfo;
                    // the write is not awaited, so navigation proceeds at once.
                    dbConn.child(tblInfo).child(infoNode).setValue(info);

                    startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                    finish();
                }
            }
        });

    }

}

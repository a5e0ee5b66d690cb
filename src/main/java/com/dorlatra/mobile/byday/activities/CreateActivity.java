/*
 * A form that creates a job record for the signed-in user. onCreate checks sign-in, wires the
 * inputs and the expiry date picker, fills the period and currency spinners from fixed lists, and
 * starts an asynchronous read of the user's person record for region and nation. On the create
 * button, checkInputs validates the form, the values are collected, and createJob writes the Job
 * under a generated code. It also stores that code in the user's move record, then opens
 * DivisionActivity. A press before the person read returns creates nothing.
 */
package com.dorlatra.mobile.byday.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Job values are held in fields because the click handler collects them and createJob, called
 * afterwards, reads them.
 */
public class CreateActivity extends AppCompatActivity {

    private DBConn db;
    private DatabaseReference dbConn;
    private String uid, code, title, details, duration, period, wage, currency, locate, regionNode,
            nationNode, died, status, image, dated, weight, likes, shares, bids, tblJobs, tblMoves,
            tblPeople, nodeJob;
    private EditText txtTitle, txtDetails, txtDuration, txtWage, txtLocation, txtDied;
    private Spinner txtPeriod, txtCurrency;
    private Calendar myCalendar;
    /**
     * Captured once in onCreate. Both the job code prefix and the dated value reflect when the
     * form was opened, not when the job is saved.
     */
    private long date;
    private SimpleDateFormat calDate, calCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);

        // display up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // User is signed out
            startActivity(new Intent(CreateActivity.this, RegisterActivity.class));
            finish();
        } else {
            // User is signed in
            // get current user id
            uid = user.getUid();

            // initialize variables
            db = new DBConn();
            dbConn = DBConn.getConn().getReference();

            // get database table nodes
            tblMoves = db.tblMoves();
            tblJobs = db.tblJobs();
            tblPeople = db.tblPeople();
            nodeJob = "job";

            // generate date and time values
            date = System.currentTimeMillis();
            calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Gives the 12-digit time prefix of the job code. calDate gives the stored creation
            // date.
            calCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

            // get create button
            Button btnCreate = findViewById(R.id.btn_create_job);

            // get input fields
            txtTitle = findViewById(R.id.job_title);
            txtDetails = findViewById(R.id.job_details);
            txtDuration = findViewById(R.id.job_duration);
            txtPeriod = findViewById(R.id.job_period);
            txtWage = findViewById(R.id.job_wage);
            txtCurrency = findViewById(R.id.job_currency);
            txtLocation = findViewById(R.id.job_location);
            txtDied = findViewById(R.id.job_died);

            // get datepicker
            ImageView btnPicker = findViewById(R.id.job_date_picker);

            // Starts at today's date. It then keeps the last picked date, so reopening the picker
            // shows that date.
            myCalendar = Calendar.getInstance();

            btnPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(CreateActivity.this, datePika, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            // get region node
            getPerson();

            // load period
            loadPeriods();

            // load currency
            loadCurrencies();

            // set button click listener
            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkInputs()) {
                        // get values and code
                        code = calCode.format(date) + getCode();
                        title = txtTitle.getText().toString().trim();
                        details = txtDetails.getText().toString().trim();
                        duration = txtDuration.getText().toString().trim();
                        period = txtPeriod.getSelectedItem().toString().trim();
                        wage = txtWage.getText().toString().trim();
                        currency = txtCurrency.getSelectedItem().toString().trim();
                        locate = db.toProper(txtLocation.getText().toString().trim());
                        died = txtDied.getText().toString().trim();
                        // A new job starts as a draft with no image. Its counters are stored as
                        // the string "0", not as numbers.
                        status = "draft";
                        dated = calDate.format(date);
                        image = "none";
                        weight = "0";
                        likes = "0";
                        shares = "0";
                        bids = "0";

                        // save values to database, once getPerson has given the region and nation
                        if (regionNode != null) {
                            createJob();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "You have some errors in your input! Please correct them try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // date picker dialog for expiry date
    DatePickerDialog.OnDateSetListener datePika = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // monthOfYear is zero-based, matching Calendar.MONTH, so it is stored without
            // adjustment.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fillExpired();
        }
    };

    // method to fill the expiry field with the picked date
    private void fillExpired() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        // Uses the same yyyy-MM-dd form as the job's dated value.
        txtDied.setText(sdf.format(myCalendar.getTime()));
    }

    // method to get person details
    private void getPerson() {
        // regionNode and nationNode stay null until this read returns, and no job is created
        // before then.
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            // Only region and nation are taken from the person. Setting regionNode here is what
            // lets the create button save a job.
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Person person = snapshot.getValue(Person.class);
                // set variables
                regionNode = person.getRegionNode();
                nationNode = person.getNationNode();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Person", "Failed to get person from server.", databaseError.toException());
            }
        });
    }

    // method to load period to spinner
    private void loadPeriods() {
        // The spinner starts on the first entry, "Hours". The chosen text is stored as the job
        // period exactly as shown.
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("Hours");
        spinnerArray.add("Days");
        spinnerArray.add("Weeks");
        spinnerArray.add("Months");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //set the spinners adapter to the previously created one.
        txtPeriod.setAdapter(adapter);
    }

    // method to load currency to spinner
    private void loadCurrencies() {
        // The selected code is stored as the job currency exactly as listed.
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("GHS");
        spinnerArray.add("USD");
        spinnerArray.add("GBP");
        spinnerArray.add("EUR");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //set the spinners adapter to the previously created one.
        txtCurrency.setAdapter(adapter);
    }

    // get random 7 digit code
    private String getCode() {
        // nextInt(9000000) returns 0 to 8999999, so the sum lies in 1000000 to 9999999 and always
        // has 7 digits.
        int random = 1000000 + new Random().nextInt(9000000);
        return random + "";
    }

    // method to validate user inputs
    private boolean checkInputs() {
        // Fields are checked in order and the check stops at the first empty one, which gets focus
        // and an error message. Only emptiness is tested, so any text, including non-numbers in
        // duration or wage, passes.
        boolean valid;
        // assume initial condition
        valid = false;

        // validate inputs
        if (TextUtils.isEmpty(txtTitle.getText())) {
            txtTitle.setFocusable(true);
            txtTitle.requestFocus();
            txtTitle.setError("Enter job title!");
        } else if (TextUtils.isEmpty(txtDetails.getText())) {
            txtDetails.setFocusable(true);
            txtDetails.requestFocus();
            txtDetails.setError("Enter job description!");
        } else if (TextUtils.isEmpty(txtDuration.getText())) {
            txtDuration.setFocusable(true);
            txtDuration.requestFocus();
            txtDuration.setError("Enter hours of work!");
        } else if (TextUtils.isEmpty(txtWage.getText())) {
            txtWage.setFocusable(true);
            txtWage.requestFocus();
            txtWage.setError("Enter hourly pay amount!");
        } else if (TextUtils.isEmpty(txtLocation.getText())) {
            txtLocation.setFocusable(true);
            txtLocation.requestFocus();
            txtLocation.setError("Enter name of town, city or location!");
        } else if (TextUtils.isEmpty(txtDied.getText())) {
            txtDied.setFocusable(true);
            txtDied.requestFocus();
            txtDied.setError("Enter date on which job expires!");
        } else {
            // all validation is ok
            valid = true;
        }
        return valid;
    }

    // method to save job to database
    private void createJob() {
        // build job object
        Job job = new Job(code, uid, title, details, locate, regionNode, nationNode,
                image, status, duration, period, wage, currency, weight, likes, shares, bids,
                dated, died);

        // set values
        dbConn.child(tblJobs).child(code).setValue(job);
        // Storing the code under the user's move record at the "job" key links the user to the new
        // job.
        dbConn.child(tblMoves).child(uid).child(nodeJob).setValue(code);

        // The writes are asynchronous, so the next screen opens without waiting for them. finish
        // removes the form from the back stack.
        startActivity(new Intent(CreateActivity.this, DivisionActivity.class));
        finish();
    }
}

/*
 * Lets the signed-in user edit the job their move record points to. With no user it opens
 * RegisterActivity and finishes. Otherwise it reads the user's move node for the job code, reads
 * that job, and fills the form and spinners. The save button checks that every text field is
 * filled and copies the trimmed values into fields. It then writes each value as its own child
 * under the job, opens PostActivity and finishes. The job code is the shared state: it is set in
 * the getMove callback and read by getJob and updatedJob.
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
import com.dorlatra.mobile.byday.models.Job;
import com.dorlatra.mobile.byday.models.Move;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UpdateActivity extends AppCompatActivity {

    private Button btnCreate;
    private EditText txtDetails, txtDuration, txtWage, txtLocation, txtDied;
    private Spinner txtCurrency, txtPeriod;
    private TextView txtTitle;
    private ImageView btnPicker;
    private String uid;
    /**
     * Snapshot of the form taken on each valid save click, read afterwards by updatedJob.
     */
    private String title, details, duration, period, wage, locate, died, currency;
    /**
     * Starts at the current date and keeps the last date picked, which also seeds the next dialog;
     * getJob fills the text field but does not move this calendar.
     */
    private Calendar myCalendar;

    private FirebaseAuth auth;
    private FirebaseUser user;
    private DatabaseReference dbConn;
    private DBConn db;
    private Move move;
    /**
     * jobCode is the key of the job being edited and stays null until getMove's read returns.
     */
    private String tblMoves, tblJobs, jobCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        // On this branch nothing below runs, so no views are bound and no listeners are attached
        // before finish().
        if (user == null) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        } else {
            uid = user.getUid();
            db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblMoves = db.tblMoves();
            tblJobs = db.tblJobs();

            btnCreate = findViewById(R.id.btn_create_job);
            txtTitle = findViewById(R.id.job_title);
            txtDetails = findViewById(R.id.job_details);
            txtDuration = findViewById(R.id.job_duration);
            txtPeriod = findViewById(R.id.job_period);
            txtWage = findViewById(R.id.job_wage);
            txtLocation = findViewById(R.id.job_location);
            txtCurrency = findViewById(R.id.job_currency);
            txtDied = findViewById(R.id.job_died);
            btnPicker = findViewById(R.id.job_date_picker);

            myCalendar = Calendar.getInstance();

            // The dialog opens on myCalendar's date, and datePika writes the chosen date back into
            // it.
            btnPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(UpdateActivity.this, datePika,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            // getMove returns before any data arrives, and the fields are filled later by getJob.
            // The spinners are filled synchronously here, and getJob then selects the stored
            // period and currency.
            getMove();
            loadPeriods();
            loadCurrencies();

            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkInputs()) {
                        title = txtTitle.getText().toString().trim();
                        details = txtDetails.getText().toString().trim();
                        duration = txtDuration.getText().toString().trim();
                        // Spinner values can only be one of the four fixed labels loaded by
                        // loadPeriods and loadCurrencies, so only the text fields need checking.
                        period = txtPeriod.getSelectedItem().toString().trim();
                        wage = txtWage.getText().toString().trim();
                        currency = txtCurrency.getSelectedItem().toString().trim();
                        // Only the location passes through db.toProper before saving; the other
                        // fields are stored exactly as trimmed.
                        locate = db.toProper(txtLocation.getText().toString().trim());
                        died = txtDied.getText().toString().trim();
                        // Writes under jobCode, which is assigned only inside the getMove
                        // callback; until then nothing is saved.
                        if (jobCode != null) {
                            updatedJob();
                        }
                    } else {
                        // checkInputs has already focused the first empty field and set its error,
                        // so this toast only adds a general notice.
                        Toast.makeText(getApplicationContext(), "You have some errors in your input! Please correct them try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * DatePicker reports the month from zero, as Calendar.MONTH expects, so it is stored
     * unchanged; the field is then rewritten through fillExpired.
     */
    DatePickerDialog.OnDateSetListener datePika = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fillExpired();
        }
    };

    /**
     * Formats with Locale.US so the digits stay ASCII on any device locale; month index 0 is
     * written as 01, giving the yyyy-MM-dd text the job stores in died.
     */
    private void fillExpired() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtDied.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * One-time read of this user's node under the moves table; its job field becomes jobCode and
     * the chain continues into getJob, so getJob never runs with jobCode unset. On cancel it only
     * logs, jobCode stays null and save clicks write nothing.
     */
    private void getMove() {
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
            }
        });
    }

    /**
     * List order fixes the positions getJob looks up: Hours 0, Days 1, Weeks 2, Months 3.
     */
    private void loadPeriods() {
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("Hours");
        spinnerArray.add("Days");
        spinnerArray.add("Weeks");
        spinnerArray.add("Months");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtPeriod.setAdapter(adapter);
    }

    /**
     * Positions used by getJob: GHS 0, USD 1, GBP 2, EUR 3.
     */
    private void loadCurrencies() {
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("GHS");
        spinnerArray.add("USD");
        spinnerArray.add("GBP");
        spinnerArray.add("EUR");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtCurrency.setAdapter(adapter);
    }

    /**
     * A one-time read of the job; it fills the fields and overwrites anything typed before it
     * arrives.
     */
    private void getJob() {
        dbConn.child(tblJobs).child(jobCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Job job = dataSnapshot.getValue(Job.class);
                txtTitle.setText(job.getTitle());
                txtDetails.setText(job.getDetails());
                txtLocation.setText(job.getLocate());
                txtDuration.setText(job.getDuration());
                txtWage.setText(job.getWage());
                txtDied.setText(job.getDied());
                // getPosition turns the stored period text into its index, e.g. "Weeks" gives 2;
                // this works because loadPeriods has already set the adapter.
                txtPeriod.setSelection(((ArrayAdapter<String>) txtPeriod.getAdapter()).getPosition(job.getPeriod()));
                // Same lookup for currency, e.g. a stored "EUR" selects position 3.
                txtCurrency.setSelection(((ArrayAdapter<String>) txtCurrency.getAdapter()).getPosition(job.getCurrency()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Job", "Failed to get this job details from server.", databaseError.toException());
            }
        });
    }

    /**
     * Checks the six text fields top to bottom and stops at the first empty one, focusing it and
     * setting its error. It returns true only when all are non-empty. TextUtils.isEmpty tests
     * length only, so a field of spaces counts as filled.
     */
    private boolean checkInputs() {
        boolean isSet = false;
        if (TextUtils.isEmpty(txtTitle.getText())) {
            txtTitle.setFocusable(true);
            txtTitle.requestFocus();
            txtTitle.setError("Enter job title!");
        } else {
            if (TextUtils.isEmpty(txtDetails.getText())) {
                txtDetails.setFocusable(true);
                txtDetails.requestFocus();
                txtDetails.setError("Enter job description!");
            } else {
                if (TextUtils.isEmpty(txtDuration.getText())) {
                    txtDuration.setFocusable(true);
                    txtDuration.requestFocus();
                    txtDuration.setError("Enter hours of work!");
                } else {
                    if (TextUtils.isEmpty(txtWage.getText())) {
                        txtWage.setFocusable(true);
                        txtWage.requestFocus();
                        txtWage.setError("Enter hourly pay amount!");
                    } else {
                        if (TextUtils.isEmpty(txtLocation.getText())) {
                            txtLocation.setFocusable(true);
                            txtLocation.requestFocus();
                            txtLocation.setError("Enter name of town, city or location!");
                        } else {
                            if (TextUtils.isEmpty(txtDied.getText())) {
                                txtDied.setFocusable(true);
                                txtDied.requestFocus();
                                txtDied.setError("Enter date on which job expires!");
                            } else {
                                isSet = true;
                            }
                        }
                    }
                }
            }
        }
        return isSet;
    }

    /**
     * Eight separate setValue calls, each its own write; children of the job not named here are
     * left as they were. It navigates away without waiting for any write to complete.
     */
    private void updatedJob() {
        dbConn.child(tblJobs).child(jobCode).child("title").setValue(title);
        dbConn.child(tblJobs).child(jobCode).child("details").setValue(details);
        dbConn.child(tblJobs).child(jobCode).child("locate").setValue(locate);
        dbConn.child(tblJobs).child(jobCode).child("died").setValue(died);
        dbConn.child(tblJobs).child(jobCode).child("duration").setValue(duration);
        dbConn.child(tblJobs).child(jobCode).child("period").setValue(period);
        dbConn.child(tblJobs).child(jobCode).child("wage").setValue(wage);
        dbConn.child(tblJobs).child(jobCode).child("currency").setValue(currency);
        startActivity(new Intent(UpdateActivity.this, PostActivity.class));
        finish();
    }

}

/*
 * Settings screen for a signed-in user; without one it opens RegisterActivity and closes. onCreate
 * sets uid, the database reference and the node names, which every handler reads, so the handlers
 * are attached only in the signed-in branch. Each of five settings rows is an image, a title and a
 * caption that call one shared handler. Email change runs in a dialog: it updates Firebase Auth,
 * then the profile's email child. Phone, password and deletion open their own activities. Logout
 * writes an Info record, signs out and opens LoginActivity.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Info;
import com.dorlatra.mobile.byday.models.Person;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class SettingsActivity extends AppCompatActivity {
    private FirebaseAuth auth;
    private DatabaseReference dbConn;
    private FirebaseUser user;
    private String tblPeople, tblInfo;
    /**
     * Time used for the logout record's node name and timestamp; reset in openLogout.
     */
    private long date;
    private SimpleDateFormat calDate, calTime;
    /**
     * Values for the logout Info record; filled by openLogout before its confirmation dialog is
     * shown.
     */
    private String uid, infoNode, infoBody, infoDated, idSys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        //Checking if user is authenticated
        if (user == null) {
            //Launch register activity
            startActivity(new Intent(SettingsActivity.this, RegisterActivity.class));
            finish();
        } else {
            // Key of this user's profile under the people node and owner id of any Info record
            // written here.
            uid = user.getUid();

            DBConn db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblPeople = db.tblPeople();
            tblInfo = db.tblInfos();
            idSys = db.idSys();

            // The time is captured when the screen opens, and again when logout is asked for, so
            // the logout record states that moment.
            date = System.currentTimeMillis();
            calDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            calTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // Shows the Up arrow in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Starts a one-time asynchronous read of this user's profile; the screen setup below
            // does not wait for it.
            getPerson();

            ImageView imgEmail = findViewById(R.id.email_img);
            ImageView imgPhone = findViewById(R.id.phone_img);
            ImageView imgPass = findViewById(R.id.pass_img);
            ImageView imgLogout = findViewById(R.id.logout_img);
            ImageView imgDelete = findViewById(R.id.delete_img);
            TextView txtEmail = findViewById(R.id.email_title);
            TextView txtPhone = findViewById(R.id.phone_title);
            TextView txtPass = findViewById(R.id.pass_title);
            TextView txtLogout = findViewById(R.id.logout_title);
            TextView txtDelete = findViewById(R.id.delete_title);
            TextView altEmail = findViewById(R.id.email_caption);
            TextView altPhone = findViewById(R.id.phone_caption);
            TextView altPass = findViewById(R.id.pass_caption);
            TextView altLogout = findViewById(R.id.logout_caption);
            TextView altDelete = findViewById(R.id.delete_caption);

            // The image, title and caption of a row share one action, so a tap anywhere on the row
            // behaves the same; the same holds for the rows below.
            imgEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmail();
                }
            });

            txtEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmail();
                }
            });

            altEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmail();
                }
            });

            imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhone();
                }
            });

            txtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhone();
                }
            });

            altPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhone();
                }
            });

            imgPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPass();
                }
            });

            txtPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPass();
                }
            });

            altPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPass();
                }
            });

            imgLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogout();
                }
            });

            txtLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogout();
                }
            });

            altLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogout();
                }
            });

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDelete();
                }
            });

            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDelete();
                }
            });

            altDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDelete();
                }
            });
        }
    }

    private void getPerson() {
        // A single-value listener reads the node once and is then removed, so later changes to the
        // profile do not call it again.
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Person person = snapshot.getValue(Person.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void openEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Address");
        builder.setMessage("Enter the new email address of your account.");
        final EditText input = new EditText(this);
        // Requests an email-style keyboard; the text is still free-form and is not checked here.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String email = input.getText().toString();
                // The typed text goes to Firebase Auth as is, untrimmed; a rejected address ends
                // in the failure toast.
                user.updateEmail(email).addOnCompleteListener(SettingsActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The profile copy of the email changes only after Auth accepts the
                            // new address, so a failed update leaves both as they were.
                            dbConn.child(tblPeople).child(uid).child("email").setValue(email);
                            Toast.makeText(SettingsActivity.this, "Email address updated.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SettingsActivity.this, "Failed to update email address!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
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

    private void openPhone() {
        // No finish here or in the other row actions, so Back returns to this settings screen.
        startActivity(new Intent(SettingsActivity.this, PhoneActivity.class));
    }

    private void openPass() {
        startActivity(new Intent(SettingsActivity.this, ResetActivity.class));
    }

    @NonNull
    private String getInfoCode() {
        // Same scheme as on the register screen: 12-digit timestamp plus a seven-digit random
        // number, 19 characters.
        int n = 1000000 + new Random().nextInt(9000000);
        SimpleDateFormat dCode = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return dCode.format(date) + n;
    }

    private void openLogout() {
        date = System.currentTimeMillis();
        infoNode = getInfoCode();
        infoBody = "Your account was logout of a device at the date and time stated. " +
                "Thank you for using Byday Market app on the device.\n\n" +
                "Please contact the developers at www.app-vendor.example if you did not perform this action.";
        // The message is built when the dialog opens, so a later confirm records the moment the
        // dialog was shown.
        infoDated = calDate.format(date) + " " + calTime.format(date);

        AlertDialog.Builder builder;
        // Material alert theme on Lollipop and later; older versions use the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(SettingsActivity.this);
        }
        builder.setTitle("Logout Account")
                .setMessage("Are you sure you want to logout your account from this device?\n" +
                        "You will need Internet connection to login again on on this or any device.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The record is written while the user is still signed in, before signOut;
                        // the write is not awaited.
                        Info info = new Info(infoNode, uid, idSys, infoBody, infoDated);
                        dbConn.child(tblInfo).child(infoNode).setValue(info);
                        // Signing out before starting LoginActivity, and finishing this screen,
                        // means Back cannot reach settings without a new login.
                        auth.signOut();
                        startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // "No" leaves the dialog to close on its own; nothing is written and the user
                    // stays signed in.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void openDelete() {
        // Account deletion is handled by DeleteActivity; this screen only opens it.
        startActivity(new Intent(SettingsActivity.this, DeleteActivity.class));
    }
}

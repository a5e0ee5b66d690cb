/*
 * Lets a signed-in user save a phone number, checked against the country of the nation on their
 * profile and stored in E.164 form. onCreate sets both nation fields to "none" and calls
 * getPerson. getPerson opens the nation picker when the profile has no nation; otherwise getNation
 * loads the nation's title and country code. The save button needs a non-empty number, a match
 * with the platform's phone pattern and a loaded country code, and then parses the number with
 * libphonenumber. Only a valid result is written under the user's people node, after which the
 * home screen opens.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Nation;
import com.dorlatra.mobile.byday.models.Person;

import java.util.Locale;

public class PhoneActivity extends AppCompatActivity {

    private FirebaseUser user;
    private DBConn db;
    private DatabaseReference dbConn;
    private String uid;
    private String uPhone;
    /**
     * Set by validateUsing_libphonenumber only when the number is valid; the save handler reads it
     * right after a true result.
     */
    private String vPhone;
    private String nationNode;
    private String nationCode;
    private String tblPeople;
    private String tblNations;
    private FirebaseAuth auth;
    private TextView txtNation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        //Get Firebase auth instance
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        if (user == null) {
            startActivity(new Intent(PhoneActivity.this, RegisterActivity.class));
            finish();
        } else {

            //get current user
            uid = user.getUid();
            //Establish the database connection
            db = new DBConn();
            dbConn = DBConn.getConn().getReference();
            tblPeople = db.tblPeople();
            tblNations = db.tblNations();

            // "none" marks the country code as not yet loaded, so a save tapped before getNation
            // returns is rejected as invalid.
            nationCode = "none";
            nationNode = "none";

            txtNation = findViewById(R.id.phone_nation);
            ImageView img_phone_nation = findViewById(R.id.img_phone_nation);
            final EditText phone_num = findViewById(R.id.phone_numba);
            Button btnPhone = findViewById(R.id.btn_phone_save);

            getPerson();
            img_phone_nation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a nation happens on another screen; this one finishes and is not
                    // kept on the back stack.
                    startActivity(new Intent(PhoneActivity.this, NationActivity.class));
                    finish();
                }
            });


            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uPhone = phone_num.getText().toString();

                    if (uPhone.length() > 0) {
                        // Patterns.PHONE is a loose syntax check; the region-aware validation
                        // below decides the final result.
                        if (isValidPhoneNumber(uPhone) && !nationCode.equals("none")) {
                            // Upper-casing with Locale.US avoids locale-specific case rules, since
                            // libphonenumber expects upper-case region codes.
                            boolean status = validateUsing_libphonenumber(uPhone, nationCode.toUpperCase(Locale.US));

                            if (status) {
                                // The write is not awaited; navigation follows immediately.
                                dbConn.child(tblPeople).child(uid).child("phone").setValue(vPhone);

                                startActivity(new Intent(PhoneActivity.this, HomeActivity.class));
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), "Phone Number is not valid. Please check and try again", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Phone Number is not valid. Please check and try again", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Phone Number is required", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void getPerson() {
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get user value
                Person person = dataSnapshot.getValue(Person.class);
                nationNode = person.getNationNode();

                // The nation picker is opened and this screen finished, yet getNation is still
                // called; it does nothing because the node is "none".
                if (nationNode.equals("none")) {
                    startActivity(new Intent(PhoneActivity.this, NationActivity.class));
                    finish();
                }

                getNation();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Person", "Failed to get person from server.", databaseError.toException());
            }

        });
    }

    private void getNation() {
        if (!nationNode.equals("none")) {
            dbConn.child(tblNations).child(nationNode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Get nation value
                    Nation nation = dataSnapshot.getValue(Nation.class);
                    txtNation.setText(nation.getTitle());
                    // The code, not the title, is what validation uses as the default region.
                    nationCode = nation.getCode();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ByDay Nation", "Failed to get nation from server.", databaseError.toException());
                }
            });
        }
    }

    private boolean isValidPhoneNumber(CharSequence phoneNumber) {
        // An empty or null sequence fails the isEmpty test before the pattern is tried.
        return !TextUtils.isEmpty(phoneNumber) && Patterns.PHONE.matcher(phoneNumber).matches();
    }

    private boolean validateUsing_libphonenumber(String phNumber, String code) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phone = null;

        try {
            // The region applies to numbers written without a leading '+' and country code; a
            // number given with '+' and a country code is parsed by that code instead.
            phone = phoneUtil.parse(phNumber, code);
        } catch (NumberParseException e) {
            System.err.println(e);
        }

        // A number that failed to parse is treated as invalid
        boolean isValid = phone != null && phoneUtil.isValidNumber(phone);

        // E.164 form is '+', the country code and the national number, with no spaces or
        // punctuation.
        if (isValid) {
            vPhone = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);

            return true;
        } else {
            // This toast appears in addition to the caller's own, so an invalid number shows two
            // messages; the number text reads "null" when parsing failed.
            Toast.makeText(this, "Phone Number is Invalid " + phone, Toast.LENGTH_LONG).show();
            return false;
        }
    }

}

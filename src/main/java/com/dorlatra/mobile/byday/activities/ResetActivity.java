/*
 * Sends a password reset email for an address typed in by the user. A tap on the reset button
 * reads the email field and passes it to checkEmail. Only an address that passes goes to
 * sendReset, which asks Firebase Auth to send the reset email. On success the user is taken to the
 * login screen and this one finishes; on failure a toast is shown and the screen stays. No
 * signed-in user is needed.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.dorlatra.mobile.byday.R;

/**
 * Asks for the account's email address and has a password reset link sent to it.
 */
public class ResetActivity extends AppCompatActivity {
    private EditText inputEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        inputEmail = findViewById(R.id.reset_email);
        Button btnReset = findViewById(R.id.btn_reset);

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString();
                if (checkEmail(email)) {
                    sendReset(email);
                }
            }
        });
    }

    // The same email checks as the sign-in screen, stopping at the first failure
    private boolean checkEmail(String email) {
        // error stays null only if all three checks pass. The first failing check sets it, and the
        // later checks are skipped.
        String error = null;
        if (TextUtils.isEmpty(email)) {
            error = "Enter email address!";
        } else if (!email.contains("@")) {
            error = "Email address is missing the '@' sign!";
        } else if (!email.contains(".")) {
            error = "Email address is missing the 'dot (.)' sign!";
        }
        if (error != null) {
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            // Focus plus setError mark the field itself, so the message shows next to the input as
            // well as in the toast.
            inputEmail.requestFocus();
            inputEmail.setError(error);
        }
        return error == null;
    }

    private void sendReset(String email) {
        // Passing the activity scopes the completion listener to its lifecycle.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(ResetActivity.this, "We have sent you instructions to reset your password!", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(ResetActivity.this, LoginActivity.class));
                    // Finishing removes this screen from the back stack, so Back from login does
                    // not return here.
                    finish();
                } else {
                    // The typed address stays in place so the user can correct it and tap again.
                    Toast.makeText(ResetActivity.this, "Failed to send reset email!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

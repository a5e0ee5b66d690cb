/*
 * Deletes the signed-in user's profile, shared card and account after a confirmation dialog.
 * onCreate sends a signed-out user to the registration screen and finishes. Otherwise it stores
 * the user and wires the delete button to openDelete. That dialog calls deleteUser only from its
 * positive button. deleteUser removes the user's nodes in the people and cards tables and then
 * deletes the account. On success it opens login and clears the task; on failure it shows a toast
 * and stays.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.configs.DBConn;

/**
 * Deletes the signed-in user's profile and account once the user confirms.
 */
public class DeleteActivity extends AppCompatActivity {
    /**
     * Assigned once in onCreate. The delete button is only wired when this is non-null, so
     * deleteUser always sees a user.
     */
    private FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);

        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            startActivity(new Intent(DeleteActivity.this, RegisterActivity.class));
            finish();
        } else {
            Button btnDelete = findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDelete();
                }
            });
        }
    }

    private void openDelete() {
        AlertDialog.Builder builder;
        // The Material alert theme is passed only on API 21 and up, where that theme exists; older
        // devices get the builder's default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(DeleteActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(DeleteActivity.this);
        }
        builder.setTitle("Delete Account")
                .setMessage("Are you sure you want to delete your account and profile?\n" +
                        "This cannot be undone.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteUser();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // An empty handler is enough, because the dialog dismisses itself and nothing
                    // is removed.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void deleteUser() {
        // The profile and its shared card are removed while the account is still signed in
        DBConn db = new DBConn();
        // Both removals and the account deletion below are started one after another without
        // waiting for each other, and neither removal result is checked.
        DBConn.getConn().getReference().child(db.tblPeople()).child(user.getUid()).removeValue();
        DBConn.getConn().getReference().child(db.tblCards()).child(user.getUid()).removeValue();
        // Passing the activity scopes the completion listener to its lifecycle, so the Task API
        // drops the callback if the activity stops first.
        user.delete().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(DeleteActivity.this, "Your account has been deleted.", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(DeleteActivity.this, LoginActivity.class));
                    // finishAffinity closes this activity and every one beneath it in the task, so
                    // Back from login cannot return to screens of the deleted account.
                    finishAffinity();
                } else {
                    // The user stays on this screen and can confirm again. The removals above were
                    // already sent by then.
                    Toast.makeText(DeleteActivity.this, "Failed to delete your account!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

/*
 * Shares the signed-in user's card and shows every shared card in a list. A signed-out user is
 * sent to the registration screen and the activity finishes. Otherwise the activity writes a Card
 * holding the user's uid at the cards table under that uid, then binds a RecyclerView to a list
 * and adapter it owns. loadCards then attaches a lasting listener on the whole cards table. Each
 * callback refills that same list in place and notifies the adapter. The list and adapter must
 * exist before loadCards runs, because the callbacks use both.
 */
package com.dorlatra.mobile.byday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.adapters.CardsAdapter;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the user's card and lists all the shared cards. A tap on a card opens that person.
 */
public class ContactActivity extends AppCompatActivity {
    /**
     * uid and tblCards are only assigned in the signed-in branch of onCreate, and loadCards relies
     * on both being set.
     */
    private String uid, tblCards;
    private DatabaseReference dbConn;
    private List<Card> cardList;
    private CardsAdapter cardsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            startActivity(new Intent(ContactActivity.this, RegisterActivity.class));
            finish();
        } else {
            uid = user.getUid();
            DBConn db = new DBConn();
            // Both paths come from DBConn: a root reference from its static connection, and the
            // cards table name from an instance.
            dbConn = DBConn.getConn().getReference();
            tblCards = db.tblCards();

            // share the user's card
            dbConn.child(tblCards).child(uid).setValue(new Card(uid));

            // The adapter keeps this exact list instance, so the listener's clear and add calls
            // change what the adapter shows without handing it a new list.
            cardList = new ArrayList<>();
            cardsAdapter = new CardsAdapter(this, cardList, uid);
            RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(cardsAdapter);

            loadCards();
        }
    }

    // method to load all shared cards
    private void loadCards() {
        // addValueEventListener keeps firing on every later change to the table, not only once,
        // and each snapshot carries every card in the table.
        dbConn.child(tblCards).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes the list mirror the snapshot. If the list holds 3 cards and
                // a fourth is shared, the new snapshot has 4 children and the list ends with 4
                // entries, not 7.
                cardList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    cardList.add(postSnapshot.getValue(Card.class));
                }
                cardsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read only a warning is logged, and the list keeps whatever it
                // last showed.
                Log.w("ByDay Cards", "Failed to load cards from server.", databaseError.toException());
            }
        });
    }
}

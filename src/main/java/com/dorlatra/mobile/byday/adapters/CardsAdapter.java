/*
 * Lists people cards in a RecyclerView, filling each row from that person's profile in Firebase.
 * Each bind takes the card's uid, sets a fresh database reference and the table names, and
 * getPerson starts a one-time read under the people table. The row's itemView tag holds the uid,
 * so a reply that arrives after the row was recycled is ignored. Tapping any text or image in a
 * row writes that person's uid under the viewing user's moves node and then starts PersonActivity.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Card;
import com.dorlatra.mobile.byday.models.Person;

import java.util.List;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.cardHolder> {
    private Context mContext;
    private List<Card> cardList;
    /**
     * Id of the viewing user, used as the key under the moves table; getPerson's parameter of the
     * same name shadows it.
     */
    private String uid;

    // DB connection
    private DBConn db;
    // Firebase DB connection
    private DatabaseReference dbConn;

    // DB Tables
    private String tblPeople;
    private String tblMoves;

    /**
     * Looks up the card_person views once per holder, so each bind only sets text, images and
     * listeners.
     */
    public class cardHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtCareer, txtSkills, txtLocate;
        public ImageView imgPhoto, imgLocate;

        public cardHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.person_name);
            txtCareer = view.findViewById(R.id.person_career);
            txtSkills = view.findViewById(R.id.person_skills);
            txtLocate = view.findViewById(R.id.person_location);

            imgPhoto = view.findViewById(R.id.person_photo);
            imgLocate = view.findViewById(R.id.person_location_img);
        }
    }

    public CardsAdapter(Context mContext, List<Card> cardList, String userId) {
        this.mContext = mContext;
        this.cardList = cardList;
        this.uid = userId;
    }

    @Override
    public cardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_person, parent, false);

        return new cardHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final cardHolder holder, int position) {
        Card card = cardList.get(position);
        // Final so each listener below opens this row's person even after the holder is bound to
        // another card.
        final String pid = card.getUid();

        // Set on every bind; viewPerson uses the reference and table name from the latest bind.
        db = new DBConn();
        dbConn = db.getConn().getReference();
        tblPeople = db.tblPeople();
        tblMoves = db.tblMoves();

        // Called after the fields above are set, because getPerson reads dbConn and tblPeople from
        // them.
        getPerson(holder, pid);

        // Every text and image in the row opens the same person.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

        holder.txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

        holder.txtCareer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

        holder.txtSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

        holder.txtLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

        holder.imgLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPerson(pid);
            }
        });

    }

    /**
     * Load an activity to view a person.
     */
    private void viewPerson(String pid) {
        // Record the person to view under the user's moves
        dbConn.child(tblMoves).child(uid).child("person").setValue(pid);

        // Load person view
        mContext.startActivity(new Intent(mContext, PersonActivity.class));
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    /**
     * Get person from DB
     */
    private void getPerson(final cardHolder holder, final String uid) {
        // Here uid is the card's person id, not the viewing user; it is tagged before the read so
        // the callback can check that the row still shows this person.
        holder.itemView.setTag(uid);
        // Get person
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The snapshot maps to Person, and is null when no profile exists under this uid.
                Person person = dataSnapshot.getValue(Person.class);
                // No profile for this card, or the holder was rebound while this read ran
                if (person == null || !uid.equals(holder.itemView.getTag())) {
                    return;
                }
                holder.txtName.setText(person.getName());
                holder.txtCareer.setText(person.getCareer());
                holder.txtSkills.setText(person.getSkills());
                holder.txtLocate.setText(person.getLocation());

                // Load person image using Glide library
                Glide.with(mContext).load(person.getPhoto())
                        .centerCrop()
                        .placeholder(R.drawable.ic_account_circle_white_24dp)
                        .error(R.drawable.ic_account_circle_white_24dp)
                        .into(holder.imgPhoto);

            }

            // Errors are logged. The row keeps whatever the views last showed.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }

}

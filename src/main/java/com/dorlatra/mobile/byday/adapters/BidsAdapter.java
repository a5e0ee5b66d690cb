/*
 * Lists bids as person cards in a RecyclerView, filling each card from the bidder's profile in the
 * people table. A row reads its profile when bound and fills the views only if the row still
 * belongs to that bidder. Tapping any part of the card writes the bidder's id as person under the
 * viewing user's move node, then opens PersonActivity. A Filter narrows the rows by wage substring
 * and keeps the full list to restore it.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Person;

import java.util.ArrayList;
import java.util.List;

public class BidsAdapter extends RecyclerView.Adapter<BidsAdapter.bidHolder> implements Filterable {

    private DatabaseReference dbConn;
    private DBConn db;
    private String uid;
    private String tblMoves, tblPeople;
    private Context mContext;
    /**
     * bidList is the shown list that the filter replaces; filterList holds the full list from the
     * constructor, and both start as the same reference.
     */
    private List<Bid> bidList, filterList;

    /**
     * uid is the viewing user's id, used as the move node viewPerson writes to.
     */
    public BidsAdapter(Context mContext, List<Bid> bidderList, String uid) {
        this.mContext = mContext;
        this.bidList = bidderList;
        this.filterList = bidderList;
        this.uid = uid;
    }

    @Override
    public BidsAdapter.bidHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_person, parent, false);

        return new BidsAdapter.bidHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BidsAdapter.bidHolder holder, int position) {
        final Bid bid = bidList.get(position);
        final String pid = bid.getUid();
        // Handles are refreshed on every bind so getPerson and viewPerson always have a connection
        // and table names.
        db = new DBConn();
        dbConn = DBConn.getConn().getReference();
        tblPeople = db.tblPeople();
        tblMoves = db.tblMoves();

        getPerson(holder, pid);

        // Every view of the row opens the bidder's profile.
        View.OnClickListener openPerson = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        };
        holder.imgPhoto.setOnClickListener(openPerson);
        holder.txtName.setOnClickListener(openPerson);
        holder.txtCareer.setOnClickListener(openPerson);
        holder.txtSkills.setOnClickListener(openPerson);
        holder.txtLocate.setOnClickListener(openPerson);
        holder.imgLocate.setOnClickListener(openPerson);
    }

    /**
     * Writes only the person key, with no bid key, and opens PersonActivity without waiting for
     * the write to complete.
     */
    private void viewPerson(String pid) {
        dbConn.child(tblMoves).child(uid).child("person").setValue(pid);
        mContext.startActivity(new Intent(mContext, PersonActivity.class));
    }

    @Override
    public int getItemCount() {
        // Size of the filtered list, so it shrinks while a filter is active.
        return bidList.size();
    }

    /**
     * Here uid is the bidder's id and hides the field; the row is tagged with it so a late reply
     * for a recycled row can be told apart.
     */
    private void getPerson(final bidHolder holder, final String uid) {
        holder.itemView.setTag(uid);
        dbConn.child(tblPeople).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Person person = dataSnapshot.getValue(Person.class);
                // No profile (a deleted account), or the holder was rebound while this read ran
                if (person == null || !uid.equals(holder.itemView.getTag())) {
                    return;
                }
                holder.txtName.setText(person.getName());
                holder.txtSkills.setText(person.getSkills());
                holder.txtLocate.setText(person.getLocation());
                holder.txtCareer.setText(person.getCareer());
                Glide.with(mContext).load(person.getPhoto()).centerCrop().placeholder(R.drawable.ic_account_circle_white_24dp)
                    .error(R.drawable.ic_account_circle_white_24dp).into(holder.imgPhoto);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ByDay Profile", "Failed to get profile details from server.", databaseError.toException());
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Both sides are lowercased, so case is ignored; an empty query gives back the
                // full list. E.g. query "10" keeps wages "10" and "100" but not "20".
                String charString = charSequence.toString().toLowerCase();
                List<Bid> shown;
                if (charString.isEmpty()) {
                    shown = filterList;
                } else {
                    ArrayList<Bid> filteredList = new ArrayList<>();
                    for (Bid  bid : filterList) {
                        if (bid.getWage().toLowerCase().contains(charString)) {
                            filteredList.add(bid);
                        }
                    }
                    shown = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list and redraws all rows, so each visible card reloads its
                // profile.
                bidList = (ArrayList<Bid>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the six card_person views that binding fills and attaches the click listener to.
     */
    public class bidHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtCareer, txtSkills, txtLocate;
        public ImageView imgPhoto, imgLocate;

        public bidHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.person_name);
            txtCareer = view.findViewById(R.id.person_career);
            txtSkills = view.findViewById(R.id.person_skills);
            txtLocate = view.findViewById(R.id.person_location);
            imgPhoto = view.findViewById(R.id.person_photo);
            imgLocate = view.findViewById(R.id.person_location_img);
        }
    }
}

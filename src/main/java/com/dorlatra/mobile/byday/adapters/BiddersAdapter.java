/*
 * Shows the bids on a job as person cards in a RecyclerView. Each bound row reads the bidder's
 * profile from the people table by the bid's uid and fills the card when the reply arrives.
 * Tapping any part of a card stores the bidder and bid keys under the viewing user's move node,
 * then opens BidderActivity. A Filter narrows the shown rows by a substring of the bid's wage and
 * keeps the full list aside to restore it.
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
import com.dorlatra.mobile.byday.activities.BidderActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Person;

import java.util.ArrayList;
import java.util.List;

public class BiddersAdapter extends RecyclerView.Adapter<BiddersAdapter.bidderHolder> implements Filterable {

    private DatabaseReference dbConn;
    private DBConn db;
    private String uid;
    private String tblMoves, tblPeople;
    private Context mContext;
    /**
     * bidderList is what the rows show and is replaced by the filter; filterList keeps the list
     * given to the constructor, and both begin as that same reference.
     */
    private List<Bid> bidderList, filterList;

    /**
     * uid is the viewing user's id, the node under the moves table that viewPerson writes to.
     */
    public BiddersAdapter(Context mContext, List<Bid> bidderList, String uid) {
        this.mContext = mContext;
        this.bidderList = bidderList;
        this.filterList = bidderList;
        this.uid = uid;
    }

    @Override
    public BiddersAdapter.bidderHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_person, parent, false);

        return new BiddersAdapter.bidderHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BiddersAdapter.bidderHolder holder, int position) {
        // id is the bid's node key and pid the bidder's user id; both are captured for the click
        // listeners below.
        final Bid bid = bidderList.get(position);
        final String id = bid.getNode();
        final String pid = bid.getUid();
        // Database handles are set on every bind, so dbConn and the table names are ready before
        // getPerson or any click uses them.
        db = new DBConn();
        dbConn = DBConn.getConn().getReference();
        tblPeople = db.tblPeople();
        tblMoves = db.tblMoves();

        getPerson(holder, pid);

        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
        holder.txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
        holder.txtCareer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
        holder.txtSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
        holder.txtLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
        holder.imgLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid, id);
            }
        });
    }

    /**
     * Two separate writes, person then bid, under the viewer's move node; the activity starts
     * without waiting for either to finish.
     */
    private void viewPerson(String pid, String id) {
        dbConn.child(tblMoves).child(uid).child("person").setValue(pid);
        dbConn.child(tblMoves).child(uid).child("bid").setValue(id);
        mContext.startActivity(new Intent(mContext, BidderActivity.class));
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so a filter that matches nothing shows zero rows.
        return bidderList.size();
    }

    /**
     * The parameter uid here is the bidder's id and hides the field of the same name. The tag set
     * on the row is what the callback compares before filling it.
     */
    private void getPerson(final bidderHolder holder, final String uid) {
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
                // Query and wage are both lowercased, so matching ignores case; an empty query
                // returns the full list. For example "50" keeps bids with wage "50" or "150" and
                // drops "45".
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
                // Swaps the shown list and redraws every row, which rebinds and reloads each
                // profile.
                bidderList = (ArrayList<Bid>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the six views of card_person that binding fills and listens on.
     */
    public class bidderHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtCareer, txtSkills, txtLocate;
        public ImageView imgPhoto, imgLocate;

        public bidderHolder(View view) {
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

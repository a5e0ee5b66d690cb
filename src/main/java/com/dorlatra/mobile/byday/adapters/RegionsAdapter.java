/*
 * Shows a searchable list of regions and attaches a tapped region to the job the signed-in user
 * last chose. Binding writes each region's title and node into card_list. Tapping the title reads
 * the node back from the row and hands it to viewDivision, which looks up the user id and table
 * names and stores them in fields. getMove then reads the user's moves entry once and writes the
 * node as that job's regionNode before opening PostActivity. The filter matches titles
 * case-insensitively and always searches the full list given at construction.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Move;
import com.dorlatra.mobile.byday.models.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * RegionsAdapter is a custom adapter for a recycler view of regions
 *
 */

public class RegionsAdapter extends RecyclerView.Adapter<RegionsAdapter.divisionHolder>
        implements Filterable {

    private Context mContext;
    /**
     * regionList is what is displayed and is replaced by each filter pass; filterList keeps the
     * constructor's full list so every search starts from it.
     */
    private List<Region> regionList, filterList;
    /**
     * These are filled by viewDivision and getMove and read inside the asynchronous listener,
     * which is why they are fields rather than locals.
     */
    private String uid, tblMoves, jobCode, tblJobs;
    private DatabaseReference dbConn;

    public class divisionHolder extends RecyclerView.ViewHolder{
        public TextView txtTitle, txtCode;

        public divisionHolder(View view) {
            super(view);

            txtTitle    = view.findViewById(R.id.list_title);
            txtCode     = view.findViewById(R.id.list_code);
        }
    }

    public RegionsAdapter(Context mContext, List<Region> regionList) {
        this.mContext = mContext;
        this.regionList = regionList;
        this.filterList = regionList;
    }

    @Override
    public divisionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_list, parent, false);

        return new divisionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final divisionHolder holder, int position) {
        Region region = regionList.get(position);

        holder.txtTitle.setText(region.getTitle());
        holder.txtCode.setText(region.getNode());

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The node shown in this holder's code view always belongs to the region bound
                // last, so a recycled row sends the current region.
                viewDivision(holder.txtCode.getText().toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return regionList.size();
    }

    @Override
    public Filter getFilter(){
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // constraint must be non-null here, because toString is called on it.
                String charString = constraint.toString();
                List<Region> shown;

                // An empty query restores the full list; otherwise "NOR" keeps "North Coast"
                // because both sides are lowercased before contains.
                if(charString.isEmpty()){
                    shown = filterList;
                }else{
                    ArrayList<Region> filteredList = new ArrayList<>();
                    for(Region eachRow : filterList){
                        if(eachRow.getTitle().toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(eachRow);
                        }
                    }
                    shown = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty query publishes filterList itself, so this cast needs the constructor's
                // list to be an ArrayList.
                regionList = (ArrayList<Region>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private void viewDivision(String code){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser authUser = auth.getCurrentUser();
        // getCurrentUser returns null when no one is signed in, so this needs a signed-in user.
        uid = authUser.getUid();

        DBConn db = new DBConn();
        dbConn = DBConn.getConn().getReference();
        tblMoves = db.tblMoves();
        tblJobs = db.tblJobs();

        // Runs last because its listener uses dbConn, tblMoves, uid and tblJobs set just above.
        getMove(code);
    }

    private void getMove(final String code){
        // The single-value listener reads once and then detaches, so later changes to the moves
        // entry trigger nothing.
        dbConn.child(tblMoves).child(uid).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        Move move = snapshot.getValue(Move.class);
                        // Needs the user's moves entry to exist with a job set; an empty snapshot
                        // gives a null Move here.
                        jobCode = move.getJob();

                        // With code "r3" and job "j9" this sets <tblJobs>/j9/regionNode to "r3".
                        dbConn.child(tblJobs).child(jobCode).child("regionNode").setValue(code);
                        mContext.startActivity(new Intent(mContext, PostActivity.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read writes nothing but still opens PostActivity.
                        mContext.startActivity(new Intent(mContext, PostActivity.class));
                    }
                }
        );
    }
}

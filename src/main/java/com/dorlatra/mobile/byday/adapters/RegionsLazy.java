/*
 * Shows a searchable list of regions and stores the tapped one as the signed-in user's own region.
 * Each row shows a region's title and node from card_list. Tapping the title reads the node back
 * from the row and passes it to viewDivision. viewDivision writes that node to the user's
 * regionNode in the people table and opens ProfileActivity. The filter narrows the displayed list
 * by a case-insensitive substring of the title, always searching the full list given at
 * construction.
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
import com.google.firebase.database.DatabaseReference;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * RegionsLazy is a custom adapter for a recycler view of regions
 * that sets the current user's region
 *
 */

public class RegionsLazy extends RecyclerView.Adapter<RegionsLazy.regionHolder> implements Filterable {
    /**
     * regionList is the displayed list and is swapped by filtering; filterList keeps the full list
     * as the source for every search.
     */
    private List<Region> regionList, filterList;
    private Context mContext;

    public class regionHolder extends RecyclerView.ViewHolder{
        public TextView txtTitle, txtCode;

        public regionHolder(View view) {
            super(view);

            txtTitle    = view.findViewById(R.id.list_title);
            txtCode     = view.findViewById(R.id.list_code);
        }
    }

    public RegionsLazy(Context mContext, List<Region> regionList) {
        this.mContext = mContext;
        this.regionList = regionList;
        // Both fields start as the same list object, so a later empty query shows exactly the list
        // the caller passed.
        this.filterList = regionList;
    }

    @Override
    public regionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_list, parent, false);

        return new regionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final regionHolder holder, int position) {
        Region region = regionList.get(position);

        holder.txtTitle.setText(region.getTitle());
        holder.txtCode.setText(region.getNode());

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code view holds the node of the region bound last, so recycled rows send the
                // right node.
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
                // A null constraint would fail here, since toString is called on it.
                String charString = constraint.toString();
                List<Region> shown;

                if(charString.isEmpty()){
                    shown = filterList;
                }else{
                    ArrayList<Region> filteredList = new ArrayList<>();
                    for(Region eachRow : filterList){
                        // Both sides are lowercased, so "eas" matches "East Ridge".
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
                // An empty query publishes filterList itself, so the list passed to the
                // constructor must be an ArrayList for this cast.
                regionList = (ArrayList<Region>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private void viewDivision(String code){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser authUser = auth.getCurrentUser();
        // Requires a signed-in user, since getCurrentUser returns null otherwise.
        String uid = authUser.getUid();

        DBConn db = new DBConn();
        DatabaseReference dbConn = DBConn.getConn().getReference();
        String tblPeople = db.tblPeople();

        // For uid "u1" and code "r3" this sets <tblPeople>/u1/regionNode to "r3"; the write is
        // asynchronous and not awaited.
        dbConn.child(tblPeople).child(uid).child("regionNode").setValue(code);
        // The profile screen opens right away, without waiting for the region write to complete.
        mContext.startActivity(new Intent(mContext, ProfileActivity.class));
    }
}

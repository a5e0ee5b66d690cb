/*
 * Shows a searchable list of nations, each row giving the nation's title and its node key. Tapping
 * a title saves that key as the signed-in Firebase user's nationNode under the people table. It
 * then starts HomeActivity and finishes the hosting activity. The filter searches the full
 * filterList by title and publishes matches into nationList, which drives the row count and
 * binding.
 */
package com.dorlatra.mobile.byday.adapters;

import android.app.Activity;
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
import com.dorlatra.mobile.byday.activities.HomeActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Nation;

import java.util.ArrayList;
import java.util.List;

public class NationsAdapter extends RecyclerView.Adapter<NationsAdapter.countryHolder> implements Filterable {

    private Context mContext;
    /**
     * nationList is the displayed list. filterList keeps the constructor's list, so every query
     * searches all nations.
     */
    private List<Nation> nationList, filterList;

    public class countryHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtCode;

        public countryHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.list_title);
            txtCode = view.findViewById(R.id.list_code);
        }
    }

    public NationsAdapter(Context mContext, List<Nation> nationList) {
        this.mContext = mContext;
        this.nationList = nationList;
        filterList = nationList;
    }

    @Override
    public countryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_list, parent, false);
        return new countryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final countryHolder holder, int position) {
        // position indexes the displayed, possibly filtered, nationList.
        Nation nation = nationList.get(position);

        holder.txtTitle.setText(nation.getTitle());
        // The click handler reads the node key back from txtCode. This view's text must therefore
        // stay exactly the key.
        holder.txtCode.setText(nation.getNode());

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewNation(holder.txtCode.getText().toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return nationList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring of the title only. For example, "uni"
                // matches "United Kingdom". An empty query restores the full list.
                String charString = charSequence.toString().toLowerCase();
                List<Nation> shown;
                if (charString.isEmpty()) {

                    shown = filterList;
                } else {
                    ArrayList<Nation> filteredList = new ArrayList<>();
                    for (Nation row : filterList) {

                        if (row.getTitle().toLowerCase().contains(charString)) {
                            filteredList.add(row);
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
                // Swaps the displayed list and redraws every row.
                nationList = (ArrayList<Nation>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Needs a signed-in user: getCurrentUser returns null when no one is signed in, and getUid
     * would then throw. mContext must be an Activity, or the cast before finish throws
     * ClassCastException.
     */
    private void viewNation(String code){
        // Save the chosen nation for the current user
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        String uid = user.getUid();
        DBConn db = new DBConn();
        DatabaseReference dbConn = DBConn.getConn().getReference();
        String tblPeople = db.tblPeople();

        dbConn.child(tblPeople).child(uid).child("nationNode").setValue(code);
        mContext.startActivity(new Intent(mContext, HomeActivity.class));
        ((Activity)mContext).finish();
    }
}

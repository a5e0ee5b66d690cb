/*
 * Shows a RecyclerView list of bids, each row filled with its job's details read from Firebase.
 * Each bind stores the bid's job code in a shared field, opens a database reference, sets the
 * table names, and then getJob starts a one-time read of that job. The row's itemView tag holds
 * the job code, so a reply that arrives after the row was reused is dropped. Tapping the photo,
 * title or caption writes the job code under the viewing user's moves node and then starts
 * JobActivity, while the counter icons and texts only show toasts. A filter narrows the shown bids
 * by a substring of the wage, keeping the full list aside in filterList.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.JobActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Bid;
import com.dorlatra.mobile.byday.models.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * bidList is the list currently shown and filterList is the unfiltered one; positions,
 * getItemCount and binding all read bidList.
 */
public class BodesAdapter  extends RecyclerView.Adapter<BodesAdapter.bodeHolder> implements Filterable {
    private Context mContext;
    private List<Bid> bidList;
    private List<Bid> filterList;
    /**
     * Id of the viewing user, used by viewJob as the key under the moves table.
     */
    private String uid;

    // DB connection
    private DBConn db;
    // Firebase DB connection
    private DatabaseReference dbConn;

    // DB Tables
    private String tblJobs;
    private String tblMoves;
    /**
     * Job code of the most recently bound bid; getJob reads it, so it must be set before getJob
     * runs, and later bindings overwrite it.
     */
    private String jobCode;

    /**
     * Looks up the card_post views once per holder, so each bind only sets text, images and
     * listeners.
     */
    public class bodeHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtCaption, txtWeight, txtLikes, txtShares, txtBids;
        public ImageView imgPhoto, imgWeight, imgLike, imgShare, imgBid, imgStatus;

        public bodeHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.job_title);
            txtCaption = view.findViewById(R.id.job_caption);
            txtWeight = view.findViewById(R.id.job_weight_count);
            txtLikes = view.findViewById(R.id.job_like_count);
            txtShares = view.findViewById(R.id.job_share_count);
            txtBids = view.findViewById(R.id.job_bid_count);

            imgPhoto = view.findViewById(R.id.job_photo);
            imgWeight = view.findViewById(R.id.job_weight_img);
            imgLike = view.findViewById(R.id.job_like_img);
            imgShare = view.findViewById(R.id.job_share_img);
            imgBid = view.findViewById(R.id.job_bid_img);
            imgStatus = view.findViewById(R.id.job_status);

        }
    }

    /**
     * Both lists start as the same list object, so until a filter is published the shown list is
     * the one passed in.
     */
    public BodesAdapter(Context mContext, List<Bid> bidList, String userId) {
        this.mContext = mContext;
        this.bidList = bidList;
        this.filterList = bidList;
        this.uid = userId;
    }

    @Override
    public bodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_post, parent, false);

        return new bodeHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final bodeHolder holder, int position) {
        // position indexes the filtered list, so the same position can show a different bid after
        // a filter is published.
        Bid bid = bidList.get(position);
        jobCode = bid.getJobNode();
        // Keep this row's job, the field is overwritten by later bindings
        final String rowJobCode = jobCode;
        String status = bid.getStatus();

        // A new DBConn, reference and table names are set on every bind; viewJob and getJob use
        // whichever were set last.
        db = new DBConn();
        dbConn = db.getConn().getReference();
        tblJobs = db.tblJobs();
        tblMoves = db.tblMoves();

        // Must come after the assignments above, because getJob reads jobCode, dbConn and tblJobs
        // from the fields.
        getJob(holder);

        // "hired" and "denied" have their own icons. Any other status shows the layout's dot.
        if (status.equals("hired")) {
            holder.imgStatus.setImageResource(R.drawable.ic_check_circle_blue_24dp);
        } else if (status.equals("denied")) {
            holder.imgStatus.setImageResource(R.drawable.ic_cancel_error_24dp);
        } else {
            holder.imgStatus.setImageResource(R.drawable.ic_dot);
        }

        // Photo, title and caption all open the job for this row through the local copy of its
        // code.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewJob(rowJobCode);
            }
        });

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewJob(rowJobCode);
            }
        });

        holder.txtCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewJob(rowJobCode);
            }
        });

        // The weight, like, share and bid counters only explain themselves with a toast and change
        // no data.
        holder.imgWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The etch rating on this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The etch rating on this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of likes on this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of likes on this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of times this job have been shared.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtShares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of times this job have been shared.", Toast.LENGTH_LONG).show();
            }
        });

        holder.imgBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of bidders on this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtBids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of bidders on this job.", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Get job from DB
     */
    private void getJob(final bodeHolder holder) {
        // Get the job
        final String code = jobCode;
        // The tag is set before the asynchronous read starts, so the callback can check whether
        // the row still shows this job.
        holder.itemView.setTag(code);
        // A single-value listener fires once and is then removed, so later changes to the job do
        // not update an already drawn row.
        dbConn.child(tblJobs).child(jobCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Job job = dataSnapshot.getValue(Job.class);
                // A deleted job, or the holder was rebound while this read ran
                if (job == null || !code.equals(holder.itemView.getTag())) {
                    return;
                }
                holder.txtTitle.setText(job.getTitle());
                holder.txtCaption.setText(job.getDetails());
                holder.txtWeight.setText(job.getWeight());
                holder.txtLikes.setText(job.getLikes());
                holder.txtShares.setText(job.getShares());
                holder.txtBids.setText(job.getBids());

                // Load job image using Glide library
                Glide.with(mContext).load(job.getImage())
                        .fitCenter()
                        .placeholder(R.drawable.img_bana)
                        .error(R.drawable.img_bana)
                        .into(holder.imgPhoto);
            }

            // On failure the row keeps whatever it showed before; nothing is retried.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting job failed, log a message
                Log.w("ByDay Job", "Failed to get this job details from server.", databaseError.toException());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the count changes each time a filter result is published.
        return bidList.size();
    }

    /**
     * Load an activity to view a work bid was made for.
     */
    private void viewJob(String jobUID) {
        // Record the job to view under the user's moves
        dbConn.child(tblMoves).child(uid).child("job").setValue(jobUID);

        // Load job view
        mContext.startActivity(new Intent(mContext, JobActivity.class));
    }

    /**
     * A new Filter is built on each call. Only publishResults, on the main thread, writes bidList,
     * so positions and getItemCount follow the last published result.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query is lowercased once here; an empty query brings back the full list.
                String charString = charSequence.toString().toLowerCase();
                List<Bid> shown;
                if (charString.isEmpty()) {
                    shown = filterList;
                } else {
                    ArrayList<Bid> filteredList = new ArrayList<>();
                    // Always searches filterList, not the last result, so each query is matched
                    // against every bid. For example, typing "5" and then "50" both scan the full
                    // list, and "50" keeps a wage of "1500" but drops "200".
                    for (Bid bid : filterList) {
                        // Both are lowercased, and the query is matched as a substring.
                        if (bid.getWage().toLowerCase().contains(charString)) {
                            filteredList.add(bid);
                        }
                    }

                    shown = filteredList;
                }

                FilterResults results = new FilterResults();
                // publishResults assigns it to bidList and redraws every row.
                results.values = shown;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only the shown list is replaced; filterList is untouched, so the next filtering
                // still starts from every bid.
                bidList = (ArrayList<Bid>) filterResults.values;
                // Redraws every row, since any number of rows can appear, vanish or move.
                notifyDataSetChanged();
            }
        };
    }

}

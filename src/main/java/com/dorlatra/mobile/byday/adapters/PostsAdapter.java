/*
 * Binds each job in the supplied list to a card_post row, filling its text fields, loading its
 * picture with Glide and choosing a status icon. Tapping the photo, title or caption passes the
 * job's node to viewPost. viewPost writes that node into the signed-in user's moves entry and then
 * opens PostActivity. Tapping any of the four counters, icon or number, only shows a toast that
 * explains what it counts. The list and uid are fixed at construction and read on every bind and
 * click, so changes to the list must be reported to the adapter before the next layout.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.PostActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Job;

import java.util.List;

/**
 * @class PostsAdapter
 * @file PostsAdapter.java
 * @desc Adapts a list of posted jobs onto a recyclerview
 */

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.postHolder>{

    /**
     * Rows index straight into this list and getItemCount reports its size, so it is the one
     * source of what is shown.
     */
    private List<Job> jobList;
    private Context mContext;
    /**
     * uid is the key under which the chosen job is written; tblMoves is only filled inside
     * viewPost and is re-read there on every tap.
     */
    private String uid, tblMoves;

    /**
     * Caches the card's child views once per inflated row, so binding a recycled row does no view
     * lookups.
     */
    public class postHolder extends RecyclerView.ViewHolder{
        public TextView txtTitle, txtCaption, txtWeight, txtLikes, txtShares, txtBids;
        public ImageView imgPhoto, imgWeight, imgLike, imgShare, imgBid, imgStatus;

        public postHolder(View view){
            super(view);
            txtTitle    = view.findViewById(R.id.job_title);
            txtCaption  = view.findViewById(R.id.job_caption);
            txtWeight   = view.findViewById(R.id.job_weight_count);
            txtLikes    = view.findViewById(R.id.job_like_count);
            txtShares   = view.findViewById(R.id.job_share_count);
            txtBids     = view.findViewById(R.id.job_bid_count);
            imgPhoto    = view.findViewById(R.id.job_photo);
            imgWeight   = view.findViewById(R.id.job_weight_img);
            imgLike     = view.findViewById(R.id.job_like_img);
            imgShare    = view.findViewById(R.id.job_share_img);
            imgBid      = view.findViewById(R.id.job_bid_img);
            imgStatus   = view.findViewById(R.id.job_status);
        }
    }

    /**
     * The list is kept by reference, not copied, and uid is stored as given for later use as a
     * database path segment.
     */
    public PostsAdapter(Context mContext, List<Job> jobList, String uid){
        this.mContext = mContext;
        this.jobList = jobList;
        this.uid = uid;
    }

    @Override
    public postHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets card_post's layout params resolve while
        // leaving it to RecyclerView to add the view.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_post, parent, false);

        return new postHolder(itemView);
    }

    @Override
    public void onBindViewHolder(postHolder holder, int position) {
        // RecyclerView supplies a position from 0 to getItemCount() - 1.
        Job job = jobList.get(position);

        holder.txtTitle.setText(job.getTitle());
        holder.txtCaption.setText(job.getDetails());
        holder.txtWeight.setText(job.getWeight());
        holder.txtLikes.setText(job.getLikes());
        holder.txtShares.setText(job.getShares());
        holder.txtBids.setText(job.getBids());

        // status must not be null, since equals is called on it below.
        final String status = job.getStatus();
        // Captured as final so the click listeners below open this row's job even after the method
        // returns.
        final String code   = job.getNode();

        // The same drawable stands in while the image loads and replaces it if loading fails.
        Glide.with(mContext).load(job.getImage())
                            .fitCenter().placeholder(R.drawable.img_bana)
                            .error(R.drawable.img_bana)
                            .into(holder.imgPhoto);

        // "live" and "dead" have their own icons; any other status shows the layout's dot.
        if(status.equals("live")){
            holder.imgStatus.setImageResource(R.drawable.ic_check_circle_blue_24dp);
        }else if(status.equals("dead")){
            holder.imgStatus.setImageResource(R.drawable.ic_cancel_black_24dp);
        }else{
            holder.imgStatus.setImageResource(R.drawable.ic_dot);
        }

        // Listeners are set on every bind because holders are recycled; each new listener replaces
        // the one from the row's previous job, so a tap never opens a stale code.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(code);
            }
        });

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(code);
            }
        });

        holder.txtCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(code);
            }
        });

        // The icon and the count of each metric get the same toast, so either target explains the
        // number.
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
                Toast.makeText(mContext, "The number of times users have like this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of times users have like this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of times users have shared this job.", Toast.LENGTH_LONG).show();
            }
        });

        holder.txtShares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "The number of times users have shared this job.", Toast.LENGTH_LONG).show();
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

    @Override
    public int getItemCount() {
        return jobList.size();
    }

    /**
     * Gets the moves table name from a fresh DBConn, records the chosen job for this user, then
     * starts the post screen.
     */
    private void viewPost(String code){
        DBConn db = new DBConn();
        DatabaseReference dbConn = DBConn.getConn().getReference();
        tblMoves    = db.tblMoves();

        // For uid "u1" and code "n5" this sets <tblMoves>/u1/job to "n5", overwriting any earlier
        // choice.
        dbConn.child(tblMoves).child(uid).child("job").setValue(code);

        // The Intent carries no extras; the chosen job travels only through the database write
        // above, which Firebase sends without waiting for it to finish.
        mContext.startActivity(new Intent(mContext, PostActivity.class));
    }

}

/*
 * Binds a list of Job records to card rows in a RecyclerView and filters them by a text query.
 * onBindViewHolder fills each card and wires its photo, title, caption, location, wage and
 * duration views to open the job detail screen. It wires the tool icon to a popup menu whose items
 * view, like, share or bid on the job. Viewing writes the job's node key under the moves table for
 * the current uid in the Firebase Realtime Database, then starts JobActivity. Like and share
 * counts are written back to the job's record as decimal strings, one more than the values
 * captured when the row was bound. The filter keeps the full list in filterList and swaps the
 * displayed jobList, so getItemCount and binding follow the last published result.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.JobActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Job;

import java.util.ArrayList;
import java.util.List;

public class JobsAdapter extends RecyclerView.Adapter<JobsAdapter.jobHolder> implements Filterable {

    /**
     * The database handle and table names are refreshed on every bind. valLikes, valShares and
     * txtShares hold one row's counts and share text at a time, and likeJob and shareJob read them
     * from here.
     */
    private Context mContext;
    private String tblJobs, tblMoves, uid, valLikes, valShares, txtShares;
    /**
     * jobList is what the RecyclerView shows. filterList keeps the list given to the constructor,
     * so each new query searches every job rather than the last result. Both start as the same
     * list object.
     */
    private List<Job> jobList, filterList;
    private DatabaseReference dbConn;
    private DBConn db;

    /**
     * uid is the key under which viewJob records the chosen job in the moves table.
     */
    public JobsAdapter(Context mContext, List<Job> jobList, String uid) {
        this.mContext = mContext;
        this.jobList = jobList;
        filterList = jobList;
        this.uid = uid;
    }

    /**
     * Caches the views of one card_job layout, so binding does no lookups.
     */
    public class jobHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle, txtCaption, txtLocate, txtWage, txtDuration;
        private ImageView imgPhoto, imgLocate, imgWage, imgDuration, imgTool;

        private jobHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.job_title);
            txtCaption = view.findViewById(R.id.job_caption);
            txtLocate = view.findViewById(R.id.job_location);
            txtWage = view.findViewById(R.id.job_wage);
            txtDuration = view.findViewById(R.id.job_duration);
            imgPhoto = view.findViewById(R.id.job_photo);
            imgLocate = view.findViewById(R.id.job_location_img);
            imgWage = view.findViewById(R.id.job_wage_img);
            imgDuration = view.findViewById(R.id.job_duration_img);
            imgTool = view.findViewById(R.id.job_tool);
        }
    }

    @Override
    public jobHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_job, parent, false);
        return new jobHolder(itemView);
    }

    @Override
    public void onBindViewHolder(jobHolder holder, int position) {
        // position indexes the currently shown (possibly filtered) jobList, not filterList.
        Job job = jobList.get(position);

        holder.txtTitle.setText(job.getTitle());
        holder.txtCaption.setText(job.getDetails());
        holder.txtLocate.setText(job.getLocate());

        String currency = job.getCurrency(), period = job.getPeriod();
        // For example, currency "$", wage "15", duration "3" and period "Days" give "$15/Hour" and
        // "3 Days". The wage is labelled per hour whatever the period is.
        String wage = currency + job.getWage() + "/Hour";
        String due = job.getDuration() + " " + period;

        holder.txtWage.setText(wage);
        holder.txtDuration.setText(due);

        // These shared fields are overwritten on every bind, so after scrolling they hold the last
        // bound row's values. The tool-icon listener below puts this row's values back before its
        // menu opens.
        valLikes = job.getLikes();
        valShares = job.getShares();

        // viewJob, likeJob and shareJob read dbConn and the table names. They are reached only
        // through listeners set in this method, so these fields are set before any of them runs.
        db = new DBConn();
        dbConn = DBConn.getConn().getReference();
        tblJobs = db.tblJobs();
        tblMoves = db.tblMoves();

        final String code = job.getNode(),
                image = job.getImage();

        // The string "none" marks a job with no photo, and the photo view is collapsed instead of
        // loading it.
        if (image.equals("none")) {
            holder.imgPhoto.setVisibility(View.GONE);
        } else {
            // Recycled holders may have hidden the photo for an earlier job
            holder.imgPhoto.setVisibility(View.VISIBLE);
            // img_bana is shown while the image loads and also if the load fails.
            Glide.with(mContext).load(image).fitCenter()
                    .placeholder(R.drawable.img_bana)
                    .error(R.drawable.img_bana)
                    .into(holder.imgPhoto);
        }

        // Built from the title just set on the view, plus the location, duration and pay strings
        // computed above. It is the text that shareJob sends.
        txtShares = "ByDay Jobs\n\n" +
                "\nJob Title: " + holder.txtTitle.getText().toString() +
                "\nLocation: " + job.getLocate() +
                "\nDuration: " + due +
                "\nPay: " + wage +
                "\n\nTo view more details or apply for this job, get the ByDay mobile app now." +
                " Visit www.jobboard.example/ for more information";

        // The click listeners below capture this row's final code. A recycled holder gets new
        // listeners on rebind, so a tap always opens the job now shown.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.txtCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.imgLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.txtLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.imgWage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.txtWage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.imgDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        holder.txtDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewJob(code);
            }
        });

        // The tool icon opens the job's popup menu, on this row's counts and share text rather
        // than those of the row bound last.
        final String rowLikes = valLikes, rowShares = valShares, rowShareText = txtShares;
        holder.imgTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valLikes = rowLikes;
                valShares = rowShares;
                txtShares = rowShareText;
                showPopupMenu(v, code);
            }
        });

        // Returning true consumes the long press, so holding the photo, title, caption or location
        // does nothing and doesn't go on to fire the click that opens the job.
        holder.imgPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        holder.txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        holder.txtCaption.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        holder.txtLocate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * The menu is anchored on the tapped tool icon and filled from tool_job. Its listener is bound
     * to this job's code.
     */
    private void showPopupMenu(View view, String code) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.tool_job, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(code));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private String jobCode;

        public MyMenuItemClickListener(String jobCode) {
            this.jobCode = jobCode;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A handled item returns true. An unknown id returns false, so the menu system can
            // handle it.
            switch (menuItem.getItemId()) {
                case R.id.job_view:
                    viewJob(jobCode);
                    return true;
                case R.id.job_like:
                    likeJob(jobCode);
                    return true;
                case R.id.job_share:
                    shareJob(jobCode);
                    return true;
                case R.id.job_bid:
                    bidJob(jobCode);
                    return true;
                default:
            }
            return false;
        }
    }

    private void viewJob(String code){
        // The job code is stored under moves/uid/job before JobActivity starts. setValue only
        // queues the write, so it may not have reached the server by the time the activity opens.
        dbConn.child(tblMoves).child(uid).child("job").setValue(code);
        mContext.startActivity(new Intent(mContext, JobActivity.class));
    }

    private void likeJob(String code){
        // The new count is the value captured at bind time plus one, for example "4" becomes "5",
        // stored as a string. valLikes must parse as a decimal integer, or parseInt throws
        // NumberFormatException.
        int liked = Integer.parseInt(valLikes);
        int liking = liked + 1;
        String like = "" + liking;
        dbConn.child(tblJobs).child(code).child("likes").setValue(like);
        Toast.makeText(mContext, "Thank you for liking this job!", Toast.LENGTH_SHORT).show();
    }

    private void shareJob(String code){
        // Sends the plain-text share message through a system chooser titled with txt_job_share.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, txtShares);
        sendIntent.setType("text/plain");
        mContext.startActivity(Intent.createChooser(sendIntent,
                mContext.getResources().getText(R.string.txt_job_share)));

        // Add share count and update in firebase
        int shared = Integer.parseInt(valShares);
        int sharing = shared + 1;
        String share = "" + sharing;
        dbConn.child(tblJobs).child(code).child("shares").setValue(share);
    }

    private void bidJob(String code){
        Toast.makeText(mContext, "Bid function coming soon", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        // Follows the filtered jobList, so the RecyclerView shows only the matching rows.
        return jobList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The match is a case-insensitive substring test on title, details, location,
                // duration and wage. For example, "plumb" matches the title "Plumber". An empty
                // query restores the full filterList.
                String charString = charSequence.toString().toLowerCase();
                List<Job> shown;
                if (charString.isEmpty()) {

                    shown = filterList;
                } else {
                    ArrayList<Job> jList = new ArrayList<>();
                    for (Job row : filterList) {

                        if (row.getTitle().toLowerCase().contains(charString) ||
                                row.getDetails().toLowerCase().contains(charString) ||
                                row.getLocate().toLowerCase().contains(charString) ||
                                row.getDuration().toLowerCase().contains(charString) ||
                                row.getWage().toLowerCase().contains(charString)) {
                            jList.add(row);
                        }
                    }

                    shown = jList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = shown;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replacing jobList and calling notifyDataSetChanged rebinds every visible row
                // against the new list.
                jobList = (ArrayList<Job>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}

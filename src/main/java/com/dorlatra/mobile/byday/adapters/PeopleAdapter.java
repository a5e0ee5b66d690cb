/*
 * Shows a searchable list of person cards with name, career, skills, location and a profile photo
 * loaded with Glide. Every text and image on a card opens that person. The signed-in user's own
 * entry goes to ProfileActivity. For anyone else, their uid is first written under the moves table
 * for the current uid, and then PersonActivity is started. The filter searches the full filterList
 * across four text fields and publishes matches into personList, which drives the row count and
 * binding.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.activities.PersonActivity;
import com.dorlatra.mobile.byday.activities.ProfileActivity;
import com.dorlatra.mobile.byday.configs.DBConn;
import com.dorlatra.mobile.byday.models.Person;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.personHolder> implements Filterable {

    private Context mContext;
    /**
     * uid is the viewer's own id. viewPerson compares it with each row's uid and uses it as the
     * key in the moves table.
     */
    private String tblMoves, uid;
    /**
     * personList is the displayed list. filterList keeps the constructor's list, so each query
     * searches everyone.
     */
    private List<Person> personList, filterList;
    private DatabaseReference dbConn;
    private DBConn db;

    public PeopleAdapter(Context mContext, List<Person> personList, String uid) {
        this.mContext = mContext;
        this.personList = personList;
        filterList = personList;
        this.uid = uid;
    }

    /**
     * Caches the views of one card_person layout.
     */
    public class personHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtSkills, txtLocate, txtCareer;
        public ImageView imgPhoto, imgLocate;

        public personHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.person_name);
            txtCareer = view.findViewById(R.id.person_career);
            txtSkills = view.findViewById(R.id.person_skills);
            txtLocate = view.findViewById(R.id.person_location);
            imgPhoto = view.findViewById(R.id.person_photo);
            imgLocate = view.findViewById(R.id.person_location_img);
        }
    }

    @Override
    public personHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_person, parent, false);
        return new personHolder(itemView);
    }

    @Override
    public void onBindViewHolder(personHolder holder, int position) {
        // position indexes the displayed, possibly filtered, personList.
        Person person = personList.get(position);
        final String pid = person.getUid();

        holder.txtName.setText(person.getName());
        holder.txtSkills.setText(person.getSkills());
        holder.txtLocate.setText(person.getLocation());
        holder.txtCareer.setText(person.getCareer());

        // The photo is centre-cropped. The account icon is shown while it loads and if the load
        // fails.
        Glide.with(mContext).load(person.getPhoto())
                .centerCrop()
                .placeholder(R.drawable.ic_account_circle_white_24dp)
                .error(R.drawable.ic_account_circle_white_24dp)
                .into(holder.imgPhoto);

        // viewPerson reads dbConn and tblMoves. They are set here on each bind, before any
        // listener of this row can fire.
        db = new DBConn();
        dbConn = DBConn.getConn().getReference();
        tblMoves = db.tblMoves();

        // The six views set below all route to viewPerson with this row's captured pid, so a
        // recycled card opens the person it now shows.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });

        holder.txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });

        holder.txtCareer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });

        holder.txtSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });

        holder.txtLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });

        holder.imgLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPerson(pid);
            }
        });
    }

    private void viewPerson(String pid){

        // For example, with uid "abc" and a row uid of "abc", ProfileActivity opens and nothing is
        // written. pid must not be null for equals to be called.
        if(pid.equals(uid)){
            mContext.startActivity(new Intent(mContext, ProfileActivity.class));
        }else{
            // The chosen person is stored under moves/uid/person before PersonActivity starts. The
            // write is only queued and may not have completed when the activity opens.
            dbConn.child(tblMoves).child(uid).child("person").setValue(pid);
            mContext.startActivity(new Intent(mContext, PersonActivity.class));
        }
    }

    @Override
    public int getItemCount() {
        return personList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring of name, skills, location or career.
                // For example, "paint" matches the skills "Painting, Tiling". An empty query
                // restores the full list.
                String charString = charSequence.toString().toLowerCase();
                List<Person> shown;
                if (charString.isEmpty()) {

                    shown = filterList;
                } else {
                    ArrayList<Person> filteredList = new ArrayList<>();
                    for (Person row : filterList) {

                        if (row.getName().toLowerCase().contains(charString) ||
                                row.getSkills().toLowerCase().contains(charString) ||
                                row.getLocation().toLowerCase().contains(charString) ||
                                row.getCareer().toLowerCase().contains(charString)) {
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
                // Swaps the displayed list and rebinds every visible card.
                personList = (ArrayList<Person>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}

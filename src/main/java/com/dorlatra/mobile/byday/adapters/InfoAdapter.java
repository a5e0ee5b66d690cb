/*
 * Shows chat-style messages in a RecyclerView, choosing a layout per row by owner. getItemViewType
 * returns SELF for messages whose owner equals the viewing user's id, onCreateViewHolder inflates
 * the outgoing layout for that type and the incoming one otherwise, and onBindViewHolder fills
 * body and date. A filter narrows the shown messages by a case-insensitive substring of the body,
 * always searching the list given to the constructor.
 */
package com.dorlatra.mobile.byday.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorlatra.mobile.byday.R;
import com.dorlatra.mobile.byday.models.Info;

import java.util.ArrayList;
import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.messageHolder> implements Filterable {
    private Context mContext;
    private List<Info> infoList;
    private List<Info> filterList;
    /**
     * Compared with each message's owner to decide which side the message is drawn on.
     */
    private String uid;
    /**
     * View type for the viewing user's own messages; all other messages use 0, so the two types
     * stay distinct.
     */
    private int SELF = 100;

    public class messageHolder extends RecyclerView.ViewHolder {
        public TextView txtBody, txtDated;

        public messageHolder(View view) {
            super(view);
            txtBody = view.findViewById(R.id.info_body);
            txtDated = view.findViewById(R.id.info_dated);
        }
    }

    public InfoAdapter(Context mContext, List<Info> infoList, String userId) {
        this.mContext = mContext;
        this.infoList = infoList;
        this.filterList = infoList;
        this.uid = userId;
    }

    @Override
    public messageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // view type is to identify where to render the chat message
        // left or right
        if (viewType == SELF) {
            // self message
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_out, parent, false);
        } else {
            // others message
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_in, parent, false);
        }

        return new messageHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        Info info = infoList.get(position);

        // Identify chat message
        if (info.getOwner().equals(uid)) {
            // self message
            return SELF;
        } else {
            // other message: one type for all, never SELF
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(messageHolder holder, int position) {
        // Both layouts carry the same two views, so one holder and one bind fit either type.
        Info info = infoList.get(position);
        holder.txtBody.setText(info.getBody());
        holder.txtDated.setText(info.getDated());
    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString().toLowerCase();
                List<Info> shown;
                if (charString.isEmpty()) {
                    shown = filterList;
                } else {
                    ArrayList<Info> filteredList = new ArrayList<>();
                    // Searches filterList every time, so a query is matched against every message,
                    // not the previous result. For example, the query "hi" keeps "Hi there" and
                    // drops "Hello".
                    for (Info info : filterList) {
                        // Both are lowercased, and the query is matched as a substring.
                        if (info.getBody().toLowerCase().contains(charString)) {
                            filteredList.add(info);
                        }
                    }

                    shown = filteredList;
                }

                FilterResults results = new FilterResults();
                results.values = shown;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only the shown list is replaced, and both the view types and the bound rows then
                // follow the new positions.
                infoList = (ArrayList<Info>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}

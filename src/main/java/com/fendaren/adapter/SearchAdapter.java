/*
 * Shows category names in a list and narrows them as the user types. The constructor keeps the
 * caller's list as the shown one and a snapshot of it as the full set. Each filter pass searches
 * the snapshot on the Filter's worker thread, then on the main thread replaces the shown list's
 * content with the matches. ClickListener and RecyclerTouchListener add nothing to the
 * GalleryAdapter types they extend.
 */
package com.fendaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.model.SearchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists category names, one a row. The filter narrows the list it was given in place, so that
 * its owner reads the tapped row from the same list; all items are kept aside for wider queries.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements Filterable {

    private final List<SearchItem> searchList;
    private final List<SearchItem> allItems;

    public SearchAdapter(List<SearchItem> searchList) {
        this.searchList = searchList;
        // The snapshot is taken once, so items the caller adds to its list later are not in it and
        // drop out at the next filter pass.
        this.allItems = new ArrayList<>(searchList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(searchList.get(position).getCatName());
    }

    @Override
    public int getItemCount() {
        return searchList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching ignores case and finds the query anywhere in the name: "OG" matches
                // "Dogs". An empty query matches every item and brings the full set back.
                String query = constraint.toString().toLowerCase();
                List<SearchItem> matches = new ArrayList<>();
                for (SearchItem item : allItems) {
                    if (item.getCatName().toLowerCase().contains(query)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is refilled rather than replaced, so the caller's reference, which
                // reads tapped rows by position, still points at what is shown.
                searchList.clear();
                searchList.addAll((List<SearchItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View view) {
            super(view);
            // simple_list_item_1 is a lone TextView with this id.
            name = view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Let callers name the click types through SearchAdapter.
     */
    public interface ClickListener extends GalleryAdapter.ClickListener {
    }

    public static class RecyclerTouchListener extends GalleryAdapter.RecyclerTouchListener {
        public RecyclerTouchListener(Context context, RecyclerView recyclerView, ClickListener clickListener) {
            super(context, recyclerView, clickListener);
        }
    }
}

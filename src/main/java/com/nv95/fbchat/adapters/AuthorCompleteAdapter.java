/*
 * Offers nickname completions by asking the site's author search for names matching the typed
 * text. Filter calls performFiltering on a worker thread, where the blocking post is made, and
 * publishResults on the UI thread, where the adapter's contents are swapped.
 */
package com.nv95.fbchat.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.nv95.fbchat.objects.FbAuthor;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Подсказки ников: asks the site for the authors whose names start with the typed text. Filter
 * runs performFiltering on its own worker thread and publishResults on the UI thread.
 */
public class AuthorCompleteAdapter extends ArrayAdapter<String> {

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<String> names = new ArrayList<>();
            // A null constraint yields an empty list without contacting the site.
            if (constraint != null) {
                try {
                    JSONArray array = new JSONArray(FbAuthor.postAjax(FbAuthor.SITE + "/ajax/authors_search",
                            new String[]{"term", constraint.toString()}));
                    for (int i = 0; i < array.length(); i++) {
                        names.add(array.getString(i));
                    }
                } catch (Exception ignored) {

                }
            }
            results.values = names;
            results.count = names.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Stops clear() and addAll() each notifying observers. The single notifyDataSetChanged
            // after them notifies once and switches notify-on-change back on.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public AuthorCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}

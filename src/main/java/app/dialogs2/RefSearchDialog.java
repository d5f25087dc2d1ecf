/*
 * Shows a dialog with a search box over a fixed list of numeric product references and their
 * descriptions. Typing in the box runs the adapter's filter, which matches case-insensitively
 * against the full list on a background thread and swaps the visible rows on publish. Tapping a
 * row parses its reference as an int and hands it to the hosting AsuiteActivity through
 * onActivityResult, then dismisses the dialog. The views, item list and adapter are stored in
 * fields during onCreateDialog and shared by the listeners created there.
 */
package app.dialogs2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.List;

public class RefSearchDialog extends DialogFragment {

    /**
     * Pairs a reference string with its display description; both are set once in the constructor
     * and only read afterwards.
     */
    private class RefItem {

        private String ref;
        private String description;

        public RefItem(String ref, String description) {
            this.ref         = ref;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getRef() {
            return ref;
        }
    }

    /**
     * items is the full list and filteredItems the rows currently shown; both start as the same
     * list, and getCount, getItem and getView read only filteredItems.
     */
    public class RefAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private List items, filteredItems;

        public RefAdapter(List items, Context context) {
            this.items         = items;
            this.filteredItems = items;
            this.context       = context;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        // filters the items by ref or description
        public Filter getFilter() {

            // Each call builds a new Filter over the full items list, so every query is matched
            // against all entries rather than narrowing the previous result.
            Filter     filter       = null;
            final List finalItems   = items;

            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter delivers results on the UI thread, so replacing the list and
                    // notifying here keeps the adapter's reads and the swap on one thread.
                    RefAdapter.this.filteredItems = (List)results.values;
                    notifyDataSetChanged();
                }

                // A null or empty query publishes the original list itself, restoring all rows.
                private List filterNone(List finalItems, FilterResults results) {
                    results.count = finalItems.size();
                    results.values = finalItems;
                    return finalItems;
                }

                private List filterNonEmptyList(List finalItems, CharSequence constraint, FilterResults results) {
                    //create a new list object for the matching items
                    List<RefItem> listData = new ArrayList<RefItem>();
                    // Query and both fields are lowercased and matched by substring: "pro-sat"
                    // keeps the Avant 9, Avant X and Avant 12 PRO-SAT rows, and "5320" keeps every
                    // ref containing those digits, such as 532001 and 532031.
                    String filterStr = constraint.toString().toLowerCase();

                    for(RefItem item: (List<RefItem>)finalItems){
                        if(item.getRef().toLowerCase().contains(filterStr)
                           ||item.getDescription().toLowerCase().contains(filterStr)){
                            listData.add(item);
                        }

                        // Count and values are rewritten after every item, so when the loop ends
                        // they hold the complete match list.
                        results.count = listData.size();
                        results.values = listData;
                    }

                    return listData;
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {	//runs on a background thread
                    final FilterResults results = new FilterResults();

                    if(constraint != null && constraint.length() != 0) {
                        filterNonEmptyList(finalItems, constraint, results);
                    }
                    else {
                        filterNone(finalItems, results);
                    }

                    return results;
                }
            };

            return filter;
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position within the current filtered list, so it changes as the query
            // changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call with the fragment's inflater; convertView is
            // not reused.
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.list_search_row, null);

            TextView ref = (TextView) view.findViewById(R.id.search_row_ref);
            TextView des = (TextView) view.findViewById(R.id.search_row_desc);

            ref.setText(((RefItem)filteredItems.get(position)).getRef());
            des.setText(((RefItem)filteredItems.get(position)).getDescription());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("main activity", "item clicked");

                    // The position is captured when the row is built, so the click reads the entry
                    // at that position in filteredItems; every ref in the list is all digits, so
                    // "532133" becomes 532133.
                    String srcId = ((RefItem)filteredItems.get(position)).getRef();
                    selectRef(Integer.parseInt(srcId));
                }
            });

            return view;
        }
    }

    // creates a new dialog
    public static RefSearchDialog newInstance() {
        // No arguments bundle is set; the dialog needs no input.
        RefSearchDialog dialog = new RefSearchDialog();

        return dialog;
    }

    /**
     * These fields are assigned in onCreateDialog and read by the scroll and query listeners
     * created there.
     */
    SearchView searchView;
    ListView listView;
    ArrayList refItems;
    RefAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.asuite_search, null);

        Log.d("ASUITE", "ASuiteNotifications-> onCreate()");

        listView = view.findViewById(R.id.listView_refs);

        // The 28 entries are fixed in code; three descriptions include words from string
        // resources, so they follow the app's language.
        refItems = new ArrayList();
        refItems.add(new RefItem("144711", "SmartNova (kit. 144710)"));
        refItems.add(new RefItem("531910", "SmartKom - " + getResources().getString(R.string.mast) + " (kit. 531911)"));
        refItems.add(new RefItem("531920", "SmartKom - " + getResources().getString(R.string.indoor)));
        refItems.add(new RefItem("531980", "SmartKom - Americas Ed. (kit. 531981)"));
        refItems.add(new RefItem("531982", "SmartKom - Americas Ed. (kit. 531983)"));
        refItems.add(new RefItem("532001", "Avant 9 BASIC"));
        refItems.add(new RefItem("532011", "Avant 9 BASIC-SAT"));
        refItems.add(new RefItem("532021", "Avant 9 PRO"));
        refItems.add(new RefItem("532022", "Avant 9 PRO"));
        refItems.add(new RefItem("532031", "Avant 9 PRO-SAT"));
        refItems.add(new RefItem("532101", "Avant X BASIC (AUTOLTE)"));
        refItems.add(new RefItem("532103", "Avant X BASIC (LTE700)"));
        refItems.add(new RefItem("532111", "Avant X BASIC-SAT (AUTOLTE)"));
        refItems.add(new RefItem("532113", "Avant X BASIC-SAT (LTE700)"));
        refItems.add(new RefItem("532121", "Avant X PRO (AUTOLTE)"));
        refItems.add(new RefItem("532123", "Avant X PRO (LTE700)"));
        refItems.add(new RefItem("532131", "Avant X PRO-SAT (AUTOLTE)"));
        refItems.add(new RefItem("532132", "Avant X PRO-SAT (SPECIAL)"));
        refItems.add(new RefItem("532133", "Avant X PRO-SAT (LTE700)"));
        refItems.add(new RefItem("532180", "Avant X (Americas Ed.)"));
        refItems.add(new RefItem("532181", "Avant X (Americas Ed.)"));
        refItems.add(new RefItem("532182", "Avant X (Americas Ed.)"));
        refItems.add(new RefItem("532201", "Avant 12"));
        refItems.add(new RefItem("532202", "Avant 12 SAT"));
        refItems.add(new RefItem("532203", "Avant 12 PRO"));
        refItems.add(new RefItem("532204", "Avant 12 PRO-SAT"));
        refItems.add(new RefItem("532601", "Avant 6 (AUTOLTE)"));
        refItems.add(new RefItem("532603", "Avant 6 (LTE700)"));

        adapter = new RefAdapter(refItems, getContext());
        listView.setAdapter(adapter);

        // Any change of scroll state takes focus from the search box and gives it to the list;
        // this listener reads searchView, which is assigned just below, before any scroll can
        // happen.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hide keyboard
                searchView.clearFocus();
                listView.requestFocus();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        searchView = (SearchView)view.findViewById(R.id.searchView_refs);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // With non-empty text the list is shown and the filter runs, then runs again
                // unconditionally; empty text gets only the second call, which restores the full
                // list.
                Log.e("Main", " data search" + newText);
                if (!newText.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    adapter.getFilter().filter(newText);
                }
                adapter.getFilter().filter(newText);
                // Returning true marks the change as handled.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Same as the text-change path, except an empty submit also drops focus from the
                // search box.
                if (!query.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    adapter.getFilter().filter(query);
                }
                else {
                    searchView.clearFocus();
                }

                adapter.getFilter().filter(query);
                // Returning false lets the SearchView carry out its default submit action.
                return false;
            }
        });

        listView.requestFocus();

        TextView titleView = new TextView(getActivity().getApplicationContext());
        titleView.setText(getResources().getString(R.string.asuite_notifications_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setBackgroundResource(R.drawable.title_background);

        builder.setView(view);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);

        Dialog dialog = builder.create();
        // The title bar is dropped from the dialog window; the feature is requested before the
        // dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Sends the ref as int extra "ref", with request code 1 and RESULT_OK, straight to the host's
     * onActivityResult. What getActivity() returns must be an AsuiteActivity, or the cast throws.
     */
    public void selectRef(int srcId) {

        Intent data = new Intent();
        data.putExtra("ref", srcId);
        ((AsuiteActivity) getActivity()).onActivityResult(1, Activity.RESULT_OK, data);

        // dismiss() comes after the host has received the ref, so the result is delivered before
        // the dialog closes.
        dismiss();
    }
}

/*
 * Shows the saved history entries read from a file store and lets the user delete single rows,
 * clear them all, or act on a tapped row. Acting on a row means opening its recorded location on a
 * map, or loading its configuration and handing it to the main activity. onCreateDialog loads the
 * entries and builds the adapter over that same list. The adapter and the dialog share both the
 * entries list and the changed flag. Deletions stay in memory until OK calls saveHistory; Cancel
 * and loading a configuration both close without writing. Results reach the activity through a
 * direct call to its onActivityResult.
 */
package com.elralor.asuite.avant6;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.gesture.ModelConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryDialog extends DialogFragment {
    /**
     * Host activity, cast from getActivity() in onCreateDialog; it supplies the screen size, the
     * map opener and the result callback.
     */
    private MainActivity activity;
    /**
     * Screen dimensions copied in onCreateDialog; onStart applies only the width.
     */
    private int dialogWidth, dialogHeight;
    View dialogView;
    ListView historyList;
    HistoryAdapter adapter;
    /**
     * List of ConfigEntry objects returned by the store; the adapter holds this same list, so a
     * removal made by either one shows in both.
     */
    ArrayList entries;
    FileStore store;
    AlertDialog dialog;
    private String fileName = "";
    /**
     * Set by any deletion; OK writes the file only when it is true, so an untouched history is not
     * rewritten.
     */
    Boolean changed = false;
    String selectedName = "";

    /**
     * Bound to OK: the file is written before dismissing, and the write is skipped when nothing
     * was deleted.
     */
    private void saveAndDismiss() {
        if (changed) {
            saveHistory();
        }
        dialog.dismiss();
    }

    /**
     * Empties the list in memory only; the file changes once OK is pressed. The selection goes
     * back to -1 because no row is left for it to point at.
     */
    private void clearHistory() {
        entries.clear();
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        changed = true;
    }

    /**
     * Returns null when the row's model code is unsupported, when the store has no configuration
     * for the row, or when the configuration fails isValid for that code; only the last case shows
     * an error alert. The row's ref must hold an integer, since parseInt throws otherwise.
     */
    private AvantConfig loadConfiguration(int position) {
        selectedName = ((ConfigEntry) entries.get(position)).name;
        int modelCode = Integer.parseInt(((ConfigEntry) entries.get(position)).ref);
        if (ModelConfig.isSupportedVariant(modelCode)) {
            AvantConfig config = store.getConfig(position, modelCode);
            if (config == null) {
                return null;
            }
            if (!config.isValid(modelCode)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dlg_wrong_configuration_title);
                builder.setMessage(R.string.dlg_wrong_configuration_msg);
                builder.setPositiveButton(R.string.button_ok, null);
                builder.create().show();
                return null;
            }
            return config;
        }
        return null;
    }

    public static HistoryDialog newInstance() {
        return new HistoryDialog();
    }

    /**
     * Opens a second dialog titled with the row's shortened date, reference and description, and
     * offers two actions: show the location or load the configuration.
     */
    private void showEntryOptions(final int position) {
        CharSequence[] options = new CharSequence[]{getString(R.string.dlg_history_open_location), getString(R.string.dlg_history_load_configuration)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ConfigEntry entry = (ConfigEntry) entries.get(position);
        // The "&nbsp;" entities keep both spaces, which HTML would collapse into one. The
        // description is parsed as HTML too, so markup characters in it take effect.
        StringBuilder append = new StringBuilder().append(formatDate(entry.date)).append("&nbsp;&nbsp;Ref.").append(entry.ref);
        builder.setTitle(Html.fromHtml(append.append("<br>").append(entry.description).toString()));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ConfigEntry entry = (ConfigEntry) entries.get(position);
                // Index 0 is the location option and any other index is the load option, following
                // the order of the options array.
                if (which == 0) {
                    // zone holds latitude and longitude separated by a comma, so "12.5,7.25" gives
                    // 12.5 and 7.25; text without a comma, or with parts that aren't numbers,
                    // makes this parse throw.
                    String[] parts = entry.zone.split(",");
                    double latitude = Double.parseDouble(parts[0]);
                    double longitude = Double.parseDouble(parts[1]);
                    // A latitude of exactly 0.0 is taken as no recorded location, whatever the
                    // longitude.
                    if (latitude == 0.0d) {
                        Toast.makeText(activity, getString(R.string.text_no_location), Toast.LENGTH_SHORT).show();
                    } else {
                        activity.openMapLocation(latitude, longitude, formatDate(((ConfigEntry) entries.get(position)).date) + "  Ref. " + ((ConfigEntry) entries.get(position)).ref);
                    }
                } else {
                    // config is null when loading fails, and the intent is still sent with it
                    // alongside the row's other fields.
                    AvantConfig config = loadConfiguration(position);
                    Intent intent = new Intent();
                    intent.putExtra("name", entry.name);
                    intent.putExtra("ref", entry.ref);
                    intent.putExtra("date", entry.date);
                    intent.putExtra("zone", entry.zone);
                    intent.putExtra("description", entry.description);
                    intent.putExtra("config", config);
                    // Delivers the result straight to the activity with request code 10 and result
                    // code -1 (RESULT_OK), then closes without writing any pending deletions.
                    activity.onActivityResult(10, -1, intent);
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    private void saveHistory() {
        String filepath = store.getFilePath(activity, fileName);
        store.writeFile(activity, filepath);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width can only be set once the dialog exists; the height is left as the window
        // already had it.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setLayout(dialogWidth, window.getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        super.onCreateDialog(savedInstance);
        setStyle(2, android.R.style.Theme_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_history, null);
        activity = (MainActivity) getActivity();

        dialogWidth = activity.screenSize.x;
        dialogHeight = activity.screenSize.y;

        // Reset on each creation so deletions made during an earlier showing don't trigger a save.
        changed = false;

        fileName = "avant6_history.xml";
        store = new Avant6ConfigStoreV2();
        String filepath = store.getFilePath(activity, fileName);
        entries = store.listFiles(activity, filepath);

        // Called after the entries are loaded and before the adapter first draws them.
        store.sortByDate(true);

        historyList = (ListView) dialogView.findViewById(R.id.listView_history);
        adapter = new HistoryAdapter(activity, entries);
        historyList.setAdapter(adapter);
        historyList.setTextFilterEnabled(true);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row and redraws so the adapter's highlight follows, then opens the
                // action dialog for that row.
                view.setSelected(true);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                showEntryOptions(position);
            }
        });
        // Hand-built title in place of the builder's default: white (-1), 20 in unit 2 (sp),
        // horizontally centred (gravity 1).
        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(getResources().getString(R.string.text_history).toUpperCase());
        tvTitle.setTextSize(2, 20.0f);
        tvTitle.setTextColor(-1);
        tvTitle.setGravity(1);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);
        builder.setCustomTitle(tvTitle);
        builder.setView(dialogView);
        // The buttons get null listeners here and real ones in onShow. Replacing the click
        // listener on a shown AlertDialog button stops the automatic dismiss, so each button
        // decides for itself whether to close.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAndDismiss();
                    }
                });
                dialog.getButton(-2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // The neutral button (-3) clears the list but keeps the dialog open, so Cancel can
                // still leave the file untouched.
                dialog.getButton(-3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearHistory();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Converts "dd/MM/yyyy HH:mm:ss" to "dd/MM/yy HH:mm" in the default locale, dropping the
     * seconds and the first two year digits. Text that doesn't parse is returned unchanged, so a
     * row always shows something.
     */
    public String formatDate(String date) {
        SimpleDateFormat month_date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat month_day = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        try {
            Date oldDate = month_date.parse(date);
            if (oldDate != null) {
                return month_day.format(oldDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Draws each ConfigEntry as a row with date, reference, description and a delete control, and
     * keeps the index of the selected row for highlighting.
     */
    public class HistoryAdapter extends BaseAdapter {
        MainActivity activity;
        public ArrayList entries;
        /**
         * -1 means no row is selected.
         */
        int selectedPosition = -1;

        private class Holder {
            private TextView dateView;
            private LinearLayout deleteLayout;
            private ImageView deleteIcon;
            private TextView descriptionView;
            private TextView referenceView;

            private Holder() {
            }
        }

        public HistoryAdapter(Activity activity, ArrayList entries) {
            this.activity = (MainActivity) activity;
            this.entries = entries;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled: a view is inflated and its children cached in a Holder only the
            // first time, and reused views take the Holder back from their tag.
            if (convertView == null) {
                convertView = this.activity.getLayoutInflater().inflate(R.layout.list_history_row, null);
                holder = new Holder();
                holder.referenceView = (TextView) convertView.findViewById(R.id.reference);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
                holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delete_layout);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            ConfigEntry entry = (ConfigEntry) entries.get(position);
            holder.dateView.setText(formatDate(entry.date));
            holder.referenceView.setText(entry.ref);
            holder.descriptionView.setText(entry.description);
            // The listener is replaced at every bind, so a recycled view deletes the position it
            // now shows rather than the one it was first built for. Removal only marks the history
            // changed; the file is written on OK.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changed = true;
                    HistoryAdapter.this.entries.remove(position);
                    HistoryAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}

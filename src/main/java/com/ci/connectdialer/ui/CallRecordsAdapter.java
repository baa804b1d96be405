/*
 * Lists call recordings by file name without ".wav" and by creation date, each row carrying an
 * options button. Tapping that button opens a popup menu whose play, share and delete items report
 * the row position to the ConnectionListener passed in, through onError, onStateChanged and
 * onClosed; delete asks for confirmation first. The position travels from getView to onClick in
 * the options view's tag.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.ConnectionListener;
import com.tajahmed.social.R;

import java.util.ArrayList;

public class CallRecordsAdapter extends ArrayAdapter<CallRecord> implements View.OnClickListener {

    private ArrayList<CallRecord> records;
    private Context context;
    private ConnectionListener actions;

    /**
     * Overwritten in getView with whatever position was bound last, which follows the list's
     * scroll order rather than any user choice.
     */
    private int selectedPosition = -1;

    public CallRecordsAdapter(ArrayList<CallRecord> records, Context context, ConnectionListener actions) {
        super(context, R.layout.call_records_row_item, records);
        this.records = records;
        this.context = context;
        this.actions = actions;
    }

    /**
     * Holds a row's views in the row's tag so recycled rows skip the lookups.
     */
    private static class RecordViewHolder {
        TextView fileNameText;
        TextView dateText;
        LinearLayout optionsLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallRecord record = getItem(position);
        RecordViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new RecordViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_records_row_item, parent, false);
            viewHolder.fileNameText = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.dateCreated);
            viewHolder.optionsLayout = (LinearLayout) convertView.findViewById(R.id.item_options_cr);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (RecordViewHolder) convertView.getTag();
        }

        selectedPosition = position;

        // replace removes every occurrence of ".wav", not only a trailing one, so "a.wav.b.wav"
        // shows as "a.b".
        String fileName = record.getFileName().replace(".wav", "");
        viewHolder.fileNameText.setText(fileName);
        viewHolder.dateText.setText(record.getFormattedDate());

        // The adapter is the one click listener for all rows, so the row must be identified by the
        // tag set next; it is reset on every bind because recycled views move between positions.
        viewHolder.optionsLayout.setOnClickListener(this);
        viewHolder.optionsLayout.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer stored by getView; it indexes the adapter's list, so the listener
        // must resolve it against the same records.
        final int position = (int) v.getTag();
        CallRecord object = getItem(position);

        switch (v.getId()) {
            case R.id.item_options_cr:
                // The root view's context is kept for the confirmation dialog, while the popup is
                // created with the adapter's context.
                final Context context = v.getRootView().getContext();
                PopupMenu popup = new PopupMenu(this.context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.call_record_row_menu, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.playCallRecord:
                                actions.onError(position);
                                break;
                            case R.id.shareCallRecordFile:
                                actions.onStateChanged(position);
                                break;
                            case R.id.delCallRecordFile:
                                // Deletion reaches the listener only after Yes; No just cancels
                                // the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Do you really want to delete this file?")
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                actions.onClosed(position);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                                break;
                        }
                        // Reports every menu item as handled.
                        return true;
                    }
                });
        }
    }
}

/*
 * Supplies rows for a list of entries whose names are folders under an app-named directory on
 * external storage, showing each name and a count. Rows are recycled through a holder kept in the
 * view tag. The options button is wired only for folders that hold no files or cannot be listed.
 * That button opens a popup whose delete item asks for confirmation and then passes the row
 * position to the ConnectionListener given at construction, which performs the deletion.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.ConnectionListener;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.tajahmed.social.R;

import java.io.File;
import java.util.ArrayList;

/**
 * This is an adapter class for FileManager UI
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> implements View.OnClickListener {

    /**
     * Holds the same list handed to ArrayAdapter; rows are read through getItem.
     */
    private ArrayList<FileEntry> items;
    Context context;
    /**
     * Each getView call overwrites this with the row just drawn, so it tracks the last rendered
     * position rather than a user selection.
     */
    private int selectedPosition = -1;
    /**
     * Receives onClosed(position) after the user confirms deletion. This adapter never removes
     * files or list entries itself.
     */
    private ConnectionListener deleteListener;

    public FileListAdapter(ArrayList<FileEntry> data, Context context, ConnectionListener deleteListener) {
        super(context, R.layout.file_manager_row_item, data);
        this.items = data;
        this.context = context;
        this.deleteListener = deleteListener;
    }

    /**
     * Caches view lookups so a recycled row skips findViewById for these three views.
     */
    private static class FileRowHolder {
        TextView nameView;
        LinearLayout optionsView;
        TextView countView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final FileEntry dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        FileRowHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            viewHolder = new FileRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.file_manager_row_item, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.optionsView = (LinearLayout) convertView.findViewById(R.id.item_options_fm);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.itemCount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileRowHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        File fileOrFolder = new File(Environment.getExternalStorageDirectory().toString() + "/" + PhoneUtils.getAppLabel(getContext()) + "/" + dataModel.getName());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.optionForDirectory);
        // listFiles returns null when the path is not a directory or cannot be read. A null result
        // and a zero-length result both count as empty here and get the options button.
        File f[] = fileOrFolder.listFiles();
        if (f != null && f.length > 0) {
            // The listener is removed explicitly because a recycled row may still carry one from a
            // previous empty folder.
            viewHolder.optionsView.setOnClickListener(null);
            imageView.setVisibility(View.GONE);
        } else {
            viewHolder.optionsView.setOnClickListener(this);
            imageView.setVisibility(View.VISIBLE);
        }

        this.selectedPosition = position;
        viewHolder.nameView.setText(dataModel.getName());
        // A single listener serves every row, so the row position is stored on the clicked view
        // for onClick to read back.
        viewHolder.optionsView.setTag(position); //Setting position as tag
        viewHolder.countView.setText(dataModel.getCount());

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads back the Integer position that getView stored on the options view.
        final int position = (int) v.getTag();
        FileEntry dataModel = getItem(position);

        switch (v.getId()) {
            case R.id.item_options_fm:
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(context, v);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.file_mgr_row_menu, popup.getMenu());
                //Showing the popup and registering its OnMenuItemClickListener
                popup.show();
                // Attaching the listener after show still works, because menu clicks arrive only
                // after the popup is on screen.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delCallRecordFolder:
                                new AlertDialog.Builder(context)
                                        .setTitle("Do you really want to delete this folder?")
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Uses the position captured when the options button
                                                // was clicked, not when Yes is pressed.
                                                deleteListener.onClosed(position);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                                break;
                        }
                        // Reports every menu item as handled, including items that have no case
                        // above.
                        return true;
                    }
                });
                break;
        }
    }
}

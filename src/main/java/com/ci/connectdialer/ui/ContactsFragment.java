/*
 * Lists device contacts through a loader whose query follows the search box, and turns a tapped
 * contact into a call. onItemClick stores the contact's id, lookup key, label and URI in fields,
 * then starts a second loader. onCreateLoader reads those fields and searchQuery to build each
 * query, and handleLoaderResult routes each cursor by loader id. A contact with one number is
 * called directly, one with several gets a chooser dialog, and one with none gets nothing.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.ContactQueries;
import com.ci.connectdialer.core.utilities.ResourceUtils;
import com.tajahmed.social.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, ContactQueries.Listener {

    private SimpleCursorAdapter contactsAdapter;
    /**
     * The two loader ids only need to differ, since every loader callback dispatches on them.
     */
    private static final int LOADER_CONTACTS_LIST = 9923;
    private static final int LOADER_PHONE_NUMBERS = 9925;
    private String searchQuery = "";
    private EditText searchBox;
    private Uri contactUri;
    private long contactId;
    /**
     * Chooses initLoader for the first phone-number lookup and restartLoader for every later one.
     */
    private boolean firstSelection = true;
    private ContactQueries contactsHelper;
    private String selectedLabel, selectedLookupKey;

    public ContactsFragment() {
    }

    /**
     * SimpleCursorAdapter resolves every column named in from when a cursor is swapped in, so the
     * contacts cursor must include all three; the actual binding happens in
     * ContactCursorAdapter.bindView.
     */
    public static SimpleCursorAdapter createAdapter(Context context) {
        String[] from = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts._ID
        };
        int to[] = new int[]{R.id.contact_name, R.id.contact_image};

        return new ContactCursorAdapter(context,
                R.layout.contacts_list_item, null, from, to, 0);
    }

    public static class ContactCursorAdapter extends SimpleCursorAdapter {

        public ContactCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        /**
         * Reads columns by position, 2 for the name and 3 for the photo URI, so it depends on the
         * column order of the search loader's cursor. A null URI shows the tinted placeholder;
         * otherwise the tint is cleared, since a recycled row may still carry it.
         */
        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            ImageView iv = (ImageView) v.findViewById(R.id.contact_image);
            TextView tv = (TextView) v.findViewById(R.id.contact_name);
            String photoUri = cursor.getString(3);
            if (photoUri == null) {
                iv.setImageResource(R.drawable.ic_person_black_36dp);
                iv.setColorFilter(context.getResources().getColor(R.color.colorPrimaryShade));
            }else{
                iv.setImageURI(Uri.parse(photoUri));
                iv.setColorFilter(0);
            }
            tv.setText(cursor.getString(2));
        }
    }

    /**
     * Collects column 0 of every row after the cursor's current position; an exception while
     * reading is logged and the numbers read so far are still used, and duplicate numbers are
     * listed as they come.
     */
    private void showContactChoices(Cursor cursor, final String name, final long contactId){
        List<String> numList = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String phNumber = cursor.getString(0);
                numList.add(phNumber);
            }
        } catch (Exception e) {
            Log.e("showContactDetailsAlert", e.toString());
        }

        if (numList.size() >= 1) {

            if(numList.size() == 1) {
                ((MainActivity) getActivity()).placeCall(name, numList.get(0), contactId);
            }
            else {

                // The dialog's which index maps straight into this array, so the chosen number is
                // list[which].
                final String[] list = numList.toArray(new String[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(name)
                        .setItems(list, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).placeCall(name, list[which], contactId);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Contacts results replace the adapter's cursor; phone-number results are used at once with
     * the label and id saved by the last tap.
     */
    public void handleLoaderResult(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_CONTACTS_LIST:
                contactsAdapter.swapCursor(data);
                break;
            case LOADER_PHONE_NUMBERS:
                showContactChoices(data, selectedLabel, contactId);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        ((MainActivity) getActivity()).onTabCreated(1);
        contactsHelper = new ContactQueries(this);
        getLoaderManager().initLoader(LOADER_CONTACTS_LIST, null, this);
        contactsAdapter = createAdapter(getActivity());
        ListView listView = (ListView) getActivity().findViewById(R.id.contactList);
        listView.setAdapter(contactsAdapter);
        listView.setOnItemClickListener(this);

        searchBox = (EditText) getActivity().findViewById(R.id.find_contacts);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts the contacts loader so onCreateLoader builds a new
                // query from the updated searchQuery.
                searchQuery = s.toString();
                getLoaderManager().restartLoader(LOADER_CONTACTS_LIST, null, ContactsFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns null for an unknown id; the phone loader reads contactUri and selectedLookupKey, so
     * those must be set before it is created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_CONTACTS_LIST:
                loader = ContactQueries.createContactSearchLoader(getActivity(), searchQuery);
                break;

            case LOADER_PHONE_NUMBERS:
                loader = ContactQueries.createPhoneNumberLoader(getActivity(), contactUri, selectedLookupKey);
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = contactsAdapter.getCursor();
        cursor.moveToPosition(position);
        // Column 0 is the contact id, column 1 the lookup key for the phone number loader, and
        // column 2 the shown label.
        contactId = cursor.getLong(0);
        selectedLookupKey = cursor.getString(1);
        contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        selectedLabel = cursor.getString(2);
        // initLoader would return the existing loader with its old query, so later taps must
        // restart it to pick up the new contact fields.
        if(firstSelection) {
            getLoaderManager().initLoader(LOADER_PHONE_NUMBERS, null, this);
            firstSelection = false;
        }else{
            getLoaderManager().restartLoader(LOADER_PHONE_NUMBERS, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoaderResult(loader, (Cursor) data);
    }

    /**
     * Releases the contacts cursor from the adapter; the phone cursor is never kept, so there is
     * nothing to clear.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case LOADER_CONTACTS_LIST:
                contactsAdapter.swapCursor(null);
                break;
            case LOADER_PHONE_NUMBERS:

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * searchBox is assigned only in onActivityCreated, so earlier calls skip this; otherwise focus
     * and keyboard are dropped whenever menu visibility changes.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (searchBox != null) {
            searchBox.clearFocus();
            ResourceUtils.hideKeyboard(searchBox);
        }
    }
}

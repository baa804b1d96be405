/*
 * Builds CursorLoaders over the contacts provider: one lists the phone numbers stored under a
 * contact lookup key, and the other finds contacts that have a phone number and a matching name.
 * Both methods are static, and the Listener passed to the constructor is only stored.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactQueries {

    private ContactQueries.Listener listener;

    public ContactQueries(ContactQueries.Listener listener) {
        this.listener = listener;
    }

    /**
     * Queries the Data table for rows with this lookup key and the phone MIME type, returning only
     * the number column; the lookup key is bound as an argument, while the MIME type is put into
     * the clause as a literal.
     */
    public static CursorLoader createPhoneNumberLoader(Context context, Uri contactUri, String lookup) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        String selection = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        String[] selectionArgs = {lookup};

        return new CursorLoader(context, dataUri, projection, selection, selectionArgs, null);
    }

    /**
     * The two patterns match a name that starts with the key or holds a word starting with it, so
     * "ann" matches "Anna Lee" and "Mary Anne". Only contacts flagged with a phone number are
     * included, sorted on the upper-cased name so case does not affect the order.
     */
    public static CursorLoader createContactSearchLoader(Context context, String searchKey) {

        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
// Defines the columns to return
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

// Defines the text expression
        String selectionClause = "(" + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                + " LIKE ? OR " + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                + " LIKE ?) AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";

// Defines an array to contain the selection arguments
        String[] selectionArgs = {searchKey + "%", "% " + searchKey + "%", "1"};

        return new CursorLoader(context, contentUri, projection, selectionClause, selectionArgs, "upper(" + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + ") ASC ");

    }

    public interface Listener {

    }

}

/*
 * Adapts a vector of call log entries to list rows showing the name or "Unknown", number,
 * duration, time of day, call-type icon and contact photo. The list should come in through
 * setCalls, which marks each entry that starts a new local day; getView shows a date header
 * (Today, Yesterday or a formatted date) only above those rows. Flagging and labels both use
 * getDayNumber, so they agree on day boundaries. Rows reuse recycled views through a holder kept
 * in the view's tag.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.tajahmed.social.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class CallLogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Vector<CallLogEntry> calls;
    private Context context;
    private SparseBooleanArray selectedItems;

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; one instance
     * lives in each inflated row's tag.
     */
    public static final class CallLogViewHolder
    {
        TextView nameText;
        TextView durationText;
        TextView numberText;
        TextView dateText;
        ImageView callTypeIcon;
        TextView dateHeader;
        ImageView contactImage;
    }

    public CallLogAdapter(Context context, Vector<CallLogEntry> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.calls = list;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Looks up a photo only for a non-empty number, so number must not be null; without a photo
     * the placeholder is tinted, and with one the tint is cleared because a recycled view may
     * still carry it.
     */
    private void loadContactImage(ImageView iv, String number, long cId){
        Bitmap bmp = null;
        if(!number.equals(""))
            bmp = PhoneUtils.getContactPhoto(context, number, cId);

        if(bmp != null) {
            iv.setImageBitmap(bmp);
            iv.setColorFilter(0);
        } else {
            iv.setImageResource(R.drawable.ic_person_black_36dp);
            iv.setColorFilter(context.getResources().getColor(R.color.colorPrimaryShade));
        }
    }

    /**
     * Counts whole days since the epoch in local standard time by adding the raw zone offset
     * before dividing by 86,400,000 ms; with an offset of +3,600,000, a time of 82,800,000 (23:00
     * UTC on day 0) gives 86,400,000 / 86,400,000 = 1, so it falls on local day 1.
     */
    private int getDayNumber(long timeMillis){
        int rawoffset = TimeZone.getDefault().getRawOffset();
        return (int)((timeMillis+rawoffset)/(24*60*60*1000));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and leaves out leading zero units:
     * 3,725,000 ms gives 3725 s, 62 min and 1 hr, then remainders 2 min and 5 s, so "1 hr 2 min 5
     * sec", while 45,000 ms gives "45 sec".
     */
    private String formatDuration(long millis){
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        seconds = seconds % 60;
        minutes = minutes % 60;

        String durationStr = "";
        if(hours == 0 && minutes == 0)
            durationStr = seconds+" sec";
        else if(hours == 0)
            durationStr = minutes+" min "+seconds+" sec";
        else
            durationStr = hours+" hr "+minutes+" min "+seconds+" sec";

        return durationStr;
    }

    /**
     * Returns null when no list is set or position is at or past its end, so callers must check
     * the result.
     */
    public CallLogEntry getEntry(int position) {
        if (calls != null && calls.size() > position)
            return calls.get(position);
        else
            return null;
    }

    /**
     * Compares day numbers rather than calendar fields, so Today and Yesterday follow the same
     * local-day rule used when flagging entries; older days use the default locale's short
     * weekday, short month and two-digit day.
     */
    String getDateSectionLabel(long timeMillis){
        int currentDay = getDayNumber(System.currentTimeMillis());
        String dateStr = "";
        int entryDay = getDayNumber(timeMillis);

        if(entryDay == currentDay)
            dateStr = "Today";
        else if(entryDay == currentDay-1)
            dateStr = "Yesterday";
        else {
            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd");
            Date date = new Date(timeMillis);
            dateStr = df.format(date);
        }
        return dateStr;
    }

    /**
     * Changes the entries' own new-day flags and compares each entry only with the one before it,
     * so a header appears at every change of day and the list needs date order to get one header
     * per day; a null list is stored as is, making getCount return 0, and the method does not
     * notify the list view itself.
     */
    public void setCalls(Vector<CallLogEntry> list){
        // Flag each entry that starts a new day so that a date header is shown above it
        if(list != null && list.size() > 0){
            int lastDay = getDayNumber(list.get(0).getDate());
            // The first entry always gets a header.
            list.get(0).setNewDay(true);

            for(int i = 1; i < list.size(); i++)
            {
                int currentDay = getDayNumber(list.get(i).getDate());

                list.get(i).setNewDay(currentDay != lastDay);
                lastDay = currentDay;
            }
        }

        this.calls = list;
    }

    String formatTime(long timeMillis){
        Date date = new Date(timeMillis);
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
        return "at "+df.format(date);
    }

    @Override
    public int getCount() {
        return calls != null ? calls.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is kept only when a new row is inflated; a recycled row's holder
        // replaces it.
        CallLogViewHolder viewHolder = new CallLogViewHolder();
        if(calls == null){
            return null;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_list_item, null);

            viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.dateSectionHeader);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.line1);
            viewHolder.durationText = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.number);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date);
            viewHolder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_type_icon);
            viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image_history);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CallLogViewHolder) convertView.getTag();
        }

        // Blanks the text fields first so a recycled row shows none of the previous entry's
        // values.
        viewHolder.nameText.setText("");
        viewHolder.durationText.setText("");
        viewHolder.numberText.setText("");
        viewHolder.dateText.setText("");

        long callDate = calls.elementAt(position).getDate();
        long callDuration = calls.elementAt(position).getDuration();
        int callType = calls.elementAt(position).getType();
        String contactName = calls.elementAt(position).getName();
        String phNumber = calls.elementAt(position).getNumber();
        boolean newDay = calls.elementAt(position).isNewDay();
        long contactId = calls.elementAt(position).getContactId();

        if (!contactName.equals(""))
            viewHolder.nameText.setText(contactName);
        else
            viewHolder.nameText.setText("Unknown");

        if(newDay)
        {
            viewHolder.dateHeader.setVisibility(View.VISIBLE);
            String dateLabel = getDateSectionLabel(callDate);
            viewHolder.dateHeader.setText(dateLabel);
        }else{
            viewHolder.dateHeader.setVisibility(View.GONE);
        }

        viewHolder.durationText.setText(formatDuration(callDuration));
        viewHolder.dateText.setText(formatTime(callDate));

        switch (callType) {
            case CallLog.Calls.OUTGOING_TYPE:
                viewHolder.callTypeIcon.setImageResource(R.drawable.ic_call_made_black_18dp);
                break;

            case CallLog.Calls.INCOMING_TYPE:
                viewHolder.callTypeIcon.setImageResource(R.drawable.ic_call_received_black_18dp);
                break;

            case CallLog.Calls.MISSED_TYPE:
                viewHolder.callTypeIcon.setImageResource(R.drawable.ic_call_missed_black_18dp);
                break;
        }

        viewHolder.numberText.setText(phNumber);
        loadContactImage(viewHolder.contactImage, phNumber, contactId);
        return convertView;
    }
}

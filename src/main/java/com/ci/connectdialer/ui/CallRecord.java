/*
 * Holds a recording's file name and creation date, and formats that date as weekday, day, month
 * name, year and 24-hour time in the default locale.
 */
package com.ci.connectdialer.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecord {

    String fileName;
    Date date;

    public CallRecord(String fileName, Date date) {
        this.fileName = fileName;
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormattedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

    public Date getDate() {
        return date;
    }
}

/*
 * Keeps the dialer's own call history in a private SQLite table, separate from the system call
 * log. A caller builds it with a Context and calls open() before anything else. It then inserts
 * entries and reads them back as newest-first lists capped at 50 rows, or as a ranking of the
 * most-called numbers. trimHistory keeps only the newest 500 rows. Each read or write does
 * nothing, or returns null, while the database is not open, and close() ends the session.
 */
package com.ci.connectdialer.core.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import java.util.Vector;

public class CallLogStore {

	/**
	 * Creates the calllog table on first use and alters it when the version passed to the
	 * superclass rises above the stored one.
	 */
	private static class CallLogHelper extends SQLiteOpenHelper {
		
		public CallLogHelper(Context context) {
			super(context, "com.cks.tab", null, 3);
		}
		
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// New databases get contact_id here, so only files made under an older version go
        	// through onUpgrade.
        	db.execSQL("CREATE TABLE IF NOT EXISTS "+"calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        			"name TEXT,date INTEGER,number TEXT,type INTEGER,duration INTEGER, contact_id LONG"+");");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// every upgrade adds the contact_id column
        	db.execSQL("ALTER TABLE calllog ADD COLUMN contact_id LONG");
        }
	}
	
	private boolean isOpen;
	private SQLiteDatabase database;
	private CallLogHelper helper;
	
	public CallLogStore(Context context) {
		isOpen = false;
		
		// With a null context no helper exists, so open() leaves the database null and each later
		// call is a no-op or returns null.
		if(context != null) {
			helper = new CallLogHelper(context);
		}
	}
	
	/**
	 * Opens the database for writing.
	 * @return this object, for method chaining
	 */
	public CallLogStore open() {
		
		if(helper != null) {
			// The first call to getWritableDatabase runs onCreate or onUpgrade as needed, so the
			// table is ready before any query.
			database = helper.getWritableDatabase();
			isOpen = true;
		}
		else {
			database = null;
			isOpen = false;
		}
		
		return this;
	}
	
	public void close() {
		if(helper != null) {
			helper.close();
		}
		isOpen = false;
	}
	
	public void insert(CallLogEntry e) {
		
		// Nothing is written while the store is unopened or the entry is null.
		if(database != null && e != null) {
			
			ContentValues val = new ContentValues();
			// If a getter throws, the remaining columns are skipped but the row is still inserted
			// below with what was already put. Columns that were not put stay NULL.
			try {
			val.put("name", e.getName());
			val.put("number", e.getNumber());
			val.put("type", e.getType());
			val.put("date", e.getDate());
			val.put("duration", e.getDuration());
			val.put("contact_id", e.getContactId());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			database.insert("calllog", null, val);
		}
	}
	
	public Vector<CallLogEntry> getRecentCalls() {
		Vector<CallLogEntry> map = null;
		
		// Null means the store was never opened, which differs from an empty vector for an empty
		// table.
		if(database == null) {
			return null;
		}
		else {
			map = new Vector<CallLogEntry>();
		}
		
		Cursor c = database.rawQuery("SELECT * FROM calllog ORDER BY date DESC", null);
		
		if(c.moveToFirst()) {
			
			CallLogEntry e = null;
			
			int nCount = 0;
			do {
				e = new CallLogEntry();
				
				// A failing column read keeps the fields set so far, marks the contact id as -1
				// and still adds the entry.
				try {
					e.setId(c.getLong(c.getColumnIndex("_id")));
					e.setName(c.getString(c.getColumnIndex("name")));
					e.setNumber(c.getString(c.getColumnIndex("number")));
					e.setDate(c.getLong(c.getColumnIndex("date")));
					e.setType(c.getInt(c.getColumnIndex("type")));
					e.setDuration(c.getInt(c.getColumnIndex("duration")));
					e.setContactId(c.getLong(c.getColumnIndex("contact_id")));
				} catch (Exception ex) {
					ex.printStackTrace();
					e.setContactId(-1L);
				}
				
				map.add(e);
				
				// Caps the result at the 50 newest rows; rows past that are never read.
				if(++nCount == 50) break;
			} while(c.moveToNext());
		}
		c.close();
		
		return map;
	}
	
	public Vector<CallLogEntry> getOutgoingCalls() {
		Vector<CallLogEntry> map = null;
		
		if(database == null) {
			return null;
		}
		else {
			map = new Vector<CallLogEntry>();
		}
		
		// The SQL already keeps only type 2 rows with a nonzero duration. The type check in the
		// loop repeats that filter against the platform's outgoing-call constant, and the 50-row
		// cap counts only matched rows.
		Cursor c = database.rawQuery("SELECT * FROM calllog WHERE duration > 0 AND type == 2 ORDER BY date DESC", 
				null);
		
		if(c.moveToFirst()) {
			
			CallLogEntry e = null;
			
			int nCount = 0;
			
			do {
				if(c.getInt(c.getColumnIndex("type")) == CallLog.Calls.OUTGOING_TYPE) {
					e = new CallLogEntry();
					
					try {
						e.setType(c.getInt(c.getColumnIndex("type")));
						e.setId(c.getLong(c.getColumnIndex("_id")));
						e.setName(c.getString(c.getColumnIndex("name")));
						e.setNumber(c.getString(c.getColumnIndex("number")));
						e.setDate(c.getLong(c.getColumnIndex("date")));
						e.setDuration(c.getInt(c.getColumnIndex("duration")));
						e.setContactId(c.getLong(c.getColumnIndex("contact_id")));
					} catch (Exception ex) {
						ex.printStackTrace();
						e.setContactId(-1L);
					}
					
					map.add(e);
					
					if(++nCount == 50) break;
				}
			} while(c.moveToNext());
		}
		c.close();
		
		return map;
	}
	
	public Vector<CallLogEntry> getMissedCalls() {
		Vector<CallLogEntry> map = null;
		
		if(database == null) {
			return null;
		}
		else {
			map = new Vector<CallLogEntry>();
		}
		
		// Follows the pattern of getOutgoingCalls but keeps missed calls (type 3) of any duration.
		Cursor c = database.rawQuery("SELECT * FROM calllog WHERE type == 3 ORDER BY date DESC", 
				null);
		
		if(c.moveToFirst()) {
			
			CallLogEntry e = null;
			
			int nCount = 0;
			
			do {
				if(c.getInt(c.getColumnIndex("type")) == CallLog.Calls.MISSED_TYPE) {
					e = new CallLogEntry();
					
					try {
						e.setType(c.getInt(c.getColumnIndex("type")));
						e.setId(c.getLong(c.getColumnIndex("_id")));
						e.setName(c.getString(c.getColumnIndex("name")));
						e.setNumber(c.getString(c.getColumnIndex("number")));
						e.setDate(c.getLong(c.getColumnIndex("date")));
						e.setDuration(c.getInt(c.getColumnIndex("duration")));
						e.setContactId(c.getLong(c.getColumnIndex("contact_id")));
					} catch (Exception ex) {
						ex.printStackTrace();
						e.setContactId(-1L);
					}
					
					map.add(e);
					
					if(++nCount == 50) break;
				}
			} while(c.moveToNext());
		}
		c.close();
		
		return map;
	}
	
	public void trimHistory() {
		
		if(database != null) {
			// LIMIT -1 OFFSET 500 selects every row after the 500 newest by date. A table of 620
			// rows loses its 120 oldest; with 500 or fewer rows nothing is deleted.
			database.delete("calllog", "_id IN " +
					"(SELECT _id FROM calllog ORDER BY date DESC LIMIT -1 OFFSET 500)", null);
		}
	}
	
	/**
	 * Returns one row per distinct non-empty number, most-called first. The array always has
	 * nCount slots, so with nCount 5 and three distinct numbers, slots 3 and 4 stay null. For each
	 * group SQLite supplies the columns of one of that number's rows, so name, date and type
	 * describe a single call.
	 */
	public CallLogEntry[] getFrequentCalls(int nCount) {
		CallLogEntry[] logs = null;
		
		if(database == null) {
			return null;
		}
		else {
			logs = new CallLogEntry[nCount];
		}
		
		String sql = "SELECT * FROM calllog WHERE number != '' GROUP BY number ORDER BY COUNT(*) desc limit " + (nCount);
		
		Cursor c = database.rawQuery(sql, null);
		CallLogEntry cle; 
		
		if(c.moveToFirst()) {
			
			int nIndex = 0;
			
			do {
				cle = new CallLogEntry();
				try {
					cle.setType(c.getInt(c.getColumnIndex("type")));
					cle.setId(c.getLong(c.getColumnIndex("_id")));
					cle.setName(c.getString(c.getColumnIndex("name")));
					cle.setNumber(c.getString(c.getColumnIndex("number")));
					cle.setDate(c.getLong(c.getColumnIndex("date")));
					cle.setDuration(c.getInt(c.getColumnIndex("duration")));
					cle.setContactId(c.getLong(c.getColumnIndex("contact_id")));
				} catch (Exception ex) {
					ex.printStackTrace();
					cle.setContactId(-1L);
				}
				logs[nIndex++] = cle;
			} while(c.moveToNext() && nIndex <= nCount);
		}
		
		c.close();
		
		return logs;
	}
}

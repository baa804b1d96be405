/*
 * Lists the recordings in one directory, newest first, and lets the user play, share or delete
 * them. The directory path comes from the filePath and fileName extras. Each CallRecord holds a
 * file name and a last-modified date. The adapter reports row actions through ConnectionListener
 * callbacks carrying the row position, which is used to index records.
 */
package com.ci.connectdialer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.ConnectionListener;
import com.tajahmed.social.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CallRecordsActivity extends AppCompatActivity implements View.OnClickListener,ConnectionListener {


	ListView listView;
	ArrayList<CallRecord> records;
	private CallRecordsAdapter recordsAdapter;
	private String directoryPath;



	private void openPlayer(String path, String fileName) {
		Intent intent = new Intent(CallRecordsActivity.this, AudioPlayerActivity.class);
		intent.putExtra("filePath", path);
		intent.putExtra("fileName", fileName);
		startActivity(intent);
	}

	/**
	 * Shares the recording at pos as audio/wav through a chooser, using a file URI inside
	 * directoryPath.
	 */
	@Override
	public void onStateChanged(int pos) {
		CallRecord con = records.get(pos);

		Intent share = new Intent(Intent.ACTION_SEND);
		Uri uri = Uri.fromFile(new File(directoryPath, con.getFileName()));
		share.setType("audio/wav");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, "Share audio using"));
	}

	/**
	 * Opens the recording at pos in AudioPlayerActivity, just as a row tap does.
	 */
	@Override
	public void onError(int pos) {
		CallRecord listObj = records.get(pos);
		openPlayer(directoryPath, listObj.getFileName());
	}

	/**
	 * Runs only if the file still exists. The adapter entry is removed once the file is deleted.
	 */
	@Override
	public void onClosed(int pos) {


		CallRecord listObj = records.get(pos);
		File file = new File(directoryPath, listObj.getFileName());
		if(file.exists() && file.delete()) {
			recordsAdapter.remove(recordsAdapter.getItem(pos));
			recordsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.back_toolbar_share:
				onBackPressed();
				break;
		}
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();

	}

	/**
	 * directoryPath is filePath joined with fileName, so the extras name a parent directory and a
	 * folder inside it. The folder name also becomes the toolbar title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_main);

		Intent incomingIntent = getIntent();
		String path = incomingIntent.getExtras().getString("filePath");
		String fileName = incomingIntent.getExtras().getString("fileName");
		directoryPath = path + "/" + fileName;
		TextView toolbarTitle = (TextView)findViewById(R.id.toolbartitle);
		toolbarTitle.setText(fileName);

		ImageView btn = (ImageView)findViewById(R.id.back_toolbar_share);
		btn.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list);
		listView.setBackgroundColor(Color.parseColor("#ECEFF1"));


		records = new ArrayList<CallRecord>();

		File dir = new File(directoryPath);

		// For an unreadable directory, records stays empty and the list shows nothing.
		if (!dir.canRead()) {
			setTitle("Directory inaccessible");
		}

		else {
			File[] files = dir.listFiles();

			// The date sort below replaces this name order. Files with equal dates keep their name
			// order because Collections.sort is stable.
			Arrays.sort(files);
			for (File file : files) {
				Date lastModDate = new Date(file.lastModified());
				records.add(new CallRecord(file.getName(), lastModDate));
			}
		}
		// newest recordings first
		Collections.sort(records, new Comparator() {
			@Override
			public int compare(Object o1, Object o2)
			{
				return compareByDate((CallRecord)o1, (CallRecord)o2);
			}
			public int compareByDate(CallRecord obj1, CallRecord obj2)
			{
				// Comparing obj2 to obj1 reverses the natural order, so later dates sort first.
				return obj2.getDate().compareTo(obj1.getDate());
			}
		});

		recordsAdapter = new CallRecordsAdapter(records, getApplicationContext(), this);

		listView.setAdapter(recordsAdapter);


		// The position of a tapped row indexes records directly, because the adapter was built
		// from that list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parentView, View selectedItemView,
					int position, long id) {

				CallRecord listObj = records.get(position);
				openPlayer(directoryPath, listObj.getFileName());
			}
		});
	}

}

package com.ci.connectdialer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.ConnectionListener;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.tajahmed.social.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the date folders of the call recordings with their file counts, newest first. A tap opens
 * the folder in CallRecordsActivity; the adapter's onClosed asks to delete an empty folder.
 */
public class FileManagerActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener {

    ListView listView;
    ArrayList<FileEntry> folders = new ArrayList<FileEntry>();
    private FileListAdapter folderAdapter;
    /**
     * <external storage>/<app label>, where CallRecorder keeps one folder per day.
     */
    private String rootPath;

    /**
     * Reads the folders again, so counts follow files deleted in CallRecordsActivity.
     */
    private void loadFolders() {
        folders.clear();
        File[] dirs = new File(rootPath).listFiles();
        if (dirs != null) {
            // Folder names are yyyy-MM-dd, so reverse name order puts the newest day first.
            Arrays.sort(dirs, Collections.<File>reverseOrder());
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    folders.add(new FileEntry(dir.getName(), String.valueOf(files == null ? 0 : files.length)));
                }
            }
        }
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onError(int error) {
    }

    /**
     * Deletes the folder at this position; File.delete removes only an empty one.
     */
    @Override
    public void onClosed(int pos) {
        File dir = new File(rootPath, folders.get(pos).getName());
        if (dir.delete()) {
            loadFolders();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_toolbar_share:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        rootPath = Environment.getExternalStorageDirectory().toString() + "/" + PhoneUtils.getAppLabel(this);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbartitle);
        toolbarTitle.setText("Call records");
        ImageView btn = (ImageView) findViewById(R.id.back_toolbar_share);
        btn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list);
        folderAdapter = new FileListAdapter(folders, this, this);
        listView.setAdapter(folderAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // CallRecordsActivity opens filePath + "/" + fileName.
                Intent intent = new Intent(FileManagerActivity.this, CallRecordsActivity.class);
                intent.putExtra("filePath", rootPath);
                intent.putExtra("fileName", folders.get(position).getName());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFolders();
    }
}

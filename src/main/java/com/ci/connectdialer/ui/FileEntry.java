package com.ci.connectdialer.ui;

/**
 * One recordings folder: its name and the shown count of files in it.
 */
public class FileEntry {

    String name;
    String count;

    public FileEntry(String name, String count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }
}

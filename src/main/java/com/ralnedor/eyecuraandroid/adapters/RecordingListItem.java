package com.ralnedor.eyecuraandroid.adapters;

/**
 * One recorded video: the file name without its extension (also the name of its .cache
 * thumbnail), the date shown under it and the full path that is opened or deleted.
 */
public class RecordingListItem {
    private String filename;
    private String date;
    private String filePath;

    public RecordingListItem(String filename, String date, String filePath) {
        this.filename = filename;
        this.date = date;
        this.filePath = filePath;
    }

    public String getFilename() {
        return filename;
    }

    public String getDate() {
        return date;
    }

    public String getFilePath() {
        return filePath;
    }
}

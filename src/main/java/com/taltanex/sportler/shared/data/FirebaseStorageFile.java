package com.taltanex.sportler.shared.data;

/**
 * Database record of a file the user uploaded to storage, kept under files/<userId> so the files
 * can be found and deleted again. The object in storage is path/<userId>/name.
 */
public class FirebaseStorageFile {
    private static final String TAG = "FirebaseStorageFile";

    private String title;
    private String path;
    private String name;
    private String extension;
    private long dateCreated;

    // no-arg constructor for Firebase
    public FirebaseStorageFile() {

    }

    /**
     * dateCreated is in milliseconds since the epoch.
     */
    public FirebaseStorageFile(String title, String path, String name, String extension, long dateCreated) {
        this.title = title;
        this.path = path;
        this.name = name;
        this.extension = extension;
        this.dateCreated = dateCreated;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public long getDateCreated() {
        return dateCreated;
    }
}

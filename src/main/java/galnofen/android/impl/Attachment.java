/*
 * Immutable holder for one attachment's file name, URL, checksum and cargo JSON, all set once in
 * the constructor and read through getters.
 */
package galnofen.android.impl;

import org.json.JSONObject;

/**
 * A file attached to a message: what the DownloadManager needs to download it.
 */
public class Attachment {

    private final String fileName;
    private final String url;
    private final String checksum;
    /**
     * The cargo is the same JSONObject passed in, so changes made to it stay visible through
     * getCargo.
     */
    private final JSONObject cargo;

    public Attachment(String fileName, String url, String checksum, JSONObject cargo) {
        this.fileName = fileName;
        this.url = url;
        this.checksum = checksum;
        this.cargo = cargo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public JSONObject getCargo() {
        return cargo;
    }
}

/*
 * Stand-in for the Evernote SDK's com.evernote.client.conn.mobile.FileData (the SDK is not served
 * and Evernote can't be reached from this host): resource data read from a file when the note is
 * sent (its body stays null).
 */
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;

public class FileData extends Data {

    private final File file;

    public FileData(byte[] bodyHash, File file) {
        this.file = file;
        setBodyHash(bodyHash);
        setSize((int) file.length());
    }

    public File getFile() {
        return file;
    }
}

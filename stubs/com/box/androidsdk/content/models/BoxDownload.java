/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxDownload: a finished
 * download and the file it was written to.
 */
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload extends BoxJsonObject {

    private static final long serialVersionUID = -1241568587470405287L;

    private final File outputFile;

    public BoxDownload(File outputFile) {
        this.outputFile = outputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }
}

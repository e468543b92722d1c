/*
 * Stand-in for the Google Drive API's com.google.api.services.drive.DriveScopes (the API is
 * served, but does nothing without Google's servers and sign-in): the OAuth scopes.
 */
package com.google.api.services.drive;

public class DriveScopes {

    public static final String DRIVE = "https://www.googleapis.com/auth/drive";
    public static final String DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
}

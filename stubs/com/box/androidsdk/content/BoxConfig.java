/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.BoxConfig (the SDK is not served
 * and Box can't be reached from this host): the app's OAuth client id and secret, kept but unused
 * by the local stand-in.
 */
package com.box.androidsdk.content;

public class BoxConfig {

    public static String CLIENT_ID = "";
    public static String CLIENT_SECRET = "";
}

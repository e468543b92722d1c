/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxVoid: the empty answer
 * of a delete.
 */
package com.box.androidsdk.content.models;

public class BoxVoid extends BoxJsonObject {

    private static final long serialVersionUID = 5743263540221617153L;
}

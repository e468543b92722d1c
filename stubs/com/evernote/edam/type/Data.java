/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.Data (the SDK is not served and Evernote
 * can't be reached from this host): the bytes of a resource: its MD5 hash, size and (when asked
 * for) its body.
 */
package com.evernote.edam.type;

public class Data {

    private byte[] bodyHash;
    private int size;
    private byte[] body;

    public byte[] getBodyHash() {
        return bodyHash;
    }

    public void setBodyHash(byte[] bodyHash) {
        this.bodyHash = bodyHash;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}

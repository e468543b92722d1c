/*
 * Stand-in for the Evernote SDK's com.evernote.thrift.TException (the SDK is not served and
 * Evernote can't be reached from this host): the base of the transport and protocol errors.
 */
package com.evernote.thrift;

public class TException extends Exception {

    /**
     * Only a message constructor; the real TException also takes a cause.
     */
    public TException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the Evernote SDK's com.evernote.thrift.transport.TTransportException (the SDK is not
 * served and Evernote can't be reached from this host): the request could not be carried out (here:
 * no signed-in session, or an unknown note).
 */
package com.evernote.thrift.transport;

import com.evernote.thrift.TException;

/**
 * No type code here, unlike the real one's getType().
 */
public class TTransportException extends TException {

    public TTransportException(String message) {
        super(message);
    }
}

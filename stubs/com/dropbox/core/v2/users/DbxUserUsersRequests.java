/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.users.DbxUserUsersRequests: the
 * signed-in account is the local account of the cloud stand-in.
 */
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.microsoft.cloudstandin.CloudStandIn;

public class DbxUserUsersRequests {

    private final DbxClientV2 client;

    public DbxUserUsersRequests(DbxClientV2 client) {
        this.client = client;
    }

    public FullAccount getCurrentAccount() throws DbxException {
        client.root();
        String name = CloudStandIn.accountName();
        // The email here is just the account name.
        return new FullAccount("dbid:" + name, new Name(name), name);
    }
}

/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.users.FullAccount: the signed-in account.
 */
package com.dropbox.core.v2.users;

/**
 * Has only three of the SDK FullAccount's many fields.
 */
public class FullAccount {

    private final String accountId;
    private final Name name;
    private final String email;

    public FullAccount(String accountId, Name name, String email) {
        this.accountId = accountId;
        this.name = name;
        this.email = email;
    }

    public String getAccountId() {
        return accountId;
    }

    public Name getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}

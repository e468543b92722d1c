/*
 * Root object of the accounts JSON file: a list of CloudAccount, empty by default.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import java.util.ArrayList;
import java.util.List;

public class CloudAccountJsonObj {

    public List<CloudAccount> accounts = new ArrayList<>();

    public CloudAccountJsonObj(){}
}

/*
 * Loads and saves the list of cloud accounts as JSON in one file in the app's private files
 * directory, using Moshi to convert between the JSON text and a CloudAccountJsonObj. getAccounts
 * reads and parses that file, or creates an empty file when it is missing. updateAccount
 * serializes the whole object and overwrites the file. Both methods use the same file name.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.content.Context;
import android.util.Log;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class CloudAccountJsonHandler {

    public static final String ACCOUNTS_FILE_NAME = "cloud_accounts.json";

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private CloudAccountJsonHandler(){

    }

    /**
     * Returns a new, empty CloudAccountJsonObj when the file does not exist yet or an IOException
     * is thrown; otherwise returns whatever Moshi parses from the file.
     */
    public static CloudAccountJsonObj getAccounts(Context context){
        CloudAccountJsonObj accountsList = new CloudAccountJsonObj();

        try {
            File file = new File(context.getFilesDir(), ACCOUNTS_FILE_NAME);
            if(file.exists()){
                InputStream in = new FileInputStream(file);
                    // The whole file is read into one buffer sized by available() and decoded as
                    // UTF-8 before parsing.
                    int size = in.available();

                    byte[] buffer = new byte[size];

                    in.read(buffer);

                    in.close();

                    String json = new String(buffer, "UTF-8");

                Log.i("json", json);

                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<CloudAccountJsonObj> adapter = moshi.adapter(CloudAccountJsonObj.class);

                CloudAccountJsonObj accounts = adapter.fromJson(json);

                return accounts;
            }else{
                // Creating the empty file here means a later call takes the exists() branch.
                file.createNewFile();
            }
        } catch (IOException e) {

        }

        return accountsList;
    }

    /**
     * Writes the complete accounts object and replaces the file's previous contents, so callers
     * pass the full list rather than a single changed account.
     */
    public static void updateAccount(Context context, CloudAccountJsonObj accounts){

        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<CloudAccountJsonObj> adapter = moshi.adapter(CloudAccountJsonObj.class);

        String json = adapter.toJson(accounts);

        Log.i("json", json);

        try {
            File file = new File(context.getFilesDir(), ACCOUNTS_FILE_NAME);
            if(!file.exists()){
                file.createNewFile();
            }

            FileWriter writer = new FileWriter(file);
            writer.write(json);
            writer.flush();
            writer.close();
        } catch (IOException e) {

        }
    }

}

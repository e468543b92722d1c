/*
 * Shows either the terms of use or the privacy policy in a WebView, chosen by the "type" extra
 * that SettingsActivity sets to one of the two type constants. A missing or empty type leaves the
 * default title and loads nothing. An unknown type gets the privacy title but no page.
 */
package com.teltatec.scanninglibrary.android.setting_controls;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teltatec.jotnotlite.android.R;

public class TermsWebViewActivity extends AppCompatActivity {

    /**
     * Values that callers pass in the "type" extra.
     */
    public final static String TERMS_OF_USE_TYPE = "terms_of_use";
    public final static String PRIVACY_POLICY_TYPE = "privacy_policy";

    private final String TERMS_OF_USE_LINK = "https://www.docscanner.example/terms-of-use-app.html";
    private final String PRIVACY_POLICY_LINK = "https://www.docscanner.example/privacy-app.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_web_view);

        String type = getIntent().getStringExtra("type");
        if(type != null && !type.isEmpty()) {
            setActionBar(type);
            WebView webView = (WebView) findViewById(R.id.terms_web_view);
            if (type.equals(TERMS_OF_USE_TYPE))
                webView.loadUrl(TERMS_OF_USE_LINK);
            else if (type.equals(PRIVACY_POLICY_TYPE))
                webView.loadUrl(PRIVACY_POLICY_LINK);
        }
    }

    private void setActionBar(String type) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Any type other than terms of use gets the privacy policy title.
            if(type.equals(TERMS_OF_USE_TYPE))
                actionBar.setTitle(R.string.terms);
            else
                actionBar.setTitle(R.string.privacy_policy);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}

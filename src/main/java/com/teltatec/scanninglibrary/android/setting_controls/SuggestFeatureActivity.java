/*
 * Shows a feature-suggestion web form in a WebView, with a progress bar that FeatureWebViewClient
 * hides when a page finishes loading. The action bar carries the same custom logo view that
 * SettingsActivity builds. Any activity result goes first to
 * ScannerIntentHelper.handlePasswordResult and falls through to the default handling only if that
 * call doesn't consume it. The Up button acts as Back.
 */
package com.teltatec.scanninglibrary.android.setting_controls;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;

public class SuggestFeatureActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * The form page loaded once in onCreate.
     */
    private final String FORM_URL = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_feature);

        progressBar = (ProgressBar) findViewById(R.id.suggest_feature_progress_bar);
        WebView formWebView = (WebView) findViewById(R.id.form_webView);
        // The client is attached before loadUrl so the first page's finish event hides the
        // progress bar; having a WebViewClient also keeps link navigation inside this WebView.
        formWebView.setWebViewClient(new FeatureWebViewClient());
        formWebView.loadUrl(FORM_URL);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View logoLayout = inflator.inflate(R.layout.logo_layout, null);
            TextView logoText = logoLayout.findViewById(R.id.logo_text);

            // Same version split as the settings screen: a logo image from Android O on, otherwise
            // the app name as text in the bundled font.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logoText.setVisibility(View.GONE);
                logoLayout.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            } else {
                logoText.setText(this.getString(R.string.jotnot) + " ");
                logoText.setTypeface(ResourcesCompat.getFont(this, R.font.creampuff));
            }

            actionBar.setCustomView(logoLayout);
        }
    }

    public class FeatureWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // onPageFinished fires for each page, but the bar is only ever hidden and never shown
            // again.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A consumed password result skips the default handling.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

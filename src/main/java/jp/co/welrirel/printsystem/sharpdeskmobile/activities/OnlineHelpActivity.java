/*
 * Shows the bundled online help page in a WebView, choosing the HTML asset by the lang string
 * resource.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class OnlineHelpActivity extends AppCompatActivity
{
    private static final String HTMLFILE_PATH_PREFIX = "file:///android_asset/onlinehelp/onlinehelp-";
    private static final String HTMLFILE_PATH_SURFIX = ".html";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.online_help);

        // Set Title.
        setTitle(getString(R.string.help_title));

        WebView helpWebView;
        helpWebView = (WebView)findViewById(R.id.helpWebView);
        helpWebView.loadUrl(String.format("%s%s%s",
                        HTMLFILE_PATH_PREFIX, getString(R.string.lang), HTMLFILE_PATH_SURFIX));
    }
}

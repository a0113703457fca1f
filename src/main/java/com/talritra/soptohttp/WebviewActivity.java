/*
 * Shows the page_url extra in a full-window WebView. Orientation comes from the prefDisplayMode
 * setting. The page_title extra gives a title bar, or the screen goes fullscreen when it is empty.
 * A positive page_x_button_position shows a close button placed by that value.
 */
package com.talritra.soptohttp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class WebviewActivity extends Activity {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setScreenName(TAG);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to 1 (landscape) when the stored value is not a number. The mapping is 0 for
        // sensor and 2 for sensor portrait; 1 or any other value gives sensor landscape.
        int displayMode = 1;
        try {
            displayMode = Integer.parseInt(sharedPreferences.getString("prefDisplayMode", getResources().getString(R.string.prefDisplayModeDefault)));
        }
        catch (Exception e) {
        }
        switch (displayMode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        AppUtils.applyOverscan(this);

        final String url = getIntent().getStringExtra("page_url");
        final String title = getIntent().getStringExtra("page_title");
        final int xButtonPosition = getIntent().getIntExtra("page_x_button_position", -1);

        if (TextUtils.isEmpty(title)) {
            // requestWindowFeature has to be called before setContentView, which is why the title
            // check comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.webview);
        // A missing extra (-1) or a value of 0 or less leaves the close button as the layout
        // defines it, with no click handler.
        if (xButtonPosition > 0) {
            final ImageView closeImage = (ImageView) findViewById(R.id.close);
            int rule;
            // 1, 2 and any unlisted value align the button to the right. 3 centers it vertically
            // and 4 centers it in the parent.
            switch (xButtonPosition) {
                case 2:
                    rule = RelativeLayout.ALIGN_PARENT_RIGHT;
                    break;
                case 3:
                    rule = RelativeLayout.CENTER_VERTICAL;
                    break;
                case 4:
                    rule = RelativeLayout.CENTER_IN_PARENT;
                    break;
                default:
                    rule = RelativeLayout.ALIGN_PARENT_RIGHT;
                    break;
            }
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeImage.getLayoutParams();
            // addRule adds to the rules already on the layout params instead of replacing them.
            params.addRule(rule);
            closeImage.setLayoutParams(params);
            closeImage.setVisibility(View.VISIBLE);
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    WebviewActivity.this.finish();
                }
            });
        }

        final WebView webView = (WebView) findViewById(R.id.webview);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        else {
            // Without a title the action bar is hidden too, in addition to the fullscreen flag set
            // earlier.
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The screen name is set on every start, not only on creation, so it is set again when the
        // user returns to this activity.
        AppUtils.setScreenName(TAG);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

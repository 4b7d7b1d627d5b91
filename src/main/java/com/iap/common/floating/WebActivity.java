/*
 * Shows a web page whose URL comes from the "extra_url" intent extra, under a visible header with
 * a back button. The back key walks the web history before closing. On destroy it clears
 * FloatingBallManager's webOpen flag and asks the manager to show its next popup.
 */
package com.iap.common.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.util.CommonUtils;
import com.iap.common.web.SdkWebView;
import com.iap.sdk.billingclient.R;

public class WebActivity extends Activity {
    public ImageView backButton;
    public SdkWebView webView;
    public View webViewHead;

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        CommonUtils.setTransparentStatusBar(this);
        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);
        webViewHead = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);
        webViewHead.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new FinishActivityClickListener(this));
        String intentUrl;
        // Nothing is loaded when the extra is missing or empty, which leaves the page blank.
        if (!TextUtils.isEmpty(intentUrl = getIntent().getStringExtra("extra_url"))) {
            webView.loadUrl(intentUrl);
        }

    }




    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, super is skipped, so only this go-back-or-finish logic handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FloatingBallManager manager = FloatingBallManager.SingletonHolder.INSTANCE;
        // The flag is reset before showNextPopup runs, so the manager no longer counts this page
        // as open.
        manager.webOpen = false;
        manager.showNextPopup();
    }
}

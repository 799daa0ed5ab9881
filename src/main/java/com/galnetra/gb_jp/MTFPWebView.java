/*
 * The layout holds a WebView filling the overlay and a close button stacked above it. isShowing
 * follows attachment to a window, and setLayout positions the whole overlay through margins in its
 * parent.
 */
package com.galnetra.gb_jp;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * A web page over the game, with a close button at its top right. Links whose scheme is not
 * http or https name in-game contents: they are not loaded, and the part after "://" is kept
 * for getJumpContentsName().
 */
public class MTFPWebView extends RelativeLayout {
    public WebView browser;
    public Button closeButton;
    public boolean isShowing;
    private String jumpContentsName;

    public MTFPWebView(MTFPActivity activity) {
        super(activity);

        browser = new WebView(activity);
        // activity.new is needed because CustomViewChromeClient is an inner class of MTFPActivity.
        browser.setWebChromeClient(activity.new CustomViewChromeClient());
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int end = url.indexOf("://");
                String scheme = end >= 0 ? url.substring(0, end) : "";
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    // Returning false lets the WebView load http and https pages itself.
                    return false;
                }
                // A URL without "://" gets an empty scheme and is kept whole; each new link
                // overwrites the previous name.
                jumpContentsName = end >= 0 ? url.substring(end + 3) : url;
                return true;
            }
        });
        // The browser is added first, so the button added after it is drawn on top.
        addView(browser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new Button(activity);
        closeButton.setText(R.string.webview_close);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_TOP);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, buttonParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isShowing = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the view from its parent detaches it, which clears the flag the activity reads.
        isShowing = false;
        super.onDetachedFromWindow();
    }

    /** Places the view at x, y (pixels in the root layout) with size w x h. */
    public void setLayout(int x, int y, int w, int h) {
        // Fresh params on each call replace any earlier size and position. leftMargin and
        // topMargin offset the view from the parent's top-left corner, as ActivityFactsTest checks
        // with 10, 20, 300, 400.
        LayoutParams params = new LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
    }

    public String getJumpContentsName() {
        return jumpContentsName;
    }
}

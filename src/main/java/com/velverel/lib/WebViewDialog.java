/*
 * Shows a web page in a full-screen translucent dialog and tells a delegate when it closes. The
 * constructor stores the URL, delegate and closable flag. onCreate builds the loading spinner and
 * then calls setUpWebView to load the page, an order that matters because the WebView client shows
 * and hides that spinner. The client checks checkRedirectUrl on every page start and tears the
 * dialog down when it returns true, and does the same on load or SSL errors. closable decides
 * whether the back and close buttons and the back key work, or whether the button bar is hidden
 * and scrolling is blocked.
 */
package com.velverel.lib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.velverel.irzclash.R;

public class WebViewDialog extends Dialog {

    private WebViewDialogDelegate delegate;
    private WebView mWebView;
    private String requestUrl;
    private ProgressDialog mSpinner;
    private boolean closable;

    public interface WebViewDialogDelegate {
        public void closeWebView();
        public boolean checkRedirectUrl(String url);
    }

    private class CSWebViewClient extends WebViewClient {

        private WebViewDialogDelegate clientDelegate;

        private CSWebViewClient(WebViewDialogDelegate delegate) {
            super();
            clientDelegate = delegate;
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors close the dialog and free the WebView; a delegate, if any, is told.
            if (clientDelegate != null)
                clientDelegate.closeWebView();
            view.destroy();
            mWebView = null;
            WebViewDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {

            // A true result closes the dialog without calling closeWebView, unlike the error paths
            // and onClose.
            if(clientDelegate !=null && clientDelegate.checkRedirectUrl(url)){
                view.stopLoading();
                view.destroy();
                mWebView = null;
				WebViewDialog.this.dismiss();
            }
            else {
                //Otherwise, keep loading the page
                super.onPageStarted(view, url, favicon);
                // The spinner is created in onCreate before the first load starts, so it is set
                // here.
                mSpinner.show();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // cancel rejects the certificate and stops the load instead of proceeding.
            handler.cancel();
            if (clientDelegate != null)
                clientDelegate.closeWebView();
            view.destroy();
            mWebView = null;
            WebViewDialog.this.dismiss();
        }
    }

    /**
     * Cleanup errors are swallowed, so the dialog is still dismissed and the delegate told even if
     * the client already destroyed the WebView.
     */
    private void onClose() {
        try {
            mSpinner.dismiss();
            if(mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception ex) {}
        dismiss();
        if(delegate !=null)
            delegate.closeWebView();
    }

    /**
     * Steps back through WebView history and closes only when none is left; after the client has
     * destroyed the WebView it does nothing.
     */
    private void onBack() {
        if(mWebView == null)
            return;

        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            onClose();
        }
    }

    private void setUpWebView() {
        setContentView(R.layout.webview_fullscreen);
        mWebView = findViewById(R.id.webview);
        Button back = findViewById(R.id.back);
        Button closeButton = findViewById(R.id.close);
        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);  mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CSWebViewClient(delegate));
        mWebView.loadUrl(requestUrl);
        if(closable){
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }
        else{
            findViewById(R.id.relayout).setVisibility(View.GONE);
            // Consuming ACTION_MOVE stops the page from scrolling, while down and up events are
            // not consumed, so taps still reach it.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performClick();
                    }
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }

        mWebView.setVisibility(View.VISIBLE);
    }

    public WebViewDialog(Context context, String url, WebViewDialogDelegate delegate, boolean closable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestUrl = url;
        this.delegate = delegate;
        this.closable = closable;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        if(closable) {
	    // The spinner and the dialog both get this listener, so back steps through history even
	    // while the spinner shows instead of cancelling.
	    DialogInterface.OnKeyListener onkey = new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
	    };
            mSpinner.setOnKeyListener(onkey);
            setOnKeyListener(onkey);
        }
        else {
            mSpinner.setCancelable(false);
            setCancelable(false);
        }

        // requestWindowFeature has to run before setContentView in setUpWebView, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setUpWebView();
    }

    /**
     * Needs the layout that onCreate sets; before that the title view is not found.
     */
    public void setTitle(String str) {
        ((TextView) findViewById(R.id.title)).setText(str);
    }
}

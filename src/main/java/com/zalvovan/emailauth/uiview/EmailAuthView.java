/*
 * Wraps the dialog's views, looking each one up by resource name through find, and drives its web
 * view. The constructor enables JavaScript and installs an EmailAuthWebViewClient that is given
 * this object. That client can then switch the progress, frame and error views, set the title and
 * record the error flag. close ends the flow by dismissing the dialog and passing the response to
 * the listener.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

/**
 * @coclass EmailAuthView
 * @brief The web view part of EmailAuthDialog: the page, its progress bars, the error view and
 * the title. Its web view's links go to EmailAuthWebViewClient.
 */
public class EmailAuthView {
    private final Dialog dialog;
    private final Executor.EmailAuthViewListener listener;
    private final WebView webView;
    /**
     * Only stored here; the web view client sets and reads it.
     */
    private boolean isError = false;

    public EmailAuthView(Activity activity, Dialog dialog, String trackingId, Executor.EmailAuthViewListener listener) {
        this.dialog = dialog;
        this.listener = listener;
        // Returns null unless the dialog's content view is already set, as
        // EmailAuthDialog.onCreate does before constructing this.
        webView = (WebView) find("nm_email_auth_webview");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new EmailAuthWebViewClient(activity, this, trackingId));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    public boolean getIsError() {
        return isError;
    }

    public void setInProgressVisibility(int visibility) {
        find("nm_email_auth_inprogress").setVisibility(visibility);
    }

    public void setProgressBarVisibility(int visibility) {
        find("nm_email_auth_progressbar").setVisibility(visibility);
    }

    public void setWebViewFrameVisibility(int visibility) {
        find("nm_email_auth_webview_frame").setVisibility(visibility);
    }

    public void setErrorViewVisibility(int visibility) {
        find("nm_email_auth_error").setVisibility(visibility);
    }

    public void setTitleText(String title) {
        ((TextView) find("nm_email_auth_title")).setText(title);
    }

    /**
     * Dismisses the dialog and hands the response to the listener.
     */
    public void close(Response response) {
        // The dialog is gone before the listener runs, so the listener may open other UI.
        dialog.dismiss();
        if (listener != null) {
            listener.onResult(response);
        }
    }

    /**
     * Resolves the id from the name through Utils.getViewId on every call, so nothing is cached.
     */
    private View find(String name) {
        return dialog.findViewById(Utils.getViewId(dialog.getContext(), name));
    }
}

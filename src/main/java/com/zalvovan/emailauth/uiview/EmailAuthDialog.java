/*
 * Shows the email auth page in a dialog without a title bar. The constructor keeps the page URL,
 * tracking ID and listener. onCreate inflates the layout by resource name and hands these to an
 * EmailAuthView, which loads the URL. Pressing back answers the listener with code -1 before the
 * dialog closes.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

/**
 * @coclass EmailAuthDialog
 * @brief The dialog that shows the email auth web page. Back answers "user cancel" (-1).
 */
public class EmailAuthDialog extends Dialog {
    private final Activity activity;
    private final String url;
    private final String trackingId;
    private final Executor.EmailAuthViewListener listener;

    public EmailAuthDialog(Activity activity, int theme, String url, String trackingId, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.trackingId = trackingId;
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            // Android requires requestFeature before the content view is set, which is why this
            // runs here and not in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_view"));
        // The layout is set first because EmailAuthView looks up its views inside this dialog's
        // content.
        new EmailAuthView(activity, this, trackingId, listener).loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        if (listener != null) {
            listener.onResult(response);
        }

        // The listener has already heard the cancel by the time super closes the dialog.
        super.onBackPressed();
    }
}

package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialogs that the web pages ask for.
 */
public class DialogUtility {
    private static final String TAG = DialogUtility.class.getName();

    public interface DialogListener {
        void onClose(boolean confirmed);
    }

    /**
     * Asks gameInfoUrl for the game's package. Installed: a "start game" dialog that launches it.
     * Not installed: a "download game" dialog that opens its market page.
     */
    public static void showRunorInstallGame(final Activity activity, String gameInfoUrl, String gameCode,
                                            int orientation, final DialogListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", gameCode);
        new HttpAsyncTask(gameInfoUrl, "GET").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Stays null on an HTTP failure, unparsable JSON or a missing packageName field.
                String packageName = null;
                try {
                    if (result.isSuccess()) {
                        packageName = new JSONObject(response).getString("packageName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (packageName == null) {
                    Log.w(TAG, "showRunorInstallGame: no game info, " + result.getMessage());
                    // In that case no dialog is shown and the listener is never called.
                    return;
                }

                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    show(activity, "nm_uiview_start_game", launch, listener);
                } else {
                    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    show(activity, "nm_uiview_download_game", market, listener);
                }
            }
        });
    }

    private static void show(final Activity activity, String strings, final Intent intent, final DialogListener listener) {
        final Dialog dialog = new Dialog(activity, Configuration.UIVIEW_DEFAULT_THEME);
        // Resources are looked up by name from the prefix. "nm_uiview_start_game" uses
        // "nm_uiview_start_game_desc", "_confirm" and "_cancle".
        dialog.setContentView(Utils.getLayoutId(activity, "nm_confirm_dialog_no_titlebar"));
        ((TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text")))
                .setText(Utils.getStringId(activity, strings + "_desc"));

        // false wires the left (cancel) button and true the right (confirm) button; each click
        // handler keeps its own copy of the flag.
        for (final boolean confirm : new boolean[]{false, true}) {
            Button button = dialog.findViewById(Utils.getViewId(activity, confirm ? "dialog_right_button" : "dialog_left_button"));
            button.setText(Utils.getStringId(activity, strings + (confirm ? "_confirm" : "_cancle")));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Both buttons dismiss the dialog and report to the listener, but only confirm
                    // starts the intent.
                    if (confirm) {
                        activity.startActivity(intent);
                    }
                    if (listener != null) {
                        listener.onClose(confirm);
                    }
                }
            });
        }
        dialog.show();
    }
}

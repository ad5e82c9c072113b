/*
 * Lists the activity lifecycle, configuration, permission and activity-result callbacks passed on
 * to a plug-in, each with the parameters of the Activity method it mirrors.
 */
package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The activity's events that a plug-in is handed on.
 */
public interface IRequest {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

/*
 * Static helpers for Android code: the current time, the device's ANDROID_ID setting, manifest
 * meta-data values, resource ids looked up by name, clipboard text, and a conversion of org.json
 * trees into plain Java maps and lists. The helpers keep no state. toMap and toValue call each
 * other to walk nested objects and arrays to any depth.
 */
package com.zalvovan.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Wall-clock milliseconds since the epoch, so the value can jump if the device clock is
     * changed.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getAndroidID(Context context) {
        // A null context answers null instead of throwing.
        if (context == null) {
            return null;
        }
        // The secure setting can come back null, and callers then get null as well.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A value of the app's manifest meta-data as text, or null when the context or the value is
     * missing.
     */
    public static String getMetaDataString(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all. Bundle.get answers
            // whatever type was declared, so String.valueOf turns an integer 5 into "5" and a
            // boolean into "true" or "false".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    /**
     * The context must not be null here, unlike getAndroidID and getMetaDataString.
     */
    private static int getId(Context context, String name, String type) {
        // getIdentifier answers 0 when the app's package has no resource of that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The clipboard's text, or null when it holds none.
     */
    public static String getClipData(Context context) {
        // The context must not be null.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // The clip is checked again because getPrimaryClip can still answer null or an empty clip
        // after hasPrimaryClip.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item is read. coerceToText also turns an item that holds a URI or an
        // intent into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    /**
     * A HashMap does not keep the JSON key order. Any malformed value makes get throw, and the
     * exception goes to the caller.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    /**
     * JSONObject.NULL becomes Java null, so its key stays in the map with a null value. For
     * example, {"a":[1,{"b":null}]} becomes {a=[1,{b=null}]}. Strings, numbers and booleans are
     * returned unchanged.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}

/*
 * Keeps promotion state in one private SharedPreferences file named by SETTING_FILENAME and stores
 * promotion HTML as files in the app's files directory. Each preference method calls
 * createPreference first. That opens the file once from the first context passed and then reuses
 * the handle. saveTransaction stores a date under a promotion URL, first pruning stored dates that
 * are not today's, so loadTransactions can only find entries kept by that pruning. The version
 * string and the per-player skip counts share the same file. The last two getters read other
 * preference files.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PromotionDataManager {
    /**
     * SharedPreferences
     */
    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "Promotion";

    public static final String KEY_VERSION = "ZalvovanS.PromotionVersion";
    public static final String KEY_SKIP_COUNT = "ZalvovanS.PromotionSkipCount";

    /**
     * Opens the file only while the handle is null, so the context of the first call decides it;
     * it must run before any use of preferences.
     */
    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * transaction의 날짜를 promotionUrl 키로 SharedPreferences에 저장한다.
     *
     * @param context     context
     * @param transaction JSON형식의 transactions
     */
    public static void saveTransaction(Context context, JSONObject transaction) {
        if (context == null) {
            return;
        }

        // An empty JSON object is ignored, so nothing is pruned or written for it.
        if (transaction.length() <= 0) {
            return;
        }

        createPreference(context);
        // Pruning runs before the put, so the entry written below is never removed by this same
        // call, even when its date is not today's.
        removeNotUse();

        // Missing fields become "" through optString, so a transaction without promotionUrl is
        // stored under the empty key.
        String date = transaction.optString("date");
        String key = transaction.optString("promotionUrl");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, date);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static String loadTransactions(Context context, String url) {
        // A null or empty URL returns "" without touching the preferences, the same value as a URL
        // with nothing stored.
        if (true == TextUtils.isEmpty(url)) {
            return "";
        }

        createPreference(context);
        return preferences.getString(url, "");
    }

    /**
     * Removes every String entry whose value is not today's date, except the promotion version.
     * Skip counts are longs and are never touched here.
     */
    private static void removeNotUse() {
        Map<String, ?> all = preferences.getAll();
        Iterator<String> iterator = all.keySet().iterator();

        // today is an eight-digit year-month-day string, so a stored value survives only if
        // saveTransaction was given a date in exactly this form for the current day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String today = simpleDateFormat.format(new Date());

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = all.get(key);
            // The version entry is kept whatever its value; null values are skipped.
            if (value == null || KEY_VERSION.equals(key)) {
                continue;
            }

            if ((value instanceof String) == true) {
                String beforeDate = (String) value;
                if (!beforeDate.equals(today)) {
                    System.out.println("Delete not use data");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.commit();
                }
            }
        }
    }

    public static void insertHtmlToDB(Context context, String fileName, String htmlData) {
        // FileOutputStream replaces any existing file of that name, and the text is encoded with
        // the platform default charset. Any failure is only printed, so the caller gets no error.
        try (FileOutputStream fileOutput = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            fileOutput.write(htmlData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFileData(Context context, String htmlFileName) {
        File f = new File(context.getFilesDir(), htmlFileName);
        String htmlData = null;

        // A missing file returns null, which callers can tell apart from an empty file's "".
        if (f == null || f.exists() == false)
        {
            return htmlData;
        }

        try (FileInputStream file = new FileInputStream(f)) {

                // The buffer is sized from the file length cast to int and filled by a single
                // read, and the bytes are decoded with the platform default charset. On an
                // exception htmlData stays null.
                int fileLength = (int)f.length();
                byte fileBuffer[] = new byte[fileLength];
                file.read(fileBuffer);

                htmlData = new String(fileBuffer);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return htmlData;
    }

    public static void setVersion(Context context, String version)
    {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // Null or empty removes the key, so a later getVersion falls back to "1.0.0".
        if (TextUtils.isEmpty(version) == true) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Returns "1.0.0" when nothing is stored, and null only for a null context.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setSkipCount(Context context, String playerId, long value)
    {
        if (context == null) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // The key appends "_" and the player id, so "p1" gives "ZalvovanS.PromotionSkipCount_p1".
        // A null or empty id removes the entry under the key built from it instead of writing
        // value.
        if (TextUtils.isEmpty(playerId) == true) {
            editor.remove(KEY_SKIP_COUNT + "_" + playerId);
        } else {
            editor.putLong(KEY_SKIP_COUNT + "_" + playerId, value);
        }
        editor.commit();
    }

    public static long getSkipCount(Context context, String playerId) {
        if (context == null) {
            return 0L;
        }

        createPreference(context);

        // Returns 0 when nothing is stored under this player's key, using the same key form as
        // setSkipCount.
        return preferences.getLong(KEY_SKIP_COUNT + "_" + playerId, 0L);
    }

    public static String getSkuList(Context context) {
        if (context == null) {
            return null;
        }

        // Reads the separate "ZalvovanS.IAP" preferences file and returns null when no list is
        // stored.
        return context.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE).getString("NM_IAP_SKU_LIST", null);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }

        // Reads the separate "ZalvovanS.CommonWebView" file and returns "" when no version is
        // stored.
        return context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE).getString("ZalvovanS.CommonWebViewVersion", "");
    }

}

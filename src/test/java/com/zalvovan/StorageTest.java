/*
 * Robolectric tests for the data managers that keep promotion and email-auth values in the app's
 * storage, with no server involved. Each test writes through a setter and reads back through the
 * matching getter, and also checks the default for keys never set. One test writes
 * SharedPreferences files directly to show which file and key the managers read the SKU list and
 * the common web-view version from, and another checks that empty, null or zero values act as
 * removal.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The record saveTransaction takes: a promotion URL and its date as yyyyMMdd.
     */
    private static JSONObject transaction(String url, String date) throws Exception {
        return new JSONObject().put("promotionUrl", url).put("date", date);
    }

    @Test
    public void promotionTransactionIsKeptForTodayAndDroppedOnAnotherDay() throws Exception {
        // Today's date in yyyyMMdd, so this record counts as today's, while 20000101 is always a
        // past day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        PromotionDataManager.saveTransaction(context, transaction("http://p/today", today));
        PromotionDataManager.saveTransaction(context, transaction("http://p/old", "20000101"));
        // Right after its own save, the past-dated record still reads back with its date.
        assertEquals("20000101", PromotionDataManager.loadTransactions(context, "http://p/old"));

        PromotionDataManager.saveTransaction(context, transaction("http://p/next", today));
        // The next save drops records from other days: the old URL now reads as "" rather than
        // null, while both of today's records stay.
        assertEquals("", PromotionDataManager.loadTransactions(context, "http://p/old"));
        assertEquals(today, PromotionDataManager.loadTransactions(context, "http://p/today"));
        assertEquals(today, PromotionDataManager.loadTransactions(context, "http://p/next"));
    }

    @Test
    public void promotionFilesAndSettings() throws Exception {
        // HTML stored by file name comes back unchanged; a name never stored gives null.
        PromotionDataManager.insertHtmlToDB(context, "promo.html", "<p>sale</p>");
        assertEquals("<p>sale</p>", PromotionDataManager.getFileData(context, "promo.html"));
        assertNull(PromotionDataManager.getFileData(context, "none.html"));

        // The version starts at 1.0.0, and a later saveTransaction, which drops other days'
        // records, must leave the set version alone.
        assertEquals("1.0.0", PromotionDataManager.getVersion(context));
        PromotionDataManager.setVersion(context, "2.1.0");
        PromotionDataManager.saveTransaction(context, transaction("http://p/any", "20000101"));
        assertEquals("2.1.0", PromotionDataManager.getVersion(context));

        // Skip counts are kept per promotion ID; an ID never set reads 0.
        PromotionDataManager.setSkipCount(context, "P1", 3);
        assertEquals(3, PromotionDataManager.getSkipCount(context, "P1"));
        assertEquals(0, PromotionDataManager.getSkipCount(context, "P2"));

        // Unset, the SKU list is null; it is then written straight into the IAP preferences file,
        // and commit writes it before the read that follows.
        assertNull(PromotionDataManager.getSkuList(context));
        context.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE).edit()
                .putString("NM_IAP_SKU_LIST", "gem_10,gem_50").commit();
        assertEquals("gem_10,gem_50", PromotionDataManager.getSkuList(context));
        // Both managers read this one key, so a single write shows in each.
        context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE).edit()
                .putString("ZalvovanS.CommonWebViewVersion", "3").commit();
        assertEquals("3", PromotionDataManager.getCommonWebViewVersion(context));
        assertEquals("3", EmailAuthDataManager.getCommonWebViewVersion(context));
    }

    @Test
    public void emailAuthValuesAreStoredAndEmptyRemoves() {
        EmailAuthDataManager.setEmailAddress(context, "a@b.com");
        EmailAuthDataManager.setRefreshToken(context, "r1");
        EmailAuthDataManager.setExpiresIn(context, 99);
        EmailAuthDataManager.setVersion(context, "1.1");
        // Recovery email status and last-shown time are stored per user key, so u2, never set,
        // reads false.
        EmailAuthDataManager.setRecoveryEmailStatus(context, "u1", true);
        EmailAuthDataManager.setLastShownRecoveryEmail(context, "u1", 500);
        assertEquals("a@b.com", EmailAuthDataManager.getEmailAddress(context));
        assertEquals("r1", EmailAuthDataManager.getRefreshToken(context));
        assertEquals(99, EmailAuthDataManager.getExpiresIn(context));
        assertEquals("1.1", EmailAuthDataManager.getVersion(context));
        assertEquals(true, EmailAuthDataManager.getRecoveryEmailStatus(context, "u1"));
        assertEquals(false, EmailAuthDataManager.getRecoveryEmailStatus(context, "u2"));
        assertEquals(500, EmailAuthDataManager.getLastShownRecoveryEmail(context, "u1"));

        // Empty string, null and 0 each remove the value: address and refresh token read back
        // null, expiresIn 0, and the version its default 0.0.0.0000.
        EmailAuthDataManager.setEmailAddress(context, "");
        EmailAuthDataManager.setRefreshToken(context, null);
        EmailAuthDataManager.setExpiresIn(context, 0);
        EmailAuthDataManager.setVersion(context, "");
        assertNull(EmailAuthDataManager.getEmailAddress(context));
        assertNull(EmailAuthDataManager.getRefreshToken(context));
        assertEquals(0, EmailAuthDataManager.getExpiresIn(context));
        assertEquals("0.0.0.0000", EmailAuthDataManager.getVersion(context));
    }
}

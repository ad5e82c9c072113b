/*
 * Builds a small key-value map for each email-auth event and hands it to LogImpl.sendPlatformLog
 * under LOG_ID, with a second number that differs between senders. Every sender except
 * sendNewVersion reads the game code from ConfigurationImpl at call time. The overloads of signIn
 * and sendEmail share their second number and differ only in the extra keys they add.
 */
package com.zalvovan.emailauth;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class EmailAuthLog {
    /**
     * Passed as the first sendPlatformLog argument by every sender in this class.
     */
    public static final int LOG_ID = 1;
    /**
     * Only sendNewVersion uses this as the second argument; the other senders pass the literals
     * 52, 53, 54, 56 and 57.
     */
    public static final int SDK_VERSION = 6;

    /**
     * Unlike the other senders, this takes gameCode as an argument instead of reading it.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(LOG_ID, SDK_VERSION, logDesc);
    }

    /**
     * Both signIn overloads send 52; this one leaves out the login type and UI id keys.
     */
    public static void signIn(int email_login_result) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_login_result", email_login_result);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 52, logDesc);
    }

    public static void signIn(int email_login_result, int email_login_type, String email_ui_tid) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_login_result", email_login_result);
        logDesc.put("email_login_type", email_login_type);
        logDesc.put("email_ui_tid", email_ui_tid);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 52, logDesc);
    }

    /**
     * EmailAuthImpl.autoSignIn calls this once per attempt, with the code it gave its listener or
     * 0 on success.
     */
    public static void autoSignIn(int email_auto_login_result) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_auto_login_result", email_auto_login_result);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 53, logDesc);
    }

    public static void sendEmail(int email_send_type, String email_tid) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_send_type", email_send_type);
        logDesc.put("email_tid", email_tid);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 54, logDesc);
    }

    /**
     * Same second number 54 as the two-argument form, with the UI id added.
     */
    public static void sendEmail(int email_send_type, String email_tid, String email_ui_tid) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_send_type", email_send_type);
        logDesc.put("email_tid", email_tid);
        logDesc.put("email_ui_tid", email_ui_tid);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 54, logDesc);
    }

    public static void changePassword(int email_change_password_result, String email_ui_tid) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_change_password_result", email_change_password_result);
        logDesc.put("email_ui_tid", email_ui_tid);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 56, logDesc);
    }

    public static void setRecoveryEmail(int email_set_submail_result, String email_ui_tid) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        logDesc.put("email_set_submail_result", email_set_submail_result);
        logDesc.put("email_ui_tid", email_ui_tid);
        LogImpl.getInstance().sendPlatformLog(EmailAuthLog.LOG_ID, 57, logDesc);
    }
}

// STAND-IN for the game's servers and the email account service (see README "Stand-ins").
package com.zalvovan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the game's servers and the email account service, which are not part of this
 * project: one in-process HTTP server on 127.0.0.1 (a port chosen at start). It keeps its state in
 * memory and computes every answer from the requests.
 * <ul>
 * <li>gate (/gate): every URL of the session points at this server, KEY_1 / IV_1 are a base64 AES
 * key and IV made at start, plus the country code and the settings in {@link #gate};</li>
 * <li>device sign-in (/device/signin): the same device key keeps its player;</li>
 * <li>channel links (/channel/player, /channel/link): the link needs a channel token that the email
 * service issued for that channel ID;</li>
 * <li>platform logs (/log), kept in {@link #logs};</li>
 * <li>the email account service: the paths that Executor calls, and the outcome of the login and
 * account pages that EmailAuthDialog loads ({@link #loginPage}, {@link #accountPage});</li>
 * <li>game info (/gameinfo) from {@link #games}; Kakao accounts, friends, messages and stories;
 * profile tags per player and per character.</li>
 * </ul>
 * Mails are not sent: each is kept with its link in {@link #mails}, and {@link #follow} plays the
 * user following it.
 */
public class StandInServer {
    public static final String SERVICE_CODE = "zalvovan";
    private static final long MAIL_EXPIRES_MILLIS = 10 * 60 * 1000;
    private static final long TOKEN_EXPIRES_SECONDS = 60 * 60 * 24;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] aesKey = new byte[16];
    private final byte[] aesIv = new byte[16];

    /** The gate's answer: the session's URLs and settings; a caller may change them. */
    public final Map<String, String> gate = new LinkedHashMap<String, String>();
    /** Platform logs as received: logId, logDetailId, playerID, characterID, logDesc. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<JSONObject>();
    /** Mails "sent": address, type, authorizationCode, link. */
    public final List<Map<String, String>> mails = new CopyOnWriteArrayList<Map<String, String>>();
    /** Game code to package name, for game info. */
    public final Map<String, String> games = new HashMap<String, String>();
    /** Kakao messages and story posts, as received. */
    public final List<Map<String, String>> kakaoMessages = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<Map<String, String>> kakaoStories = new CopyOnWriteArrayList<Map<String, String>>();

    private final Map<String, String> devicePlayers = new HashMap<String, String>();
    private final Map<String, String> gameTokens = new HashMap<String, String>();
    private final Map<String, String> channelLinks = new HashMap<String, String>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> accessTokens = new HashMap<String, Account>();
    private final Map<String, Account> refreshTokens = new HashMap<String, Account>();
    private final Map<String, Mail> mailsByCode = new HashMap<String, Mail>();
    private final Map<String, KakaoUser> kakaoUsers = new LinkedHashMap<String, KakaoUser>();
    private final Map<String, List<String>> tags = new HashMap<String, List<String>>();

    private static class Account {
        String address;
        String password;
        String userKey;
        String subAddress = "";
        boolean verified;
    }

    private static class Mail {
        Account account;
        String type;
        long sentAt;
        boolean done;
    }

    private static class KakaoUser {
        String kakaoId;
        String nickname;
        String playerID;
        boolean messageBlocked;
        List<String> friends = new ArrayList<String>();
    }

    private interface Route {
        Object answer(Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    public StandInServer() throws IOException {
        random.nextBytes(aesKey);
        random.nextBytes(aesIv);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = getBaseUrl();
        for (String key : new String[]{"authUrl", "emailAuthUrl", "emailAuthViewUrl", "emailAuthTokenUrl", "kakaoUrl", "profileUrl"}) {
            gate.put(key, base);
        }
        gate.put("logUrl", base + "/log");
        gate.put("gameInfoUrl", base + "/gameinfo");
        gate.put("emailPrivacyPolicyUrl", base + "/policy/privacy");
        gate.put("emailTOSUrl", base + "/policy/terms");
        gate.put("KEY_1", Base64.getEncoder().encodeToString(aesKey));
        gate.put("IV_1", Base64.getEncoder().encodeToString(aesIv));
        gate.put("countryCode", "KR");
        gate.put("showRecoveryEmail", "true");
        gate.put("recoveryEmailIntervalHour", "72");
        gate.put("channel_connect_rotation", "true");

        route("/gate", this::gateAnswer);
        route("/device/signin", this::deviceSignIn);
        route("/channel/player", this::channelPlayer);
        route("/channel/link", this::channelLink);
        route("/log", this::log);
        route("/gameinfo", this::gameInfo);
        route("/email/user", this::emailUser);
        route("/login/email", this::emailLogin);
        route("/email/signup", this::emailSignUp);
        route("/email/send/changePassword", this::emailChangePassword);
        route("/email/check", this::emailCheck);
        route("/email/verify", this::emailVerify);
        route("/email/profile", this::emailProfile);
        route("/email/token/refresh", this::emailTokenRefresh);
        route("/oauth/email/access_token", this::oauthAccessToken);
        route("/1.1/email/user/get-profile", this::emailGetProfile);
        route("/kakao/", this::kakao);
        route("/tag/", this::tag);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getGateUrl() {
        return getBaseUrl() + "/gate";
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ the user's side

    /** Plays the user following a link, a mail's link among them; answers the page's text. */
    public String follow(String link) throws IOException {
        try (InputStream in = URI.create(link).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The link of the last mail sent to the address, or null. */
    public synchronized String lastMailLink(String address) {
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).get("address").equals(address)) {
                return mails.get(i).get("link");
            }
        }
        return null;
    }

    /**
     * The outcome of the login page: the authenticate link that the page opens on the game's
     * scheme, with new tokens for a right address and password, or a failure code.
     */
    public synchronized String loginPage(String gameCode, String address, String password) {
        Account account = accounts.get(address);
        StringBuilder link = new StringBuilder("nm" + gameCode + "://nmwebview/authenticate?loginType=1");
        if (account == null || !account.verified || !account.password.equals(password)) {
            link.append("&resultCode=").append(account == null ? 20000 : 20003).append("&resultMessage=")
                    .append(enc(account == null ? "no such user" : "wrong password"));
            return link.toString();
        }
        return link.append("&resultCode=0&resultMessage=success&emailAddress=").append(enc(address))
                .append("&userKey=").append(account.userKey)
                .append("&accessToken=").append(issueAccessToken(account))
                .append("&refreshToken=").append(issueRefreshToken(account))
                .append("&expiresIn=").append(TOKEN_EXPIRES_SECONDS).toString();
    }

    /** The outcome of the account page, opened with that access token: sets the recovery address. */
    public synchronized boolean accountPage(String accessToken, String recoveryAddress) {
        Account account = accessTokens.get(accessToken);
        if (account == null) {
            return false;
        }
        account.subAddress = recoveryAddress;
        return true;
    }

    /** A Kakao account; playerID null for a user who does not play this game. */
    public synchronized void addKakaoUser(String kakaoId, String nickname, String playerID, boolean messageBlocked) {
        KakaoUser user = new KakaoUser();
        user.kakaoId = kakaoId;
        user.nickname = nickname;
        user.playerID = playerID;
        user.messageBlocked = messageBlocked;
        kakaoUsers.put(kakaoId, user);
    }

    public synchronized void addKakaoFriends(String kakaoId, String friendKakaoId) {
        kakaoUsers.get(kakaoId).friends.add(friendKakaoId);
        kakaoUsers.get(friendKakaoId).friends.add(kakaoId);
    }

    /** The player that holds the channel ID, or null. */
    public synchronized String linkedPlayer(String channelCode, String channelID) {
        return channelLinks.get(channelCode + ":" + channelID);
    }

    /** Links the channel ID to a player, as another device would have done. */
    public synchronized void link(String channelCode, String channelID, String playerID) {
        channelLinks.put(channelCode + ":" + channelID, playerID);
    }

    // ------------------------------------------------------------------ game server

    private Object gateAnswer(Map<String, String> params, HttpExchange exchange) throws JSONException {
        JSONObject urls = new JSONObject();
        for (Map.Entry<String, String> entry : gate.entrySet()) {
            urls.put(entry.getKey(), entry.getValue());
        }
        return new JSONObject().put("resultCode", 200).put("countryCode", gate.get("countryCode")).put("urls", urls);
    }

    private Object deviceSignIn(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String deviceKey = params.get("deviceKey");
        if (deviceKey == null) {
            return code(400, "deviceKey is missing");
        }
        String playerID = devicePlayers.get(deviceKey);
        if (playerID == null) {
            playerID = randomKey(16).toUpperCase();
            devicePlayers.put(deviceKey, playerID);
        }
        String gameToken = UUID.randomUUID().toString();
        gameTokens.put(gameToken, playerID);
        JSONObject cookies = new JSONObject().put(getBaseUrl(), "playerID=" + playerID + "; gameToken=" + gameToken);
        return new JSONObject().put("resultCode", 200).put("playerID", playerID).put("gameToken", gameToken)
                .put("cookies", cookies);
    }

    private Object channelPlayer(Map<String, String> params, HttpExchange exchange) throws JSONException {
        if (!gameTokens.containsKey(params.get("gameToken"))) {
            return code(401, "invalid game token");
        }
        String holder = channelLinks.get(params.get("channelCode") + ":" + params.get("channelID"));
        return new JSONObject().put("resultCode", 200).put("playerID", holder == null ? "" : holder);
    }

    private Object channelLink(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String playerID = gameTokens.get(params.get("gameToken"));
        if (playerID == null || !playerID.equals(params.get("playerID"))) {
            return code(401, "invalid game token").put("errorCode", 1);
        }
        Account account = accessTokens.get(exchange.getRequestHeaders().getFirst("channelAccessToken"));
        if (account == null) {
            return code(401, "channelAccessToken is not a token of this channel").put("errorCode", 2);
        }
        String key = params.get("channelCode") + ":" + account.userKey;
        String holder = channelLinks.get(key);
        if (holder != null && !holder.equals(params.get("targetPlayerID"))) {
            return code(409, "channel ID is linked to another player").put("errorCode", 3);
        }
        channelLinks.put(key, params.get("targetPlayerID"));
        return code(200, "success").put("errorCode", 0);
    }

    private Object log(Map<String, String> params, HttpExchange exchange) throws JSONException {
        JSONObject log = new JSONObject();
        log.put("logId", Integer.parseInt(params.get("logId")));
        log.put("logDetailId", Integer.parseInt(params.get("logDetailId")));
        log.put("playerID", params.get("playerID"));
        log.put("characterID", params.get("characterID"));
        log.put("logDesc", new JSONObject(params.get("logDesc")));
        logs.add(log);
        return code(200, "success");
    }

    private Object gameInfo(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String packageName = games.get(params.get("gameCode"));
        if (packageName == null) {
            return 404;
        }
        return new JSONObject().put("gameCode", params.get("gameCode")).put("packageName", packageName);
    }

    // ------------------------------------------------------------------ email account service

    private Object emailUser(Map<String, String> params, HttpExchange exchange) throws JSONException {
        if (!SERVICE_CODE.equals(params.get("serviceCode"))) {
            return code(10001, "unknown serviceCode");
        }
        Account account = accounts.get(params.get("mailAddress"));
        return account != null && account.verified ? code(20001, "user exists") : code(20000, "no such user");
    }

    private Object emailLogin(Map<String, String> params, HttpExchange exchange) throws Exception {
        Account account = accounts.get(decrypt(params.get("mailAddress")));
        if (account == null || !account.verified) {
            return code(20000, "no such user");
        }
        if (!account.password.equals(decrypt(params.get("password")))) {
            return code(20003, "wrong password");
        }
        JSONObject data = new JSONObject().put("accessToken", issueAccessToken(account)).put("userKey", account.userKey);
        return code(200, "success").put("resultData", data);
    }

    private Object emailSignUp(Map<String, String> params, HttpExchange exchange) throws Exception {
        String address = decrypt(params.get("mailAddress"));
        Account account = accounts.get(address);
        if (account != null && account.verified) {
            return code(20001, "user exists");
        }
        if (account == null) {
            account = new Account();
            account.address = address;
            account.userKey = randomKey(32);
            accounts.put(address, account);
        }
        account.password = decrypt(params.get("password"));
        return sendMail(account, "REGISTRATION", null);
    }

    private Object emailChangePassword(Map<String, String> params, HttpExchange exchange) throws JSONException {
        Account account = accounts.get(params.get("mailAddress"));
        if (account == null || !account.verified) {
            return code(20000, "no such user");
        }
        return sendMail(account, "MODIFICATION", "&newPassword=");
    }

    private JSONObject sendMail(Account account, String type, String linkTail) throws JSONException {
        Mail mail = new Mail();
        mail.account = account;
        mail.type = type;
        mail.sentAt = System.currentTimeMillis();
        String code = randomKey(10).toLowerCase();
        mailsByCode.put(code, mail);

        Map<String, String> sent = new HashMap<String, String>();
        sent.put("address", account.address);
        sent.put("type", type);
        sent.put("authorizationCode", code);
        sent.put("link", getBaseUrl() + "/email/verify?authorizationCode=" + code + (linkTail == null ? "" : linkTail));
        mails.add(sent);

        JSONObject data = new JSONObject().put("expiredInterval", MAIL_EXPIRES_MILLIS).put("refreshInterval", 1)
                .put("verificationCode", String.format("%06d", random.nextInt(1000000)))
                .put("authorizationCode", code);
        return code(200, "success").put("resultData", data);
    }

    private Object emailVerify(Map<String, String> params, HttpExchange exchange) {
        Mail mail = mailsByCode.get(params.get("authorizationCode"));
        if (mail == null || System.currentTimeMillis() - mail.sentAt > MAIL_EXPIRES_MILLIS) {
            return "This link has expired.";
        }
        if (mail.type.equals("MODIFICATION")) {
            String newPassword = params.get("newPassword");
            if (newPassword == null || newPassword.isEmpty()) {
                return "Enter a new password.";
            }
            mail.account.password = newPassword;
        } else {
            mail.account.verified = true;
        }
        mail.done = true;
        return "Done.";
    }

    private Object emailCheck(Map<String, String> params, HttpExchange exchange) throws JSONException {
        Mail mail = mailsByCode.get(params.get("authorizationCode"));
        String type = params.get("mailType");
        String status = "NONE";
        if (mail != null && mail.account.address.equals(params.get("mailAddress"))
                && (type == null || type.equals(mail.type))) {
            status = mail.done ? "DONE" : System.currentTimeMillis() - mail.sentAt > MAIL_EXPIRES_MILLIS ? "EXPIRED" : "WAIT";
        }
        JSONObject data = new JSONObject().put("authorizationStatus", status).put("verificationStatus", status);
        if (!status.equals("NONE")) {
            data.put("authorizationCode", params.get("authorizationCode"));
        }
        return code(200, "success").put("resultData", data);
    }

    private Object emailProfile(Map<String, String> params, HttpExchange exchange) throws JSONException {
        Account account = accessTokens.get(params.get("accessToken"));
        if (account == null) {
            return code(20007, "invalid accessToken");
        }
        JSONObject data = new JSONObject().put("userKey", account.userKey).put("serviceCode", SERVICE_CODE)
                .put("mailAddress", account.address).put("passwordYn", "Y");
        return code(200, "success").put("resultData", data);
    }

    private Object emailTokenRefresh(Map<String, String> params, HttpExchange exchange) throws JSONException {
        Account account = accessTokens.get(params.get("accessToken"));
        if (account == null) {
            return code(20007, "invalid accessToken");
        }
        JSONObject data = new JSONObject().put("accessToken", issueAccessToken(account)).put("userKey", account.userKey);
        return code(200, "success").put("resultData", data);
    }

    private Object oauthAccessToken(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String token = params.get("token");
        Account account = "jwt".equals(params.get("token_type")) ? accessTokens.get(token) : refreshTokens.get(token);
        if (account == null) {
            return new JSONObject().put("errorCode", 4001).put("error_description", "invalid token");
        }
        return new JSONObject().put("access_token", issueAccessToken(account))
                .put("refresh_token", issueRefreshToken(account)).put("user_key", account.userKey)
                .put("expires_in", TOKEN_EXPIRES_SECONDS);
    }

    private Object emailGetProfile(Map<String, String> params, HttpExchange exchange) throws JSONException {
        Account account = accessTokens.get(params.get("accessToken"));
        if (account == null) {
            return code(20007, "invalid accessToken");
        }
        JSONObject data = new JSONObject().put("userKey", account.userKey).put("mailAddress", account.address)
                .put("subMailAddress", account.subAddress).put("passwordYn", "Y");
        return code(200, "success").put("resultData", data);
    }

    // ------------------------------------------------------------------ Kakao and profile tags

    private Object kakao(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String playerID = player(params);
        if (playerID == null) {
            return code(401, "invalid game token");
        }
        KakaoUser me = null;
        for (KakaoUser user : kakaoUsers.values()) {
            if (playerID.equals(user.playerID)) {
                me = user;
            }
        }
        if (me == null) {
            return code(404, "no Kakao account for this player");
        }
        switch (exchange.getRequestURI().getPath()) {
            case "/kakao/me":
            case "/kakao/talkprofile":
                return code(200, "success").put("profile", profile(me));
            case "/kakao/friends":
                JSONArray appFriends = new JSONArray();
                JSONArray nonAppFriends = new JSONArray();
                for (String friendId : me.friends) {
                    KakaoUser friend = kakaoUsers.get(friendId);
                    (friend.playerID != null ? appFriends : nonAppFriends).put(profile(friend));
                }
                return code(200, "success").put("appFriends", appFriends).put("nonAppFriends", nonAppFriends);
            case "/kakao/message":
                KakaoUser to = kakaoUsers.get(params.get("kakaoId"));
                if (to == null || !me.friends.contains(to.kakaoId)) {
                    return code(404, "not a friend");
                }
                if (to.messageBlocked) {
                    return code(403, "the friend blocks messages");
                }
                params.put("from", me.kakaoId);
                kakaoMessages.add(params);
                return code(200, "success");
            case "/kakao/story":
                params.put("from", me.kakaoId);
                kakaoStories.add(params);
                return code(200, "success");
            case "/kakao/unregister":
                me.playerID = null;
                return code(200, "success");
            default:
                return 404;
        }
    }

    private Object tag(Map<String, String> params, HttpExchange exchange) throws JSONException {
        String playerID = player(params);
        if (playerID == null) {
            return code(401, "invalid game token");
        }
        String characterID = params.get("characterID");
        String key = playerID + (characterID == null ? "" : "/" + characterID);
        List<String> list = tags.computeIfAbsent(key, k -> new ArrayList<String>());
        if (exchange.getRequestURI().getPath().equals("/tag/set")) {
            if (!list.contains(params.get("tag"))) {
                list.add(params.get("tag"));
            }
            return code(200, "success");
        }
        return code(200, "success").put("tagList", new JSONArray(list));
    }

    private JSONObject profile(KakaoUser user) throws JSONException {
        return new JSONObject().put("playerId", user.playerID == null ? JSONObject.NULL : user.playerID)
                .put("kakaoId", user.kakaoId).put("nickname", user.nickname)
                .put("profileImageURL", getBaseUrl() + "/kakao/image/" + user.kakaoId)
                .put("hashedUserKey", Integer.toHexString(user.kakaoId.hashCode()))
                .put("messageBlocked", user.messageBlocked).put("kakaoGameId", "k" + user.kakaoId);
    }

    // ------------------------------------------------------------------ plumbing

    private String player(Map<String, String> params) {
        String playerID = gameTokens.get(params.get("gameToken"));
        return playerID != null && playerID.equals(params.get("playerID")) ? playerID : null;
    }

    private String issueAccessToken(Account account) {
        String token = randomKey(40);
        accessTokens.put(token, account);
        return token;
    }

    private String issueRefreshToken(Account account) {
        String token = randomKey(40);
        refreshTokens.put(token, account);
        return token;
    }

    private String randomKey(int length) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static JSONObject code(int resultCode, String resultMessage) throws JSONException {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", resultMessage);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                Object answer;
                synchronized (this) {
                    answer = route.answer(params, exchange);
                }
                if (answer instanceof Integer) {
                    status = (Integer) answer;
                    body = "{\"resultCode\":" + status + ",\"resultMessage\":\"not found\"}";
                } else {
                    body = answer.toString();
                }
            } catch (Exception e) {
                status = 500;
                body = "{\"resultCode\":500,\"resultMessage\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthDeepLinkManager;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * @coclass EmailAuthWebViewClient
 * @brief This class handles url loading and page events of the email auth web view.
 */
public class EmailAuthWebViewClient extends WebViewClient {
    private static final String TAG = EmailAuthWebViewClient.class.getName();
    // a page's callback is only run as a script function name, plain or dotted
    private static final String FORMAT_CALLBACK = "^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$";

    private Activity activity = null;
    private EmailAuthView emailAuthView = null;
    private String trackingId = null;

    /**
     * \if ENGLISH
     * @brief Constructor.
     * @param activity The activity context
     * @param emailAuthView The web view class that loading web page
     * @param trackingId The id for tracking login log.
     * \else
     * @brief Constructor.
     * @param activity 액티비티 컨텍스트
     * @param emailAuthView 웹 페이지가 로딩 되는 webview 클래스
     * @param trackingId 로그인 로그를 위한 추적 아이디
     * \endif
     */
    public EmailAuthWebViewClient(Activity activity, EmailAuthView emailAuthView, String trackingId) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
        this.trackingId = trackingId;
    }

    /**
     * \if ENGLISH
     * @brief Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @return Return true to indicate that the host application wishes to handle the url, false otherwise.
     * \else
     * @brief 현재 WebView에 새로운 URL이 불러와서 로드되기 직전에 호스트 응용 프로그램이 컨트롤을 가로채기 위한 기회를 제공
     * @param view callback을 호출하는 웹 뷰
     * @param url 로드할 URL
     * @return url을 핸들링한다면 true, 아니면 false
     * \endif
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        if (emailAuthView != null) {
            emailAuthView.setIsError(false);
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);

        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
        }
        else if (scheme.equalsIgnoreCase(EmailAuthDeepLinkManager.getScheme())) {
            // emailauth://nmwebview/...
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // emailauth://nmwebview/...
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    // emailauth://nmwebview/inprogress
                    case "/inprogress":
                        if (emailAuthView != null) {
                            emailAuthView.setInProgressVisibility(View.VISIBLE);
                        }
                        break;

                    // emailauth://nmwebview/authenticate
                    case "/authenticate":
                        if (emailAuthView != null) {
                            emailAuthView.setInProgressVisibility(View.GONE);
                        }

                        try {
                            int resultCode = Integer.parseInt(uri.getQueryParameter("resultCode"));
                            String resultMessage = uri.getQueryParameter("resultMessage");
                            String loginType = uri.getQueryParameter("loginType");

                            if (resultCode == 0) {
                                String emailAddress = uri.getQueryParameter("emailAddress");
                                String userKey = uri.getQueryParameter("userKey");
                                String accessToken = uri.getQueryParameter("accessToken");
                                String refreshToken = uri.getQueryParameter("refreshToken");
                                String expiresIn = uri.getQueryParameter("expiresIn");

                                Map<String, Object> resultData = new HashMap<>();
                                resultData.put("loginType", loginType);
                                resultData.put("emailAddress", emailAddress);
                                resultData.put("userKey", userKey);
                                resultData.put("accessToken", accessToken);
                                resultData.put("refreshToken", refreshToken);
                                resultData.put("expiresIn", expiresIn);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = resultData;

                                emailAuthView.close(response);
                            } else {
                                EmailAuthLog.signIn(resultCode, Integer.parseInt(loginType), trackingId);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return true; // not exit
                        }

                        break;

                    // emailauth://nmwebview/show
                    case "/show":
                        String loadUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + loadUrl);
                        if (TextUtils.isEmpty(loadUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true; // not exit
                        }

                        EmailAuthDeepLinkManager.startDeepLink(Uri.parse(loadUrl));
                        break;

                    // emailauth://nmwebview/run
                    case "/run":
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true; // not exit
                        }

                        // dialog
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0/*orientation*/, null);
                        break;

                    // emailauth://nmwebview/purchase
                    case "/purchase":
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        EmailAuthDeepLinkManager.startDeepLink(EmailAuthDeepLinkManager.getPurchaseUri(trackingId, productCode));
                        break;

                    // emailauth://nmwebview/reward
                    case "/reward":
                        String rewardCallback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(rewardCallback) && rewardCallback.matches(FORMAT_CALLBACK)) {
                            view.loadUrl("javascript:" + rewardCallback + "()");
                        }
                        break;

                    // emailauth://nmwebview/paste
                    case "/paste":
                        String pasteCallback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);
                        Log.v("clipData", clipData);

                        if (TextUtils.isEmpty(pasteCallback) || !pasteCallback.matches(FORMAT_CALLBACK) || TextUtils.isEmpty(clipData)) {
                            Log.w(TAG, "clipData is null or empty");
                            break;
                        }
                        // escape the clipboard text so it stays inside the JavaScript string literal
                        String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        view.loadUrl("javascript:" + pasteCallback + "('" + escapedClipData + "')");
                        break;

                    // emailauth://nmwebview/sendlog
                    case "/sendlog":
                        String logId = uri.getQueryParameter("logId");
                        String logDetailId = uri.getQueryParameter("logDetailId");

                        try {
                            int id = Integer.parseInt(logId);
                            int detailId = Integer.parseInt(logDetailId);

                            if (id == EmailAuthLog.LOG_ID) {

                                // send email
                                if (detailId == 54) {
                                    String sendType = uri.getQueryParameter("sendType");
                                    String authorizationCode = uri.getQueryParameter("authorizationCode");
                                    EmailAuthLog.sendEmail(Integer.parseInt(sendType), authorizationCode, trackingId);
                                }
                                // change password
                                else if (detailId == 56) {
                                    String resultCode = uri.getQueryParameter("resultCode");
                                    String resultMessage = uri.getQueryParameter("resultMessage");
                                    EmailAuthLog.changePassword(Integer.parseInt(resultCode), trackingId);
                                }
                                // set recovery email
                                else if (detailId == 57) {
                                    String resultCode = uri.getQueryParameter("resultCode");
                                    String resultMessage = uri.getQueryParameter("resultMessage");
                                    EmailAuthLog.setRecoveryEmail(Integer.parseInt(resultCode), trackingId);
                                } else {
                                    Log.w(TAG, "invalid LogDetailId.");
                                }
                            } else {
                                Log.w(TAG, "invalid LogId.");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        break;

                    default:
                        Log.w(TAG, "undefined path.");
                }
            }

            // emailauth://app.event.manager/...
            else if (host.equalsIgnoreCase("app.event.manager")) {
                // emailauth://app.event.manager/retrieve?folder=all&locale=ko
                // emailauth://app.event.manager/detail?folder=all&seq=381&locale=ko
                EmailAuthDeepLinkManager.startDeepLink(uri);

                Response response = new Response();
                response.resultCode = -1;
                response.resultMessage = "user cancel";

                emailAuthView.close(response);
            }

            // Others
            else {
                Uri hdUri = EmailAuthDeepLinkManager.appendClose(url);
                Uri nmUri = EmailAuthDeepLinkManager.appendCallback(hdUri.toString(), "emailauth");

                EmailAuthDeepLinkManager.startDeepLink(nmUri);
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;

            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                if (intent != null) {
                    String extraBrowserFallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(extraBrowserFallbackUrl)) {
                        view.loadUrl(extraBrowserFallbackUrl);
                        return true;
                    }
                    String extraPackage = intent.getPackage();
                    if (!TextUtils.isEmpty(extraPackage)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + extraPackage)));
                        } catch (ActivityNotFoundException marketNotFound) {
                            marketNotFound.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * \if ENGLISH
     * @brief Notify the host application that a page has started loading.
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @param favicon The favicon for this page if it already exists in the database.
      * \else
     * @brief 페이지가 로드를 시작 한 것을 호스트 응용 프로그램에게 알려준다.
     * @param view callback을 호출하는 웹 뷰
     * @param url 로드할 URL
     * @param favicon 이미 데이터 베이스에 존재하는 경우 이 페이지의 favicon
     * \endif
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        if (emailAuthView != null) {
            emailAuthView.setIsError(false);
            emailAuthView.setProgressBarVisibility(View.VISIBLE);
        }
    }

    /**
     * \if ENGLISH
     * @brief Notify the host application that a page has finished loading.
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
      * \else
     * @brief 페이지가 로딩을 완료한 것을 호스트 응용 프로그램에 알려준다.
     * @param view callback을 호출하는 웹 뷰
     * @param url 로드할 URL
     *
     * \endif
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        if (emailAuthView != null) {
            emailAuthView.setProgressBarVisibility(View.GONE);
            if (emailAuthView.getIsError()) {
                // webview(gone)
                emailAuthView.setWebViewFrameVisibility(View.GONE);

                // show error view
                emailAuthView.setErrorViewVisibility(View.VISIBLE);

                // set title
                emailAuthView.setTitleText("Zalvovan");
            } else {
                // hide error view
                emailAuthView.setErrorViewVisibility(View.GONE);

                // webview(visible)
                emailAuthView.setWebViewFrameVisibility(View.VISIBLE);
            }
        }

        super.onPageFinished(view, url);
    }

    /**
     * \if ENGLISH
     * @brief Notify the host application that an error occurred while the WebView tried to load a resource.
     * @param view The WebView that is initiating the callback.
     * @param errorCode The error code corresponding to an ERROR_* value.
     * @param description The String that describes the error.
     * @param failingUrl The url that failed to load.
      * \else
     * @brief WebView가 리소스를 로드하려고 하는 또는 오류 발생 시 호스트 응용 프로그램에 알림.
     * @param view callback을 호출하는 웹 뷰
     * @param errorCode ERROR에 해당하는 코드 값
     * @param description 에러를 설명하는 문자열
     * @param failingUrl 로드에 실패 URL
     * \endif
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);

        if (emailAuthView != null) {
            emailAuthView.setIsError(true);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}

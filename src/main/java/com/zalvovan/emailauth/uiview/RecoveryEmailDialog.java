package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

/**
 * @coclass RecoveryEmailDialog
 * @brief This class displays the dialog that set the recovery email
 */
public class RecoveryEmailDialog extends Dialog {
    private final static String TAG = RecoveryEmailDialog.class.getName();

    private Activity activity = null;
    private String emailAddress = null;
    private Executor.EmailAuthViewListener listener = null;

    private int systemUiVisibility = 0;

    /**
     * \if ENGLISH
     * @brief Constructor.
     * @param activity The activity context
     * @param theme The resource identifier of the theme against
     * which to inflate this dialog, or 0 to use the parent
     * {@code context}'s default alert dialog theme
     * @param emailAddress The email adress
     * @param listener The result callback listener
     * \else
     * @brief 생성자
     * @param activity 액티비티 컨텍스트
     * @param theme 다이얼로그방식이 부풀려 질 theme의 resource id
     * @param emailAddress 이메일 주소
     * @param listener 결과 callback listener
     * \endif
     */
    public RecoveryEmailDialog(Activity activity, int theme, String emailAddress, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.emailAddress = emailAddress;
        this.listener = listener;

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // do not adjust the window for the soft input
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    /**
     * \if ENGLISH
     * @brief Called when the dialog is starting.
     * @param savedInstanceState Contains the state of the dialog
     *                           when it was suspended.
      * \else
     * @brief 다이얼로그가 시작할 때 호출 된다.
     * @param savedInstanceState Contains the state of the dialog when it was suspended.
   * \endif
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view"));

        // close button
        Button close = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if (close == null) {
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    if (listener != null) {
                        listener.onResult(response);
                    }
                    dismiss();
                }
            });
        }

        // confirm button
        Button confirm = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if (confirm == null) {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Response response = new Response();
                    response.resultCode = 0;
                    response.resultMessage = "show";
                    if (listener != null) {
                        listener.onResult(response);
                    }
                    dismiss();
                }
            });
        }

        // email address
        TextView recoveryAddress = findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (recoveryAddress == null) {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        } else if (!TextUtils.isEmpty(emailAddress)) {
            recoveryAddress.setText(emailAddress);
        }
    }

    /**
     * \if ENGLISH
     * @brief Calls when the window focus changes
     * @param hasFocus The window that gained or lost focus
     * \else
     * @brief 윈도우 focus 변경될때 호출된다.
     * @param hasFocus focus를 잃거나 얻은 윈도우
     * \endif
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * \if ENGLISH
     * @brief Called when the dialog has detected the user's press of the back key.
     * \else
     * @brief 다이얼로그가 사용자의 백 버튼을 눌렀을 때 호출된다.
     * \endif
     */
    @Override
    public void onBackPressed() {
        Response response = new Response();
        response.resultCode = -1;
        response.resultMessage = "user cancel";
        if (listener != null) {
            listener.onResult(response);
        }

        super.onBackPressed();
    }
}

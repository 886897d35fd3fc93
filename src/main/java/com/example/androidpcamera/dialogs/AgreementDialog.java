/*
 * Modal dialog with two links that open PdfActivity for the user agreement or the privacy policy,
 * and two buttons that dismiss it and report the choice to an OnResultListener. Because
 * setCancelable(false) blocks the back key and outside taps, the buttons are the only way out.
 */
package com.example.androidpcamera.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.androidpcamera.PdfActivity;
import com.example.androidpcamera.R;
import com.example.baselib.state.GlobalState;
import com.example.baselib.view.AbsDialog;

/**
 * 用户协议与隐私政策: shown until the user agrees; it closes only through Agree or Cancel.
 */
public class AgreementDialog extends AbsDialog {
    private final OnResultListener listener;

    public interface OnResultListener {
        void onAgree();

        void onCancel();
    }

    /**
     * listener must not be null: both buttons call it without a check.
     */
    public AgreementDialog(Context context, OnResultListener listener) {
        super(context, R.layout.dialog_agreement);
        this.listener = listener;
        setCancelable(false);
    }

    /**
     * Runs inside the super constructor: the click handlers read listener when clicked.
     */
    @Override
    protected void initView(Context context) {
        findViewById(R.id.tv_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPdfActivity(context, GlobalState.TO_USER_AGREEMENT);
            }
        });
        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPdfActivity(context, GlobalState.TO_PRIVATE);
            }
        });
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so a listener that shows another dialog or
                // finishes the activity starts from a closed dialog.
                dismiss();
                listener.onAgree();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });
    }

    /**
     * Passes the chosen GlobalState constant as the toWhat extra; the dialog is not dismissed, so
     * it is still there when the user comes back.
     */
    private void toPdfActivity(Context context, int what) {
        Intent intent = new Intent(context, PdfActivity.class);
        intent.putExtra("toWhat", what);
        context.startActivity(intent);
    }
}

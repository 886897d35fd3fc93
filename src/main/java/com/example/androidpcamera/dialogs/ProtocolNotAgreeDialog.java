/*
 * Non-cancelable dialog whose exit button dismisses it and ends the whole app through
 * ActivityHelper.exitApp, which finishes the live activities and kills the process.
 */
package com.example.androidpcamera.dialogs;

import android.content.Context;
import android.view.View;

import com.example.androidpcamera.R;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.view.AbsDialog;

/**
 * Tells that the app can't be used without agreeing; its one button exits the app.
 */
public class ProtocolNotAgreeDialog extends AbsDialog {

    public ProtocolNotAgreeDialog(Context context) {
        super(context, R.layout.dialog_protocol_not_agree);
        setCancelable(false);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the window is gone before exitApp finishes its activity and
                // kills the process.
                dismiss();
                ActivityHelper.getInstance().exitApp();
            }
        });
    }
}

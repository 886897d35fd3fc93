/*
 * Settings screen with a back button and three entries for the privacy text, user agreement and
 * help. Each entry opens PdfActivity and passes a different GlobalState constant as the int extra
 * "toWhat", which tells that screen which document to show.
 */
package com.example.androidpcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.state.GlobalState;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_private).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPdfActivity(GlobalState.TO_PRIVATE);
            }
        });
        findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPdfActivity(GlobalState.TO_USER_AGREEMENT);
            }
        });
        findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPdfActivity(GlobalState.TO_HELP);
            }
        });
    }

    /**
     * PdfActivity reads the extra under the key "toWhat", so the key must match there.
     */
    private void toPdfActivity(int what){
        Intent intent = new Intent(this, PdfActivity.class);
        intent.putExtra("toWhat", what);
        startActivity(intent);
    }
}

/*
 * Shows one bundled PDF asset, chosen by the "toWhat" intent extra. loadPdf maps the extra to the
 * help file, or to the privacy or agreement file in Chinese or English depending on
 * GlobalState.isCN. Pages are fitted to the view width with 10 dp spacing, starting at page 0, and
 * the view is recycled when the screen is destroyed.
 */
package com.example.androidpcamera;

import android.os.Bundle;
import android.view.View;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

/**
 * Pdf文档查看
 */
public class PdfActivity extends BaseActivity {

    private PDFView pdfView;

    private int type = GlobalState.TO_USER_AGREEMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // A missing extra falls back to the user agreement.
        type = getIntent().getIntExtra("toWhat", GlobalState.TO_USER_AGREEMENT);
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadPdf();
    }

    private void loadPdf() {
        // Used for TO_HELP and also for any value that matches none of the three constants.
        String pdfName = "careskin_help.pdf";
        if(type == GlobalState.TO_HELP)
            pdfName="careskin_help.pdf";
        else if(type == GlobalState.TO_PRIVATE)  //隐私政策
        {
            DDLog.e("isCN:" + GlobalState.isCN(PdfActivity.this));
            pdfName = GlobalState.isCN(PdfActivity.this)?"careskin_privacy_ch1.pdf":"careskin_privacy_en1.pdf";
        }else if(type == GlobalState.TO_USER_AGREEMENT)//用户协议
            pdfName = GlobalState.isCN(PdfActivity.this)?"careskin_agreement_ch1.pdf":"careskin_agreement_en1.pdf";
        // Loads straight from the app assets. No scroll handle is attached, and annotations are
        // drawn on the page.
        pdfView.fromAsset(pdfName)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {

                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {

                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy so the PDF view releases its rendering resources while the
        // activity is still intact.
        pdfView.recycle();
        super.onDestroy();
    }
}

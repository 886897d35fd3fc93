/*
 * Base class for dialogs built from a layout resource. Construction stores the screen size in
 * GlobalState, sets the layout, sizes the window by orientation, lets a touch outside close the
 * dialog, and then calls the subclass's initView. Because initView runs inside the super
 * constructor, a subclass's field initializers have not yet run when it is called.
 */
package com.example.baselib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.example.baselib.R;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

public abstract class AbsDialog extends Dialog {
    protected final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public AbsDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        init(context, layoutId);
    }

    public AbsDialog(Context context, int layoutId, int theme) {
        super(context, theme);
        init(context, layoutId);
    }

    private void init(Context context, int layoutId) {
        // Must run before the sizing below, because setSize reads the GlobalState values written
        // here.
        configScreenSize();
        setContentView(layoutId);
        // In landscape the width is 2/5 of screenWidth, so 2400 gives 960; in portrait it is 4/5
        // of screenHeight, so 1080 gives 864.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setSize(GlobalState.screenWidth * 2 / 5, MATCH_PARENT);
        } else {
            setSize(GlobalState.screenHeight * 4 / 5, WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        initView(context);
    }

    protected void setSize(int width, int height) {
        getWindow().setLayout(width, height);
    }

    /**
     * Stores the size as if the display were landscape: a 1080×2400 portrait screen gives
     * screenWidth 2400 and screenHeight 1080.
     */
    public void configScreenSize() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    protected abstract void initView(Context context);
}

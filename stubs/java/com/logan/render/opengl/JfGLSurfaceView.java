// Stand-in for the OpenGL YUV renderer view (a renderer, not served here): it keeps the latest frame
// and its size and draws nothing.
package com.logan.render.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class JfGLSurfaceView extends GLSurfaceView {
    private int frameWidth;
    private int frameHeight;
    private byte[] y, u, v;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.y = y;
        this.u = u;
        this.v = v;
    }
}

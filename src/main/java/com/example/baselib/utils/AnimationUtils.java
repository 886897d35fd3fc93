/*
 * Plays a short flash by making a view visible and fading it from fully opaque to transparent over
 * 100 ms, then hiding it when the fade ends.
 */
package com.example.baselib.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {


    public static void flashScreen(View splash){
        splash.setVisibility(View.VISIBLE);
        Animation alphaAnimation = splashScreenAlpha();
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE takes the faded view out of layout, so it no longer covers or catches
                // touches on what lies beneath.
                splash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        splash.startAnimation(alphaAnimation);
    }

    /**
     * 隐藏闪屏动画
     */
    public static Animation splashScreenAlpha(){
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(100);
        // Keeps alpha at 0 after the end; the next flashScreen starts a new animation from alpha
        // 1, so repeated flashes still show.
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }
}

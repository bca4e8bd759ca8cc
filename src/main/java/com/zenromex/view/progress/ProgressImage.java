/*
 * Starts and stops a frame-by-frame progress animation on an ImageView by loading an animation
 * resource as its image and starting that drawable.
 */
package com.zenromex.view.progress;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.zenromex.activity.R;

/**
 * 显示进度条backGround 的图像
 * 
 */
public class ProgressImage
{
    /**
     * 开始动画
     * 
     * @param imageView
     */
    public static void StarProgress(ImageView imageView)
    {
        imageView.clearAnimation();
        imageView.setImageResource(R.anim.progress_anim);
        // The cast requires progress_anim to inflate to an AnimationDrawable; any other drawable
        // type throws ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getDrawable();
        animationDrawable.start();

    }

    /**
     * 停止动画
     * 
     * @param imageView
     */
    public static void StopProgress(ImageView imageView)
    {
        imageView.clearAnimation();
    }
}

/*
 * Fills the whole canvas with black while its style is 0; any other style skips drawing and pins
 * the style at -1, which MainActivity sets before hiding this view once the recording permission
 * is granted.
 */
package com.ya.dafapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CanvasBackgroundView extends View {
    private float wid = 0;
    private float hei = 0;
    private int mStyle = 0;
    public CanvasBackgroundView(Context context) {
        super(context);
    }

    public CanvasBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //画面描画（背景）
    public void setStyle(int mstyle) {
        mStyle = mstyle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width and height are read from the canvas on every draw, so the rectangle follows
        // size changes; after a non-zero style, only setStyle(0) brings the fill back.
        if (mStyle == 0) {
            wid = canvas.getWidth();
            hei = canvas.getHeight();
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, wid, hei, mPaint);
        }else{mStyle = -1;}
    }
}

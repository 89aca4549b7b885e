/*
 * Turns a SeekBar into a slide-to-confirm control. Releasing the thumb short of the maximum snaps
 * it back to 0, releasing it at the maximum notifies every listener, and the slide label is drawn
 * over the bar.
 */
package com.example.soyal007.a727cm_io;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide-to-confirm control. Letting go of the thumb at the right end calls every listener's
 * onSlideSuccess(); letting go before the end puts it back at the start.
 */
public class SlideView extends SeekBar {
    public interface OnSlideListener {
        void onSlideSuccess();
    }

    /**
     * Listeners are called in the order they were added; nothing removes them, and one added twice
     * fires twice.
     */
    private final List<OnSlideListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = context.getString(R.string.slide);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only exactly getMax() counts; a release half-way returns here before any
                // listener runs.
                if (getProgress() < getMax()) {
                    reset();
                    return;
                }
                // After this the thumb stays at the end until the caller calls reset().
                for (OnSlideListener listener : listeners) {
                    listener.onSlideSuccess();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    public void addSlideListener(OnSlideListener listener) {
        listeners.add(listener);
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text is drawn after super so it sits over the track and thumb; its baseline is a
        // third of the text size below the middle, e.g. height 60 and size 30 give y 40.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
    }
}

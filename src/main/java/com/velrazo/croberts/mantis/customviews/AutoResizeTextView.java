/*
 * Shrinks the text on each layout to fit one line of the content width. It starts from the size
 * read at construction and steps down one pixel at a time, stopping at a third of that size.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose text shrinks, down to a third of its set size, until one line fits its width.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float maxSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, before any shrinking, so every layout restarts from the full size and text
        // can grow back when it gets shorter.
        maxSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) return;
        float size = maxSize;
        getPaint().setTextSize(size);
        // Example: from 48 px the loop stops at 16 px at most, even if the text is still too wide.
        while (size > maxSize / 3 && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}

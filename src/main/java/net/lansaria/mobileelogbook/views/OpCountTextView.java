package net.lansaria.mobileelogbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.lansaria.mobileelogbook.R;

/** Shows how many operations are stored on the main screen. */
public class OpCountTextView extends TextView {

    public OpCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One string for every count, including 1, since getString takes no quantity.
     */
    public void setCount(int count) {
        setText(getContext().getString(R.string.op_count, count));
    }
}

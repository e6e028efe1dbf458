/*
 * Auto-complete text box that, right after each of its three constructors runs the standard setup,
 * flips the TYPE_TEXT_FLAG_AUTO_COMPLETE bit in its input type.
 */
package com.ixlavan.callreminder.CustomViews;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that toggles the auto-complete input flag
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView{

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        // XOR toggles rather than clears: a flag already set by the layout or defaults is removed,
        // and an absent one is added, so the result depends on the input type the superclass
        // constructor left.
        this.setInputType(getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInputType(getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setInputType(getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

}

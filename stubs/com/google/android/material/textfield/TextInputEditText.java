// Stand-in for Material's text field (its AAR needs resources linked by aapt2, which this
// machine lacks): a plain EditText.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextInputEditText extends EditText {
    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Caps an EditText at max characters, replacing any input filters it had before.
 */
package com.android.xtil;

import android.text.InputFilter;
import android.widget.EditText;

public class EditTextHelper {
    public static void limitLength(EditText e, int max) {
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }
}

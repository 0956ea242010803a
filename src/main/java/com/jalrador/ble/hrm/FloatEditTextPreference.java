/*
 * Stores an edit-text preference as a float instead of a string, while the dialog still edits it
 * as text.
 */
package com.jalrador.ble.hrm;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class FloatEditTextPreference  extends EditTextPreference {

    public FloatEditTextPreference(Context context) {
        super(context);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Shows "-1.0" when nothing is stored.
        return String.valueOf(getPersistedFloat(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Float.valueOf throws NumberFormatException for text that is not a number.
        return super.persistFloat(Float.valueOf(value));
    }

}

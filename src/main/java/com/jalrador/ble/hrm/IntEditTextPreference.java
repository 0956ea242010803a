/*
 * Stores an edit-text preference as an int instead of a string, while the dialog still edits it as
 * text.
 */
package com.jalrador.ble.hrm;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Shows "-1" when nothing is stored.
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Integer.valueOf throws NumberFormatException for text such as "70.5".
        return persistInt(Integer.valueOf(value));
    }

}

/*
 * Filters edits in the recipients field against its last segment, the text after the last comma.
 * When the cursor is at or before that point, new input is dropped and the cursor jumps to the
 * end. Edits inside the last segment pass unchanged.
 */
package com.lordetra.android.yakchat.listners;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.MultiAutoCompleteTextView;

public class ContactsAutocomplateInputFilter implements InputFilter {
    private MultiAutoCompleteTextView contactAutoComplete;

    public ContactsAutocomplateInputFilter(MultiAutoCompleteTextView contactAutoComplete) {
        this.contactAutoComplete = contactAutoComplete;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String s = contactAutoComplete.getText().toString();
        int startPos = 0;
        int endPos = 0;
        if (s.lastIndexOf(',') == -1) {
            startPos = s.length() - 1;
        } else {
            startPos = s.lastIndexOf(',');
        }

        endPos = s.length() - 1;
        int curPos = contactAutoComplete.getSelectionStart();

        // Changes that both start and end at offset 0 skip this check entirely.
        if ((endPos < startPos || curPos < startPos || endPos < curPos) && (dstart != 0 || dend != 0)) {
            if (startPos >= curPos && !source.equals("")) {
                contactAutoComplete.setSelection(endPos + 1);
                return "";
            }

            if (startPos >= curPos && source.equals("") && start == 0 && end == 0) {
                return "";
            }

            // Returning null keeps the change as typed, the same as returning source.
            return null;
        }

        return source;
    }

}

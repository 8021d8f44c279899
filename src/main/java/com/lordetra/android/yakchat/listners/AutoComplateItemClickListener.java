/*
 * Adds the picked suggestion's row id to the adapter's list of contacts to send, then cuts the
 * typed text back to its last comma and appends a fresh ", " separator, with the cursor placed
 * after it.
 */
package com.lordetra.android.yakchat.listners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.lordetra.android.yakchat.adapter.MultiAutoCompleteAdapter;

public class AutoComplateItemClickListener implements AdapterView.OnItemClickListener {

    private MultiAutoCompleteAdapter adapter;
    MultiAutoCompleteTextView textView;

    public AutoComplateItemClickListener(MultiAutoCompleteAdapter adapter, MultiAutoCompleteTextView textView) {
        this.adapter = adapter;
        this.textView = textView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.addContactToSend((int) id);
        String text = textView.getText().toString();
        int startPos = 0;
        if (text.lastIndexOf(',') != -1) {
            startPos = text.lastIndexOf(',');
        }

        // For example, "Ann, Jo" has its last comma at 3, so it becomes "Ann, " with the cursor at
        // 5; with no comma the text becomes ", ".
        textView.setText(text.substring(0, startPos) + ", ");
        textView.setSelection(startPos + ", ".length());
    }
}

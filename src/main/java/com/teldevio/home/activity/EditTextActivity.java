/*
 * Shows an editor filled with the caller's text, with the cursor after it, and returns the trimmed
 * text when Save in the title bar is tapped.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;

/**
 * Edits a name. The caller's text comes in intent_key_common_message; Save returns the edited
 * text with result code 1 in intent_key_request_data. Back returns nothing.
 */
public class EditTextActivity extends BaseActivity {

    EditText edittext_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edittext);
        setTitle(getString(R.string.commonName));
        bindExit();

        edittext_content = (EditText) findViewById(R.id.edittext_content);
        String text = getIntent().getStringExtra(getString(R.string.intent_key_common_message));
        if (text != null) {
            edittext_content.setText(text);
            // Puts the cursor at the end of the filled text; without the extra, the field starts
            // empty.
            edittext_content.setSelection(text.length());
        }

        setRightText(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text is trimmed, so "  Garden " returns "Garden"; an empty field returns an
                // empty string, not null.
                intent.putExtra(getString(R.string.intent_key_request_data), edittext_content.getText().toString().trim());
                // Code 1 is not RESULT_OK, which is -1, so callers must compare against 1.
                setResult(1, intent);
                finish();
                // Runs after finish to animate the exit.
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        });
    }
}

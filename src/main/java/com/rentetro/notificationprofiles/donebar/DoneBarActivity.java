package com.rentetro.notificationprofiles.donebar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rentetro.notificationprofiles.R;

/**
 * Wrapper class that provides a toolbar with a done and cancel button
 * and an optional title field.
 */

public abstract class DoneBarActivity extends AppCompatActivity {

    /**
     * Set in onCreate; null until then.
     */
    private EditText titleEditText;

    public EditText getTitleEditText() {
        return titleEditText;
    }

    // Override this method to add whatever logic needs to occur when the done button has been pressed.
    public void onSave() {
    }

    // By default, edittext is shown, but can be overriden.
    public boolean showTitleEditText() {
        // Called from onCreate during super.onCreate, so an override cannot rely on fields the
        // subclass sets after that call.
        return true;
    }


    // Override this method to handle the cancel button.
    public void onCancel() {
    }

    // Load our XML layout file in which we put the Top Bar with the Done button along
    // with the editText of where we can put a title.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Subclasses must call this. The layout must contain toolbar, actionbar_cancel,
        // actionbar_done and title_edittext, because each is used without a null check.
        super.onCreate(savedInstanceState);

        // Use the donebar layout.
        setContentView(R.layout.activity_donebar);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        View cancelButton = findViewById(R.id.actionbar_cancel);

        final Button doneButton = (Button) findViewById(R.id.actionbar_done);
        titleEditText = (EditText) findViewById(R.id.title_edittext);

        // When the done button is clicked, it either hides the keyboard or saves.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While the title is being edited, the first press only dismisses the keyboard; a
                // second press saves.
                if (titleEditText.hasFocus()) {
                    // Clear focus and hide the keyboard.
                    titleEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
                } else {
                    // Otherwise proceed with normal save logic.
                    onSave();
                }
            }
        });

        // When the user clicks the cancel button, back the user out.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // While the keyboard is being shown, change the button text to DONE. While the keyboard is
        // not being shown, the button's text should be SAVE.
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The label follows focus so that it matches what the click handler above will do.
                if (hasFocus) {
                    doneButton.setText(getString(R.string.done));
                } else {
                    doneButton.setText(getString(R.string.save));
                }
            }
        });

        // Hide the title field if a subclass asks for it.
        if(!showTitleEditText()){
            titleEditText.setVisibility(View.GONE);
        }
    }
}

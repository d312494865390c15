/*
 * Shows a full-screen warning whose text comes from the WARNING_MSG extra of the starting intent,
 * and reads it again on every resume.
 */
package com.norvolin.haccp.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvolin.android.core.activities.AbstractActivity;
import com.norvolin.haccp.R;

/**
 * SimpleWarningActivity : A simple activity to show the {@link #WARNING_MSG} extra on screen.
 */
public class SimpleWarningActivity extends AbstractActivity {

    public static final String WARNING_MSG = "WARNING_MSG";

    @BindView(R.id.label_warning_text)
    TextView labelWarningText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_warning);
        ButterKnife.bind(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no extras the label is empty. If extras exist but lack the key, getString returns
        // null.
        Bundle extras = getIntent().getExtras();
        String warningMsg = "";

        if (extras != null) {
            warningMsg = extras.getString(WARNING_MSG);
        }
        labelWarningText.setText(warningMsg);
    }
}

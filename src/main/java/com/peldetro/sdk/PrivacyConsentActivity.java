/*
 * Lays out, in code, a vertical column of the question, an Accept button and a Decline button, in
 * that order, so Accept is the layout's second child. Each button's click reports its fixed answer
 * to OpenUpSDK with the application context and then finishes the activity.
 */
package com.peldetro.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks the user whether their data may be used for ads; the answer is stored and handed on by
 * OpenUpSDK, and the screen closes.
 */
public class PrivacyConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(this);
        textView.setText("May this app use your data to show you ads that suit you?");
        layout.addView(textView);
        layout.addView(answerButton("Accept", true));
        layout.addView(answerButton("Decline", false));
        setContentView(layout);
    }

    /**
     * accepted is final so the anonymous listener can capture it; Accept passes true and Decline
     * passes false.
     */
    private Button answerButton(String label, final boolean accepted) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenUpSDK.onAccessPrivacyInfoAnswer(getApplicationContext(), accepted);
                finish();
            }
        });
        return button;
    }
}

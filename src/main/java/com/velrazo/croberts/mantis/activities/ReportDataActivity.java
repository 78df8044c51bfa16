/*
 * Prefills the e-mail field from the "last_user_email" preference. On send it stores the trimmed
 * address back, gives the address and message to the ReportData singleton and calls sendReport.
 * Both outcomes come back through ReportCallback and are moved onto the UI thread: success shows a
 * toast and closes the screen, and an error fills the status line.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.ReportData;
import com.velrazo.croberts.mantis.util.AppPreferences;

/**
 * The report form that ReportData.createIntent opens: the user's e-mail and what happened go out
 * with the app's logs through ReportData.sendReport. Sent, it closes; refused, it shows the error
 * and the mail app opens with the report.
 */
public class ReportDataActivity extends BaseActivity {
    private EditText emailInput;
    private EditText messageInput;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_data);
        setTitle(R.string.report_title);

        emailInput = findViewById(R.id.text_report_email);
        messageInput = findViewById(R.id.text_report_message);
        statusText = findViewById(R.id.text_report_status);
        // The field is empty when no address was saved yet.
        emailInput.setText(AppPreferences.getString("last_user_email", ""));

        findViewById(R.id.button_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String email = emailInput.getText().toString().trim();
        // Stored before the send, so the address is kept even when the report fails.
        AppPreferences.putString("last_user_email", email);

        ReportData report = ReportData.getInstance();
        report.setEmail(email);
        report.setMessageText(messageInput.getText().toString());
        // Clears the previous error so a stale message doesn't stay visible while a retry is under
        // way.
        statusText.setText("");
        // The callback comes on OkHttp's thread.
        report.sendReport(this, new ReportData.ReportCallback() {
            @Override
            public void onSuccess() {
                // Toasts and finish need the main thread, but the callback arrives on another one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportDataActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onError(final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen stays open, so the user can correct the fields and send
                        // again.
                        statusText.setText(errorMessage);
                    }
                });
            }
        }, true);
    }
}

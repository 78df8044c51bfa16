/*
 * Two buttons share buildReport, which creates a new ReportSender from the trimmed address and the
 * message. Send passes that sender to sendReport and shows either the sent text or the error it
 * reports; only a success sets the "has_emailed_data_before" preference. Keep calls saveLogFile
 * instead, and a null result means the file was written, so the status names the MantisxLogFiles
 * folder.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.ReportSender;

/**
 * Sends the diagnostic report (the session's shot count, settings and sensor log) with the user's
 * address and message, or keeps it as a file that is sent later.
 */
public class SendDataActivity extends BaseActivity {

    private EditText emailInput;
    private EditText messageInput;
    private TextView statusLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_send_data);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.send_data);

        emailInput = findViewById(R.id.input_email);
        messageInput = findViewById(R.id.input_message);
        statusLabel = findViewById(R.id.label_status);
        emailInput.setText(AppPreferences.getString("last_user_email", ""));

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportSender sender = buildReport();
                sender.sendReport(SendDataActivity.this, new ReportSender.ReportCallback() {
                    @Override
                    public void onSuccess() {
                        // The flag is set only after a successful send, never after a failure or a
                        // kept file.
                        AppPreferences.putBoolean("has_emailed_data_before", true);
                        showStatus(getString(R.string.report_sent));
                    }

                    @Override
                    public void onFailure(String error) {
                        showStatus(error);
                    }
                });
            }
        });

        findViewById(R.id.button_keep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportSender sender = buildReport();
                String error = sender.saveLogFile(SendDataActivity.this);
                // saveLogFile returns null on success and an error message otherwise, so null
                // picks the report_kept text with the folder name filled in.
                showStatus(error != null ? error : getString(R.string.report_kept, "MantisxLogFiles"));
            }
        });
    }

    private ReportSender buildReport() {
        // A new sender per press, so each report carries what the fields hold at that moment.
        ReportSender sender = new ReportSender();
        sender.userEmail = emailInput.getText().toString().trim();
        // Saved on both buttons, so the next visit starts with the address last used.
        AppPreferences.putString("last_user_email", sender.userEmail);
        // A newline is always added after the typed message, even when the message is empty.
        sender.message = messageInput.getText().toString() + "\n";
        sender.buildReport("");
        return sender;
    }

    /** The report callback is not assumed to arrive on the UI thread. */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(text);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; the superclass still sees the item, and its result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

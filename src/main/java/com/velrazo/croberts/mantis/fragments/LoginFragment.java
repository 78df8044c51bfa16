/*
 * Collects a username and password, checks their lengths, and signs in through Account.login;
 * every outcome goes to the callback set with setCallback, which must be set before submit is
 * pressed. When local sessions already exist, a dialog offers two paths: one deletes the current
 * user's sessions, logs out and clears courses before logging in, and the other logs in and keeps
 * them. The reset button opens a password reset page through an ACTION_VIEW intent.
 */
package com.velrazo.croberts.mantis.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Account;
import com.velrazo.croberts.mantis.heatmap.CourseManager;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.util.Logger;

public class LoginFragment extends Fragment {

    private TextView usernameField;
    private TextView passwordField;
    private String username;
    private String password;
    private String TAG = "LoginFragment";

    /**
     * Receives both validation errors from this fragment and the result of Account.login.
     */
    private Account.LoginCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_login, container, false);
        usernameField = layout.findViewById(R.id.text_username);
        passwordField = layout.findViewById(R.id.text_password1);

        Button submitButton         = layout.findViewById(R.id.button_submit);
        Button resetPasswordButton  = layout.findViewById(R.id.resetpassword);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate credentials
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                // Only the username is trimmed; the password is checked and sent exactly as typed.
                username = username.trim();
                String error = validateCredentials(username, password);

                // Validation failures are reported through the callback and the login is not
                // attempted.
                if (error != null) {
                    callback.onError(error);
                    return;
                }

                submitLogin();

            }
        });

        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo(TAG, "Reset password...");

                // Handled by whichever app takes ACTION_VIEW for the link, usually a browser.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://train.example/reset/"));

                startActivity(myIntent);
            }
        });

        return layout;
    }

    private void submitLogin() {
        // With no stored sessions there is nothing to keep or drop, so login starts at once.
        if ( Session.countSessions() == 0 ) {
            Account.login(getContext(), username, password, callback);
        }
        else {
            DialogHelper.showDialog(
                    getLayoutInflater(),
                    getContext(),
                    getString(R.string.sync_up_query),
                    null,
                    getString(R.string.abandon_sessions),
                    getString(R.string.save_to_account),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The sessions are deleted for the account that is current before
                            // logout runs; course data is cleared before the new login starts.
                            Session.deleteForUser(Account.getCurrent());
                            Account.logout();
                            CourseManager.clear();
                            Account.login(getContext(), username, password, callback);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // This path logs in with the typed credentials and leaves the stored
                            // sessions in place.
                            Account.login(getContext(), username, password, callback);
                        }
                    }
            );
        }
    }

    public void setCallback(Account.LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the first failing message or null when both pass; the username is checked first. For
     * example, a trimmed "ab" has length 2 and fails, and a five-character password fails.
     */
    public String validateCredentials(String username, String password) {
        if (username.length() < 3) {
            return getString(R.string.username_not_valid);
        }
        if (password.length() < 6) {
            return getString(R.string.password_too_short);
        }
        return null;
    }
}

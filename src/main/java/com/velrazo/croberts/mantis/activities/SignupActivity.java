/*
 * Registers itself as the LoginFragment's Account.LoginCallback, so the fragment's sign-in result
 * comes straight back to this screen. Success just closes it, returning the user to whatever
 * opened it.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.LoginFragment;
import com.velrazo.croberts.mantis.heatmap.Account;

/**
 * Hosts the sign-in form. A sign-in closes the screen; a form or server error is shown in a
 * dialog and the form stays open.
 */
public class SignupActivity extends BaseActivity implements Account.LoginCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_signup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sign_in);

        // The fragment is declared in the layout, so it exists once setContentView returns; the
        // cast and the call depend on that id holding a LoginFragment.
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_login);
        fragment.setCallback(this);
    }

    @Override
    public void onSuccess() {
        finish();
    }

    @Override
    public void onError(String error) {
        // An error can arrive after the screen has begun closing, and no dialog is attempted then.
        if (isFinishing()) {
            return;
        }
        // The dialog has an empty title, the error as its text and a single OK button.
        DialogHelper.showDialog(getLayoutInflater(), this, "", error, null, getString(R.string.okay), null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

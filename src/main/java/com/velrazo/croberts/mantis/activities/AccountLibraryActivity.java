/*
 * Builds one row per account held by AccountLibrary, marking the row equal to Account.getCurrent
 * as selected with a gray fill. The list is rebuilt from scratch whenever the screen resumes and
 * after every tap. A tap on a row selects that account and saves the library. The remove button
 * logs that account out of the library. The add button opens SignupActivity, and an account added
 * there shows up once onResume rebuilds the list on return.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Account;
import com.velrazo.croberts.mantis.heatmap.AccountLibrary;

/**
 * The accounts signed in on this device. A tap switches to an account, its remove button signs it
 * out of the library, and the add row opens the sign-in screen.
 */
public class AccountLibraryActivity extends BaseActivity {

    /**
     * The container the account rows are inflated into; it is emptied and refilled on every
     * refresh.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_account_library);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.accounts);

        list = findViewById(R.id.list_accounts);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountLibraryActivity.this, SignupActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here, rather than only in onCreate, picks up an account added on the sign-in
        // screen when the user comes back to this one.
        refresh();
    }

    private void refresh() {
        // Each refresh adds one row per account, so without clearing first the rows would pile up.
        list.removeAllViews();
        final AccountLibrary library = AccountLibrary.getInstance();
        Account current = Account.getCurrent();

        for (final Account account : library.getAccounts()) {
            // Inflated with attachToRoot false so the row gets the list's layout params but is
            // attached only by the addView at the end of the loop.
            View row = LayoutInflater.from(this).inflate(R.layout.item_account, list, false);
            TextView name = row.findViewById(R.id.label_name);
            name.setText(account.getName());
            boolean selected = account.equals(current);
            row.setSelected(selected);
            // Unselected rows get background resource 0, which means no background.
            row.setBackgroundResource(selected ? R.drawable.fill_cellgray : 0);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    library.selectAccount(account);
                    library.saveAccounts();
                    // The whole list is redrawn so the gray fill moves to the row just selected.
                    refresh();
                }
            });
            row.findViewById(R.id.button_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    library.logout(account);
                    refresh();
                }
            });
            list.addView(row);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, but the call still falls through to the superclass and
        // returns its result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

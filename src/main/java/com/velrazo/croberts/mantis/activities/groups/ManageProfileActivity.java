/*
 * Shows the current account's name and, if it has one, its photo through the shared image loader.
 * The logout button signs the account out with Account.logout and closes the screen. getCurrent's
 * result is dereferenced without a check, so the screen needs a signed-in account.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.activities.BaseActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Account;

/** The signed-in account's profile: its name and photo, and signing out. */
public class ManageProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_manage_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.manage_profile);

        Account account = Account.getCurrent();
        ((TextView) findViewById(R.id.user_name)).setText(account.getName());
        // With no photo the picture view keeps whatever image the layout gives it.
        if (account.hasPhoto()) {
            // Relies on the image loader having been initialised, which MainActivity does at
            // start-up.
            ImageLoader.getInstance().displayImage(account.getPhotoUrl(), (ImageView) findViewById(R.id.user_picture));
        }

        findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out before finishing, so the screen returned to sees the account already
                // gone.
                Account.logout();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; the item still goes on to the superclass, whose result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lists the shooters known to SubuserManager as tappable rows and redraws the whole list after
 * every change. The account holder's row comes from Subuser.getDefault and counts as selected when
 * the manager has no current subuser. Each added shooter counts as selected when its guid matches
 * the current one's. Adding a name creates the shooter and makes it current at once, so it appears
 * selected as soon as the list redraws.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;

/**
 * The shooters of this device: the account holder first, then the added ones. A tap selects the
 * shooter new sessions are stored under; the field at the bottom adds one.
 */
public class AddSubusersActivity extends BaseActivity {

    private LinearLayout list;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_subusers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.shooter);

        list = findViewById(R.id.list_subusers);
        nameInput = findViewById(R.id.input_name);

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // An empty name adds nobody.
                if (name.isEmpty()) {
                    return;
                }
                SubuserManager manager = SubuserManager.getInstance();
                // addSubuser's result is passed straight to setCurrentSubuser, so the new shooter
                // is selected without a further tap.
                manager.setCurrentSubuser(manager.addSubuser(name));
                // Clearing the field lets the next name be typed fresh and avoids adding the same
                // name twice by accident.
                nameInput.setText("");
                refresh();
            }
        });
        // Filled once here. Later changes all happen on this screen, and each one redraws the list
        // itself.
        refresh();
    }

    private void refresh() {
        // Every refresh inflates a row for each shooter, so the old rows must go first.
        list.removeAllViews();
        SubuserManager manager = SubuserManager.getInstance();
        Subuser current = manager.getCurrentSubuser();

        // The default row is selected exactly when getCurrentSubuser returns null, so null stands
        // for the account holder.
        addRow(Subuser.getDefault(), current == null);
        for (Subuser subuser : manager.getSubusers()) {
            // The null check comes first so nothing is dereferenced while the default is current.
            // Matching by guid finds the current shooter even when the manager hands back a
            // different instance.
            addRow(subuser, current != null && subuser.guid.equals(current.guid));
        }
    }

    private void addRow(final Subuser subuser, boolean selected) {
        TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.item_pick_subuser, list, false);
        row.setText(subuser.getDisplayName());
        row.setSelected(selected);
        row.setBackgroundResource(selected ? R.drawable.fill_cellgray : 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the tap the list is redrawn, so the gray fill moves to this row.
                SubuserManager.getInstance().setCurrentSubuser(subuser);
                refresh();
            }
        });
        list.addView(row);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.velrazo.croberts.mantis.archery.R;

/** Shows how to mount, connect and shoot with the sensor. Opened from the Settings tab. */
public class InstructionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_instructions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.instructions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

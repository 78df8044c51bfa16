/*
 * Finds the AlgorithmInfo whose code equals the "alg_code" extra and fills one text view with its
 * fields through the algorithm_options_text format string. The screen title becomes the
 * algorithm's code. An absent or unknown code closes the screen at once.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.archery.R;

/**
 * Shows the tuning of the algorithm whose code comes in the extra "alg_code", of the packet type
 * saved under "packet_type_options_selection".
 */
public class AlgorithmOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_algorithm_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String code = getIntent().getStringExtra("alg_code");
        AlgorithmInfo info = null;
        for (AlgorithmInfo a : AlgorithmInfo.getAll()) {
            // There is no break, so if two entries share a code the last one in getAll wins.
            if (a.code.equals(code)) info = a;
        }
        // A missing extra gives a null code, which matches no entry because equals(null) is false,
        // so it ends up here too.
        if (info == null) {
            finish();
            return;
        }
        setTitle(info.code);
        ((TextView) findViewById(R.id.options)).setText(getString(R.string.algorithm_options_text, info.type,
                info.mode, info.minScore, info.detectionDelay, info.spikeThreshold, info.frameCount, info.params));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

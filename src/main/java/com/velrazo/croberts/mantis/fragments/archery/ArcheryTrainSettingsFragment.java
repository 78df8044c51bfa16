package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

/**
 * The settings a training session is recorded with: bow type, hand, and mount direction and
 * position. In troubleshooter mode it also starts recording, so the host can count the arrows
 * while the user checks the mount; the Settings tab ends that session on return.
 */
public class ArcheryTrainSettingsFragment extends Fragment {

    public boolean troubleShooterMode;

    private TextView settingsLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_train_settings, container, false);
        settingsLabel = view.findViewById(R.id.label_settings);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppSettings settings = AppSettings.getInstance();
        String bow = getString(settings.getGunType() == 4 ? R.string.recurve : R.string.compound);
        String hand = getString(settings.isRightHanded() ? R.string.right : R.string.left);
        String direction = getString(settings.isMountBackwards() ? R.string.backward : R.string.forward);
        String position;
        if (settings.isMountBottom()) {
            position = getString(R.string.bottom);
        } else if (settings.isMountTop()) {
            position = getString(R.string.top);
        } else if (settings.isMountLeft()) {
            position = getString(R.string.left);
        } else {
            position = getString(R.string.right);
        }
        settingsLabel.setText(getString(R.string.train_settings_summary, bow, hand, direction, position));

        if (troubleShooterMode) {
            DataController.getInstance().startRecording();
        }
    }
}

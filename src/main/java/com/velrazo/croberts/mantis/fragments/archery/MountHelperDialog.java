package com.velrazo.croberts.mantis.fragments.archery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.DisplayUtil;

/**
 * Tells the archer whether the sensor sits right on the bow. The live page passes the averaged
 * tilt (pitch) and rotation (yaw, the averaged roll) and the dialog names the one that is out of
 * range. The troubleshooter passes no readings, so there it only shows how to mount the sensor.
 */
public class MountHelperDialog extends DialogFragment {
    // the same limits the live page turns its mount button red at
    static final float MAX_PITCH = 50;
    static final float MAX_YAW = 60;

    public float pitch;
    public float yaw;
    public boolean troubleShooterMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_mount_helper, container, false);

        TextView pitchLabel = view.findViewById(R.id.label_mount_pitch);
        TextView rollLabel = view.findViewById(R.id.label_mount_roll);
        TextView message = view.findViewById(R.id.label_mount_message);

        if (troubleShooterMode) {
            pitchLabel.setVisibility(View.GONE);
            rollLabel.setVisibility(View.GONE);
            message.setText(R.string.mount_help_steps);
        } else {
            boolean pitchWrong = Math.abs(pitch) > MAX_PITCH;
            boolean yawWrong = !(yaw >= -MAX_YAW && yaw <= MAX_YAW);

            pitchLabel.setText(getString(R.string.mount_help_pitch, DisplayUtil.decimalFormat.format(pitch)));
            pitchLabel.setTextColor(getResources().getColor(pitchWrong ? R.color.mount_wrong : R.color.mount_ok));
            rollLabel.setText(getString(R.string.mount_help_roll, DisplayUtil.decimalFormat.format(yaw)));
            rollLabel.setTextColor(getResources().getColor(yawWrong ? R.color.mount_wrong : R.color.mount_ok));

            StringBuilder text = new StringBuilder();
            if (pitchWrong) {
                text.append(getString(R.string.mount_help_pitch_wrong));
            }
            if (yawWrong) {
                if (text.length() > 0) text.append("\n\n");
                text.append(getString(R.string.mount_help_roll_wrong));
            }
            if (text.length() == 0) {
                text.append(getString(R.string.mount_help_ok));
            }
            message.setText(text);
        }

        view.findViewById(R.id.button_mount_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}

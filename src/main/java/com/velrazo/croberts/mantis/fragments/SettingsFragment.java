/*
 * Shows and edits the archer's sensor, bow, target, account and sync settings on one screen.
 * onCreate builds four segmented selectors. Each selector's listener writes the chosen option to
 * the AppSettings singleton and then re-reads the stored value to mark the selection. onCreateView
 * routes all its clickable views to the single onClick switch and attaches the selectors to grid
 * lists. onResume registers the fragment as the static Account.uiListener, ends a troubleshooting
 * session that is still flagged, and refreshes every status label, while onPause unregisters it.
 * Sync results come back through Account callbacks, which post label updates onto the UI thread
 * only while an activity is attached.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.AccountLibraryActivity;
import com.velrazo.croberts.mantis.activities.AddSubusersActivity;
import com.velrazo.croberts.mantis.activities.AdvancedSettingsActivity;
import com.velrazo.croberts.mantis.activities.ArcheryEditTargetActivity;
import com.velrazo.croberts.mantis.activities.ArcherySelectArsenalActivity;
import com.velrazo.croberts.mantis.activities.ArcheryTroubleShooterActivity;
import com.velrazo.croberts.mantis.activities.InstructionsActivity;
import com.velrazo.croberts.mantis.activities.SendDataActivity;
import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.groups.ManageProfileActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryTargetPreview;
import com.velrazo.croberts.mantis.heatmap.Account;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.adapter.SegmentedSelector;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DataSharing;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.IdGenerator;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ReportSender;
import com.velrazo.croberts.mantis.util.ViewThemeUtils;

/**
 * Implementing View.OnClickListener lets one switch in onClick serve every button. Implementing
 * Account.UiListener lets sync completion reach the fragment between onResume and onPause.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, Account.UiListener {

    private TextView userName;
    private View accountOptions, logoutOption;
    private ImageView changeAccountsButton;
    private ImageView userPicture;

    private ImageView bluetoothIcon;
    private TextView bluetoothText;
    private TextView appVersionText;
    private TextView serialNumberText;
    /**
     * Counts taps on the version label. Only the tenth tap acts: it toggles data sharing and puts
     * the count back to 0. Because the count is a field and only that branch resets it, taps add
     * up across pauses as long as this fragment instance lives.
     */
    private int tapCount;

    private TextView subuserLabel, bowSetupText;
    private View sendDataView;

    private TextView distanceLabel;
    private TextView targetLabel;
    private ArcheryTargetPreview targetPreview;

    private RecyclerView handSettings, directionSettings, positionSettings, gunSettings;
    /**
     * The selectors are created in onCreate, not onCreateView, so they outlive view recreation.
     * The update methods only change their selected index, and onCreateView attaches them to
     * freshly inflated lists.
     */
    private SegmentedSelector handAdapter, directionAdapter, positionAdapter, bowAdapter;
    private View subuserButton;
    private TextView batteryLabel;
    private TextView syncText;
    private ImageView syncIcon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One column and two rows. Index 0 is recurve and index 1 is compound, and refreshBowSetup
        // maps the stored type back to these indices.
        bowAdapter = new SegmentedSelector();
        bowAdapter.setColumns(1);
        bowAdapter.setRows(2);
        bowAdapter.setSegmentListener(new SegmentedSelector.SegmentListener() {
            @Override
            public void onSelected(int index) {
                // 4 = recurve, 5 = compound
                int type;
                if (index == 0) {
                    type = 4;
                } else {
                    type = 5;
                }
                // The type is stored first and refreshBowSetup then derives the highlighted
                // segment from the stored value. For example, tapping index 1 stores 5, and
                // because 5 is not 4, refreshBowSetup selects index 1 again and also refreshes the
                // bow setup label.
                AppSettings.getInstance().setGunType(type);
                refreshBowSetup();
            }

            @Override
            public Drawable getIcon(int segmentIndex) {
                // Icons and labels use the same index order as onSelected, so segment 0 must stay
                // recurve in all three methods.
                if (segmentIndex == 0) {
                    return ContextCompat.getDrawable(SettingsFragment.this.getContext(), R.drawable.recurve);
                } else {
                    return ContextCompat.getDrawable(SettingsFragment.this.getContext(), R.drawable.compound);
                }
            }

            @Override
            public String getLabel(int segmentIndex) {
                if (segmentIndex == 0) {
                    return getString(R.string.recurve);
                } else {
                    return getString(R.string.compound);
                }
            }

            // Hands the selector the fragment's context, which it needs for the icon and label
            // resources above.
            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }
        });

        handAdapter = new SegmentedSelector();
        handAdapter.setColumns(1);
        handAdapter.setRows(2);
        handAdapter.setSegmentListener(new SegmentedSelector.SegmentListener() {
            @Override
            public void onSelected(int index) {
                boolean isRightHanded;
                // Index 0 means left-handed and any other index means right-handed. updateHand
                // maps the stored flag back with the same order.
                if (index == 0) {
                    isRightHanded = false;
                } else {
                    isRightHanded = true;
                }
                AppSettings.getInstance().setRightHanded(isRightHanded);
                updateHand();
            }

            @Override
            public Drawable getIcon(int segmentIndex) {
                if (segmentIndex == 0) {
                    return ContextCompat.getDrawable(SettingsFragment.this.getContext(), R.drawable.hand_left_1);
                } else {
                    return ContextCompat.getDrawable(SettingsFragment.this.getContext(), R.drawable.hand_right_1);
                }
            }

            @Override
            public String getLabel(int segmentIndex) {
                if (segmentIndex == 0) {
                    return getString(R.string.left);
                } else {
                    return getString(R.string.right);
                }
            }

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }
        });

        directionAdapter = new SegmentedSelector();
        directionAdapter.setColumns(4);
        directionAdapter.setRows(2);

        directionAdapter.setSegmentListener(new SegmentedSelector.SegmentListener() {
            @Override
            public void onSelected(int index) {
                boolean isFacedOut;
                if (index == 0) {
                    // Index 0 is forward, so the mount-backwards flag is false. Any other index
                    // stores true.
                    isFacedOut = false;
                } else {
                    isFacedOut = true;
                }
                AppSettings.getInstance().setMountBackwards(isFacedOut);
                updateDirection();
            }

            @Override
            public Drawable getIcon(int segmentIndex) {
                // Returning null gives text-only segments. The same holds for the position
                // selector.
                return null;
            }

            @Override
            public String getLabel(int segmentIndex) {
                if (segmentIndex == 0) {
                    // toUpperCase without an argument uses the device's default locale for the
                    // case change.
                    return getString(R.string.forward).toUpperCase();
                } else {
                    return getString(R.string.backward).toUpperCase();
                }
            }

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }
        });

        positionAdapter = new SegmentedSelector();
        positionAdapter.setRows(4);
        positionAdapter.setColumns(4);

        positionAdapter.setSegmentListener(new SegmentedSelector.SegmentListener() {
            @Override
            public void onSelected(int index) {
                // Maps the index to a mount constant: 0 is bottom, 1 top, 2 left, and any other
                // index right. updatePosition inverts this by testing bottom, top and left in the
                // same order.
                int type;
                if (index == 0) {
                    type = AppConstants.MOUNT_BOTTOM;
                } else if (index == 1) {
                    type = AppConstants.MOUNT_TOP;
                } else if (index == 2) {
                    type = AppConstants.MOUNT_LEFT;
                } else {
                    type = AppConstants.MOUNT_RIGHT;
                }
                AppSettings.getInstance().setMountLocation(type);
                updatePosition();
            }

            @Override
            public Drawable getIcon(int segmentIndex) {
                return null;
            }

            @Override
            public String getLabel(int segmentIndex) {
                if (segmentIndex == 0) {
                    return getString(R.string.bottom).toUpperCase();
                } else if (segmentIndex == 1) {
                    return getString(R.string.top).toUpperCase();
                } else if (segmentIndex == 2) {
                    return getString(R.string.left).toUpperCase();
                } else {
                    return getString(R.string.right).toUpperCase();
                }
            }

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        bowSetupText = view.findViewById(R.id.button_bow_setup);
        distanceLabel = view.findViewById(R.id.label_distance);
        targetLabel = view.findViewById(R.id.label_target);
        targetPreview = view.findViewById(R.id.view_target);

        handSettings = view.findViewById(R.id.hand_settings);
        directionSettings = view.findViewById(R.id.direction_settings);
        positionSettings = view.findViewById(R.id.position_settings);
        gunSettings = view.findViewById(R.id.gun_settings);

        userPicture = view.findViewById(R.id.user_picture);

        subuserLabel = view.findViewById(R.id.label_subuser);
        subuserButton = view.findViewById(R.id.button_subuser);

        bluetoothIcon = view.findViewById(R.id.bluetooth_icon);
        bluetoothText = view.findViewById(R.id.bluetooth_text);
        final View bluetoothButton = view.findViewById(R.id.button_bluetooth);

        syncIcon = view.findViewById(R.id.sync_icon);
        syncText = view.findViewById(R.id.sync_text);
        final View syncButton = view.findViewById(R.id.button_sync);

        userName = view.findViewById(R.id.user_name);
        accountOptions = view.findViewById(R.id.account_options);
        changeAccountsButton = view.findViewById(R.id.button_change_accounts);
        logoutOption = view.findViewById(R.id.option_logout);

        appVersionText = view.findViewById(R.id.text_appVersion);
        serialNumberText = view.findViewById(R.id.text_serialNumber);
        batteryLabel = view.findViewById(R.id.label_battery);

        // The version label is clickable only to feed the hidden ten-tap counter in onClick.
        appVersionText.setOnClickListener(this);

        sendDataView = view.findViewById(R.id.view_send_data);


        subuserButton.setOnClickListener(this);
        sendDataView.setOnClickListener(this);

        view.findViewById(R.id.button_help_subuser).setOnClickListener(this);
        view.findViewById(R.id.button_target).setOnClickListener(this);

        view.findViewById(R.id.manage_profile).setOnClickListener(this);

        view.findViewById(R.id.button_troubleshooting).setOnClickListener(this);
        view.findViewById(R.id.button_feedback).setOnClickListener(this);

        view.findViewById(R.id.button_direction_explain).setOnClickListener(this);
        view.findViewById(R.id.button_position_explain).setOnClickListener(this);
        view.findViewById(R.id.button_hand_explain).setOnClickListener(this);
        view.findViewById(R.id.button_advanced).setOnClickListener(this);
        view.findViewById(R.id.button_setup_explain).setOnClickListener(this);

        final View instructions = view.findViewById(R.id.button_instructions);

        bowSetupText.setOnClickListener(this);
        instructions.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        view.findViewById(R.id.button_login).setOnClickListener(this);
        changeAccountsButton.setOnClickListener(this);

        // Selections are set from stored settings before the adapters are attached, so the
        // adapters already hold the stored choices when the lists first bind them.
        updateHand();
        updateDirection();
        updatePosition();

        // The span counts are 2 for hand, direction and bow, and 4 for position, which places the
        // four mount positions side by side in one row.
        handSettings.setLayoutManager(new GridLayoutManager(getContext(), 2));
        directionSettings.setLayoutManager(new GridLayoutManager(getContext(), 2));
        positionSettings.setLayoutManager(new GridLayoutManager(getContext(), 4));
        gunSettings.setLayoutManager(new GridLayoutManager(getContext(), 2));

        handSettings.setAdapter(handAdapter);
        directionSettings.setAdapter(directionAdapter);
        positionSettings.setAdapter(positionAdapter);
        gunSettings.setAdapter(bowAdapter);

        // Only under the light theme does this step swap in the light profile picture and tint the
        // info, troubleshoot and feedback icons with the theme color. Otherwise the layout's own
        // drawables stay.
        if (AppSettings.getInstance().isLightTheme()) {
            //replace all icons with themed versions
            int themeColor = ViewThemeUtils.getThemeColor();

            updateUserPicture();

            ImageView icon = view.findViewById(R.id.info_icon);
            ViewThemeUtils.setTint(icon, themeColor);

            icon = view.findViewById(R.id.troubleshoot_icon);
            ViewThemeUtils.setTint(icon, themeColor);

            icon = view.findViewById(R.id.feedback_icon);
            ViewThemeUtils.setTint(icon, themeColor);
        }

        return view;
    }

    /**
     * Shows a dialog that asks for an e-mail address and enables sending data.
     */
    private void showSendDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.view_troubleshoot_email, null);
        final EditText emailInput = dialogLayout.findViewById(R.id.input_email);
        final TextView infoLabel = dialogLayout.findViewById(R.id.label_info);

        // The email field is prefilled with the address saved by the last confirmation, or left
        // empty the first time.
        emailInput.setText(AppPreferences.getString("last_user_email", ""));

        String info = getString(R.string.send_data_enabled);
        infoLabel.setText(info);

        builder.setView(dialogLayout);

        // The dialog has its own send and cancel buttons in the custom layout, not builder
        // buttons. So the shown dialog is kept here to let those buttons close it with cancel.
        final DialogInterface dialog = builder.show();

        View view = dialogLayout.findViewById(R.id.button_send);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming shows the send-data row, turns sharing on, stores it as enabled so
                // ten more taps turn it off, and remembers the address for next time.
                sendDataView.setVisibility(View.VISIBLE);
                // The in-memory flag affects the running app at once. The stored preference is
                // what onResume and the ten-tap toggle read later.
                DataSharing.enabled = true;
                AppPreferences.putBoolean("SEND_DATA_ENABLED", true);

                AppPreferences.putString("last_user_email", emailInput.getText().toString());
                dialog.cancel();
            }
        });

        view = dialogLayout.findViewById(R.id.button_cancel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    //disconnect the sensor if it is connected
    private void disconnectBluetooth() {
        // Nothing happens when no sensor is connected. After a disconnect, passing true grays the
        // row without asking the regulator again, so the label cannot reflect a connected state
        // that is still winding down.
        BluetoothRegulator bt = BluetoothRegulator.getInstance();
        if (bt.isConnected()) {
            bt.disconnect();
            updateBluetoothState(true);
        }
    }

    private void openAddSubusers() {
        // Both open methods launch their screen through the host; they assume the fragment is
        // attached when a button is clicked.
        Intent intent = new Intent(getActivity(), AddSubusersActivity.class);
        getActivity().startActivity(intent);
    }

    private void openSignup() {
        Intent intent = new Intent(getContext(), SignupActivity.class);
        getContext().startActivity(intent);
    }

    private void openBowSetup() {
        final Intent intent = new Intent(getActivity(), ArcherySelectArsenalActivity.class);
        startActivity(intent);
    }

    private void openAccountLibrary() {
        final Intent intent = new Intent(getActivity(), AccountLibraryActivity.class);
        startActivity(intent);
    }

    private void sendFeedback() {
        // The email body begins with blank lines for the user's text, followed by a separator and
        // the AppSettings string dump, so settings arrive with every report.
        String feedback = "\n\n\n*********************" + AppSettings.getInstance().toString();

        // The message/rfc822 type steers the chooser toward email apps.
        Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("message/rfc822").setText(feedback).getIntent();

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@sensorapp.example"});

        // The subject carries the account name. With no account or no name, it uses "!" followed
        // by 10 characters from IdGenerator.randomString. This local variable shadows the userName
        // field.
        String userName;
        Account account = Account.getCurrent();
        if (account != null && account.getName() != null) {
            userName = account.getName();
        } else {
            userName = "!" + IdGenerator.randomString(10);
        }

        String message = "Android App Feedback - " + userName;
        intent.putExtra(Intent.EXTRA_SUBJECT, message);

        getActivity().startActivity(Intent.createChooser(intent, "Send email to feedback@sensorapp.example"));
    }

    private void updateBattery() {
        BluetoothRegulator bt = BluetoothRegulator.getInstance();
        // A negative batteryPercent means no reading, and the label is hidden. Any value of zero
        // or more is formatted into the estimated_battery string; a reading of 80, for example,
        // fills in 80.
        int batt = bt.batteryPercent;

        Logger.log("SettingsFragment", "batt: " + batt);

        if (batt < 0) {
            batteryLabel.setVisibility(View.GONE);
        } else {
            batteryLabel.setVisibility(View.VISIBLE);

            String label = getString(R.string.estimated_battery);
            label = String.format(label, batt);
            batteryLabel.setText(label);
        }
    }

    /**
     * Passing true forces the gray disconnected look. Passing false defers to the regulator's live
     * connection state: gray when not connected, theme color when connected.
     */
    private void updateBluetoothState(boolean disconnected) {
        if (disconnected || !BluetoothRegulator.getInstance().isConnected()) {
            bluetoothText.setTextColor(getResources().getColor(R.color.gray));
            bluetoothIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            bluetoothText.setTextColor(ViewThemeUtils.getThemeColor());
            bluetoothIcon.setColorFilter(ViewThemeUtils.getThemeColor(),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    private void refreshBowSetup() {
        int gunType = AppSettings.getInstance().getGunType();

        // Only type 4 selects the recurve segment. Every other stored type, including unset or
        // unknown values, shows as compound.
        if (gunType == 4) {
            Logger.log("SettingsFragment", gunType + " is recurve");
            bowAdapter.setSelectedIndex(0);
        } else {
            Logger.log("SettingsFragment", gunType + " is compound");
            bowAdapter.setSelectedIndex(1);
        }
        bowAdapter.refresh();

        // The button text names the currently selected bow. With none selected, it becomes the
        // add-setup prompt.
        Bow bow = ArcherySettings.getInstance().getSelectedSetup();
        if (bow != null) {
            bowSetupText.setText(bow.getDisplayName(getContext(), false));
        } else {
            bowSetupText.setText(R.string.add_setup);
        }
    }

    /**
     * Picks the default profile drawable to match the theme. It is used when no account photo is
     * shown.
     */
    private void updateUserPicture() {
        if (AppSettings.getInstance().isLightTheme()) {
            userPicture.setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.profile_light));
        } else {
            userPicture.setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.profile));
        }
    }

    private void updateDirection() {
        boolean isFaceOut = AppSettings.getInstance().isMountBackwards();
        if (isFaceOut) {
            directionAdapter.setSelectedIndex(1);
        } else {
            directionAdapter.setSelectedIndex(0);
        }
    }

    /**
     * A guest sees the sign-in options and no logout. A signed-in account sees logout, its name,
     * and either its photo loaded by URL through ImageLoader or the default picture. The
     * change-accounts button is shown in both cases.
     */
    private void updateAccountInfo() {
        Account account = Account.getCurrent();
        if (account.isGuest()) {
            accountOptions.setVisibility(View.VISIBLE);
            logoutOption.setVisibility(View.GONE);
        } else {
            accountOptions.setVisibility(View.GONE);
            logoutOption.setVisibility(View.VISIBLE);

            userName.setText(account.getName());

            if (account.hasPhoto()) {
                //get photo
                ImageLoader.getInstance().displayImage(account.getPhotoUrl(), userPicture);
            } else {
                updateUserPicture();
            }
        }
        changeAccountsButton.setVisibility(View.VISIBLE);
    }

    private void updatePosition() {
        if (AppSettings.getInstance().isMountBottom()) {
            positionAdapter.setSelectedIndex(0);
        } else if (AppSettings.getInstance().isMountTop()) {
            positionAdapter.setSelectedIndex(1);
        } else if (AppSettings.getInstance().isMountLeft()) {
            positionAdapter.setSelectedIndex(2);
        } else {
            // Reached when none of bottom, top or left is set, so any other mount location shows
            // as right.
            positionAdapter.setSelectedIndex(3);
        }
    }

    private void updateHand() {
        boolean isRightHanded = AppSettings.getInstance().isRightHanded();
        if (isRightHanded) {
            handAdapter.setSelectedIndex(1);
        } else {
            handAdapter.setSelectedIndex(0);
        }
    }

    private void updateSubuser() {
        Subuser user = SubuserManager.getInstance().getCurrentSubuser();

        // With no current subuser, the default subuser's name is shown, so the label always has a
        // name to format into settings_subuser.
        if (user == null) {
            user = Subuser.getDefault();
        }

        String name = getString(R.string.settings_subuser, user.getName());
        subuserLabel.setText(name);
        Logger.log("SettingsFragment", "subuser: " + name);
    }

    private void updateSyncState() {
        //check if already syncing
        boolean disabled = true;

        Account account = Account.getCurrent();
        if (account != null) {
            disabled = Account.getCurrent().isSyncing();

            if (disabled) {
                updateAccountInfo();
            }
        }

        if (disabled) {
            // While disabled, only the colors change and the text stays as it was. The sync prompt
            // text is set only in the enabled branch.
            syncText.setTextColor(getResources().getColor(R.color.gray));
            syncIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            syncText.setTextColor(ViewThemeUtils.getThemeColor());
            syncText.setText(R.string.sync_account_data);

            syncIcon.setColorFilter(ViewThemeUtils.getThemeColor(),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    private void updateTargetInfo() {
        // change target preview
        TargetFace currentTarget = ArcherySettings.getInstance().buildTarget();

        // The size override width is cast to int, so it shows whole centimetres, for example 122.0
        // becomes "122cm". Without an override, a bracketed unknown-size string is shown.
        if (currentTarget.hasSizeOverride()) {
            targetLabel.setText((int) currentTarget.getSizeOverride().width + "cm");
        } else {
            String customSize = getString(R.string.unknown_target_size);
            targetLabel.setText("[" + customSize + "]");
        }

        // The distance label takes its number from getSpotScale and shows it only when hasMaxScore
        // is true. Otherwise it shows a bracketed unknown-distance string.
        if (currentTarget.hasMaxScore()) {
            int distance = currentTarget.getSpotScale();
            distanceLabel.setText("at " + distance + "m distance");
        } else {
            String customDistance = getString(R.string.unknown_distance);
            distanceLabel.setText("at [" + customDistance + "]");
        }

        // The preview gets the freshly built target and redraws, so edits made on the target
        // screen show on return.
        targetPreview.setTarget(currentTarget);
        targetPreview.redraw();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Account.uiListener is a static field. It is set in onResume and cleared here, and the two must
        // stay paired so sync callbacks stop reaching this fragment.
        Account.uiListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers only while resumed. This pairs with the clearing in onPause.
        Account.uiListener = this;

        // When the session is still flagged as troubleshooting on return, any recording is stopped
        // first and the session is then reset, so the troubleshooter's session does not carry
        // over.
        if (DataController.getInstance().currentSession.troubleShooting) {
            Logger.log("SettingsFragment", "END THE TROUBLESHOOTER");

            if (DataController.getInstance().recording) {
                DataController.getInstance().stopRecording();
            }

            DataController.getInstance().resetSession();
        }

        // false makes the bluetooth row ask the regulator for its live state. The calls that
        // follow refresh sync, account, bow, target, subuser and battery from current state on
        // every resume.
        updateBluetoothState(false);
        updateSyncState();
        updateAccountInfo();

        refreshBowSetup();
        updateTargetInfo();
        updateSubuser();

        updateBattery();

        String serial = AppSettings.getInstance().getSerialNumber();
        // The serial label is set only for a non-empty serial. With none, the label keeps its
        // existing text.
        if (serial != null && serial.length() > 0) {
            serialNumberText.setText("Mantis: " + serial);
        }

        appVersionText.setText("App: " + "1.3.1");

        boolean showSendData = AppPreferences.getBoolean("SEND_DATA_ENABLED", false);

        // The send-data row is shown when sharing was enabled or when reports are waiting to be
        // sent. Nothing here hides it again; only the ten-tap disable branch does.
        if (showSendData || ReportSender.hasPendingReports(getActivity())) {
            sendDataView.setVisibility(View.VISIBLE);
        }
    }

    private void showInfoDialog(String title, String info) {
        Activity activity = getActivity();

        // No dialog is shown when the fragment has no activity or the activity is finishing, since
        // there would be no live window to attach it to.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DialogHelper.showDialog(getLayoutInflater(), getContext(),
                title, info,
                null,
                getString(R.string.done), null, null);
    }

    private void syncAccount() {
        Account account = Account.getCurrent();

        // A guest only gets a sign-in toast. Otherwise pending shared data is sent first and then
        // the account sync starts with the callback below.
        if (account.isGuest()) {
            DisplayUtil.showToast(DisplayUtil.getString(R.string.please_signin));
        } else {
            DataSharing.sendPendingData();
            account.sync(new Account.AccountSyncCallback() {
                @Override
                public void onSyncError(final String message) {
                    //show a toast
                    Activity activity = getActivity();
                    // The error may arrive after the fragment has lost its activity. In that case
                    // the message is dropped instead of posted.
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), message,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                @Override
                public void onSyncSuccess() {
                    Logger.log("SettingsFragment", "Sync completed");
                    // Success goes through onSyncComplete, which moves the label update onto the
                    // UI thread and skips it when the fragment has no activity.
                    onSyncComplete();
                }
            });
        }
    }

    private void startTroubleshooter() {
        BluetoothRegulator bt = BluetoothRegulator.getInstance();

        // The troubleshooter only opens while a sensor is connected. Any active recording is
        // stopped and the session reset first. onResume resets the session again when the
        // troubleshooting flag is still set on return.
        if (bt.isConnected()) {
            if (DataController.getInstance().recording) {
                DataController.getInstance().stopRecording();
            }

            // The session is reset even when nothing was recording, so the troubleshooter always
            // starts from a fresh session.
            DataController.getInstance().resetSession();
            Intent intent = new Intent(getContext(), ArcheryTroubleShooterActivity.class);
            getContext().startActivity(intent);
        } else {
            // Without a connection, the user is told to connect first and no activity is started.
            DialogHelper.showDialog(getLayoutInflater(), getContext(),
                    "",
                    getString(R.string.troubleshoot_connect),
                    null,
                    getString(R.string.done), null, null);
        }
    }

    private void updateSyncText() {
        Account account = Account.getCurrent();

        // A guest always sees the sync prompt in gray, and no elapsed time is computed.
        if (account.isGuest()) {
            syncText.setText(R.string.sync_account_data);

            syncText.setTextColor(getResources().getColor(R.color.gray));
            syncIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray),
                    PorterDuff.Mode.MULTIPLY);
            return;
        }

        // Each unit below comes from the previous one by integer division, so every value is
        // truncated. For example, 7,500,000 ms gives 7500 seconds, then 125 minutes, then 2 hours
        // and 0 days.
        long delta = System.currentTimeMillis() - account.getLastSyncTime();

        //seconds elapsed
        int elapsed = (int) (delta / 1000);

        //minutes
        int minElapsed = elapsed / 60;

        //hours
        int hoursElapsed = minElapsed / 60;

        //days
        int daysElapsed = hoursElapsed / 24;

        // Gray is the default. The theme color is applied further down only when at least ten
        // minutes have passed. A running sync returns early, so it stays gray with the syncing
        // text.
        syncText.setTextColor(getResources().getColor(R.color.gray));
        syncIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray),
                PorterDuff.Mode.MULTIPLY);

        if (account.isSyncing()) {
            syncText.setText(R.string.syncing);
            return;
        }

        // Thresholds: under 60 seconds gives the less-than-a-minute text, 1 to 99 minutes a
        // minutes plural, then hours up to 47, then days. In the 125-minute example, minutes is
        // not below 100 but hours (2) is below 48, so it reads as 2 hours.
        if (elapsed < 60) {
            syncText.setText(R.string.last_synced_less_than_one_minute_ago);
        } else if (minElapsed < 100) {
            String label = getResources().getQuantityString(R.plurals.minutes_elapsed, minElapsed, minElapsed);
            syncText.setText(label);
        } else if (hoursElapsed < 48) {
            String label = getResources().getQuantityString(R.plurals.hours_elapsed, hoursElapsed, hoursElapsed);
            syncText.setText(label);
        } else {
            String label = getResources().getQuantityString(R.plurals.days_elapsed, daysElapsed, daysElapsed);
            syncText.setText(label);
        }

        // Ten or more minutes since the last sync turns the row to the theme color, drawing
        // attention to a sync that is due. In the 125-minute example this applies.
        if (minElapsed >= 10) {
            syncText.setTextColor(ViewThemeUtils.getThemeColor());

            syncIcon.setColorFilter(ViewThemeUtils.getThemeColor(),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id. An id with no case is ignored.
        switch (v.getId()) {
            case R.id.button_bow_setup:
                openBowSetup();
                break;
            case R.id.button_sync:
                syncAccount();
                break;
            case R.id.button_advanced:
                // intent is declared in this case and reused by later cases. A local declared in a
                // switch case is in scope for the rest of the switch.
                Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.button_direction_explain:
                showInfoDialog(getString(R.string.mount_direction),
                        getString(R.string.mountDirectionInfo));
                break;
            case R.id.button_position_explain:
                showInfoDialog(getString(R.string.mount_position),
                        getString(R.string.mountPositionInfoArchery));
                break;
            case R.id.button_hand_explain:
                showInfoDialog(getString(R.string.hand),
                        getString(R.string.handInfoArchery));
                break;
            case R.id.button_feedback:
                sendFeedback();
                break;
            case R.id.button_troubleshooting:
                startTroubleshooter();
                break;
            case R.id.manage_profile:
                intent = new Intent(getActivity(), ManageProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.button_target:
                intent = new Intent(getActivity(), ArcheryEditTargetActivity.class);
                startActivity(intent);
                break;
            case R.id.button_help_subuser:
                showInfoDialog("",
                        getString(R.string.explain_subusers));
                break;
            case R.id.button_subuser:
                openAddSubusers();
                break;
            case R.id.button_login:
                openSignup();
                break;
            case R.id.button_instructions:
                intent = new Intent(getActivity(), InstructionsActivity.class);
                startActivity(intent);
                break;
            case R.id.button_change_accounts:
                openAccountLibrary();
                break;
            case R.id.view_send_data:
                intent = new Intent(getActivity(), SendDataActivity.class);
                startActivity(intent);
                break;
            case R.id.button_setup_explain:
                showInfoDialog(getString(R.string.bow_setup), getString(R.string.explain_bow_setup));
                break;
            // The count rises on every tap and acts only when it reaches exactly 10.
            case R.id.text_appVersion:
                tapCount++;
                Logger.log("SettingsFragment", "TAP " + tapCount);

                if (tapCount == 10) {
                    tapCount = 0;

                    // The toggle reads the stored preference, not DataSharing.enabled. A stored
                    // true turns sharing off, hides the row, stores false and confirms with a
                    // dialog.
                    boolean send = AppPreferences.getBoolean("SEND_DATA_ENABLED", false);

                    if (send) {
                        sendDataView.setVisibility(View.GONE);
                        DataSharing.enabled = false;
                        AppPreferences.putBoolean("SEND_DATA_ENABLED", false);

                        DialogHelper.showDialog(getLayoutInflater(), getContext(),
                                "",
                                getString(R.string.send_data_disabled),
                                null,
                                getString(R.string.okay), null, null);
                    } else {
                        // Turning sharing on needs the email dialog's send button. Cancelling
                        // leaves sharing off, and the count has already restarted at 0.
                        showSendDataDialog();
                    }
                }
                break;
            case R.id.button_bluetooth:
                // The bluetooth row only disconnects; no connect action is reachable from here.
                disconnectBluetooth();
                break;
        }
    }

    @Override
    public void onSyncComplete() {
        // Sync completion can arrive off the UI thread or after the fragment has lost its
        // activity, also while the update waits for the UI thread. Then the label update is skipped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) updateSyncText();
            }
        });
    }
}

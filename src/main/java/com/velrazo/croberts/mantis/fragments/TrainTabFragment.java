package com.velrazo.croberts.mantis.fragments;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryTrainFragment;
import com.velrazo.croberts.mantis.fragments.screens.TrainManagerFragment;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.Session;

public class TrainTabFragment extends TrainManagerFragment {
    @Override
    protected boolean isSelectTab() {
        return tabHost.getCurrentTab() == 0;
    }

    @Override
    protected void setupTabs() {
        tabHost.addTab(tabHost.newTabSpec("train").setIndicator("train"), ArcheryTrainFragment.class, null);
    }

    @Override
    public void onDeviceReady(Session r) {
        super.onDeviceReady(r);

        // Start with drill 0
        DataController.getInstance().setSettings(Drill.find(0));
    }
}

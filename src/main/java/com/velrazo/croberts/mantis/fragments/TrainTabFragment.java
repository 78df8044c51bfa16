package com.velrazo.croberts.mantis.fragments;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryTrainFragment;
import com.velrazo.croberts.mantis.fragments.screens.TrainManagerFragment;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.util.AppConstants;

public class TrainTabFragment extends TrainManagerFragment {
    // a firearm build or gun type adds the select tab of the firearm training screens
    private boolean hasSelectTab;

    @Override
    protected boolean isSelectTab() {
        // the archery tab keeps the select tab's back steps; the firearm tab, where there is one, is tab 1
        return tabHost.getCurrentTab() == 0 || super.isSelectTab();
    }

    @Override
    protected void setupTabs() {
        tabHost.addTab(tabHost.newTabSpec("train").setIndicator("train"), ArcheryTrainFragment.class, null);
        hasSelectTab = AppConstants.supportsFirearms() || AppSettings.getDebugLog().isRifle();
        if (hasSelectTab) {
            tabHost.addTab(tabHost.newTabSpec("select").setIndicator("select"), FirearmScreensFragment.class, null);
        }
    }

    @Override
    public void onDeviceReady(Session session) {
        super.onDeviceReady(session);

        // Start with drill 0
        DataController.getInstance().setDrill(Drill.find(0));
        // the select tab, where there is one
        if (hasSelectTab) {
            tabHost.setCurrentTab(1);
        }
    }
}

/*
 * Checks that each setter on the shared settings object writes to AppPreferences, so that a new
 * DebugLog filled by loadPreferences reads the same values back, and that empty preferences load
 * as defaults. Each test first binds DataController's context, because preferences are only
 * reachable through it. tearDown then wipes both the stored preferences and the shared instance,
 * so the next test starts as on a first start.
 */
package com.velrazo.croberts.mantis.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Before
    public void setUp() {
        // Preferences are read and written through this application context, so it must be set
        // before any setter or getter below runs.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The DebugLog is a static singleton: clear what the test stored and load the empty
        // preferences back into it, as on a first start.
        DebugLog log = AppSettings.getDebugLog();
        log.setSerialNumber(null);
        AppPreferences.getPreferences().edit().clear().commit();
        log.loadPreferences();
    }

    @Test
    public void settersStoreSettingsThatAFreshLoadReadsBack() {
        DebugLog log = AppSettings.getDebugLog();
        // getDebugLog and getInstance hand back one object, so a setter called through either one
        // changes the same shared state.
        assertSame(log, AppSettings.getInstance());

        log.setGunType(1);
        log.setFireType(3);
        log.setRightHanded(false);
        log.setMountBackwards(true);
        log.setMountLocation(AppConstants.MOUNT_LEFT);
        log.setLightTheme(true);
        log.setDonnaDisabledOverride(true);
        log.setSimulatorMode(true);
        log.setSimulatorEndpoint("http://127.0.0.1:8080/");
        log.setSimulatorCode("ABC");
        log.setSerialNumber("SN-42");

        // Next start: a new instance filled from the stored preferences.
        DebugLog restarted = new DebugLog();
        // Everything asserted below comes from what loadPreferences restores, because nothing was
        // set on this new instance directly.
        restarted.loadPreferences();

        // The stored numbers read back as kinds: gun type 1 reads as a rifle and fire type 3 as
        // CO2 fire.
        assertTrue(restarted.isRifle());
        assertTrue(restarted.isCo2Fire());
        assertFalse(restarted.isRightHanded());
        assertTrue(restarted.isMountBackwards());
        assertTrue(restarted.isMountLeft());
        assertTrue(restarted.isLightTheme());
        assertTrue(restarted.isDonnaDisabled());
        assertEquals("http://127.0.0.1:8080/", restarted.getSimulatorEndpoint());
        assertEquals("ABC", restarted.getSimulatorCode());
        assertEquals("SN-42", restarted.getSerialNumber());
        // The user flag is kept, but the build has the simulator switched off.
        assertFalse(restarted.isSimulatorActive());
    }

    @Test
    public void freshLoadOfEmptyPreferencesGivesDefaultsAndShortEndpointIsDropped() {
        // With preferences emptied, loading falls back to a pistol, live fire, right-handed, a
        // bottom mount and an empty serial string rather than null.
        DebugLog restarted = new DebugLog();
        restarted.loadPreferences();
        assertTrue(restarted.isPistol());
        assertTrue(restarted.isLiveFire());
        assertTrue(restarted.isRightHanded());
        assertTrue(restarted.isMountBottom());
        assertEquals("", restarted.getSerialNumber());

        AppSettings.getDebugLog().setSimulatorEndpoint("http://x");
        assertEquals("", AppPreferences.getString("simulator_endpoint", null));
    }
}

/*
 * Robolectric tests for archery settings, Bow serialization and the BowArsenal. The arsenal builds
 * its list both from bows in the sessions table and from the LOCAL_BOWS preference. These are
 * static singletons kept between tests. setUp therefore cuts off the network, empties the sessions
 * table, reloads the arsenal and saves the gun type and target values. tearDown restores those
 * values, empties sessions, removes LOCAL_BOWS and reloads again, so no bow or setting leaks into
 * another test.
 */
package com.velrazo.croberts.mantis.archerytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.heatmap.DebugLog;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBowsTest {

    /**
     * Saved in setUp and written back in tearDown, because the tests change these singleton
     * values.
     */
    private int gunType;
    private String targetType;
    private int targetDistance;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DataController.getInstance().context = context;
        // No network: the arsenal's server call answers "no internet" at once.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The database and the settings are static singletons kept between tests.
        Database.getInstance().getWritableDatabase().delete("sessions", null, null);
        // Reloaded after the sessions are deleted, so the arsenal starts with no bow taken from a
        // session.
        BowArsenal.getInstance().reset();
        gunType = AppSettings.getDebugLog().getGunType();
        targetType = ArcherySettings.getInstance().targetType;
        targetDistance = ArcherySettings.getInstance().targetDistance;
    }

    @After
    public void tearDown() {
        ArcherySettings.getInstance().targetType = targetType;
        ArcherySettings.getInstance().targetDistance = targetDistance;
        AppSettings.getDebugLog().setGunType(gunType);
        Database.getInstance().getWritableDatabase().delete("sessions", null, null);
        AppPreferences.remove("LOCAL_BOWS");
        BowArsenal.getInstance().reset();
    }

    /**
     * Every measurement is fixed, so two bows built from the same arguments serialize alike. The
     * name is make and model joined by a space, for example "Hoyt Carbon RX".
     */
    private static Bow bow(int type, String make, String model) {
        Bow bow = new Bow();
        bow.setBowType(type);
        bow.make = make;
        bow.model = model;
        bow.name = make + " " + model;
        bow.loopLength = 2.5;
        bow.holdingWeight = 18;
        bow.peepHeight = 4.25;
        bow.draw.length = 28.5;
        bow.draw.weight = 60;
        bow.frontStabilizer.length = 30;
        bow.frontStabilizer.weight = 8;
        bow.rearLeftStabilizer.length = 12;
        bow.rearLeftStabilizer.weight = 4;
        bow.rearRightStabilizer.length = 10;
        bow.rearRightStabilizer.weight = 3;
        return bow;
    }

    /**
     * Reads the bow_id column of one session row; the removal test expects null once its bow is
     * deleted. try-with-resources closes the cursor.
     */
    private static String bowIdOfSession(long id) {
        try (Cursor c = Database.getInstance().getReadableDatabase().rawQuery(
                "SELECT bow_id FROM sessions WHERE id=?", new String[] { "" + id })) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void archerySettingsStoreTargetCantAndSelectedBowSwitchingGunType() {
        ArcherySettings settings = ArcherySettings.getInstance();
        settings.setTargetType("vegas_1_5_ring");
        settings.setTargetDistance(18);
        settings.setCantAdjust(2.5);

        // Each setter writes through to AppPreferences: the target type under TARGET_TYPE, the
        // distance under TARGET_DISTANCE.
        assertEquals("vegas_1_5_ring", AppPreferences.getString("TARGET_TYPE", null));
        assertEquals(18, AppPreferences.getInt("TARGET_DISTANCE", 0));
        assertEquals(2.5, settings.getCantAdjust(), 1e-6);
        // The type key "vegas_1_5_ring" builds a target named "WA 5 Ring".
        assertEquals("WA 5 Ring", settings.buildTarget().getName());

        // As the arsenal screen saves a bow: add it, then select it.
        Bow compound = bow(5, "Hoyt", "Carbon RX");
        BowArsenal.getInstance().addBow(compound);
        settings.setSelectedSetup(compound);
        // Selecting a bow sets the gun type to the bow's type, here 5.
        assertEquals(5, AppSettings.getDebugLog().getGunType());
        assertEquals(compound.serialize(), settings.getSelectedSetup().serialize());

        Bow recurve = bow(4, "Win", "Wiawis");
        BowArsenal.getInstance().addBow(recurve);
        settings.setSelectedSetup(recurve);
        // Selecting a type-4 bow makes the debug log report a recurve.
        assertTrue(AppSettings.getDebugLog().isRecurve());
        assertEquals(recurve.serialize(), settings.getSelectedSetup().serialize());

        // The gun type chosen with the bow is what the next start loads.
        DebugLog restarted = new DebugLog();
        // A fresh DebugLog loading the preferences reads 4, so the gun type set by the selection
        // was saved.
        restarted.loadPreferences();
        assertEquals(4, restarted.getGunType());

        settings.setSelectedSetup(null);
        assertNull(settings.getSelectedSetup());
    }

    @Test
    public void bowSurvivesSerializedAndJsonForms() throws Exception {
        Bow bow = bow(5, "Hoyt", "Carbon RX");
        // Set so the round trips can be seen to keep the metric flag.
        bow.setMetric(true);

        Bow fromString = Bow.fromSerialized(bow.serialize());
        assertEquals(bow.serialize(), fromString.serialize());
        // The key survives the serialized round trip along with the full string.
        assertEquals(bow.getKey(), fromString.getKey());

        JSONObject wrapper = new JSONObject().put("bow", bow.toJson());
        // fromBowJson takes a JSON string with the bow under a "bow" key, as this wrapper has;
        // "{}" lacks it and gives null.
        Bow fromJson = Bow.fromBowJson(wrapper.toString());
        assertEquals(bow.serialize(), fromJson.serialize());
        assertEquals("Hoyt Carbon RX", fromJson.name);
        assertTrue(fromJson.isMetric());

        // Null, a string with no separator, text that is not JSON and JSON without "bow" each give
        // null rather than a bow.
        assertNull(Bow.fromSerialized(null));
        assertNull(Bow.fromSerialized("no separator"));
        assertNull(Bow.fromBowJson("not json"));
        assertNull(Bow.fromBowJson("{}"));
    }

    @Test
    public void bowJsonWithoutSomeMeasurementsKeepsTheRestWhenWrittenBack() throws Exception {
        // Only type, make, model, draw and the metric flag are present; no stabilizers, loop or
        // peep.
        JSONObject partial = new JSONObject()
                .put("type", 4).put("make", "Win").put("model", "Wiawis")
                .put("draw", new JSONObject().put("length", 27).put("weight", 38))
                .put("is_metric", true);

        // Parsing and writing back must keep the given fields: draw 27 and 38, metric true.
        JSONObject written = Bow.fromJson(partial).toJson();

        assertTrue(written.getBoolean("is_metric"));
        assertEquals(27, written.getJSONObject("draw").getDouble("length"), 0);
        assertEquals(38, written.getJSONObject("draw").getDouble("weight"), 0);
    }

    @Test
    public void arsenalListsAddsAndRemovesBowsInPreferencesAndSessions() throws Exception {
        // A session recorded with a selected bow, as ArcherySession.initFrom fills it.
        Bow sessionBow = bow(5, "Hoyt", "Carbon RX");
        ArcherySession session = new ArcherySession();
        // The session keeps its bow twice: as the serialized id in bow_id and as JSON under "bow"
        // in its extras.
        session.bowId = sessionBow.serialize();
        session.extras.put("bow", sessionBow.toJson());
        session.timeStamp = new java.util.Date();
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        session.save(db);

        BowArsenal arsenal = BowArsenal.getInstance();
        arsenal.reset();
        // A reload picks up the one bow from the saved session and gives it sort order 1.
        assertEquals(1, arsenal.getBows().size());
        assertEquals(1, arsenal.getBows().get(0).sortOrder);
        assertEquals(1, BowArsenal.loadUniqueSetups().size());

        // Adding a local bow, then adding it again under the same key, keeps one entry.
        Bow local = bow(4, "Win", "Wiawis");
        arsenal.addBow(local);
        local.peepHeight = 5;
        // The second add uses the same key, so LOCAL_BOWS still holds one entry, and after a
        // reload that entry has peep height 5.
        arsenal.addBow(local);
        assertEquals(1, new JSONArray(AppPreferences.getString("LOCAL_BOWS", "[]")).length());
        arsenal.reset();
        ArrayList<Bow> bows = arsenal.getBows();
        // Two bows after the reload: the one from the session and the local one.
        assertEquals(2, bows.size());
        assertEquals(5, arsenal.findByMakeModel(local.getKey()).peepHeight, 0);
        // A bow already in the arsenal is not unique.
        assertFalse(arsenal.isUnique(local));

        // Removing the local bow also empties LOCAL_BOWS.
        arsenal.removeByName(local);
        assertNull(arsenal.findByName(local.serialize()));
        assertEquals(0, new JSONArray(AppPreferences.getString("LOCAL_BOWS", "[]")).length());

        arsenal.removeByName(arsenal.findByName(sessionBow.serialize()));
        assertNull(arsenal.findByName(sessionBow.serialize()));
        // Removing the session's bow clears bow_id in that session's row.
        assertNull(bowIdOfSession(session.sessionId));
        // The session kept its bow in its extras; a reload does not bring the removed bow back.
        arsenal.reset();
        assertNull(arsenal.findByName(sessionBow.serialize()));
        // Both the list and loadUniqueSetups stay empty after the reload.
        assertEquals(0, BowArsenal.loadUniqueSetups().size());
    }
}

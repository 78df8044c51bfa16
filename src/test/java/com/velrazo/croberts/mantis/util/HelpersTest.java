/*
 * Robolectric tests of several helpers: unlock codes read from AppPreferences, once-a-day limiting
 * of permission requests, id generation, Smoother averaging, ShotGroup cloning and Firearm parsing
 * from JSON. setUp binds the application context to the DataController singleton before each test.
 * The permission test depends on the order of its calls, because each request stores a stamp that
 * decides whether the next one is made.
 */
package com.velrazo.croberts.mantis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.Firearm;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.ShotGroup;
import com.velrazo.croberts.mantis.heatmap.ShotGroupItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unlockCodesCompareWithoutCaseOrSpaceAndAdminCodesUnlock() {
        // Leading and trailing spaces and mixed case still match, and this code counts as an admin
        // code as well as an unlock code.
        AppPreferences.putString("UNLOCK_CODE", "  Parris1234 ");
        assertTrue(UnlockCode.isUnlocked());
        assertTrue(UnlockCode.isAdminCode());
        // UK1234 unlocks the app without being an admin code.
        AppPreferences.putString("UNLOCK_CODE", "UK1234");
        assertTrue(UnlockCode.isUnlocked());
        assertFalse(UnlockCode.isAdminCode());
        AppPreferences.putString("UNLOCK_CODE", "other");
        assertFalse(UnlockCode.isUnlocked());
    }

    @Test
    public void permissionsAreRequestedAtMostOnceADayUnlessForced() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        PermissionHelper.requestPermission(activity, 1, permission, false);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A second unforced request within the day is held back, so the last request code is still
        // 1.
        PermissionHelper.requestPermission(activity, 2, permission, false);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With force true the request is made despite the stored stamp.
        PermissionHelper.requestPermission(activity, 3, permission, true);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A request older than a day, or an unreadable stamp, no longer holds the next one back.
        AppPreferences.putString(permission, DisplayUtil.formatDate(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)));
        PermissionHelper.requestPermission(activity, 4, permission, false);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        AppPreferences.putString(permission, "garbage");
        PermissionHelper.requestPermission(activity, 5, permission, false);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void idsAreUniqueAndCarryTheCounter() {
        String a = IdGenerator.nextId();
        String b = IdGenerator.nextId();
        // An id is 15 letters or digits, then two numbers, each after an underscore. The last
        // number is the counter.
        assertTrue(a.matches("[A-Za-z0-9]{15}_\\d+_\\d+"));
        int counterA = Integer.parseInt(a.substring(a.lastIndexOf('_') + 1));
        // Consecutive ids differ by exactly one in the counter.
        assertEquals(counterA + 1, Integer.parseInt(b.substring(b.lastIndexOf('_') + 1)));
        // The 15-character prefix also differs between two ids taken back to back.
        assertNotEquals(a.substring(0, 15), b.substring(0, 15));
    }

    @Test
    public void smootherAveragesTheNewestSamplesAndBlendsTheTrend() {
        Smoother smoother = new Smoother();
        // Only the newest 21 of the 30 samples count, so their mean is (10 + 30) / 2 = 20.
        for (int i = 1; i <= 30; i++) {
            smoother.addSample(i);
        }
        // Samples 10 to 30.
        assertEquals(20.0, smoother.getAverage(), 1e-9);

        Smoother trend = new Smoother();
        trend.updateTrend(0, 10);
        trend.updateTrend(2, 10);
        assertEquals(2.4, trend.getAverage(), 1e-9);
    }

    @Test
    public void shotGroupCloneCopiesEachItem() throws Exception {
        ShotGroup group = new ShotGroup("g");
        ShotGroupItem item = new ShotGroupItem(Shot.create(0));
        group.addShot(item);
        ShotGroup copy = group.clone();
        assertEquals("g", copy.getName());
        // The item list is private, so reflection reads it from the copy.
        Field field = ShotGroup.class.getDeclaredField("shots");
        field.setAccessible(true);
        ArrayList<?> items = (ArrayList<?>) field.get(copy);
        assertEquals(1, items.size());
        // The clone holds new item objects, but each one points at the same Shot as the original
        // item.
        assertNotSame(item, items.get(0));
        assertSame(item.shot, ((ShotGroupItem) items.get(0)).shot);
    }

    @Test
    public void firearmsParseFromJsonAndKeepDefaultsForAll() {
        // "ALL" is not JSON, so the firearm keeps the defaults of id -1 and an empty make.
        Firearm all = new Firearm("ALL");
        assertEquals(-1, all.id);
        assertEquals("", all.make);

        Firearm glock = new Firearm("{\"make\":\"Glock\",\"model\":\"19\",\"caliber\":\"9mm\",\"gun_type\":1}");
        // The JSON has no id, so it stays -1, while gun_type is read into gunType.
        assertEquals(-1, glock.id);
        assertEquals(1, glock.gunType);
        // The display name is make and model, then a comma and the caliber.
        assertEquals("Glock 19, 9mm", glock.getDisplayName());

        // A missing caliber stops the parse after make and model.
        Firearm partial = new Firearm("{\"make\":\"Glock\",\"model\":\"19\",\"id\":7}");
        assertEquals("19", partial.model);
        // The id of 7 is never read because parsing stops at the missing caliber, so id stays -1
        // while model is set.
        assertEquals(-1, partial.id);
    }
}

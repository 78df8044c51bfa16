package com.velrazo.croberts.mantis;

import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.ble.ControllerFactory;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.ble.DataPipeV2;
import com.velrazo.croberts.mantis.ble.FileLogger;
import com.velrazo.croberts.mantis.ble.ModeController;
import com.velrazo.croberts.mantis.ble.ModeSelector;
import com.velrazo.croberts.mantis.ble.PacketCounter;
import com.velrazo.croberts.mantis.ble.SensorTracker;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.PacketHandler;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.settings.ScoreSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * The app's singletons outlive a Robolectric test; each test that starts the app from scratch
 * drops them first, as a new process would.
 */
public class TestApp {

    public static void reset() throws Exception {
        for (Class<?> c : Arrays.asList(BluetoothRegulator.class, DataController.class, DataPipe.class,
                ControllerFactory.class, ModeController.class, DataPipeV2.class, Calibrator.class,
                PacketHandler.class, PacketCounter.class, SensorTracker.class, FileLogger.class,
                ModeSelector.class, EventLogger.class, AppSettings.class, ScoreSettings.class,
                HolsterController.class, RecordingState.class, BleDevice.class, Database.class,
                ArcheryController.class, NavigationHandler.class)) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field loaded = AppSettings.class.getDeclaredField("preferencesLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        DeviceInfo.reset();
    }
}

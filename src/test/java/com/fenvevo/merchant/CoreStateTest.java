package com.fenvevo.merchant;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.fenvevo.merchant.Network.StandInBackend;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = MerchantApp.class)
public class CoreStateTest {
    /**
     * Shared by every test in the class and started before any of them, so each test's application
     * sees the property when it starts.
     */
    private static StandInBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = StandInBackend.start(0);
        System.setProperty(EnvironmentUtil.BACKEND_URL_PROPERTY, sBackend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        // The property is removed so later test classes do not pick up this backend.
        System.clearProperty(EnvironmentUtil.BACKEND_URL_PROPERTY);
        sBackend.stop();
    }

    private static PreferencesManager prefs() {
        // Each call goes through the singleton, so values written here are the ones CoreState's
        // static queries read.
        return CoreState.Instance().getUserPreferences();
    }

    private static void select(ReaderType readerType) {
        // The reader type is stored as its enum name under this key.
        prefs().setKV(PreferencesManager.KEY_SELECTED_READER_TYPE, readerType.name());
    }

    @Test
    public void startSetsUpGraphImagesBusFlagsAndProductionUrls() {
        final CoreState core = CoreState.Instance();
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(CoreState.getImagesFolder().endsWith(File.separator));
        assertNotNull(CoreState.getBus());
        // Flag defaults at startup: one is on and the other is off.
        assertTrue(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0"));
        assertFalse(FeatureUtils.isFeatureEnabled("sumup_new_troubleshooting_flow"));
        assertEquals("production", CoreState.getCurrentEnvironmentName());
        // The request path /api/0.1/ seen later shows that getUrl ends with a slash, so these
        // concatenations form valid paths.
        assertEquals(sBackend.getUrl() + "api/0.1/", CoreState.getApiBaseUrl());
        assertEquals(sBackend.getUrl() + "dashboard/reset_password", CoreState.getResetPasswordUrl());
        // Once the app has started, switching environment throws.
        assertThrows(IllegalStateException.class,
                () -> core.setEnvironment(EnvironmentUtil.getEnvironment("staging")));
    }

    @Test
    public void readerTypeAndConnectionModeQueries() {
        final CoreState core = CoreState.Instance();
        // With nothing selected, both queries give null and the reader name is "unknown".
        assertNull(CoreState.getReaderType());
        assertNull(CoreState.getConnectionMode());
        assertEquals("unknown", core.getSumUpReaderName());

        select(ReaderType.PINPLUS_GMX);
        prefs().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        assertTrue(CoreState.isPinPlusGmxAudioSelected());
        assertEquals("pin+", core.getSumUpReaderName());
        prefs().setPinPlusGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        // Boolean flags are stored as the text "true".
        prefs().setKV(PreferencesManager.KEY_PIN_PLUS_IS_PIN_LITE_READER, "true");
        assertTrue(CoreState.isPinPlusGMXBtSmartSelected());
        assertTrue(CoreState.isBluetoothReaderSelected());
        assertEquals("pin+ lite", core.getSumUpReaderName());
        // The wake-up check stays false until its own flag is set on the next line.
        assertFalse(CoreState.isWakeUpPinPlusBtSmartReader());
        prefs().setKV(PreferencesManager.KEY_PIN_PLUS_IS_WUBLE_READER, "true");
        assertTrue(CoreState.isWakeUpPinPlusBtSmartReader());

        select(ReaderType.PINPLUS_AIR);
        // The Air mode is stored as the enum name text under its key, not through a typed setter.
        prefs().setKV(PreferencesManager.KEY_PIN_PLUS_AIR_CONNECTION_MODE, "CABLE");
        assertTrue(CoreState.isPinPlusAirUsbSelected());
        // Without the pin-pad flag the Air reports "air lite"; setting the flag turns the name
        // into "air".
        assertEquals("air lite", core.getSumUpReaderName());
        prefs().setKV(PreferencesManager.KEY_PIN_PLUS_AIR_HAS_PIN_PAD, "true");
        assertEquals("air", core.getSumUpReaderName());
        prefs().setKV(PreferencesManager.KEY_PIN_PLUS_AIR_CONNECTION_MODE, "BLUETOOTH_SMART");
        assertEquals(ConnectionMode.BLUETOOTH_SMART, CoreState.getConnectionMode());
        assertTrue(CoreState.isWakeUpPinPlusBtSmartReader());

        select(ReaderType.CHIPSIG);
        assertTrue(CoreState.isChipSigReaderSelected());
        // Chip and signature stores no mode of its own and reports cable.
        assertEquals(ConnectionMode.CABLE, CoreState.getConnectionMode());
        assertEquals("C&S", core.getSumUpReaderName());

        select(ReaderType.PAX_STONE_READER);
        assertTrue(CoreState.isStoneReaderSelected());
        // The Stone reader has no connection mode, so asking for one throws.
        assertThrows(IllegalStateException.class, CoreState::getConnectionMode);
    }

    @Test
    public void clearCardTerminalSettingsAndLogoutForgetStoredValues() {
        prefs().setPinPlusGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        prefs().setPinPlusGmxBtSmartAddress("00:11:22:33:44:55");
        prefs().setPinPlusAirBtSmartAddress("66:77:88:99:AA:BB");
        // Clearing resets the GMX mode to NOT_SET and removes both Bluetooth addresses.
        CoreState.clearCardTerminalSettings();
        assertEquals(ConnectionMode.NOT_SET, prefs().getPinPlusGmxConnectionMode());
        assertNull(prefs().getString(PreferencesManager.KEY_PIN_PLUS_GMX_BT_SMART_ADDRESS, null));
        assertNull(prefs().getString(PreferencesManager.KEY_PIN_PLUS_AIR_BT_SMART_ADDRESS, null));

        prefs().setUserName("merchant@example.org");
        prefs().setKV(PreferencesManager.KEY_ACCESS_TOKEN, "token-1");
        CoreState.logout();
        assertNull(prefs().getString(PreferencesManager.KEY_USER_NAME, null));
        assertNull(prefs().getString(PreferencesManager.KEY_ACCESS_TOKEN, null));
    }

    @Test
    public void readerLibLogEventReachesBackend() throws Exception {
        // Posting on the bus is enough; a CoreState subscriber turns the event into a POST to the
        // backend.
        CoreState.getBus().post(new BackendLogEvent("reader battery at 5%"));

        // Delivery is asynchronous, so this blocks until the backend records a request or the wait
        // runs out.
        final StandInBackend.Request request = sBackend.takeRequest(10000);
        assertEquals("POST", request.method);
        assertEquals("/api/0.1/", request.path);
        final JSONObject body = new JSONObject(request.body);
        assertEquals("log", body.getString("action"));
        assertEquals("reader battery at 5%", body.getJSONObject("params").getString("message"));
    }

    @Test
    public void trimMemoryMarksTheAppInBackground() {
        final Application app = RuntimeEnvironment.getApplication();
        final CoreState core = CoreState.Instance();
        // RUNNING_LOW arrives while the UI is still visible, so the app stays in the foreground;
        // only UI_HIDDEN marks it as in the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(core.isAppInBackground());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(core.isAppInBackground());
    }
}

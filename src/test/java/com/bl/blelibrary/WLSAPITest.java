package com.bl.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bl.blelibrary.inter.IBLEResponseListener;
import com.bl.blelibrary.utils.ConvertUtils;
import com.bl.blelibrary.utils.GlobalParameterUtils;
import com.milalia.devices.WlsLock;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WLSAPITest {
    private static final String MAC = "E1:22:33:44:55:66";
    private static final String KEY = "2B7E151628AED2A6ABF7158809CF4F3C";
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private WlsLock lock;

    /** Writes down each callback as name(arguments). */
    private final IBLEResponseListener listener = (IBLEResponseListener) java.lang.reflect.Proxy.newProxyInstance(
            IBLEResponseListener.class.getClassLoader(), new Class<?>[]{IBLEResponseListener.class},
            (proxy, method, args) -> {
                StringBuilder call = new StringBuilder(method.getName()).append('(');
                for (int i = 0; args != null && i < args.length; i++) {
                    Object arg = args[i];
                    call.append(i > 0 ? "," : "").append(arg instanceof byte[] ? ConvertUtils.bytes2HexString((byte[]) arg) : arg);
                }
                heard.add(call.append(')').toString());
                return null;
            });

    private void hear(String call) {
        assertTrue("heard " + call + " in " + heard, Page.waitFor(() -> heard.stream().anyMatch(h -> h.startsWith(call))));
    }

    /** The state a passed licence check leaves, set from test code only. */
    private static void pastTheLicenceCheck() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        set("application", app);
        set("localBroadcastManager", LocalBroadcastManager.getInstance(app));
        set("isInit", true);
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = WLSAPI.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void linkLock(int type, String password) throws ReflectiveOperationException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new WlsLock(MAC, "WLS-01", type, KEY, password);
        lock.bringIntoRange();
        GlobalParameterUtils.getInstance().setType(type);
        GlobalParameterUtils.getInstance().setKey(ConvertUtils.hexString2Bytes(KEY));
        GlobalParameterUtils.getInstance().setToken(new byte[4]);
        pastTheLicenceCheck();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WLSAPI.addWLSCmdListener(page, listener);
        Robolectric.buildService(BLEService.class, new Intent().putExtra(BLEService.EXTRA_MAC, MAC)).create().startCommand(0, 1);
        hear("wlsBleConnecting(1)");
        hear("wlsBleConnectionSucceeded(7)");
    }

    @Test
    public void initIsRefusedAndNothingIsHeardBeforeIt() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        WLSAPI.init(RuntimeEnvironment.getApplication(), "app-id", "secret", result::set);
        assertEquals(Boolean.FALSE, result.get());
        assertFalse(WLSAPI.isIsInit());
        set("localBroadcastManager", null);
        WLSAPI.addWLSCmdListener(Robolectric.buildActivity(Activity.class).setup().get(), listener);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(BLEService.ACTION_STATE).putExtra(BLEService.EXTRA_STATE, 7));
        Page.waitFor(() -> false, 300);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void tokenPowerTimeUnlockAndTheOpenLog() throws Exception {
        linkLock(0, "A1B2C3D4");
        WLSAPI.GET_TOKEN(0);
        hear("wlsGetToken(");
        assertTrue(heard.stream().anyMatch(h -> h.endsWith(",2.1)")));
        WLSAPI.GET_POWER(0);
        hear("wlsGetPower(true,86)");
        WLSAPI.SET_TIME();
        hear("wlsSetTime(true,0)");
        assertTrue(Math.abs(lock.clock - System.currentTimeMillis() / 1000) < 60);

        WLSAPI.pullUnlock("00000000");
        hear("wlsUnlock(false,0)");
        assertFalse(lock.open);
        WLSAPI.pullUnlock("A1B2C3D4");
        hear("wlsUnlock(true,1)");
        assertTrue(lock.open);
        lock.pushShut();
        hear("wlsLock(true,0)");

        WLSAPI.READ_OPEN_LOG();
        hear("wlsReadLogStart(1,true,1)");
        WLSAPI.READ_LOG(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        hear("wlsReadLogProgress(1,1,1,");
    }

    @Test
    public void aCommandWithoutTheTokenTimesOut() throws Exception {
        linkLock(0, "A1B2C3D4");
        WLSAPI.GET_POWER(0);
        hear("wlsCmdTimeOut()");
        assertFalse(heard.stream().anyMatch(h -> h.startsWith("wlsGetPower")));
    }

    @Test
    public void authorisationPasswordsResetsAndSettings() throws Exception {
        linkLock(0, "A1B2C3D4");
        WLSAPI.GET_TOKEN(0);
        hear("wlsGetToken(");
        WLSAPI.START_AUTH(1, 2, 60000, -60, 3);
        hear("wlsStartAuth(0,true)");
        WLSAPI.SEND_DEVICE_INFO(1, new byte[]{1, 2, 3, 4}, new byte[]{1, 2, 3, 4, 5, 6, 7});
        hear("wlsSendDeviceInfo(0,true)");
        WLSAPI.END_AUTH();
        hear("wlsEndAuth(0,true)");
        WLSAPI.DELETE_AUTH(new byte[]{1, 2, 3, 4});
        hear("wlsDeleteAuth(0,true)");
        WLSAPI.DELETE_AUTH(new byte[]{1, 2, 3, 4});
        hear("wlsDeleteAuth(1,false)");

        long now = System.currentTimeMillis() / 1000;
        WLSAPI.SET_KEY_PASSWORD("654321");
        hear("wlsUndefinedFeedback(0402,");
        WLSAPI.SET_KEY_PASSWORD("222222", 1, now + 3600, now + 7200);
        hear("wlsUndefinedFeedback(0404,");
        WLSAPI.UNLOCK_MORE("222222", 1);
        hear("wlsUnlock(false,1)");
        WLSAPI.UNLOCK_MORE("654321", 1);
        hear("wlsUnlock(true,0)");
        WLSAPI.RESET_CLOSE_LOCK();
        hear("wlsResetCloseLock(true,0)");
        assertFalse(lock.open);
        WLSAPI.SET_KEY_PASSWORD("333333", 1, now - 60, now + 3600);
        WLSAPI.UNLOCK_MORE("333333", 1);
        assertTrue(Page.waitFor(() -> lock.open));
        WLSAPI.RESET_DEVICE();
        hear("wlsResetDevice(true,0)");
        assertEquals("123456", lock.keypadPassword);

        for (Runnable setting : Arrays.<Runnable>asList(() -> WLSAPI.SET_OPEN_DIRECTION(WLSAPI.DIRECTION_RIGHT),
                () -> WLSAPI.SET_MOTOR_TORQUE(WLSAPI.MOTOR_TORQUE_LOW), () -> WLSAPI.SET_LOCK_DELAY(5),
                WLSAPI::WRITE_DOOR_INFO, () -> WLSAPI.SET_FINGERPRINT_MODE(1), WLSAPI::QUERY_NORMAL_MODE,
                () -> WLSAPI.SET_NORMAL_MODE(1), WLSAPI::GET_LOCK_STATUS)) {
            setting.run();
        }
        for (String answer : new String[]{"0A02", "0A04", "0A06", "0302", "F502", "0608", "060A", "050F"}) {
            hear("wlsUndefinedFeedback(" + answer + ",");
        }
        hear("wlsUndefinedFeedback(0A06,0A06020005");
        WLSAPI.SET_MOTOR_TORQUE(WLSAPI.MOTOR_TORQUE_HIGH);
        hear("wlsUndefinedFeedback(0A04,0A04020002");
    }

    @Test
    public void plainCodeLockAttributesCardAndClose() throws Exception {
        linkLock(7, "0A0B0C0D");
        GlobalParameterUtils.getInstance().setNfcPassword(ConvertUtils.hexString2Bytes("0A0B0C0D"));
        WLSAPI.GET_LOCK_STATUS();
        hear("wlsGetToken(null,2.1)");
        hear("wlsGetPower(true,86)");
        WLSAPI.READ_CARD_INFO(1, 2, 3);
        hear("wlsWriteCardResult(true,0,1,A1B2C3)");
        lock.open = true;
        WLSAPI.CLOSE_LOCK();
        hear("wlsUnlock(true,0)");
        assertFalse(lock.open);

        heard.clear();
        WLSAPI.GET_INFO();
        hear("wlsGetToken(null,2.1)");
        WLSAPI.WRITE_DEVICE(125, 30, 40);
        hear("wlsWriteCardResult(true,0,1,0C0304)");
        WLSAPI.GET_DEVICE_INFO();
        hear("wlsUndefinedFeedback(7C,7C000C0304");
        WLSAPI.GET_VERSION();
        hear("wlsUndefinedFeedback(7D,7D000201");
        WLSAPI.WRITE_CARD_INFO(1, 2, new byte[]{0x11, 0x22, 0x33, 0x44});
        hear("wlsUndefinedFeedback(7F,7F00010204");
        WLSAPI.WRRITE_CARD_DATA();
        hear("wlsUndefinedFeedback(80,8000040411223344");
        WLSAPI.READ_CARD_INFO(1, 2, 3);
        hear("wlsWriteCardResult(true,0,1,11223344)");
    }
}

package com.milalia.iot.nfclock;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milalia.blelibrary.DefaultBLE;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.util.ContextUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** MkdNfcLockModule as a page calls it, shared by the module's tests. */
final class ModulePages {
    static final String MODULE = "MkdNfcLockModule";

    private ModulePages() {
    }

    /** The state a passed licence check leaves (test code only: the check itself refuses every key). */
    static void licencePassed() throws ReflectiveOperationException {
        Field init = MkdLockManagerNewer.class.getDeclaredField("isInit");
        init.setAccessible(true);
        init.set(MkdLockManagerNewer.getInstance(), true);
        ContextUtils.init(RuntimeEnvironment.getApplication());
    }

    /** The page picks a transport (setMkdNfcOperationModeEnum); waits until the manager holds a new lock of that kind. */
    static void chooseTransport(Page host, int mode, Class<?> lockType) throws ReflectiveOperationException {
        Field lockField = MkdLockManagerNewer.class.getDeclaredField("mKdBaseLock");
        lockField.setAccessible(true);
        Object before = lockField.get(MkdLockManagerNewer.getInstance());
        host.call(MODULE, "setMkdNfcOperationModeEnum", mode);
        assertTrue(Page.waitFor(() -> {
            try {
                Object lock = lockField.get(MkdLockManagerNewer.getInstance());
                return lock != before && lockType.isInstance(lock);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    static JSONObject json(Object reply) {
        return reply instanceof String ? JSON.parseObject((String) reply) : (JSONObject) reply;
    }

    /** Calls the module and waits for its answer; the last answer received is returned. */
    static JSONObject call(Page host, List<Object> replies, String method, Object... args) {
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return json(replies.get(replies.size() - 1));
    }

    static void release(Page host) {
        host.call(MODULE, "releaseAllConnection");
        DefaultBLE.getInstance().release();
    }
}

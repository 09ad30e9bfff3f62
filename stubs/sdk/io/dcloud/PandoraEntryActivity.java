/*
 * Stand-in for the uni-app runtime (not served): the activity that hosts the pages. It reads the
 * plug-in registry assets/dcloud_uniplugins.json, creates a module on a page's first call with
 * mUniSDKInstance set, calls a @UniJSMethod by name with the page's JSON-style arguments
 * converted to the parameter types, and delivers callbacks back to the page as JSON values.
 * A page's function is a java.util.function.Consumer that receives the JSON payload.
 * The activity's lifecycle reaches the modules' hooks; a new intent becomes the current one.
 */
package io.dcloud;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PandoraEntryActivity extends AppCompatActivity {
    private final Map<String, String> registry = new LinkedHashMap<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : root.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject entry = (JSONObject) plugin;
                    registry.put(entry.getString("name"), entry.getString("class"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("plug-in registry unreadable", e);
        }
    }

    /** The module registered under this name, created on first use. */
    public UniModule getModule(String name) {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = registry.get(name);
            if (className == null) {
                throw new IllegalArgumentException("no module " + name);
            }
            try {
                module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className, e);
            }
            module.mUniSDKInstance = new AbsSDKInstance(this);
            modules.put(name, module);
        }
        return module;
    }

    /**
     * A page's call: module.method(args...). Arguments are JSON values (String, Number, Boolean,
     * JSON objects and arrays); a Consumer stands for a page function. Returns the method's
     * result as a JSON value.
     */
    public Object callModule(String moduleName, String methodName, Object... args) {
        UniModule module = getModule(moduleName);
        Method method = findMethod(module.getClass(), methodName, args.length);
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Consumer
                    ? new PageCallback(castConsumer(args[i]))
                    : TypeUtils.cast(args[i], types[i], ParserConfig.getGlobalInstance());
        }
        Object[] result = new Object[1];
        Runnable call = () -> {
            try {
                result[0] = method.invoke(module, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException
                        ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            runOnUiThread(call);
        } else {
            call.run();
        }
        return JSON.toJSON(result[0]);
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> castConsumer(Object function) {
        return (Consumer<Object>) function;
    }

    private static Method findMethod(Class<?> type, String name, int argumentCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount
                    && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + type.getName() + "." + name + "/" + argumentCount);
    }

    /** A new intent (an NFC tag from foreground dispatch) becomes the one pages read. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UniModule module : modules.values()) {
            module.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        for (UniModule module : modules.values()) {
            module.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
        super.onDestroy();
    }

    /** Hands a module's payload to the page's function as JSON; invoke releases the function. */
    private static final class PageCallback implements UniJSCallback {
        private final Consumer<Object> function;
        private volatile boolean released;

        PageCallback(Consumer<Object> function) {
            this.function = function;
        }

        @Override
        public void invoke(Object data) {
            deliver(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            deliver(data);
        }

        private void deliver(Object data) {
            if (!released) {
                function.accept(data instanceof JSONArray || data instanceof JSONObject ? data : JSON.toJSON(data));
            }
        }
    }
}

// Stand-in for the Xposed framework API's XposedBridge, which no registry serves.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    static synchronized XC_MethodHook.Unhook hookMethod(Member member, XC_MethodHook callback) {
        if (!HOOKS.containsKey(member)) {
            HOOKS.put(member, new ArrayList<XC_MethodHook>());
        }
        HOOKS.get(member).add(callback);
        return callback.new Unhook();
    }

    /**
     * Forgets every hook, as a new process starts without them.
     */
    public static synchronized void unhookAll() {
        HOOKS.clear();
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    /**
     * Calls member on thisObject with args between the before and after callbacks hooked on it.
     * A callback that sets the result skips the call. A constructor called with a null
     * thisObject builds the object; with an object, that object stands for the one just built.
     * Returns the result, or the object for a constructor.
     */
    public static Object invokeHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks;
        synchronized (XposedBridge.class) {
            hooks = new ArrayList<>(HOOKS.containsKey(member) ? HOOKS.get(member) : new ArrayList<XC_MethodHook>());
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
        }
        if (!param.returnEarly) {
            ((AccessibleObject) member).setAccessible(true);
            try {
                if (member instanceof Method) {
                    param.result = ((Method) member).invoke(thisObject, param.args);
                } else if (thisObject == null) {
                    param.thisObject = ((Constructor<?>) member).newInstance(param.args);
                }
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        for (XC_MethodHook hook : hooks) {
            hook.afterHookedMethod(param);
        }
        return member instanceof Constructor ? param.thisObject : param.result;
    }
}

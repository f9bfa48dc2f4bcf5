// Stand-in for the Xposed framework API's XposedHelpers, which no registry serves.
package de.robv.android.xposed;

import java.util.Arrays;

public final class XposedHelpers {

    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                                         Object... parameterTypesAndCallback) {
        int last = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, last, Class[].class);
        try {
            return XposedBridge.hookMethod(Class.forName(className, false, classLoader).getDeclaredMethod(methodName, types),
                    (XC_MethodHook) parameterTypesAndCallback[last]);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

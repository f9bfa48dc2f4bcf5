// Stand-in for the Xposed framework API's XC_MethodReplacement, which no registry serves.
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {

    public static XC_MethodReplacement returnConstant(final Object result) {
        return new XC_MethodReplacement() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult(result);
            }
        };
    }
}

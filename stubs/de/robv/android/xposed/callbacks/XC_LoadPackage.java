// Stand-in for the Xposed framework API's XC_LoadPackage, which no registry serves.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {

    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}

// Stand-in for the Xposed framework API's IXposedHookZygoteInit, which no registry serves.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    class StartupParam {
    }
}

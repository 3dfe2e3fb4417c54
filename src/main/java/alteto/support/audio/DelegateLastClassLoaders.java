/*
 * Creates Android class loaders that look up classes in the given dex path before asking the
 * parent loader.
 */
package alteto.support.audio;

import dalvik.system.DelegateLastClassLoader;

public final class DelegateLastClassLoaders {
    public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }
    public static void doNothing() {}
    public static void doNothing2() {}
    public static void doNothing3() {}
}

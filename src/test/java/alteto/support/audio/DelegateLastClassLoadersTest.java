/*
 * Checks that DelegateLastClassLoaders builds its loader over the parent it is given, with the
 * test class's own loader as that parent.
 */
package alteto.support.audio;

import static org.junit.Assert.assertSame;

import dalvik.system.DelegateLastClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelegateLastClassLoadersTest {
    @Test
    public void loaderIsMadeOverTheGivenParent() {
        ClassLoader parent = getClass().getClassLoader();
        DelegateLastClassLoader loader = DelegateLastClassLoaders.createDelegateLastClassLoader("", parent);
        // assertSame compares identity, so the loader must hold that very parent object.
        assertSame(parent, loader.getParent());
    }
}

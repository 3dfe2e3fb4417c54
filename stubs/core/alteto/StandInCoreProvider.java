/*
 * STAND-IN for the SDK's native core (libalteto.so): lets Robolectric reset the stand-in core after
 * each test, as it does for its own shadows. The shadows themselves are listed in
 * robolectric.properties.
 */
package alteto;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StandInCoreProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowAltetoSDK.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

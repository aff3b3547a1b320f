package standin.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Part of the engine stand-in: ends its render threads at Robolectric's reset after each test.
 * The shadows themselves are listed in robolectric.properties.
 */
public class StandInReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowEngineSurface.reset();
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

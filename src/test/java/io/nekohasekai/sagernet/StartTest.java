/*
 * Checks that the test application is SagerNet, that MainActivity binds layout_main with every
 * navigation part present, and that the home fragment fills the fragment holder with its connect
 * button.
 */
package io.nekohasekai.sagernet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.nekohasekai.sagernet.databinding.LayoutMainBinding;
import io.nekohasekai.sagernet.ui.JJHomeFragment;
import io.nekohasekai.sagernet.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityStartsOnTheApplicationWithLayoutMainBound() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SagerNet);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home fragment is added asynchronously, so the test waits for the holder to hold a
        // fragment before checking the binding.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) != null);

        LayoutMainBinding binding = activity.getBinding();
        // The binding's root must be the very drawer layout the activity shows, not a second
        // inflated copy.
        assertSame(binding.getRoot(), activity.findViewById(R.id.drawer_layout));
        assertNotNull(binding.coordinator);
        assertNotNull(binding.fragmentHolder);
        assertNotNull(binding.jjNavButton);
        assertNotNull(binding.navGlassLight);
        assertNotNull(binding.navGlassOverlay);
        assertNotNull(binding.navGlassPageHost);
        assertNotNull(binding.navLightContainer);
        assertNotNull(binding.navViewBlack);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof JJHomeFragment);
        assertNotNull(activity.findViewById(R.id.jj_connect_btn));
    }
}

package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.database.GroupManager;
import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.ui.JJHomeFragment;
import io.nekohasekai.sagernet.ui.MainActivity;

import io.nekohasekai.sagernet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void probe() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JJHomeFragment home = (JJHomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        View root = home.requireView();
        TestSupport.waitFor(() -> root.findViewById(R.id.jj_state_view).getVisibility() == View.VISIBLE);
        RecyclerView list = root.findViewById(R.id.jj_node_list);
        System.out.println("PROBE list " + list.getWidth() + "x" + list.getHeight() + " children " + list.getChildCount());
    }
}

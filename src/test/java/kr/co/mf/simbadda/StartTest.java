/*
 * Runs the main activity through start(), the tab bar and its own destruction. It checks which
 * fragment is on screen, when the tab bar shows, and the timed swap between the two ad banners.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import kr.co.mf.simbadda.fragment.ConfigFragment;
import kr.co.mf.simbadda.fragment.HomeFragment;
import kr.co.mf.simbadda.fragment.ListFragment;
import kr.co.mf.simbadda.fragment.MapFragment;

/** Start: the app opens on Home and the tab bar switches the screens; the ad banner switches. */
@RunWith(AppRunner.class)
public class StartTest extends AppRun {
    @Test
    public void opensOnHomeAndTabBarSwitchesScreens() {
        start();
        assertTrue(screen() instanceof HomeFragment);
        // The tab bar is hidden on Home and shown on every other screen reached through it.
        assertEquals(View.GONE, activity.findViewById(R.id.tabBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adamView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.admobView).getVisibility());
        // Advancing the clock 80 s brings the banner swap from the first ad view to the AdMob
        // view.
        later(80000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admobView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adamView).getVisibility());

        click(R.id.tabMap);
        assertTrue(screen() instanceof MapFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabBar).getVisibility());
        click(R.id.tabList);
        assertTrue(screen() instanceof ListFragment);
        click(R.id.tabConfig);
        assertTrue(screen() instanceof ConfigFragment);
        click(R.id.tabHome);
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.tabBar).getVisibility());

        // once the activity is destroyed the banner switches no more
        int admob = activity.findViewById(R.id.admobView).getVisibility();
        // The visibility is recorded before destroying the activity. A further 80 s must leave it
        // unchanged, so the swap timer is stopped with the activity.
        controller.pause().stop().destroy();
        later(80000);
        assertEquals(admob, activity.findViewById(R.id.admobView).getVisibility());
    }
}

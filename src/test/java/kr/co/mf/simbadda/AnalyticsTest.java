/*
 * Drives the app through Home's altimeter button, the map, the list and the config tab, then looks
 * for the expected screen and button hits among the lines logged under the "Analytics" tag. The
 * click order matters: tracking is pressed on the map that centerBtn opens, and edit is pressed on
 * the list screen.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Analytics: screens and buttons send their hits through the application's tracker. */
@RunWith(AppRunner.class)
public class AnalyticsTest extends AppRun {
    @Test
    public void screensAndButtonsSendHits() {
        start();
        click(R.id.altimeterBtn);
        click(R.id.centerBtn);
        click(R.id.trackingBtn);
        // click looks in the current screen first and then in the activity, which is how the tab
        // bar's buttons are found.
        click(R.id.tabList);
        click(R.id.editBtn);
        click(R.id.tabConfig);
        // All the hits are joined so that a failing assertion prints every one of them.
        String hits = String.join("\n", logs("Analytics"));
        assertTrue(hits, hits.contains("screen=homeScreen {t=screenview}"));
        assertTrue(hits, hits.contains("{t=event, ec=homeScreen, ea=press btn, el=altimeter Button}"));
        assertTrue(hits, hits.contains("screen=mapScreen {t=screenview}"));
        assertTrue(hits, hits.contains("el=tracking Button"));
        assertTrue(hits, hits.contains("screen=listScreen {t=screenview}"));
        assertTrue(hits, hits.contains("el=edit Button"));
        assertTrue(hits, hits.contains("screen=configScreen {t=screenview}"));
    }
}

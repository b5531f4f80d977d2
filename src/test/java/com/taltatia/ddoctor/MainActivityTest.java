/*
 * Drives MainActivity under Robolectric and checks which tab is current in several cases: the
 * default start, a tab chosen by a "tab_index" extra, the dog-trace shortcut with back returning
 * to the earlier tab, tab clicks and an intent delivered later. Every test builds the activity
 * only after setUp has called Net.freshBackend().
 */
package com.taltatia.ddoctor;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Net.freshBackend();
    }

    /**
     * setup() takes the activity through create, start and resume before returning it, and the
     * first test shows that a null intent is accepted.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsMainScreenWithItsTabBar() {
        MainActivity activity = start(null);
        assertTrue(DogDoctor.instance() != null);
        assertEquals(MainActivity.TAB_HOME, activity.getTabIndex());
        assertTrue(activity.findViewById(R.id.tab_home).isSelected());
        assertTrue(Start.visibleTexts(activity.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("首页", "发现", "消息", "遛狗", "我的")));
    }

    @Test
    public void tabIndexExtraAndDogTraceSelectTheWalkAndBackReturns() {
        MainActivity activity = start(new Intent().putExtra("tab_index", 1));
        assertEquals(MainActivity.TAB_FIND, activity.getTabIndex());
        activity.openDogTrace();
        assertEquals(MainActivity.TAB_WALK, activity.getTabIndex());
        assertTrue(activity.findViewById(R.id.tab_walk).isSelected());
        // Back from the walk tab returns to the find tab that the extra chose, rather than leaving
        // the activity.
        activity.onBackPressed();
        assertEquals(MainActivity.TAB_FIND, activity.getTabIndex());
    }

    @Test
    public void tabClicksAndNewIntentSwitchTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.tab_msg).performClick();
        assertEquals(MainActivity.TAB_MESSAGE, activity.getTabIndex());
        // newIntent delivers the extra to the activity that is already running, and the test pins
        // that this extra value selects the walk tab.
        controller.newIntent(new Intent().putExtra("tab_index", 600));
        assertEquals(MainActivity.TAB_WALK, activity.getTabIndex());
    }
}

/*
 * Signs in as 1001 before each test, opens the main menu from the intent sign-in returned, and
 * keeps its grid. click presses one grid cell, runs the looper and pops whatever activity that
 * started. The tests check which menu rows the server grants the user, where each cell leads, and
 * the logout and back-key behaviour.
 */
package com.calnetro.flk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;

import com.calnetro.flk.MP_WKFL.MP_WKFL;
import com.calnetro.flk.MP_WKFL.MP_WKFL_MY;
import com.calnetro.flk.SCAN.SCAN_MAIN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** The main menu and the web page. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private MainActivity main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.open(MainActivity.class, AppHost.signIn("1001", "abc"));
        grid = main.findViewById(R.id.MainGridView);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Returns null when the cell started nothing, as for a function that only shows a toast.
     */
    private Intent click(int position) {
        grid.performItemClick(null, position, position);
        AppHost.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheUsersRowsWithTheirIconsAndOpensEachFunction() {
        // Expected icon per position for the six rows granted to 1001. Cells 0–2 open activities,
        // cell 3 opens the web page, cell 4 only shows a toast and cell 5 is logout.
        int[] icons = {R.drawable.menu_wkfl, R.drawable.menu_my_wkfl, R.drawable.menu_scan, R.drawable.menu_web,
                R.drawable.menu_web, R.drawable.menu_logout};
        assertEquals(icons.length, grid.getAdapter().getCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], ((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemImage"));
        }
        assertEquals(MP_WKFL.class.getName(), click(0).getComponent().getClassName());
        assertEquals(MP_WKFL_MY.class.getName(), click(1).getComponent().getClassName());
        assertEquals(SCAN_MAIN.class.getName(), click(2).getComponent().getClassName());

        WebActivity web = AppHost.open(WebActivity.class, click(3));
        WebView view = AppHost.find(web.getWindow().getDecorView(), WebView.class);
        // Cell 3 passes its page address to WebActivity, which loads it unchanged.
        assertEquals("http://flk-server.example/news.html", shadowOf(view).getLastLoadedUrl());

        assertNull(click(4));
        assertEquals("功能 报表查询 暂时没有开通!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowWithoutItsIconLeavesTheOthersOnTheirFunctions() throws Exception {
        // Grants 1001 an extra row whose icon name has no drawable. The count staying at six shows
        // the row is left out. Cell 0 still opening MP_WKFL shows the other cells keep their
        // functions.
        AppHost.server.db.createStatement().execute("insert into an_menu values (0, 'menu_gone', '旧功能', 52, '')");
        AppHost.server.db.createStatement().execute("insert into AN_USR_MENU values (1001, 0)");
        main = AppHost.open(MainActivity.class, AppHost.signIn("1001", "abc"));
        grid = main.findViewById(R.id.MainGridView);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(MP_WKFL.class.getName(), click(0).getComponent().getClassName());
    }

    @Test
    public void logoutAsksFirstAndBackMovesTheTaskBack() {
        // Cancel on the confirmation leaves the menu open. OK on the second confirmation finishes
        // it.
        AppHost.then(AppHost.cancel());
        click(5);
        assertFalse(main.isFinishing());
        AppHost.then(AppHost.ok());
        click(5);
        assertTrue(main.isFinishing());
        assertEquals(Arrays.asList("确认退出系统?", "确认退出系统?"), AppHost.shown);

        // Back goes straight to onKeyDown. The menu moves its task to the back instead of
        // finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}

/*
 * Each test signs in, taps main-menu cell 2 and opens the scan function list it starts. open(i)
 * picks list row i and opens the SCAN_PROCESS1 screen it launches. scan() sends a code as the
 * scanner broadcast the screen listens for, then returns the reply text the screen shows. The
 * tests follow two functions the server defines: a plain lookup, and a multi-step transaction with
 * input dialogs, a list choice, a custom button and a camera scan.
 */
package com.calnetro.flk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetro.flk.SCAN.SCAN_MAIN;
import com.calnetro.flk.SCAN.SCAN_PROCESS1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

/** The scan function list and scan processing. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private SCAN_MAIN list;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        MainActivity main = AppHost.open(MainActivity.class, AppHost.signIn("1001", "abc"));
        ((GridView) main.findViewById(R.id.MainGridView)).performItemClick(null, 2, 2);
        list = AppHost.open(SCAN_MAIN.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    private SCAN_PROCESS1 open(int i) {
        ListView l = list.findViewById(R.id.scan_menu_list);
        l.performItemClick(l.getChildAt(i), i, i);
        return AppHost.open(SCAN_PROCESS1.class, shadowOf(list).getNextStartedActivity());
    }

    /**
     * The length extra is the character count of the code. That matches its byte count here
     * because the codes are plain ASCII.
     */
    private static String scan(SCAN_PROCESS1 p, String code) {
        p.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", code.getBytes()).putExtra("length", code.length()));
        AppHost.idle();
        return ((TextView) p.findViewById(R.id.scan_process_ret_info)).getText().toString();
    }

    @Test
    public void listsTheUsersScanFunctionsAndQueryShowsTheReply() {
        ListView l = list.findViewById(R.id.scan_menu_list);
        // Two functions are granted to 1001. Row 1 is the lookup, served from the "scan/check"
        // path with function number 1 and no custom button.
        assertEquals(2, l.getAdapter().getCount());
        SCAN_PROCESS1 p = open(1);
        assertEquals("scan/check", p.getIntent().getStringExtra("url"));
        assertEquals(1, p.getIntent().getIntExtra("funct", 0));
        assertEquals(View.GONE, p.findViewById(R.id.user_def_btn1).getVisibility());
        // A known code returns its product line, and an unknown one returns the unrecognised-code
        // message.
        assertEquals("产品 P100: FLK-A100", scan(p, "P100"));
        assertEquals("无法识别的条码: ZZZ", scan(p, "ZZZ"));
    }

    @Test
    public void transactionStepsPromptChooseAndRecord() throws Exception {
        SCAN_PROCESS1 p = open(0);
        TextView info = p.findViewById(R.id.scan_process_ret_info);
        assertEquals("请扫描产品条码", info.getText().toString());
        Button b1 = p.findViewById(R.id.user_def_btn1), b3 = p.findViewById(R.id.user_def_btn3);
        assertEquals("整箱入库", b1.getText().toString());
        assertEquals(View.GONE, b3.getVisibility());
        // Custom button 1 posts a record of its own, tagged step 90.
        b1.performClick();
        AppHost.idle();
        assertEquals("已记录: onClick 步骤90 1", info.getText().toString());

        // P100 and P200 each open an input dialog that is answered by typing. P300 instead asks
        // for a location from a list.
        AppHost.then(AppHost.type("12"));
        assertEquals("已记录: P100 步骤2 12", scan(p, "P100"));
        AppHost.then(AppHost.type("破损"));
        assertEquals("已记录: P200 步骤2 破损", scan(p, "P200"));
        assertEquals("请选择库位", scan(p, "P300"));
        // Picks directly on the list dialog that is showing now, rather than through a queued
        // answer.
        AppHost.choose(1).accept(AppHost.dialog());
        AppHost.idle();
        assertEquals("已记录: P300 步骤9 12.B区", info.getText().toString());

        // One record each for the button press, P100, P200 and P300 gives four.
        ResultSet rs = AppHost.server.db.createStatement().executeQuery("select count(*) from stub_scan_log where op=1001 and funct=2");
        rs.next();
        assertEquals(4, rs.getInt(1));

        p.findViewById(R.id.scan_process_camer).performClick();
        Intent camera = shadowOf(p).getNextStartedActivity();
        // The camera result P400 leads to WebActivity on the help page, and the scan screen
        // finishes.
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result", "P400"));
        AppHost.idle();
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://flk-server.example/help.html", web.getStringExtra("url"));
        assertTrue(p.isFinishing());
    }
}

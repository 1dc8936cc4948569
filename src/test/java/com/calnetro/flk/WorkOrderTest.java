/*
 * Signs in as 1001, keeps the main menu, and works on orders 2001 and 2002 from the server's data
 * through the work-order screens. lookup opens the order search from menu cell 0 and enters a
 * number. assignments(i) opens process i of order 2001 in MP_WKFL_FP. inspection(sn, i) goes on to
 * the inspection screen of one assignment. scrap fills in MP_WKFL_CK_F and returns its result
 * intent. Each click is followed by AppHost.idle, so every answer queued with AppHost.then must be
 * used by that step; results are checked on screen and in the database.
 */
package com.calnetro.flk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetro.flk.MP_WKFL.MP_WKFL;
import com.calnetro.flk.MP_WKFL.MP_WKFL_CK;
import com.calnetro.flk.MP_WKFL.MP_WKFL_CK_F;
import com.calnetro.flk.MP_WKFL.MP_WKFL_FP;
import com.calnetro.flk.MP_WKFL.MP_WKFL_MY;
import com.calnetro.flk.wj_api.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;

/** Work-order lookup, assignment, inspection, deleting an inspection, scrap, my work orders. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.open(MainActivity.class, AppHost.signIn("1001", "abc"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Returns the first column of the first row, or null when the query finds no rows.
     */
    private static String db(String sql) throws Exception {
        ResultSet rs = AppHost.server.db.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /**
     * Pops the next started activity, so each start is seen only once.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    private static void item(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        // A row that is not yet laid out has no child view, so the adapter builds one for the
        // click.
        View v = l.getChildAt(i) != null ? l.getChildAt(i) : l.getAdapter().getView(i, null, l);
        l.performItemClick(v, i, i);
        AppHost.idle();
    }

    private static String row(Activity a, int list, int i, String key) {
        return (String) ((Map<?, ?>) ((ListView) a.findViewById(list)).getAdapter().getItem(i)).get(key);
    }

    private static int rows(Activity a, int list) {
        ListView l = a.findViewById(list);
        // A list that never got an adapter counts as empty.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Picks item which on the list dialog showing now, without a queued answer, then runs the
     * looper.
     */
    private static void choose(int which) {
        AppHost.choose(which).accept(AppHost.dialog());
        AppHost.idle();
    }

    private MP_WKFL lookup(String no) {
        ((android.widget.GridView) main.findViewById(R.id.MainGridView)).performItemClick(null, 0, 0);
        MP_WKFL w = AppHost.open(MP_WKFL.class, started(main));
        enter(w, no);
        return w;
    }

    /**
     * Setting the order box and pressing OK runs the search for that number.
     */
    private static void enter(MP_WKFL w, String no) {
        ((TextView) w.findViewById(R.id.wkfl_id)).setText(no);
        click(w, R.id.OK);
    }

    /** MP_WKFL_FP of process i of order 2001, opened as MP_WKFL opens it. */
    private MP_WKFL_FP assignments(int i) {
        MP_WKFL w = lookup("2001");
        item(w, R.id.wkfl_list, i);
        return AppHost.open(MP_WKFL_FP.class, started(w));
    }

    @Test
    public void lookupShowsTheOrderFromTypedScannedAndCameraCodes() throws Exception {
        MP_WKFL w = lookup("2002");
        // A non-numeric number and an unknown one each show the order-not-found dialog, answered
        // by the queued OK.
        for (String no : new String[]{"abc", "9999"}) {
            AppHost.then(AppHost.ok());
            enter(w, no);
        }
        assertEquals(Arrays.asList("无法找到此施工单!", "无法找到此施工单!"), AppHost.shown);

        // The length extra is 15, one less than the 17-character text, which ends at "2001". The
        // trailing "xx" falls outside it, and order 2001 loads.
        w.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", "FLK|SICSGD|2001xx".getBytes()).putExtra("length", 15));
        AppHost.idle();
        // The info block shows product, quantity and delivery, then the size remark. The list has
        // one row per process, three here.
        assertEquals("FLK-A100\n投产:100  交货期:2026-12-31\n规格 100x50", text(w, R.id.sgd_info));
        assertEquals(3, rows(w, R.id.wkfl_list));
        assertEquals("下料  (完成)", row(w, R.id.wkfl_list, 0, "ItemTitle"));
        assertEquals("投产:60,合格数:0,责废数:0,外废数:0", row(w, R.id.wkfl_list, 1, "ItemText"));
        // A code without the order format is refused with a toast and changes nothing.
        w.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", "XYZ".getBytes()).putExtra("length", 3));
        AppHost.idle();
        assertEquals("此二维码不是施工单!", ShadowToast.getTextOfLatestToast());

        click(w, R.id.Scan2D);
        Intent camera = started(w);
        assertEquals(MipcaActivityCapture.class.getName(), camera.getComponent().getClassName());
        // The camera screen returns its text in the "result" extra. The same order format then
        // loads 2002, whose info starts with a status line.
        shadowOf(w).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result", "FLK|SICSGD|2002"));
        AppHost.idle();
        assertTrue(text(w, R.id.sgd_info).startsWith("已入库\nFLK-B200"));

        w = lookup("2001");
        item(w, R.id.wkfl_list, 1);
        Intent fp = started(w);
        assertEquals(MP_WKFL_FP.class.getName(), fp.getComponent().getClassName());
        // Opening process 1 of order 2001 passes 35 still assignable, process number "2", and "not
        // the last process".
        assertEquals(35, fp.getIntExtra("max_qty", 0));
        assertEquals("2", fp.getStringExtra("sgd_sn"));
        assertFalse(fp.getBooleanExtra("sgd_is_last_gx", true));
        // The remark is changed on the server and the assignment screen returns OK. The lookup
        // reloads the order, so the new remark ends the info.
        AppHost.server.db.createStatement().execute("update mp_wkflm set size_remark='改' where id=2001");
        shadowOf(w).receiveResult(fp, Activity.RESULT_OK, new Intent());
        AppHost.idle();
        assertTrue(text(w, R.id.sgd_info).endsWith("\n改"));
    }

    @Test
    public void assignmentsAreAddedAndCancelled() throws Exception {
        MP_WKFL_FP fp = assignments(1);
        assertEquals("可分配数量:35", text(fp, R.id.sgd_fp_info));
        assertEquals(1, rows(fp, R.id.wkfl_list));
        // Entering 0 and then "x" are each rejected. Each answer pair is the input dialog (no
        // message, hence "") followed by the error dialog.
        AppHost.then(AppHost.type("0"));
        AppHost.then(AppHost.ok());
        click(fp, R.id.btn_add_wk);
        AppHost.then(AppHost.type("x"));
        AppHost.then(AppHost.ok());
        click(fp, R.id.btn_add_wk);
        assertEquals(Arrays.asList("", "数量录入不能小于0!", "", "数量录入错误!"), AppHost.shown);

        // A valid quantity leads to a list of three workers. Item 1 assigns the 10 to 1002.
        AppHost.then(AppHost.type("10"));
        click(fp, R.id.btn_add_wk);
        assertEquals(3, AppHost.dialog().getListView().getAdapter().getCount());
        assertEquals("1002.李四", AppHost.dialog().getListView().getAdapter().getItem(1));
        choose(1);
        AppHost.then(AppHost.type("5"));
        click(fp, R.id.btn_add_wk);
        // Worker item 0 asks for a work number through a second input dialog, answered here with
        // 1003 for the 5.
        AppHost.then(AppHost.type("1003"));
        choose(0);
        assertEquals(3, rows(fp, R.id.wkfl_list));
        assertEquals("1002 10", db("select wk_op||' '||qty from mp_wkfl_fp where id=2001 and sn=2 and snn=2"));
        assertEquals("1003", db("select wk_op from mp_wkfl_fp where id=2001 and sn=2 and snn=3"));
        // The process total grows by the two new assignments: 60 + 10 + 5 = 75. Cancelling the 10
        // below brings it to 65.
        assertEquals("75", db("select qty from mp_wkfl where id=2001 and sn=2"));

        // Clicking a row opens a popup menu. Item 0 cancels that assignment after a confirmation.
        item(fp, R.id.wkfl_list, 1);
        AppHost.then(AppHost.ok());
        AppHost.popup(0);
        AppHost.idle();
        assertEquals(2, rows(fp, R.id.wkfl_list));
        assertEquals("65", db("select qty from mp_wkfl where id=2001 and sn=2"));
        // Back from the assignment screen returns RESULT_OK, which tells the lookup to reload.
        fp.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(fp).getResultCode());

        // An assignment of the first process that is already inspected cannot be cancelled.
        MP_WKFL_FP first = assignments(0);
        item(first, R.id.wkfl_list, 0);
        AppHost.then(AppHost.ok());
        AppHost.popup(0);
        AppHost.idle();
        assertEquals("已检验完成,无法取消分配!", AppHost.shown.get(AppHost.shown.size() - 1));

        // A new assignment on the last process is flagged is_last in the database. Popup item 1,
        // inspection, is then refused with a toast and starts nothing, but cancelling still works.
        MP_WKFL_FP last = assignments(2);
        AppHost.then(AppHost.type("5"));
        click(last, R.id.btn_add_wk);
        choose(1);
        assertEquals("1", db("select is_last from mp_wkfl_fp where id=2001 and sn=3"));
        item(last, R.id.wkfl_list, 0);
        AppHost.popup(1);
        AppHost.idle();
        assertEquals("最后工序必须送检!", ShadowToast.getTextOfLatestToast());
        assertNull(started(last));
        item(last, R.id.wkfl_list, 0);
        AppHost.then(AppHost.ok());
        AppHost.popup(0);
        AppHost.idle();
        assertEquals(0, rows(last, R.id.wkfl_list));

        // For order 2002, btn_cancel1 closes the assignment screen with RESULT_CANCELED.
        MP_WKFL stocked = lookup("2002");
        item(stocked, R.id.wkfl_list, 0);
        MP_WKFL_FP rk = AppHost.open(MP_WKFL_FP.class, started(stocked));
        click(rk, R.id.btn_add_wk);
        click(rk, R.id.btn_cancel1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rk).getResultCode());
        assertTrue(rk.isFinishing());
    }

    /** MP_WKFL_CK of assignment i of process sn of order 2001, opened from MP_WKFL_FP's popup. */
    private MP_WKFL_CK inspection(int sn, int i) {
        MP_WKFL_FP fp = assignments(sn);
        item(fp, R.id.wkfl_list, i);
        AppHost.popup(1);
        AppHost.idle();
        return AppHost.open(MP_WKFL_CK.class, started(fp));
    }

    /**
     * Goes through the whole scrap form: reason first, then quantity, then OK. Returns the result
     * intent the form set, which the caller feeds back to the inspection screen.
     */
    private static Intent scrap(Activity ck, String qty, int reason) {
        click(ck, R.id.btn_add_wk);
        MP_WKFL_CK_F f = AppHost.open(MP_WKFL_CK_F.class, started(ck));
        click(f, R.id.sel_res);
        choose(reason);
        ((TextView) f.findViewById(R.id.qty)).setText(qty);
        click(f, R.id.bf_ok);
        return shadowOf(f).getResultIntent();
    }

    @Test
    public void inspectionAddsAndDeletesScrapRowsAndSubmits() throws Exception {
        MP_WKFL_CK ck = inspection(1, 0);
        assertEquals("作业员:张三", text(ck, R.id.sgd_fp_info));
        assertEquals("数量:60 合格:60 责废:0 外废:0", text(ck, R.id.sgd_bf_info));
        Intent req = shadowOf(ck).peekNextStartedActivityForResult().intent;
        shadowOf(ck).receiveResult(req, Activity.RESULT_OK, scrap(ck, "3", 0));
        // Reason 0 moves the 3 from passed into the first scrap count: 60 − 3 = 57.
        assertEquals("数量:60 合格:57 责废:3 外废:0", text(ck, R.id.sgd_bf_info));
        AppHost.then(AppHost.ok());
        // Clicking the scrap row and confirming deletes it, restoring 60 passed.
        item(ck, R.id.wkfl_list, 0);
        assertEquals("数量:60 合格:60 责废:0 外废:0", text(ck, R.id.sgd_bf_info));
        shadowOf(ck).receiveResult(req, Activity.RESULT_OK, scrap(ck, "2", 0));
        // btn_cancel1 submits the inspection with the remaining 2 scrapped. The database shows 58
        // passed (60 − 2), 2 in zf_qty, inspector 1001, one scrap row with sno 1, and a process
        // total of 58.
        click(ck, R.id.btn_cancel1);
        assertEquals(Activity.RESULT_OK, shadowOf(ck).getResultCode());
        assertTrue(ck.isFinishing());
        assertEquals("58 0 2 1001", db("select ok_qty||' '||wf_qty||' '||zf_qty||' '||ck_op from mp_wkfl_fp where id=2001 and sn=2 and snn=1"));
        assertEquals("1 2", db("select sno||' '||qty from mp_wkflr where id=2001 and sn=2"));
        assertEquals("58", db("select ok_qty from mp_wkfl where id=2001 and sn=2"));

        // Assignment 1 of the first process is settled. Adding scrap starts nothing and clicking
        // its row changes nothing. Submitting shows the settled error and keeps the screen open.
        MP_WKFL_CK settled = inspection(0, 1);
        assertEquals("作业员:李四   (已结算)", text(settled, R.id.sgd_fp_info));
        assertEquals("数量:40 合格:38 责废:1 外废:1", text(settled, R.id.sgd_bf_info));
        click(settled, R.id.btn_add_wk);
        assertNull(started(settled));
        item(settled, R.id.wkfl_list, 0);
        assertEquals("数量:40 合格:38 责废:1 外废:1", text(settled, R.id.sgd_bf_info));
        AppHost.then(AppHost.ok());
        click(settled, R.id.btn_cancel1);
        assertEquals("已结算,无法修改检验记录!", AppHost.shown.get(AppHost.shown.size() - 1));
        assertFalse(settled.isFinishing());
    }

    @Test
    public void anAssignmentWithNothingToInspectTakesNoScrapAndSendsNothing() throws Exception {
        // With the assignment quantity set to 0, adding scrap starts nothing. Submitting writes
        // neither an inspector nor a scrap row.
        AppHost.server.db.createStatement().execute("update mp_wkfl_fp set qty=0 where id=2001 and sn=2 and snn=1");
        MP_WKFL_CK ck = inspection(1, 0);
        click(ck, R.id.btn_add_wk);
        assertNull(started(ck));
        click(ck, R.id.btn_cancel1);
        assertNull(db("select ck_op from mp_wkfl_fp where id=2001 and sn=2 and snn=1"));
        assertNull(db("select qty from mp_wkflr where id=2001 and sn=2"));
    }

    @Test
    public void inspectionIsDeletedFromTheAssignmentList() throws Exception {
        MP_WKFL_FP fp = assignments(0);
        assertEquals("张三  (完成)", row(fp, R.id.wkfl_list, 0, "ItemTitle"));
        item(fp, R.id.wkfl_list, 0);
        AppHost.then(AppHost.ok());
        // Popup item 2 deletes the inspection after confirmation. The row title loses its done
        // marker, inspector and scrap rows are cleared, and the process passed total becomes 38.
        AppHost.popup(2);
        AppHost.idle();
        assertEquals("张三", row(fp, R.id.wkfl_list, 0, "ItemTitle"));
        assertNull(db("select ck_op from mp_wkfl_fp where id=2001 and sn=1 and snn=1"));
        assertNull(db("select qty from mp_wkflr where id=2001 and sn=1 and snn=1"));
        assertEquals("38", db("select ok_qty from mp_wkfl where id=2001 and sn=1"));
    }

    @Test
    public void scrapEntryChecksQuantityReasonAndResponsibility() throws Exception {
        MP_WKFL_CK ck = inspection(1, 0);
        click(ck, R.id.btn_add_wk);
        MP_WKFL_CK_F f = AppHost.open(MP_WKFL_CK_F.class, started(ck));
        AppHost.then(AppHost.ok());
        // Three failed submits give one dialog each: no quantity, then no reason, then an
        // external-scrap reason with no responsible party.
        click(f, R.id.bf_ok);
        ((TextView) f.findViewById(R.id.qty)).setText("2");
        AppHost.then(AppHost.ok());
        click(f, R.id.bf_ok);
        click(f, R.id.sel_res);
        assertEquals("4.材料缺陷  (外废)", AppHost.dialog().getListView().getAdapter().getItem(1));
        choose(1);
        // Choosing that reason also reveals the second line for the responsible person and
        // department.
        assertEquals(View.VISIBLE, f.findViewById(R.id.sec_line).getVisibility());
        AppHost.then(AppHost.ok());
        click(f, R.id.bf_ok);
        click(f, R.id.sel_ruid);
        // Two candidates are offered for the responsible person. Choosing one, then department 0,
        // completes the form, and the final OK sets RESULT_OK with the integer extras and the
        // summary text.
        assertEquals(2, AppHost.dialog().getListView().getAdapter().getCount());
        choose(1);
        click(f, R.id.sel_rdept);
        choose(0);
        click(f, R.id.bf_ok);
        assertEquals(Arrays.asList("报废数量录入错误!", "请选择原因!", "请选择外废责任部门或人!"), AppHost.shown);
        Intent r = shadowOf(f).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals(Arrays.asList(2, 2, 1, 30, 0), Arrays.asList(r.getIntExtra("qty", -1), r.getIntExtra("sno", -1),
                r.getIntExtra("ind", -1), r.getIntExtra("r_dept", -1), r.getIntExtra("r_usr", -1)));
        assertEquals("数量:2   外废  责任部门:采购部", r.getStringExtra("bf_mem"));

        MP_WKFL_CK first = inspection(0, 0);
        click(first, R.id.btn_add_wk);
        MP_WKFL_CK_F g = AppHost.open(MP_WKFL_CK_F.class, started(first));
        AppHost.then(AppHost.ok());
        click(g, R.id.sel_ruid);
        // For the first process there is no earlier process record, so the person button shows an
        // error instead of a list.
        assertEquals("无前道工序记录!", AppHost.shown.get(AppHost.shown.size() - 1));
    }

    @Test
    public void myWorkOrdersListAddAndPopup() throws Exception {
        ((android.widget.GridView) main.findViewById(R.id.MainGridView)).performItemClick(null, 1, 1);
        // Menu cell 1 lists 1001's assignments. The summary counts orders and products.
        MP_WKFL_MY my = AppHost.open(MP_WKFL_MY.class, started(main));
        assertEquals("2张施工单,120个产品", text(my, R.id.sgd_bf_info));
        assertEquals("2001 冲压  数量:60 分派时间:12-02 08:00", row(my, R.id.my_wkfl_list, 1, "ItemText"));

        // Entering 0 is rejected. Entering 2001 lists its processes with the quantity still free,
        // and typing 5 for item 0 adds an assignment: 3 orders, 120 + 5 = 125 products.
        AppHost.then(AppHost.type("0"));
        AppHost.then(AppHost.ok());
        click(my, R.id.btn_add_wk);
        AppHost.then(AppHost.type("2001"));
        click(my, R.id.btn_add_wk);
        assertEquals("1.冲压 35 个", AppHost.dialog().getListView().getAdapter().getItem(0));
        AppHost.then(AppHost.type("5"));
        choose(0);
        assertEquals("3张施工单,125个产品", text(my, R.id.sgd_bf_info));

        // Row 0 cannot be cancelled because it is already inspected. Row 1's popup item 2 reports
        // that no inspection was entered.
        item(my, R.id.my_wkfl_list, 0);
        AppHost.then(AppHost.ok());
        AppHost.popup(0);
        AppHost.idle();
        item(my, R.id.my_wkfl_list, 1);
        AppHost.then(AppHost.ok());
        AppHost.popup(2);
        AppHost.idle();
        assertEquals(Arrays.asList("", "施工单号录入错误!", "", "", "已检验完成,无法取消分配!", "未检验录入!"), AppHost.shown);

        // Popup item 1 opens the inspection with qty 60. The server then deletes that assignment,
        // and returning OK reloads the list: 2 orders, 125 − 60 = 65 products.
        item(my, R.id.my_wkfl_list, 1);
        AppHost.popup(1);
        Intent ck = started(my);
        assertEquals(60, ck.getIntExtra("qty", 0));
        AppHost.server.db.createStatement().execute("delete from mp_wkfl_fp where id=2001 and sn=2 and snn=1");
        shadowOf(my).receiveResult(ck, Activity.RESULT_OK, new Intent());
        AppHost.idle();
        assertEquals("2张施工单,65个产品", text(my, R.id.sgd_bf_info));

        // Popup item 2 on row 0 now deletes that assignment's inspection, clearing ck_op.
        item(my, R.id.my_wkfl_list, 0);
        AppHost.then(AppHost.ok());
        AppHost.popup(2);
        AppHost.idle();
        assertNull(db("select ck_op from mp_wkfl_fp where id=2001 and sn=1 and snn=1"));
    }
}

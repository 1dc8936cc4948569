/*
 * An activity that shows the work-order assignments held by the current user and lets the user
 * add, cancel or inspect them. initTb runs one query into the field sql, turns each row into a map
 * in mylist, and ReFreshList binds that list and sets the summary line. A tapped row's position is
 * the row index into sql, which the popup menu reads to build requests for wjApp.AppRoute or
 * extras for MP_WKFL_CK. Add_work loads one work order's steps into sql_ret, and the dialog
 * callback reads them after Add_work has returned. Each successful change, and each RESULT_OK from
 * the inspection screen, calls initTb again.
 */
package com.calnetro.flk.MP_WKFL;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetro.flk.R;
import com.calnetro.flk.wjApp;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MP_WKFL_MY extends AppCompatActivity  {
    /**
     * Rows built by initTb in the same order as the rows of sql, with the keys ItemTitle, ItemText
     * and ItemTextEx that ReFreshList binds to views.
     */
    private ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * sql holds the rows now on screen, which the popup reads by position; sql_ret holds the steps
     * of the order being assigned, which the dialog callback reads later.
     */
    private RSQLData sql = null,sql_ret=null;
    /**
     * Set by Add_work and read later by the choice dialog's callback as sgd_id.
     */
    private String new_sgd_id=null;
    /**
     * Parsed from the MP_FP setup value; only the value 2 lets Add_work take input.
     */
    private int mp_fp_set;
    /**
     * Sum of the qty column over the loaded rows, shown in the summary text.
     */
    private int qty;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("我的施工单");
        setContentView(R.layout.activity_mp__wkfl__my);
        String tmp= wjApp.GetSetupVal("MP_FP");
        // If MP_FP is not an integer, the button gets no listener and the list is never loaded.
        if (wjApp.IsInt(tmp)) {
            mp_fp_set=Integer.parseInt(tmp);
            Button btn_fp = (Button) findViewById(R.id.btn_add_wk);
            btn_fp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Add_work();
                }
            });
            initTb();
        }
    }


    private void initTb() {
        // Selects rows assigned to the current user (wk_op) whose parent order has st<2 and that
        // are either unchecked or were checked within the last two days. isnull turns a null
        // is_last or ck_op into 0, which the popup checks rely on.
        sql=wjApp.RunSQL("select a.id,a.sn,a.snn,d.wid,b.wkshop,a.qty,a.wk_date,c.prod_no,e.name,isnull(a.is_last,0) as is_last,a.ok_qty,isnull(a.ck_op,0) as ck_op,a.wf_qty,a.zf_qty from mp_wkfl_fp a with(nolock)" +
                " inner join mp_wkflm b with(nolock) on b.id=a.id and  b.st<2 " +
                " left join t_prod c with(nolock) on c.id=b.part_id " +
                " left join mp_wkfl d with(nolock) on d.id=a.id and d.sn=a.sn" +
                " left join T_WKTYPE e with(nolock) on e.id=d.wid " +
                "where a.wk_op="+ wjApp.NES_uid + " and (a.ck_op is null or a.ck_date>getdate()-2) order by a.wk_date,b.dlv_date",true);
        // On a null result or a nonzero RCode, mylist and the screen keep their previous contents.
        if (sql != null) {
            if (sql.RCode == 0) {
                mylist.clear();
                try {
                    HashMap<String, String> map;
                    // Reset before summing, so a reload does not add to the old total.
                    qty=0;
                    for(int i=0;i<sql.RowCount;i++) {
                        map = new HashMap<String, String>();
                        map.put("ItemTitle", sql.GetString("prod_no",i));
                        String tmp=sql.GetString("wk_date",i);
                        // Trims a value in the form yyyy-MM-dd HH:mm:ss and longer down to
                        // characters 5 to 15, which is MM-dd HH:mm.
                        if (tmp.length()>17) tmp=tmp.substring(5,16);
                        map.put("ItemText", sql.GetString("id",i)+" "+sql.GetString("name",i) +"  数量:"+sql.GetString("qty",i)+" 分派时间:"+tmp);
                        map.put("ItemTextEx", "合格:"+sql.GetString("ok_qty",i)+" 外废:"+sql.GetString("wf_qty",i)+" 责废:"+sql.GetString("zf_qty",i));
                        mylist.add(map);
                        qty+=sql.GetInt("qty",i);
                    }
                    ReFreshList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }



    private void ReFreshList(){
        SimpleAdapter mSchedule = new SimpleAdapter(this, mylist,
                R.layout.mp_my_wkfl_listview,
                new String[] { "ItemTitle", "ItemText", "ItemTextEx"}, new int[] {
                R.id.ItemTitle, R.id.ItemText, R.id.ItemTextEx});
        ListView list = (ListView) findViewById(R.id.my_wkfl_list);
        list.setAdapter(mSchedule);
        // Must run after setAdapter, because fixListViewHeight measures the rows through the
        // adapter.
        fixListViewHeight(list);
        TextView tv=(TextView) findViewById(R.id.sgd_bf_info);
        tv.setText( Integer.toString(mylist.size())+"张施工单,"+Integer.toString(qty)+"个产品");
        // The listener's position matches a row index in sql only because mylist is filled in the
        // same order as the query rows.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                WKFL_GX_CLICK(view,position);
            }
        });

    }

    /**
     * Reads input only when mp_fp_set is 2; otherwise kfp_gxs stays 0 and the method does nothing.
     */
    public void Add_work(){
        new_sgd_id="";
        final List<String> list = new ArrayList<String>();
        String qq;
        final String[] m;
        int kfp_gxs=0;

        if (mp_fp_set==2) {
            EditText ed = new EditText(this);
            ed.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Returns without change when InputQuery returns false.
            if (!wjApp.InputQuery(this, ed, "录入需要分配的施工单:")) return;
            new_sgd_id = ed.getText().toString();
            if (!wjApp.IsInt(new_sgd_id)){
                wjApp.ShowError("施工单号录入错误!"); return;
            }
            if (Integer.parseInt(new_sgd_id)<=0){
                wjApp.ShowError("施工单号录入错误!"); return;
            }
            // The steps of the entered order are sorted by sn, so row i-1 is always the step
            // before row i in the loop below.
            String tmp = "select a.qty,isnull(a.ok_qty,0) as ok_qty,b.qty as sgd_qty,a.sn,a.wid,c.name from mp_wkfl a with(nolock) " +
                    "inner join mp_wkflm b with(nolock) on b.id=a.id  and b.st<2 " +
                    "inner join T_WKTYPE c with(nolock) on c.id=a.wid " +
                    "where a.id=" + new_sgd_id + " order by a.sn";
            sql_ret = wjApp.RunSQL(tmp);
            if (sql_ret == null) return;
            if (sql_ret.RowCount <= 0) {
                Toast.makeText(this, "无法分配此施工单!", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // The assignable amount for the first step is the order total minus what is
                // already assigned. For a later step, it is the previous step's ok_qty minus this
                // step's qty. For example, sgd_qty 100 and qty 60 give 40; a previous ok_qty of 50
                // and qty 30 give 20.
                for (int i = 0; i < sql_ret.RowCount; i++) {
                    if (i == 0) qq = Integer.toString(sql_ret.GetInt("sgd_qty", i) - sql_ret.GetInt("qty", i));
                    else
                        qq = Integer.toString(sql_ret.GetInt("ok_qty", i - 1) - sql_ret.GetInt("qty", i));
                    if (Integer.parseInt(qq) > 0) {
                        // The label starts with the row index i and a dot, which lets the dialog
                        // find the sql_ret row again.
                        list.add(Integer.toString(i) + "." + sql_ret.GetString("name", i) + " " + qq + " 个");
                        kfp_gxs++;
                    }
                }
                if (kfp_gxs<=0)
                {
                    Toast.makeText(this, "此施工单无可分配数量!", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (kfp_gxs>0) {
            final int size = list.size();
            m = list.toArray(new String[size]);

            // Tapping an entry runs onClick at once; there is no separate confirm button.
            new AlertDialog.Builder(this).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(m, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // Reads the row index back from the start of the chosen label, so sn is
                        // used as a row index into sql_ret.
                        int sn = Integer.parseInt(wjApp.GetPreID(m[which]));
                        EditText ed = new EditText(MP_WKFL_MY.this);
                        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Prefills the same assignable amount that was computed for the list
                        // entry.
                        if (sn > 0)
                            ed.setText(Integer.toString(sql_ret.GetInt("ok_qty", sn - 1) - sql_ret.GetInt("qty", sn)));
                        else
                            ed.setText(Integer.toString(sql_ret.GetInt("sgd_qty", sn) -  sql_ret.GetInt("qty", sn)));
                        if (wjApp.InputQuery(ed, "录入需要分配的" + sql_ret.GetString("name", sn) + "数量:")) {
                            String fp_qty=ed.getText().toString();
                            // Only the integer form of the entered value is checked here.
                            if (!wjApp.IsInt(fp_qty)) {
                                wjApp.ShowError("分配数量录入错误!"); return;
                            }
                            JSONObject json = new JSONObject();
                            json.put("sgd_id",new_sgd_id);
                            json.put("sgd_sn", sql_ret.GetString("sn",sn));
                            json.put("qty", fp_qty);
                            json.put("uid", wjApp.NES_uid);
                            json.put("op", wjApp.NES_uid);
                            // op_type 1 with route wkfl/wkfl_fp creates the assignment; the popup
                            // uses op_type 2 on the same route with qty 0 to cancel one.
                            json.put("op_type", 1);
                            // This local variable hides the field, so the field sql_ret still
                            // holds the order's steps.
                            RSQLData sql_ret = wjApp.AppRoute(json, "wkfl/wkfl_fp");
                            if (sql_ret != null) {
                                if (sql_ret.RCode != 0)
                                    wjApp.ShowError(sql_ret.message);
                                else {
                                    // Reloads the list only when RCode is 0; a null result leaves
                                    // the screen unchanged.
                                    initTb();
                                }
                            }

                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton("取消", null).show();
        }

    }

    /**
     * Anchors a popup menu to the tapped row view; sn is that row's index in sql for all three
     * actions.
     */
    public boolean WKFL_GX_CLICK(View v,final int sn) {
        final PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.wkfl_popmenu_sel, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.gx_fp:
                        try {
                                // A row with a nonzero ck_op has an inspection on record, so
                                // cancelling its assignment is refused.
                                if (sql.GetInt("ck_op",sn)>0) {
                                    wjApp.ShowError("已检验完成,无法取消分配!");
                                    return false;
                                }
                                if (wjApp.Question("确定取消此分配?")) {
                                    JSONObject json = new JSONObject();
                                    json.put("sgd_id", sql.GetString("id",sn));
                                    json.put("sgd_sn", sql.GetString("sn",sn));
                                    json.put("qty", 0);
                                    // snn is sent along with id and sn to identify the assignment
                                    // row.
                                    json.put("sgd_snn", sql.GetString("snn",sn));
                                    json.put("op", wjApp.NES_uid);
                                    json.put("op_type", 2);
                                    RSQLData sql_ret = wjApp.AppRoute(json, "wkfl/wkfl_fp");
                                    if (sql_ret != null) {
                                        if (sql_ret.RCode != 0)
                                            wjApp.ShowError(sql_ret.message);
                                        else {
                                            initTb();
                                            return true;
                                        }
                                    }
                                }
                        }
                        catch (Exception e) {
                            // An exception here returns true, so the click counts as handled even
                            // though nothing changed.
                            e.printStackTrace();
                            return true;
                        }
                        return false;


                    case R.id.gx_check:
                        try {
                            // Rows marked as the last step are refused here, and the inspection
                            // screen is not opened for them.
                            if (sql.GetInt("is_last",sn)==1){
                                Toast.makeText(MP_WKFL_MY.this,"最后工序必须送检!",Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            Intent myIntent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("sgd_id", sql.GetString("id",sn));
                            bundle.putString("sgd_sn", sql.GetString("sn",sn));
                            bundle.putString("wid", sql.GetString("wid",sn));
                            bundle.putString("sgd_snn", sql.GetString("snn",sn));
                            bundle.putString("sgd_sn_nm", sql.GetString("name",sn));
                            bundle.putString("wk_name", wjApp.NES_uname);
                            // The same row values go into extras that MP_WKFL_CK reads; is_last is
                            // passed as a boolean.
                            bundle.putInt("qty", sql.GetInt("qty",sn));
                            bundle.putBoolean("sgd_is_last_gx",sql.GetInt("is_last",sn)==1);
                            bundle.putInt("wkshop",sql.GetInt("wkshop",sn));
                            myIntent.putExtras(bundle);
                            myIntent.setClass(MP_WKFL_MY.this, MP_WKFL_CK.class);
                            // Request code 1 is what onActivityResult checks before reloading.
                            MP_WKFL_MY.this.startActivityForResult(myIntent, 1);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    case R.id.del_check:
                        try {
                            // Deleting an inspection record needs ck_op to be nonzero, the
                            // opposite of the cancel case.
                            if (sql.GetInt("ck_op",sn)==0) {
                                wjApp.ShowError("未检验录入!");
                                return false;
                            }
                            if (wjApp.Question("确定删除检验记录?")) {
                                JSONObject json = new JSONObject();
                                json.put("sgd_id", sql.GetString("id",sn));
                                json.put("sgd_sn", sql.GetString("sn",sn));
                                json.put("sgd_snn", sql.GetString("snn",sn));
                                json.put("op", wjApp.NES_uid);
                                json.put("op_type", 2);
                                // Same request shape as the cancel, minus qty, sent to the
                                // wkfl/wkfl_ck route.
                                RSQLData sql_ret = wjApp.AppRoute(json, "wkfl/wkfl_ck");
                                if (sql_ret != null) {
                                    if (sql_ret.RCode != 0)
                                        wjApp.ShowError(sql_ret.message);
                                    else {
                                        initTb();
                                        return true;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                        return false;

                }
                // Menu ids not handled above are treated as consumed.
                return true;
            }
        });
        popup.show();//showing popup menu
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the inspection screen started with code 1 triggers a reload.
        if (requestCode==1 &&resultCode==RESULT_OK){
            initTb();
        }
    }

    /**
     * Sets the ListView's height to the sum of its rows' measured heights plus the dividers
     * between them, so the rows are not squeezed into a fixed height.
     */
    public void fixListViewHeight(ListView listView) {
        //如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            // Passing null as convertView inflates a new view for each row so it can be measured
            // on its own.
            View listViewItem = listAdapter.getView(i, null, listView);
            //计算子项View的宽高
            listViewItem.measure(0, 0);
            //计算所有子项的高度
            totalHeight += listViewItem.getMeasuredHeight();
            // Stops adding rows once the total passes 1800 px, so the height is capped at about
            // that value plus one row.
            if (totalHeight>1800) break;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符的高度
        //params.height设置ListView完全显示需要的高度
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}

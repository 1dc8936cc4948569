/*
 * Lists how one work order step (sgd_id, sgd_sn) is split among workers, and lets the user add a
 * split, send a row to inspection, delete its inspection or cancel it. onCreate reads the intent
 * extras, loads the worker rows, and calls initSgdFp, which queries the split rows into sql and
 * fills the list. Each change is sent through wjApp.AppRoute; when it succeeds, the list is
 * reloaded and return_ok is set, so both the cancel button and back return RESULT_OK to the
 * caller. max_qty is a local running count of the quantity still free to allocate: adding lowers
 * it and cancelling raises it. When is_rk is true, the add button and row clicks do nothing.
 */
package com.calnetro.flk.MP_WKFL;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.MenuInflater;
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

//选择分工序

public class MP_WKFL_FP extends AppCompatActivity {

    /**
     * Identifies the work order; sent in every request and quoted into the list query through
     * sqlLiteral.
     */
    public String sgd_id;
    public String sgd_sn;
    public String sgd_sn_nm;
    /**
     * Result of the list query. Popup actions read row sn from it, so it must be the same result
     * that built the displayed list; initSgdFp replaces it on every reload.
     */
    private RSQLData sql;
    /**
     * Worker rows (id, name, wkshop) used to build the worker choices in Btn1_Click.
     */
    private RSQLData sql_wk;
    public String wid;
    private int sgd_snn;
    /**
     * Free quantity shown in sgd_info. It is only adjusted locally after successful server calls;
     * for example, 100 minus an allocation of 30 gives 70.
     */
    private int max_qty;
    /**
     * When true, the inspection menu item is refused with a toast.
     */
    private boolean sgd_is_last_gx;
    private int wkshop;
    private TextView sgd_info;
    private boolean is_rk;//是否已入库

    /**
     * Becomes true after any successful add, inspection delete or cancel. It decides whether
     * leaving returns RESULT_OK.
     */
    private boolean return_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //获取传递过来的参数
        Bundle myBundle=this.getIntent().getExtras();
        sgd_id=myBundle.getString("sgd_id");
        sgd_sn=myBundle.getString("sgd_sn");
        wid=myBundle.getString("wid");
        sgd_sn_nm=myBundle.getString("sgd_sn_nm");
        // A missing key reads as 0 from Bundle.getInt, which leaves nothing to allocate.
        max_qty=myBundle.getInt("max_qty");
        // A negative quantity is treated as 0. The info text then starts at 0, and the input box
        // is not prefilled.
        if (max_qty<0)max_qty=0;
        wkshop=myBundle.getInt("wkshop");
        sgd_is_last_gx=myBundle.getBoolean("sgd_is_last_gx");
        is_rk=myBundle.getBoolean("is_rk");//派工单是否已入库

        // A stored order gets a marked title; the click handlers below then ignore input.
        if (is_rk) {
            getSupportActionBar().setTitle("施工单" + sgd_id + sgd_sn_nm + " (已入库)");
        } else {
            getSupportActionBar().setTitle("施工单" + sgd_id + sgd_sn_nm);
        }

        setContentView(R.layout.activity_mp__wkfl__fp);

        sgd_info=(TextView)findViewById(R.id.sgd_fp_info);

        sgd_info.setText("可分配数量:"+Integer.toString(max_qty));

        // The wkshop column of these rows is later compared with this activity's wkshop to filter
        // the choices.
        sql_wk=((wjApp) getApplication()).GetCacheSQLDATA("mp_workers","select a.id,a.name,b.id as wkshop from v_psn a with(nolock),s_wkshop b with(nolock) where b.dept_1_v=a.dept_1 and a.isdel=0 order by a.post_name,a.name");

        // Loads the list before any listener is attached; return_ok starts false, so an unchanged
        // screen does not report RESULT_OK.
        initSgdFp();
        return_ok=false;

        Button btn_ok=(Button)findViewById(R.id.btn_add_wk);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!is_rk) {  //没有入库
                    Btn1_Click();
                }
            }
        });

        final  Button btn_cancel=(Button)findViewById(R.id.btn_cancel1);//返回
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a change, no result is set, so the caller gets the default
                // RESULT_CANCELED.
                if (return_ok) {
                    Intent resultIntent = new Intent();
                    MP_WKFL_FP.this.setResult(RESULT_OK, resultIntent);
                }
                MP_WKFL_FP.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the cancel button, so both ways out report changes alike.
        if (return_ok) {
            Intent resultIntent = new Intent();
            this.setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    public void initSgdFp(){

        // q is the quantity not yet inspected: qty minus ok, external-waste and responsible-waste
        // counts, with isnull treating missing counts as 0. For example qty 50, ok 45, wf 3, zf 2
        // gives q 0, shown as done. Rows whose WK_OP has no h_psn match are not listed.
        String s="select a.snn,a.qty,isnull(a.ok_qty,0) as ok_qty,isnull(a.wf_qty,0) as wf_qty,isnull(a.zf_qty,0) as zf_qty,b.name," +
                "a.qty-(isnull(a.ok_qty,0)+isnull(a.WF_QTY,0)+isnull(a.ZF_QTY,0)) as q " +
                "from mp_wkfl_fp a with(nolock),h_psn b with(nolock) where b.id=a.WK_OP and a.id="+sqlLiteral(sgd_id)+" and sn="+sqlLiteral(sgd_sn)+" order by a.snn";

        try {
            sql=wjApp.RunSQL(s,false);
            // A null result leaves the current list untouched.
            if (sql!=null) {
                ListView list = (ListView) findViewById(R.id.wkfl_list);
                // An empty result clears the adapter; the list height is not recalculated in that
                // case.
                if (sql.RowCount==0) {
                    list.setAdapter(null);
                } else {
                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < sql.RowCount; i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // q of 0 marks a fully inspected row, which gr_fp later refuses to cancel.
                        if (sql.GetInt("q", i) == 0) {
                            map.put("ItemTitle", sql.GetString("name", i) + "  (完成)");
                        } else {
                            map.put("ItemTitle", sql.GetString("name", i));
                        }

                        map.put("ItemText", "投产:" + sql.GetString("qty", i) + ",合格数:" + sql.GetString("ok_qty", i)+ ",责废数:" + sql.GetString("zf_qty", i)+ ",外废数:" + sql.GetString("wf_qty", i));
                        mylist.add(map);
                    }
                    SimpleAdapter mSchedule = new SimpleAdapter(this, mylist, R.layout.mp_wkfl_listview, new String[]{"ItemTitle", "ItemText"}, new int[]{R.id.ItemTitle, R.id.ItemText});
                    list.setAdapter(mSchedule);
                    // Sizes the list so all rows show at once, not inside its own scroll.
                    fixListViewHeight(list);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // position is the index in mylist. mylist was built from every row of sql in
                        // order, so it is also the row index used later with sql.
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            try {
                                if (!is_rk) {  //没有入库
                                    WKFL_GX_CLICK(view, position);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a SQL string literal by doubling single quotes; for example O'Neil becomes 'O''Neil'.
     * A null value gives the bare word null.
     */
    private static String sqlLiteral(String v){
        if (v==null) return "null";
        return "'"+v.replace("'","''")+"'";
    }

    /**
     * Asks for a quantity, then a worker, then posts op_type 1 to wkfl/wkfl_fp. Only the form and
     * sign of the quantity are checked here.
     */
    public void Btn1_Click(){

        EditText ed=new EditText(this);
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefills the box with all the free quantity when there is any.
        if (max_qty>0)ed.setText(Integer.toString(max_qty));

        if (wjApp.InputQuery(this,ed,"录入分配数量!")){
            final String qty=ed.getText().toString();
            // parseInt below relies on this check having passed.
            if (!wjApp.IsInt(qty)){
                wjApp.ShowError("数量录入错误!");
                return;
            }
            if (Integer.parseInt(qty)<=0){
                wjApp.ShowError("数量录入不能小于0!");
                return;
            }

            // Index 0 is always the manual-entry choice; each later entry is "id.name" for a
            // worker of this wkshop, for example "1023.Li".
            List<String> list = new ArrayList<String>();
            list.add("其他");
            try {
                for (int i = 0; i < sql_wk.RowCount; i++) {
                    if (sql_wk.GetInt("wkshop",i)==wkshop) {
                        list.add(sql_wk.GetString("id", i) + "." + sql_wk.GetString("name", i));
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            final int size = list.size();
            final String[] m = list.toArray(new String[size]);
            new AlertDialog.Builder(this)
                    .setTitle("请选择")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(m, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String uid;
                            // The manual choice asks for a numeric worker ID; cancelling or
                            // invalid input stops without a request.
                            if (which==0){
                                EditText ed=new EditText(MP_WKFL_FP.this);
                                ed.setInputType(InputType.TYPE_CLASS_NUMBER);
                                if (wjApp.InputQuery(MP_WKFL_FP.this,ed,"录入工号:")){
                                    uid=ed.getText().toString();
                                    if (!wjApp.IsInt(uid)){
                                        wjApp.ShowError("工号录入错误!");
                                        return;
                                    }
                                }else{
                                    return;
                                }
                            }else{
                                // Takes the worker ID from the chosen entry; a null result stops
                                // without a request.
                                uid=wjApp.GetPreID(m[which]);
                                if (uid==null)return;
                            }

                            //传入数据
                            JSONObject json=new JSONObject();
                            try {
                                json.put("sgd_id",sgd_id);
                                json.put("sgd_sn",sgd_sn);
                                json.put("qty",qty);
                                json.put("uid",uid);//上传选择的操作人员
                                // op is the logged-in user making the change, while uid is the
                                // worker receiving the quantity.
                                json.put("op",wjApp.NES_uid);
                                json.put("op_type",1);

                                RSQLData sql_ret=wjApp.AppRoute(json,"wkfl/wkfl_fp");
                                if (sql_ret!=null){
                                    // A non-zero RCode shows the server message; a null response
                                    // does nothing.
                                    if (sql_ret.RCode!=0) wjApp.ShowError(sql_ret.message);
                                    else {
                                        // qty was validated as a positive int above, so this parse
                                        // succeeds. For example max_qty 100 and qty 30 leave 70.
                                        max_qty-=Integer.parseInt(qty);
                                        sgd_info.setText("可分配数量:"+Integer.toString(max_qty));
                                        initSgdFp();
                                        return_ok=true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("取消",null).show();
        }
    }

    //工序点击
    public boolean WKFL_GX_CLICK(View v, final int sn){
        // sn is the clicked row's index into sql, not a step number; each popup action reads that
        // row's snn, name, qty or q. The listener returns false on refusals and errors it reports,
        // and true otherwise.
        sgd_snn=sn;//工序编号
        PopupMenu popup=new PopupMenu(this,v);
        MenuInflater inflater=popup.getMenuInflater();
        inflater.inflate(R.menu.wkfl_popmenu_sel,popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.gx_check://检验
                        try {
                            // The last step cannot be inspected from here.
                            if (sgd_is_last_gx){
                                Toast.makeText(MP_WKFL_FP.this, "最后工序必须送检!", Toast.LENGTH_SHORT).show();
                                return false;
                            }else {
                                Intent myIntent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("sgd_id", sgd_id);
                                bundle.putString("sgd_sn", sgd_sn);
                                bundle.putString("wid", wid);
                                // Passes the row's snn, worker name and quantity to the inspection
                                // screen; request code 1 matches onActivityResult, which reloads
                                // on RESULT_OK.
                                bundle.putString("sgd_snn", sql.GetString("snn", sn));
                                bundle.putString("sgd_sn_nm", sgd_sn_nm);
                                bundle.putString("wk_name", sql.GetString("name", sn));
                                bundle.putInt("qty", sql.GetInt("qty", sn));
                                bundle.putBoolean("sgd_is_last_gx", sgd_is_last_gx);
                                bundle.putInt("wkshop", wkshop);
                                myIntent.putExtras(bundle);
                                myIntent.setClass(MP_WKFL_FP.this, MP_WKFL_CK.class);
                                startActivityForResult(myIntent, 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Deletes the inspection of the row's snn through wkfl/wkfl_ck with op_type 2;
                    // max_qty is not changed.
                    case R.id.del_check://删除检验
                        try {
                            if (wjApp.Question("确定删除检验记录?")){
                                JSONObject json=new JSONObject();
                                json.put("sgd_id",sgd_id);
                                json.put("sgd_sn",sgd_sn);
                                json.put("sgd_snn",sql.GetString("snn",sn));
                                json.put("op",wjApp.NES_uid);
                                json.put("op_type",2);

                                RSQLData sql_ret=wjApp.AppRoute(json,"wkfl/wkfl_ck");
                                if (sql_ret!=null){
                                    if (sql_ret.RCode!=0) {
                                        wjApp.ShowError(sql_ret.message);
                                        return false;
                                    } else {
                                        return_ok=true;
                                        initSgdFp();
                                        // On success, break leads to return true. The return
                                        // false below is reached when the user declines or the
                                        // server returns null.
                                        break;
                                    }
                                }
                            }
                            return false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Cancelling is refused when q is 0. Otherwise it posts qty 0 with op_type 2
                    // and the row's snn to wkfl/wkfl_fp.
                    case R.id.gx_fp://取消分配

                        try {
                            if (sql.GetInt("q",sn)==0){
                                wjApp.ShowError("已检验完成,无法取消分配!");
                                return false;
                            }else{
                                if (wjApp.Question("确定取消此分配?")) {
                                    JSONObject json = new JSONObject();
                                    json.put("sgd_id", sgd_id);
                                    json.put("sgd_sn", sgd_sn);
                                    json.put("qty", 0);
                                    json.put("sgd_snn", sql.GetString("snn", sn));
                                    json.put("op", wjApp.NES_uid);
                                    json.put("op_type", 2);
                                    RSQLData sql_ret = wjApp.AppRoute(json, "wkfl/wkfl_fp");
                                    if (sql_ret != null) {
                                        if (sql_ret.RCode != 0) {
                                            wjApp.ShowError(sql_ret.message);
                                            return false;
                                        } else {
                                            return_ok=true;
                                            // Reads the row quantity before initSgdFp replaces
                                            // sql, since after the reload index sn may name
                                            // another row. For example 70 free plus a row of 30
                                            // gives 100.
                                            max_qty+=sql.GetInt("qty", sn);
                                            sgd_info.setText("可分配数量:"+Integer.toString(max_qty));
                                            initSgdFp();
                                            break;
                                        }
                                    }
                                }
                                return false;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                        break;
                }
                return true;
            }
        });
        popup.show();
        return true;
    }

    /**
     * Sets the list's height to the sum of its rows' heights plus the dividers.
     */
    public void fixListViewHeight(ListView listView){
        //如果没有设置数据适配器,则ListView没有子项,返回
        ListAdapter listAdapter=listView.getAdapter();
        if (listAdapter==null){
            return;
        }
        int totalHeight=0;
        int len=listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            View  listViewItem=listAdapter.getView(i,null,listView);
            //计算子项View 的宽,高
            listViewItem.measure(0,0);
            //计算所有子项的高度
            totalHeight+=listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight() 获取子项间分隔符占用的高度
        //params.height 最后得到整个ListView完整显示需要的高度
        params.height=totalHeight+listView.getDividerHeight()*(listAdapter.getCount()-1);
        listView.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the inspection screen started with code 1 trigger a reload, and only
        // on RESULT_OK.
        if (requestCode==1){
            if (resultCode==RESULT_OK){
                initSgdFp();
            }
        }
    }
}

/*
 * Records the self-check of one work-order step. It loads the step's quantity and its existing
 * scrap rows, lets the user add rows through a picker activity started with request code 1 and
 * delete rows by tapping them, then posts the whole set to the wkfl/wkfl_ck route. The scrap rows
 * are held twice: sql holds the data rows and mylist holds the display maps, and the two are
 * addressed by the same index. Running totals wf_qty and zf_qty change on each add and delete, and
 * ReFreshList derives the passed count from them.
 */
package com.calnetro.flk.MP_WKFL;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calnetro.flk.R;
import com.calnetro.flk.wjApp;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MP_WKFL_CK extends AppCompatActivity {

    /**
     * These identifiers come from the launching intent. sgd_id, sgd_sn, sgd_snn and wid go through
     * sqlNum, so a null or non-numeric value makes initSGDCK fail and leaves the screen read-only.
     */
    public String sgd_id;
    public String sgd_sn;
    public String wid;
    public String sgd_snn;
    public String sgd_sn_nm;
    public String wk_name;
    private int wkshop;
    /**
     * Starts as the intent value but is replaced by the stored quantity in initSGDCK, and it is
     * the total that ok_qty is derived from.
     */
    private int qty;
    private TextView sgd_info;
    private TextView sgd_bf_info;
    /**
     * Entry i describes row i of sql, so ListClick can remove the same index from both.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
    private boolean can_modify;
    private RSQLData sql;
    /**
     * ReFreshList computes ok_qty = qty - zf_qty - wf_qty, so with qty 100, zf_qty 3 and wf_qty 2
     * the summary shows 95 passed.
     */
    private int wf_qty=0;
    private int zf_qty=0;
    private int ok_qty;
    private boolean sgd_is_last_gx;
    /**
     * Set only after the server accepts a submit; the submit handler and onBackPressed both turn
     * it into RESULT_OK.
     */
    private boolean return_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle myBundle = this.getIntent().getExtras();
        sgd_id=myBundle.getString("sgd_id");
        sgd_sn=myBundle.getString("sgd_sn");
        wid=myBundle.getString("wid");
        sgd_snn=myBundle.getString("sgd_snn");
        sgd_sn_nm=myBundle.getString("sgd_sn_nm");
        wk_name=myBundle.getString("wk_name");
        wkshop=myBundle.getInt("wkshop");
        sgd_is_last_gx=myBundle.getBoolean("sgd_is_last_gx");
        qty=myBundle.getInt("qty");
        getSupportActionBar().setTitle("施工单"+sgd_id+ sgd_sn_nm+"自检录入");
        setContentView(R.layout.activity_mp__wkfl__ck);
        // Set before initSGDCK, which clears it again for a settled record.
        can_modify =true;
        sgd_info=(TextView)findViewById(R.id.sgd_fp_info);
        sgd_bf_info=(TextView)findViewById(R.id.sgd_bf_info);
        // Submit sends the current scrap set as bf_cnt and bf from sql, with op set to the user id
        // from wjApp and op_type fixed at 1.
        Button btn_submit=(Button)findViewById(R.id.btn_cancel1);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json=new JSONObject();
                try {
                    json.put("sgd_id", sgd_id);
                    json.put("sgd_sn", sgd_sn);
                    json.put("sgd_snn", sgd_snn);
                    json.put("qty", qty);
                    json.put("bf_cnt", sql.RowCount);
                    json.put("bf", sql.Rows);
                    json.put("op", wjApp.NES_uid);
                    json.put("op_type", 1);
                    json.put("wk_name", wk_name);
                    RSQLData sql_ret = wjApp.AppRoute(json, "wkfl/wkfl_ck");
                    // A null reply or a non-zero RCode keeps the activity open so the user can
                    // retry, and only the RCode case shows a message.
                    if (sql_ret == null) return;
                    if (sql_ret.RCode != 0){
                        wjApp.ShowError(sql_ret.message);
                        return;
                    }
                    return_ok=true;
                } catch (Exception e) {
                    // An exception, for example while building the JSON, also leaves the activity
                    // open with no result set.
                    e.printStackTrace();
                    return;
                }
                if (return_ok) {
                    Intent resultIntent = new Intent();
                    MP_WKFL_CK.this.setResult(RESULT_OK, resultIntent);
                }
                // Reached only after the server accepted the submit, so finishing here reports
                // RESULT_OK.
                MP_WKFL_CK.this.finish();
            }
        });
        Button btn_add_wk=(Button)findViewById(R.id.btn_add_wk);
        btn_add_wk.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View vv) {
                // The picker opens only while the record is editable and its scrap rows loaded.
                if(can_modify) sel_res();
            }
        });
        ListView list=(ListView)findViewById(R.id.wkfl_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The tapped position is used as an index into both mylist and sql.
                if(can_modify) ListClick(view, position);
            }
        });
        // Without its scrap rows there is nothing to add to, delete from or submit.
        if (!initSGDCK()) {
            sql = null;
            can_modify = false;
        }
        // Cleared last so the screen starts with no result to report.
        return_ok=false;
    }

    /**
     * Passes the step keys, wid and the current qty to MP_WKFL_CK_F, and its reply arrives in
     * onActivityResult under request code 1.
     */
    private void sel_res(){
        Intent myIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("sgd_id",sgd_id);
        bundle.putString("sgd_sn",sgd_sn);
        bundle.putString("wid",wid);
        bundle.putInt("qty",qty);
        myIntent.putExtras(bundle);
        myIntent.setClass(this , MP_WKFL_CK_F.class);
        startActivityForResult(myIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to the request started in sel_res adds a row.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // A row is filled in and posted only when sql.New() returns true; the map is appended
            // to the end of mylist, so the display follows the order rows are added.
            if(sql.New()){
                sql.SetNewVal("sno",bundle.getInt("sno"));
                sql.SetNewVal("ind",bundle.getInt("ind"));
                sql.SetNewVal("qty",bundle.getInt("qty"));
                sql.SetNewVal("r_sn",bundle.getInt("r_sn"));
                sql.SetNewVal("r_snn",bundle.getInt("r_snn"));
                sql.SetNewVal("r_dept",bundle.getInt("r_dept"));
                sql.SetNewVal("r_usr",bundle.getInt("r_usr"));
                sql.SetNewVal("r_id",bundle.getInt("r_id"));
                sql.Post();
                // A reply with ind 1 and qty 4 raises wf_qty by 4; any other ind adds to zf_qty
                // instead, and either way the passed count drops by 4 on refresh.
                if(bundle.getInt("ind")==1) wf_qty+=bundle.getInt("qty");
                else zf_qty+=bundle.getInt("qty");
                HashMap<String, String> map = new HashMap<>();
                // Added rows show the picker's bf_name and bf_mem extras, not the
                // quantity-and-type text that initSGDCK builds for loaded rows.
                map.put("ItemTitle", bundle.getString("bf_name"));
                map.put("ItemText", bundle.getString("bf_mem"));
                mylist.add(map);
                ReFreshList();
            }
        }
    }

    /**
     * Returns true only when the header row has a positive qty and the scrap query succeeds. Every
     * other outcome returns false, including a parse error from sqlNum.
     */
    private boolean initSGDCK(){
        boolean rett = false;
        try {
            // Each key is passed through sqlNum, so only the parsed number is placed into the
            // statement text.
            String s="select qty,ok_qty,wf_qty,zf_qty,ck_op,ck_date,rk_date,y from mp_wkfl_fp with(nolock) where id="+
                    sqlNum(sgd_id)+" and sn="+sqlNum(sgd_sn)+" and snn="+sqlNum(sgd_snn);
            RSQLData sgd = wjApp.RunSQL(s, false);
            if (sgd == null ) return false;
            if (sgd.RCode != 0) return false;
            // The stored quantity replaces the qty passed in the intent whenever the query
            // succeeds.
            qty=sgd.GetInt("qty");
            // A qty of zero or less shows nothing and returns false.
            if (qty > 0) {
                String tmp = "作业员:" + wk_name;
                // A positive y means the record is settled: adding and deleting scrap rows are
                // blocked and the label is marked.
                if (sgd.GetInt("y") > 0) {
                    can_modify = false;
                    tmp = tmp + "   (已结算)";
                } else can_modify = true;
                sgd_info.setText(tmp);
                // The totals come from the header row, not from summing the scrap rows loaded
                // below.
                zf_qty=sgd.GetInt("zf_qty");
                wf_qty=sgd.GetInt("wf_qty");
                int i;
                // sql holds only the scrap rows; later edits work on them
                sql = wjApp.RunSQL("select a.sno,a.name,a.ind,b.qty,b.r_sn,b.r_id,b.n,b.r_snn,b.r_dept,b.r_usr,c.dept_name from mp_wkflr b with(nolock) "+
                        " left join mp_nrej a with(nolock) on b.sno=a.sno and a.id="+sqlNum(wid)+
                        " left join mp_nmptype c with(nolock) on c.dept=b.r_dept "+
                        " where b.id="+sqlNum(sgd_id)+" and b.sn="+sqlNum(sgd_sn)+" and b.snn="+sqlNum(sgd_snn)+" order by a.sno",false);
                if (sql != null) {
                    if (sql.RCode == 0) {
                        mylist.clear();
                        // Each loaded row becomes a map at the same index. Rows with ind 1 name
                        // the responsible department when r_usr is 0 and show the r_usr value
                        // otherwise; other rows get only a type marker.
                        for (i = 0; i < sql.RowCount; i++) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ItemTitle", sql.GetString("name", i));
                            tmp = "数量:" + sql.GetString("qty", i);
                            if(sql.GetInt("ind",i)==1)
                            {
                                if(sql.GetInt("r_usr",i)==0) tmp=tmp+"   外废  责任部门:"+sql.GetString("dept_name",i);
                                else  tmp=tmp+"   外废 责任人:"+sql.GetString("r_usr",i);
                            }else tmp = tmp + "   责废";
                            map.put("ItemText", tmp);
                            mylist.add(map);
                        }
                        // Runs only when the scrap query succeeds, so the summary label stays
                        // empty when it fails.
                        ReFreshList();
                        rett = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rett;
    }

    /**
     * Trims surrounding spaces and parses a long; null or non-numeric text throws, and initSGDCK
     * catches it.
     */
    private static long sqlNum(String v) {
        return Long.parseLong(v.trim());
    }

    /**
     * Builds a new adapter from mylist on every call, sizes the list to its content, then
     * recomputes ok_qty and the summary line.
     */
    private void ReFreshList(){
        SimpleAdapter mSchedule = new SimpleAdapter(this,
                mylist,
                R.layout.mp_wkfl_listview,
                new String[]{"ItemTitle", "ItemText"},
                new int[]{R.id.ItemTitle,R.id.ItemText}
        );
        ListView list=(ListView)findViewById(R.id.wkfl_list);
        list.setAdapter(mSchedule);
        fixListViewHeight(list);
        ok_qty= qty-zf_qty-wf_qty;
        String tmp = "数量:"+Integer.toString(qty)+" 合格:"+Integer.toString(ok_qty)+ " 责废:"+
                Integer.toString(zf_qty)+" 外废:"+Integer.toString(wf_qty);
        sgd_bf_info.setText(tmp);
    }

    /**
     * After confirmation, subtracts the row's qty from the matching total, then deletes row sn
     * from sql and index sn from mylist.
     */
    private void ListClick(View v,int sn){
        TextView text=(TextView)v.findViewById(R.id.ItemTitle);
        if(wjApp.Question("删除 "+text.getText()+" 的报废记录?"))
        {
            try {
                // The totals are adjusted before the delete while row sn can still be read from
                // sql. If a step throws, the later steps are skipped, but the list is still
                // refreshed.
                if(sql.GetInt("ind",sn)==1) wf_qty-=sql.GetInt("qty",sn);
                else zf_qty-=sql.GetInt("qty",sn);
                sql.Delete(sn);
                mylist.remove(sn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ReFreshList();
        }
    }

    /**
     * After a successful submit, back navigation reports RESULT_OK just as the submit button does.
     */
    public void onBackPressed(){
        if(return_ok) {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    /**
     * Measures each item with unspecified size specs and adds one divider between each pair, so
     * three 60 px rows with 2 px dividers give 184 px.
     */
    public void fixListViewHeight(ListView listView) {
        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            // listAdapter.getCount()返回数据项的数目
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height设置ListView完全显示需要的高度
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}

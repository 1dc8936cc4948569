/*
 * Looks up a work order by its numeric id and shows its header and the list of its process steps.
 * The id can be typed in, arrive from a hardware scanner broadcast, or come back from a camera
 * scan activity. OnOkCliack runs two queries: the header query fills wk_qty, wkshop, is_rk and the
 * summary text, then the step query replaces the shared sql field and feeds the list. Tapping a
 * step passes that step's row of the same sql result, plus the header fields, to MP_WKFL_FP
 * through WKFL_GX_CLICK, and a RESULT_OK from it reruns the lookup to refresh the list. The scan
 * receiver is registered only between onResume and onPause.
 */
package com.calnetro.flk.MP_WKFL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.calnetro.flk.wj_api.MipcaActivityCapture;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.HashMap;

public class MP_WKFL extends AppCompatActivity {

    private EditText wkfl_no;
    private TextView  sgd_info;
    /**
     * Zero-based list position of the last tapped step, used as a row index into sql; it is not
     * the step's sn column.
     */
    private int sgd_sn;
    /**
     * Holds the header result only briefly inside OnOkCliack; after that it holds the step rows,
     * which the item click handler and WKFL_GX_CLICK index by list position.
     */
    private RSQLData sql;
    private Button btn_ok,btn_scan;

    /**
     * Set by the item click handler just before WKFL_GX_CLICK reads it.
     */
    public boolean sgd_is_last_gx;//是否为最后一个工序
    public String sgd_id;//单号

    private ScanDevice sm;
    /**
     * Broadcast action registered in onResume for the scanner device.
     */
    private final static String SCAN_ACTION = "scan.rcv.message";
    /**
     * Also serves as the upstream completed count for the first step, both in the list marking and
     * in max_qty.
     */
    private int wk_qty;//任务数量
    /**
     * True only when the header's st column equals 2.
     */
    public boolean is_rk; //是否已入库
    private int wkshop;  //车间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar=getSupportActionBar();
        actionBar.setTitle("施工单流转");

        setContentView(R.layout.activity_mp__wkfl);

        sgd_info=(TextView)findViewById(R.id.sgd_info);
        wkfl_no = (EditText) findViewById(R.id.wkfl_id);
        btn_ok = (Button) findViewById(R.id.OK);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnOkCliack();
            }
        });
        btn_scan=(Button) findViewById(R.id.Scan2D);
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //扫描二维码/条形码
                Intent openCameraIntent = new Intent(MP_WKFL.this, MipcaActivityCapture.class);
                // Request code 0 routes the scanned text back through case 0 of onActivityResult.
                startActivityForResult(openCameraIntent, 0);
            }
        });
    }

    //扫描枪接收数据
    public BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The scanner delivers raw bytes under the extra key barocode; a broadcast without it
            // is ignored.
            byte[] barocode = intent.getByteArrayExtra("barocode");
            if (barocode == null) {
                return;
            }
            int barocodelen = intent.getIntExtra("length", 0);
            // A negative or too-large length falls back to the whole array, so new String never
            // reads past the bytes; a missing length gives the default 0, an empty string that
            // fails the prefix check.
            if (barocodelen < 0 || barocodelen > barocode.length) {
                barocodelen = barocode.length;
            }
            // Decoded with the platform default charset.
            String barcodeStr = new String(barocode, 0, barocodelen);
            if (barcodeStr.startsWith("FLK|SICSGD|")) {
                // The prefix is 11 characters, so the prefix followed by 1234 puts 1234 in the
                // field, and the lookup then reads it from there.
                wkfl_no.setText(barcodeStr.substring(11));
                OnOkCliack();//开始录入相关数据
            } else {
                Toast.makeText(MP_WKFL.this, "此二维码不是施工单!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void OnOkCliack(){

        // Reads the id from the text field, so the scanner and camera paths must set the field
        // before calling.
        sgd_id=wkfl_no.getText().toString();
        //单号只能是数字,防止拼入SQL
        if (!sgd_id.matches("\\d+")) {
            wjApp.ShowError(this,"无法找到此施工单!");
            return;
        }
        //输入的是单号
        String tmp="select a.wkshop,a.size_remark,a.dlv_date,a.qty,b.tree_name,b.PROD_NO,a.st from mp_wkflm a with(nolock),v_prod_tree b with(nolock) " +
                "where b.id=a.PART_ID and a.id="+sgd_id;

        // A null result ends the method without any message; zero rows shows the not-found error.
        sql= wjApp.RunSQL(tmp,false);
        if (sql!=null ) {
            if (sql.RowCount==0) {
                wjApp.ShowError(this,"无法找到此施工单!");
            }else{
                try {
                    //　开始取出施工单信息 详细资料
                    if (sql.GetInt("st") == 2)  is_rk = true;
                    else is_rk = false;

                    wk_qty = sql.GetInt("qty");
                    wkshop = sql.GetInt("wkshop");

                    tmp =  sql.GetString("dlv_date");
                    String dlv_date;
                    // A value longer than 10 characters is cut to its first 10, e.g. 19 characters
                    // become 10; shorter values pass through unchanged.
                    if ( tmp.length() >10)
                    {
                        dlv_date = tmp.substring(0, 10);
                    }
                    else
                    {
                        dlv_date = tmp;
                    }

                    if (is_rk) tmp="已入库\n";
                    else
                    tmp = "";

                    // Summary text: optional stored marker line, product number, quantity and
                    // delivery date, then the size remark.
                    tmp = tmp + sql.GetString("PROD_NO") + "\n投产:" + sql.GetString("qty") + "  交货期:" + dlv_date + "\n" + sql.GetString("size_remark");
                    sgd_info.setText(tmp);

                    //开始列出各个工序
                    sql=wjApp.RunSQL("select a.sn,b.name,a.qty,isnull(a.ok_qty,0) as ok_qty,isnull(a.wf_qty,0) as wf_qty,isnull(a.zf_qty,0) as zf_qty, a.qty-(isnull(a.ok_qty,0)+isnull(a.WF_QTY,0)+isnull(a.ZF_QTY,0)) as q,a.wid " +
                             "from mp_wkfl a with(nolock),T_WKTYPE b with(nolock) " +
                             "where b.id=a.wid and a.id="+sgd_id + " order by a.sn");
                    // Column q is qty minus the sum of the ok, wf and zf counts, with nulls taken
                    // as 0; rows are ordered by sn, so each list position equals its row index in
                    // sql.
                    if (sql!=null ) {
                        if (sql.RowCount==0) {
                            wjApp.ShowError(this,"无法找到此施工单!");
                        }else{
                            //创建列表
                            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();


                            int cwk_qty=wk_qty;//上一个工序完成数量
                            //开始处理
                            for(int i=0;i<sql.RowCount;i++)
                            {
                                HashMap<String, String> map = new HashMap<String, String>();

                                // A step is marked done only when nothing remains (q is 0) and its
                                // qty equals the previous step's ok count, with the order quantity
                                // standing in for the first step. Once a step fails, cwk_qty
                                // becomes 0 and stays 0, so no later step is marked. Example:
                                // order 100, step 1 qty 100, ok 98, q 0 is done; step 2 must then
                                // have qty 98 and q 0.
                                if (cwk_qty > 0 && sql.GetInt("q",i) == 0 && cwk_qty == sql.GetInt("qty",i) ) {
                                    // 该工序已完成--------------------------
                                    map.put("ItemTitle", sql.GetString("name",i) + "  (完成)");
                                    cwk_qty = sql.GetInt("ok_qty",i);
                                }else {
                                    map.put("ItemTitle", sql.GetString("name",i));
                                    cwk_qty = 0;
                                }
                                map.put("ItemText", "投产:" + sql.GetString("qty",i) + ",合格数:" + sql.GetString("ok_qty",i)
                                        + ",责废数:" + sql.GetString("zf_qty",i) + ",外废数:" + sql.GetString("wf_qty",i));

                                mylist.add(map);

                            }

                            // Binds the ItemTitle and ItemText entries of each row map to the two
                            // text views of the row layout.
                            SimpleAdapter mSchedule = new SimpleAdapter(this,
                                    mylist,//数据来源
                                    R.layout.mp_wkfl_listview,

                                    //动态数组对应的子项
                                    new String[] { "ItemTitle", "ItemText" },

                                    //两个Textview ID
                                    new int[] { R.id.ItemTitle,R.id.ItemText });

                            ListView list = (ListView) findViewById(R.id.wkfl_list);

                            list.setAdapter(mSchedule);
                            // Must run after setAdapter, because fixListViewHeight measures the
                            // views that the adapter produces.
                            fixListViewHeight(list);

                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                                try {
                                                                    // The last list position marks the final step,
                                                                    // because each step row adds exactly one list item.
                                                                    if (position == sql.RowCount - 1) {
                                                                        sgd_is_last_gx=true;
                                                                    } else {
                                                                        sgd_is_last_gx=false;
                                                                    }
                                                                    WKFL_GX_CLICK(view, position);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bundles the chosen step for MP_WKFL_FP. Here sn is the list position, while the row's own sn
     * column is sent as sgd_sn. It relies on sql still holding the step rows and on the caller
     * having set sgd_is_last_gx, and it returns true even when an exception was caught.
     */
    public boolean WKFL_GX_CLICK(View v, int sn){
            sgd_sn = sn;

            try {
                Intent myIntent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("sgd_id", sgd_id);
                bundle.putString("sgd_sn", sql.GetString("sn",sgd_sn));
                bundle.putString("wid", sql.GetString("wid",sgd_sn));
                bundle.putString("sgd_sn_nm", sql.GetString("name",sgd_sn));
                bundle.putBoolean("sgd_is_last_gx", sgd_is_last_gx);
                bundle.putBoolean("is_rk", is_rk);
                bundle.putInt("wkshop", wkshop);
                //计算上一道的合格数: 第一道为投产数量 qty,否则为上一道的 ok_qty

                int max_qty;
                // Worked example: at position 0 with order 100 and step qty 60, max_qty is 40; at
                // position 2 with previous ok 50 and step qty 20, it is 30.
                if ( sgd_sn== 0)  max_qty=wk_qty ;
                else max_qty = sql.GetInt("ok_qty",sgd_sn - 1);

                //减去已经完成的
                max_qty -= sql.GetInt("qty",sgd_sn) ;
                bundle.putInt("max_qty", max_qty);

                myIntent.putExtras(bundle);

                myIntent.setClass(MP_WKFL.this, MP_WKFL_FP.class);
                // Request code 1 makes onActivityResult reload the order when the child returns
                // RESULT_OK.
                startActivityForResult(myIntent, 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

    }

    /**
     * Sets the list height to the sum of all row heights plus the dividers so that every row shows
     * at once, e.g. 3 rows of 80 px with 2 px dividers give 244.
     */
    public void fixListViewHeight(ListView listView) {

        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        int len = listAdapter.getCount();

        for (int i = 0; i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listViewItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }

        // The new height only takes effect once the params are set back on the list.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight
                + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the camera scan, handled like the scanner broadcast; code 1 is the return from
        // MP_WKFL_FP.
        switch(requestCode){
            case 0://扫描
                if(resultCode==RESULT_OK){
                    Bundle bundle= data.getExtras();
                    String ret = bundle.getString("result");//显示内容
                    // Uses the same 11-character prefix rule as the broadcast receiver.
                    if (ret.startsWith("FLK|SICSGD|")) {
                        wkfl_no.setText(ret.substring(11));
                        OnOkCliack();//开始录入相关数据
                    } else {
                        Toast.makeText(MP_WKFL.this, "此二维码不是施工单!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1://回调
                if(resultCode==RESULT_OK){
                    // Resets the summary text before OnOkCliack refills it from the id still in
                    // the field.
                    sgd_info.setText("施工单信息");

                    //更新数据
                    OnOkCliack();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so scanner broadcasts are handled only while
        // this screen is in the foreground.
        unregisterReceiver(mScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
    }
}

/*
 * Lets a user record scrap for one production step and hands the result back to the calling
 * screen. The screen receives the order id, step number and step-type id, then loads the scrap
 * reasons for that step type from a cached query. The user picks a reason, and for reasons whose
 * ind is not 0 also picks a responsible department or a person from earlier steps. The OK button
 * checks the input and returns the quantity, reason, blame fields and a readable summary with
 * RESULT_OK. The three pickers share the r_* fields, and each one resets the fields that the
 * others set.
 */
package com.calnetro.flk.MP_WKFL;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnetro.flk.R;
import com.calnetro.flk.wjApp;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.List;

public class MP_WKFL_CK_F extends AppCompatActivity {

    /**
     * Shows the scrap type and the chosen reason.
     */
    private TextView sgd_info;
    /**
     * Shows the blame heading or the chosen department or person, and is hidden when ind is 0.
     */
    private TextView wf_info;
    private EditText edit_qty;
    private LinearLayout wf_layout;
    public String sgd_id;
    public String wid;
    public String sgd_sn;
    public String bf_mem;
    private RSQLData sql_nrej;
    private RSQLData sql_rdept;
    private RSQLData sql_ruid;
    public String r_dept_name;
    /**
     * The r_* ids read 0 when nothing is chosen, and the OK check relies on that for r_dept and
     * r_usr.
     */
    private int r_id=0;
    private int r_sn=0;
    private int r_snn=0;
    private int r_usr=0;
    private int r_dept=0;
    private int r_sno=0;
    /**
     * Set to true only once a reason has been picked from the dialog; the OK button refuses to
     * return until then.
     */
    private boolean return_ok;
    /**
     * Row index in sql_nrej of the chosen reason.
     */
    private int rec_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("工序报废录入");
        setContentView(R.layout.activity_mp__wkfl__ck__f);

        // All three ids arrive as strings and are parsed only where they are used.
        Bundle myBundle = this.getIntent().getExtras();
        sgd_id=myBundle.getString("sgd_id");
        sgd_sn=myBundle.getString("sgd_sn");
        wid=myBundle.getString("wid");
        sgd_info=(TextView) findViewById(R.id.sgd_info);
        wf_info=(TextView) findViewById(R.id.wf_info);
        wf_layout=(LinearLayout) findViewById(R.id.sec_line);
        edit_qty= (EditText) findViewById(R.id.qty);
        // Resets the selection state so that a new screen starts with no reason and no blame
        // chosen.
        return_ok=false;
        r_dept = 0;
        r_usr = 0;

        Button btn_ok = (Button) findViewById(R.id.bf_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String q = edit_qty.getText().toString();
                    // The checks run in order, so only the first failing one is reported, and the
                    // screen stays open.
                    if (!wjApp.IsInt(q) ) {
                        wjApp.ShowError("报废数量录入错误!");
                    }else if (!return_ok){
                        wjApp.ShowError( "请选择原因!");
                    }else if (sql_nrej.GetInt("ind")==1 && r_dept==0 && r_usr==0){
                        wjApp.ShowError( "请选择外废责任部门或人!");
                    }else {
                        Intent resultIntent=new Intent();
                        resultIntent.putExtra("qty",Integer.parseInt(q));
                        resultIntent.putExtra("sno",r_sno);
                        resultIntent.putExtra("r_id",r_id);
                        resultIntent.putExtra("r_sn",r_sn);
                        resultIntent.putExtra("r_snn",r_snn);
                        resultIntent.putExtra("r_usr",r_usr);
                        resultIntent.putExtra("r_dept",r_dept);
                        // ind and name are read without a row index and come from the row that
                        // Sel_bf_res set as cno.
                        resultIntent.putExtra("ind",sql_nrej.GetInt("ind"));
                        resultIntent.putExtra("bf_name",sql_nrej.GetString("name"));
                        // Summary example: qty "5", ind 1, no person and department name D gives
                        // "数量:5   外废  责任部门:D". With a person id of 42 it ends "责任人:42", and with
                        // ind 0 it ends "责废".
                        bf_mem = "数量:"+q+"   ";
                        if (sql_nrej.GetInt("ind")==0){
                            bf_mem=bf_mem+"责废";
                        }else {
                            bf_mem=bf_mem+"外废";
                            if (r_usr==0) {
                                bf_mem=bf_mem+"  责任部门:"+r_dept_name;
                            }else{
                                bf_mem=bf_mem+"  责任人:"+Integer.toString(r_usr);
                            }
                        }
                        resultIntent.putExtra("bf_mem",bf_mem);
                        setResult(RESULT_OK,resultIntent);
                        finish();
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button btn_sel_res = (Button)findViewById(R.id.sel_res);
        btn_sel_res.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Sel_bf_res();
            }
        });

        Button btn_sel_rdept = (Button)findViewById(R.id.sel_rdept);
        btn_sel_rdept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelRDept();
            }
        });

            Button btn_sel_ruid = (Button)findViewById(R.id.sel_ruid);
            btn_sel_ruid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelRUid();
            }
        });

        wjApp wj= (wjApp) getApplication();
        // Reason rows hold id (the step type), sno, name, ind and the default dept. Ordering by id
        // and sno keeps each step type's reasons together.
        sql_nrej = wj.GetCacheSQLDATA("mp_nrej","select a.id,a.sno,a.name,a.ind,a.dept,b.dept_name,a.rid from mp_nrej a with(nolock) left join mp_nmptype b with(nolock) on b.DEPT=a.DEPT order by a.id,a.sno");
        // Departments are loaded on the first use of SelRDept.
        sql_rdept=null;

    }



//弹框让用户选择当前工序的报废原因

    private void Sel_bf_res() {
        List<String> list = new ArrayList<>();
        final String[] m;
        try {
            // If wid does not parse, the exception is caught and the dialog opens with no items.
            int wwid=Integer.parseInt(wid);
            for(int i = 0; i <sql_nrej.RowCount; i++)
            {
                // Only reasons whose id matches this step type are listed.
                if (sql_nrej.GetInt("id", i)==wwid){
                    if (sql_nrej.GetInt("ind",i)==0) {
                            // Each label starts with the row index i, so the chosen row can be
                            // found again from the label text.
                            list.add(Integer.toString(i) + "." + sql_nrej.GetString("name", i));
                    }else{
                        list.add(Integer.toString(i) + "." + sql_nrej.GetString("name", i)+"  (外废)");
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        int size = list.size();
        m = list.toArray(new String[size]);
        // Item 0 is only highlighted. Nothing is recorded until an item is tapped, and Cancel
        // leaves the state as it was.
        new AlertDialog.Builder(this).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(m, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    //取出返回的数据第一个预留编码
                                    String pre_id = wjApp.GetPreID(m[which]);
                                    if (pre_id != null) {
                                        rec_no=Integer.parseInt(pre_id);
                                        // Setting cno ties the index-less GetInt and GetString
                                        // reads below, and in the OK handler, to the chosen row.
                                        sql_nrej.cno=rec_no;
                                        return_ok = true;
                                        // sno of the chosen reason is returned as the "sno" extra.
                                        r_sno=sql_nrej.GetInt("sno");

                                        if (sql_nrej.GetInt("ind")==0) {
                                            sgd_info.setText("责废\n报废原因:"+sql_nrej.GetString("name"));
                                            wf_info.setVisibility(View.INVISIBLE);
                                            wf_layout.setVisibility(View.INVISIBLE);
                                        }else{
                                            sgd_info.setText("外废\n报废原因:"+sql_nrej.GetString("name"));
                                            wf_info.setText("外废责任确定");
                                            // Any earlier blame choice is cleared whenever a
                                            // reason with ind not 0 is picked.
                                            r_dept = 0;
                                            r_usr = 0;
                                            wf_info.setVisibility(View.VISIBLE);
                                            wf_layout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
    }

    private void SelRDept() {
        if (sql_rdept==null){
            wjApp wj= (wjApp) getApplication();
            // Stored in the cache under "mp_nmptype" and filtered to leave out a fixed set of
            // department codes.
            sql_rdept = wj.GetCacheSQLDATA("mp_nmptype","select dept,dept_name from mp_nmptype with(nolock)  WHERE DEPT NOT IN (40,50,54,38,35,55) order by dept");
        }
        List<String> list = new ArrayList<>();
        final String[] m;
        try {
            for (int i = 0; i < sql_rdept.RowCount; i++) {
                // Labels take the form "dept.dept_name", so the number from GetPreID is the
                // department code.
                list.add(sql_rdept.GetString("dept", i)+"."+sql_rdept.GetString("dept_name",i));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        int size = list.size();
        m = list.toArray(new String[size]);
        new AlertDialog.Builder(this).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(m, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    //取出返回的数据第一个预留编码
                                    String pre_id = wjApp.GetPreID(m[which]);
                                    if (pre_id != null) {
                                        r_dept=Integer.parseInt(pre_id);
                                        // Picking a department clears any person chosen earlier,
                                        // so at most one of r_dept and r_usr is non-zero.
                                        r_usr = 0;
                                        wf_info.setText("责任部门:"+m[which]);
                                        // which matches the row index because every row is listed
                                        // in order.
                                        r_dept_name=sql_rdept.GetString("dept_name",which);
                                    }
                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
    }

    private void SelRUid() {
        int n_sgd_id;
        int n_sgd_sn;
        try {
            // Both ids must parse as integers. Otherwise the picker does not open.
            n_sgd_id = Integer.parseInt(sgd_id.trim());
            n_sgd_sn = Integer.parseInt(sgd_sn.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The parsed ints go into the query text. Rows come from batch records whose cur_id is
        // this order. From other orders, only steps with ok_qty above 0 are kept. From this order,
        // only steps before the current one are kept. For example, with sgd_sn 3 only SN 1 and 2
        // are listed.
        String tmp="select c.WID,d.NAME,e.NAME as wk_name,F.PROD_NO,h.LY_QTY,b.ok_qty,b.ID,b.SN,b.SNN,b.WK_OP from mp_wkflm a with (nolock)   inner join  MP_WKFL_FP b with (nolock) on a.ID=b.ID inner join  MP_WKFL c with (nolock) on b.ID=c.ID and b.SN=c.SN inner join T_WKTYPE d with (nolock) on c.WID=d.ID inner join h_psn e with (nolock) on b.WK_OP=e.ID inner join t_prod f with (nolock) on A.PART_ID=F.ID inner join MP_WKFL_BATCH_NO h WITH (NOLOCK) on a.ID=h.id where h.cur_id="+n_sgd_id+" and  ( (b.OK_QTY>0 and a.ID<>"+n_sgd_id+")  or (a.ID="+n_sgd_id+" and b.SN<"+n_sgd_sn+") ) order by f.prod_no,b.ID,b.SN,b.SNN";
        sql_ruid=wjApp.RunSQL(tmp);
        // A null result shows nothing, while an empty result shows the "no earlier step" error.
        if (sql_ruid !=null) {
            if (sql_ruid.RowCount <= 0) {
                wjApp.ShowError("无前道工序记录!");
            } else {

                List<String> list = new ArrayList<>();
                final String[] m;
                try {
                    for (int i = 0; i < sql_ruid.RowCount; i++) {
                        // Each label shows step name, worker name and batch quantity.
                        list.add(sql_ruid.GetString("NAME", i) + " (" + sql_ruid.GetString("wk_name", i) + ")  " +
                                sql_ruid.GetInt("LY_QTY", i) + "只");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                int size = list.size();
                m = list.toArray(new String[size]);
                new AlertDialog.Builder(this).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info)
                        .setSingleChoiceItems(m, 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // Unlike the other pickers, this one selects the row
                                            // directly by dialog position, because labels carry no
                                            // index.
                                            sql_ruid.cno=which;
                                            r_id=sql_ruid.GetInt("ID");
                                            r_sn=sql_ruid.GetInt("SN");
                                            r_snn=sql_ruid.GetInt("SNN");
                                            // The worker who did that step becomes the responsible
                                            // person, and the department is cleared.
                                            r_usr=sql_ruid.GetInt("WK_OP");
                                            r_dept=0;
                                            wf_info.setText("责任人:"+m[which]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).setNegativeButton("取消", null).show();
            }
        }
    }


}

/*
 * Builds a menu of the scan functions assigned to the logged-in user and opens the barcode
 * processing screen for the tapped entry. onCreate calls initTb, which runs the query, keeps the
 * result in sql, copies title and mem of each row into mylist and then calls ReFreshList to bind
 * the list. A tap passes its position to MENU_CLICK, which reads url and funct from the same row
 * of sql, so list positions and result rows must stay in the same order.
 */
package com.calnetro.flk.SCAN;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calnetro.flk.R;
import com.calnetro.flk.wjApp;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.HashMap;

public class SCAN_MAIN extends AppCompatActivity {
    /**
     * One map per result row, keyed by the adapter's three "from" names; entry i matches row i of
     * sql.
     */
    private ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    /**
     * Result of the menu query, kept after initTb so MENU_CLICK can read url and funct of the
     * tapped row.
     */
    private RSQLData sql;
    private RSQLData sql_ret;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("选择扫描功能");

        setContentView(R.layout.activity_scan__main);
        initTb();
    }

    /**
     * Sets the list height to the sum of all row heights plus the dividers between rows, so every
     * row is laid out at once. Example: three rows of 60px with a 2px divider give 180 + 2 * 2 =
     * 184.
     */
    public void fixListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        if (listAdapter != null) {
            int len=listAdapter.getCount();
            for (int i = 0; i < len ; i++) {
                View listViewItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                listViewItem.measure(0, 0);
                totalHeight += listViewItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
    private void ReFreshList() {
        // ItemTextEx is always empty in the rows built by initTb.
        SimpleAdapter mSchedule = new SimpleAdapter(this, mylist,
                R.layout.mp_my_wkfl_listview,
                new String[] { "ItemTitle", "ItemText", "ItemTextEx" },
                new int[] { R.id.ItemTitle, R.id.ItemText, R.id.ItemTextEx });
        ListView list = (ListView) findViewById(R.id.scan_menu_list);
        list.setAdapter(mSchedule);
        fixListViewHeight(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MENU_CLICK(view,position);
            }
        });
    }
    private void initTb() {
        // Keeps only functions with funct >= 0 that are linked to the current user, ordered by
        // sort.
        sql= wjApp.RunSQL("select id,url,title,sort,mem,funct from erp_sys..an_scan with(nolock) where funct>=0 and id in ( select scan_id from erp_sys..an_usr_scan with(nolock) where uid="+wjApp.NES_uid+") order by sort",true);
        // On no result or a non-zero RCode, the list stays empty and no adapter is set.
        if (sql==null||sql.RCode!=0) return;
        mylist.clear();
        try {
            for (int i=0;i<sql.RowCount;i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ItemTitle", sql.GetString("title",i));
                map.put("ItemText", sql.GetString("mem",i));
                map.put("ItemTextEx", "");
                mylist.add(map);
            }
            ReFreshList();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    定义列表项的事件
    */
    public boolean MENU_CLICK(View v, int sn ) {
        // Sends the row's url and funct to SCAN_PROCESS1; an error reading the row is only
        // printed, and the method returns true either way.
        try {
            Intent myIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url",sql.GetString("url",sn));
            bundle.putInt("funct",sql.GetInt("funct",sn));
            myIntent.putExtras(bundle);
            myIntent.setClass(this, SCAN_PROCESS1.class);
            startActivityForResult(myIntent,1);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}

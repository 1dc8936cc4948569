/*
 * Home screen that builds a grid menu from a menu table query filtered by the logged-in user id
 * and opens the screen chosen by each entry's fun code. initGridView keeps the query result in
 * menu_sql. Each grid item carries its row index, so the click listener can read fun, nm and
 * remark from that same result. The back key sends the task to the background instead of closing
 * it.
 */
package com.calnetro.flk;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetro.flk.MP_WKFL.MP_WKFL;
import com.calnetro.flk.MP_WKFL.MP_WKFL_MY;
import com.calnetro.flk.SCAN.SCAN_MAIN;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.HashMap;

//--------------------------------------------------程序主页------------------------------------------------------

public class MainActivity extends AppCompatActivity {
    /**
     * Holds this activity for use inside the anonymous listener, where this refers to the
     * listener.
     */
    public MainActivity curActivity;
    private wjApp myApp;
    /**
     * Menu query result shared by initGridView and the click listener, which reads it by the
     * stored row index.
     */
    private RSQLData menu_sql;

    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        myApp= (wjApp)getApplication();
        curActivity=this;

        tv = (TextView) findViewById(R.id.Tabhead);

        //生成菜单
        initGridView();
    }

    private void initGridView()
    {
            //显示登陆信息
            tv.setText("FLK System - "+ wjApp.NES_uname + " 欢迎使用");

            //棋盘
            GridView gridview = (GridView)findViewById(R.id.MainGridView);

            // 生成动态数组，加入数据
            ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

            // Rows with fun below 0 are excluded. Ids above 9998 appear for every user, and the
            // others only when linked to NES_uid in the user menu table. The user id is
            // concatenated into the query text.
            String tmp="select id,png,nm,fun,remark from erp_sys..an_menu with(nolock) where fun>=0 and ( id>9998 or id in " +
                    "(select menu_id from erp_sys..AN_USR_MENU with(nolock) where uid="+ wjApp.NES_uid +") )";

             menu_sql= wjApp.RunSQL(tmp);
             // A null result, a nonzero RCode or zero rows shows an error and leaves the grid
             // without an adapter.
             if (menu_sql!=null && menu_sql.RCode==0 && menu_sql.RowCount!=0){
                 Resources res=getResources();

                 try {
                     for(int i=0;i<menu_sql.RowCount;i++) {

                         // The png column names a drawable resource; getIdentifier returns 0 when
                         // none exists, and such rows are logged and skipped.
                         int id=res.getIdentifier(menu_sql.GetString("png",i), "drawable",getPackageName());
                         if (id==0){
                             Log.i("cat", ">>>>>"+menu_sql.GetString("png",i) +" not found!");
                         }else{
                             HashMap<String, Object> map = new HashMap<String, Object>();
                             map.put("ItemImage",id);//添加图像资源的ID
                             map.put("ItemText", menu_sql.GetString("nm",i));
                             // Grid positions stop matching menu rows once a row is skipped, so
                             // the real row index is stored for the listener.
                             map.put("row", i);//菜单行号
                             meumList.add(map);
                         }
                     }
                 }catch (Exception ex){
                     ex.printStackTrace();
                     // An exception in the middle of the loop still lets the adapter be installed
                     // with the items collected so far.
                     wjApp.ShowError(this,"获取数据错误!");
                 }

                 SimpleAdapter saItem = new SimpleAdapter(this,
                                             meumList,//数据来源
                                             R.layout.maingrid_item,

                                             new String[] { "ItemImage","ItemText" },
                                             new int[] {R.id.ItemImage,R.id.ItemText});

                 gridview.setAdapter(saItem);
                 gridview.setOnItemClickListener(itemOnClickListener);//设置监听

             }else{
                 wjApp.ShowError(this,"获取数据错误!");
             }
    }

    //主界面按键方式
    private AdapterView.OnItemClickListener itemOnClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try
            {
                // Maps the grid position back to the menu row, e.g. if row 1 was skipped, grid
                // position 1 maps to row 2.
                position=(Integer)((HashMap<?, ?>)parent.getItemAtPosition(position)).get("row");
                int fun=menu_sql.GetInt("fun",position);
                Intent intent=new Intent();

                // Fun 99 asks before finishing, 51 to 53 open their screens, and 0 opens
                // WebActivity with the remark column as url; any other value shows a toast.
                switch (fun ) {
                    case 99://------------------------------系统注销
                        if (wjApp.Question(curActivity,"确认退出系统?")){
                            finish();
                        }
                        break;

                    case 52://------------------------------MP_WKFL_MY
                        intent.setClass(MainActivity.this,MP_WKFL_MY.class);
                        startActivity(intent);
                        break;
                    case 51://------------------------------施工单流转
                        intent.setClass(MainActivity.this,MP_WKFL.class);
                        startActivity(intent);
                        break;
                    case 53://-------------------------------SCAN二维码功能
                        intent.setClass(MainActivity.this,SCAN_MAIN.class);
                        startActivity(intent);
                        break;
                    case 0://-------------------------------WEB功能
                               Bundle bundle = new Bundle();
                               bundle.putString("url", menu_sql.GetString("remark",position));
                               intent.putExtras(bundle);
                               intent.setClass(MainActivity.this, WebActivity.class);
                               startActivity(intent);
                           break;
                    default:
                        Toast.makeText(getApplicationContext(),
                                "功能 "+menu_sql.GetString("nm",position)+" 暂时没有开通!",
                                Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } ;

    //返回键转为后台运行
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // With false, the task moves back only if this activity is its root; returning true
            // consumes the key.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


}

/*
 * Runs one scan function: barcodes come from a scanner broadcast, from the camera capture screen,
 * or as fixed codes ("init", "onClick") from this screen itself. Each is sent as JSON with funct,
 * a step code st and the user id to wjApp.AppRoute at the url received from SCAN_MAIN.
 * ProcessBarcode shows the reply's message and, when funct is 2, turns its RCode into a follow-up
 * (number or text prompt, pick list, web page), and each prompt or pick list calls ProcessBarcode
 * again with its own JSON. funct is shared state: setting it to 0 makes every later barcode be
 * ignored. The receiver is registered in onResume and unregistered in onPause, so broadcast scans
 * arrive only while this screen is in front.
 */
package com.calnetro.flk.SCAN;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnetro.flk.R;
import com.calnetro.flk.WebActivity;
import com.calnetro.flk.wjApp;
import com.calnetro.flk.wj_api.MipcaActivityCapture;
import com.calnetro.flk.wj_api.RSQLData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SCAN_PROCESS1 extends AppCompatActivity {
    /**
     * Broadcast action the receiver is registered for in onResume.
     */
    private final static String SCAN_ACTION = "scan.rcv.message";//default action
    private String url;
    private String cur_barcode;
    private int funct;
    private TextView ret_info;
    private Button btn_scan;
    private Button usr_btn1,usr_btn2,usr_btn3;

    /**
     * Reads the raw bytes under "barocode" and the count of valid bytes under "length", decodes
     * them with the platform default charset and sends them as a non-camera scan.
     */
    public BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barocode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            String barcodeStr = new String(barocode, 0, barocodelen);
            //处理条形码信息
            ProcessBarcode(barcodeStr,false,null);
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("请扫描条码");

        setContentView(R.layout.activity_scan__process1);

        // funct becomes 0 when the bundle lacks it, and ProcessBarcode then does nothing.
        Bundle myBundle= this.getIntent().getExtras();
        url = myBundle.getString("url");
        funct = myBundle.getInt("funct");
        ret_info = (TextView)findViewById(R.id.scan_process_ret_info);
        btn_scan = (Button)findViewById(R.id.scan_process_camer);
        usr_btn1 = (Button)findViewById(R.id.user_def_btn1);
        usr_btn2 = (Button)findViewById(R.id.user_def_btn2);
        usr_btn3 = (Button)findViewById(R.id.user_def_btn3);
        // All three buttons share OnUsrBtnClick, which tells them apart only by their tag.
        usr_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnUsrBtnClick(v);
            }
        });
        usr_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnUsrBtnClick(v);
            }
        });
        usr_btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnUsrBtnClick(v);
            }
        });
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用摄像头扫描条码
                Intent openCameraIntent = new Intent(SCAN_PROCESS1.this, MipcaActivityCapture.class);
                // Request code 0 is the only one onActivityResult handles.
                startActivityForResult(openCameraIntent, 0);
            }
        });

        //如果是交易机制，则处理初始公告
        if (funct==2) {
            // Loads the opening message and up to three user buttons before any scan.
            ProcessFunct2();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results are handled; a result other than RESULT_OK sends nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String ret=bundle.getString("result");
                    // from_camer true makes AppRoute's third argument false, unlike the broadcast
                    // and button paths.
                    ProcessBarcode(ret,true,null);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Sends step 90 with the fixed barcode "onClick" and the button's tag, the id set in
     * ProcessFunct2, as other.
     */
    private void OnUsrBtnClick(View v) {
        try {
            JSONObject json2 = new JSONObject();
            json2.put("barcode", "onClick");
            json2.put("funct", funct);
            json2.put("st", 90);
            json2.put("other", v.getTag());
            json2.put("op", wjApp.NES_uid);
            ProcessBarcode("onClick",false,json2);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends step 0 with barcode "init" and shows the reply's message. A non-zero RCode sets funct
     * to 0, which stops all later processing. Rows 0 to 2 give the id (tag) and nm (label) of the
     * three user buttons; rows after the third are ignored.
     */
    private void ProcessFunct2() {
        try {
            JSONObject json = new JSONObject();
            json.put("barcode", "init");
            json.put("funct", funct);
            json.put("st", 0);
            json.put("op", wjApp.NES_uid);
            RSQLData sql_ret= wjApp.AppRoute(json, url,true);
            if (sql_ret==null) return;
            ret_info.setText(Html.fromHtml(sql_ret.message));
            if (sql_ret.RCode!=0) {
                funct=0;
                return;
            }
            if (sql_ret.RowCount>0) {
                if (sql_ret.RowCount>=1) {
                    usr_btn1.setTag(sql_ret.GetString("id", 0));
                    usr_btn1.setText(sql_ret.GetString("nm", 0));
                    usr_btn1.setVisibility(View.VISIBLE);
                }
                if (sql_ret.RowCount>=2) {
                    usr_btn2.setTag(sql_ret.GetString("id",1));
                    usr_btn2.setText(sql_ret.GetString("nm",1));
                    usr_btn2.setVisibility(View.VISIBLE);
                }
                if (sql_ret.RowCount>=3) {
                    usr_btn3.setTag(sql_ret.GetString("id",2));
                    usr_btn3.setText(sql_ret.GetString("nm",2));
                    usr_btn3.setVisibility(View.VISIBLE);
                }
            }
            // Notification with only an icon and the default sound; reusing id 1 makes each new
            // one replace the previous.
            NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            notification.icon = android.R.drawable.ic_dialog_info;
            notification.defaults = Notification.DEFAULT_SOUND;
            manger.notify(1,notification);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the reply's message as the prompt, with the reply's other as the starting text. When
     * wjApp.InputQuery returns true, the entered text goes back as other with step 2; input_type
     * chooses a numeric or text keyboard.
     */
    private void Input_text(RSQLData sql_ret,final String barcode,int input_type) {
        try {
            EditText ed = new EditText(this);
            ed.setInputType(input_type);
            ed.setText(sql_ret.other);
            if (wjApp.InputQuery(this, ed, sql_ret.message)) {
                final String qty = ed.getText().toString();
                //处理输入的数量信息
                JSONObject json2 = new JSONObject();
                json2.put("barcode", barcode);
                json2.put("funct", funct);
                json2.put("st", 2);
                json2.put("other", qty);
                json2.put("op", wjApp.NES_uid);
                ProcessBarcode(barcode, false, json2);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Lists each row as "id.nm". If reading a row fails, the dialog still opens with the rows read
     * before it.
     */
    private void select_items(RSQLData sql_ret,String barcode) {
        final String[] m;
        // Saved in a field so the dialog callback can read it after this method returns.
        cur_barcode=barcode;
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < sql_ret.RowCount; i++) {
                list.add(sql_ret.GetString("id",i) + "." + sql_ret.GetString("nm",i));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        int size = list.size();
        m = list.toArray(new String[size]);

        // Item 0 is shown checked, but nothing is sent until an item is tapped; cancel sends
        // nothing.
        new AlertDialog.Builder(this)
                .setTitle(sql_ret.message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(m, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The whole "id.nm" text goes back as other with step 9.
                                String item = m[which];
                                if (item!=null) {
                                    try {
                                        JSONObject json2 = new JSONObject();
                                        json2.put("barcode", cur_barcode);
                                        json2.put("funct", funct);
                                        json2.put("st", 9);
                                        json2.put("other", item);
                                        json2.put("op", wjApp.NES_uid);
                                        ProcessBarcode(cur_barcode, false, json2);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton("取消", null)
                .show();
    }
    /**
     * Does nothing when funct is 0 or below. Without json2 it builds a step 1 request with an
     * empty other; with json2 it sends that object unchanged. AppRoute's third argument is the
     * negation of from_camer.
     */
    private void ProcessBarcode(String barcode,boolean from_camer,JSONObject json2) {
        try {
            if (funct>0) {
                RSQLData sql_ret;
                if (json2==null) {
                    JSONObject json = new JSONObject();
                    json.put("barcode", barcode);
                    json.put("funct", funct);
                    json.put("st", 1);
                    json.put("other", "");
                    json.put("op", wjApp.NES_uid);
                    sql_ret= wjApp.AppRoute(json, url,!from_camer);
                } else {
                    sql_ret= wjApp.AppRoute(json2, url,!from_camer);
                }

                if (sql_ret==null) return;
                ret_info.setText(Html.fromHtml(sql_ret.message));
                // Follow-ups happen only when funct is 2. RCode 1 asks for a number, 2 for text, 9
                // for a choice, and 100 opens tcode as a web page and closes this screen; for 1, 2
                // and 9, tcode becomes the barcode of the next step.
                if (funct==2) {
                    if (sql_ret.RCode==1) {
                        //询问输入收发数量信息
                        Input_text(sql_ret,sql_ret.tcode,InputType.TYPE_CLASS_NUMBER);
                    } else if (sql_ret.RCode==2) {
                        //询问输入备注信息
                        Input_text(sql_ret,sql_ret.tcode,InputType.TYPE_CLASS_TEXT);
                    } else if (sql_ret.RCode==9) {
                        //选择明细项目
                        select_items(sql_ret,sql_ret.tcode);
                    } else if (sql_ret.RCode==100) {
                        //网页URL,执行网页
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("url",sql_ret.tcode);
                        intent.putExtras(bundle);
                        intent.setClass(this, WebActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                // RCode 0 plays the sound notification, whatever funct is.
                if (sql_ret.RCode==0) {
                    NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = new Notification();
                    notification.icon = android.R.drawable.ic_dialog_info;
                    notification.defaults = Notification.DEFAULT_SOUND;
                    manger.notify(1,notification);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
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

/*
 * Login screen that signs in either with a numeric user id and password or with an NFC tag id,
 * sending the device's ANDROID_ID along to myApp.NesLogin. onCreate loads the saved setup to
 * prefill the user id, and the setup button edits and saves the server address. After a successful
 * login, an update either starts and the screen closes, or the setup is saved and MainActivity
 * replaces this screen. NFC tags arrive as the launching intent and are checked in onResume.
 */
package com.calnetro.flk;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

//---------------------------------------------主登录界面--------------------------------------------------
public class NesLogin extends Activity {

    private wjApp myApp;
    private EditText mPasswordView;
    private AutoCompleteTextView mUIDView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //设置风格
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nes_login);

        // Set up the login form.
        mUIDView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);



        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin("");
            }
        });

        Button mSetupServetr= (Button) findViewById(R.id.setup);
        mSetupServetr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupServer();
            }
        });

        //状态显示
        TextView info = (TextView) findViewById(R.id.nes_system_info);

        //读取配置
        myApp= (wjApp)getApplication();
        // Loads the settings before NES_uid and the server address are shown or used below.
        myApp.GetNesSetup();

        //显示信息
        info.setText(info.getText()+"\n当前版本号: "+myApp.getVersionName());
        mUIDView.setText(wjApp.NES_uid);
        mPasswordView.requestFocus();
        myApp.DeleteTmpFile();

    }

    private void SetupServer(){
        EditText e= new EditText(this);
        e.setText(wjApp.NES_server_url);
        // The address is stored only when the input dialog is confirmed.
        if (wjApp.InputQuery(this,e,"录入服务器地址:")){
            wjApp.NES_server_url=e.getText().toString();
            myApp.SaveNesSetup();
        }
    }

    /**
     * An empty card_code selects the typed credentials; any other value is sent as the password
     * with the fixed user CARD.
     */
    private void attemptLogin(String card_code) {
        String androidId;

        androidId= Settings.Secure.getString(getContentResolver(),  Settings.Secure.ANDROID_ID);
        if (card_code==""){
            //检查帐号与密码
            String uid=mUIDView.getText().toString();
            // The user id must pass IsInt and the password must be non-empty before NesLogin is
            // called.
            if (!wjApp.IsInt(uid)) {
                wjApp.ShowError(this,getString(R.string.error_invalid_uid));
                return;
            }

            String pwd=mPasswordView.getText().toString();
            if (pwd.isEmpty()) {
                wjApp.ShowError(this,getString(R.string.error_no_password));
                return;
            }

            //开始登陆
            if (!myApp.NesLogin(this,uid ,pwd,androidId )) return;
        }else{
            //刷卡登陆
            if (!myApp.NesLogin(this,"CARD",card_code,androidId )) return;
        }

        //检查新版本
        if (wjApp.NES_Need_Update_APK) {
            //启动下载软件
            if (!myApp.UpdateApp()){
                // The screen still finishes after a failed update.
                wjApp.ShowError("APP升级失败!请重新下载安装!");
            }
            finish();//后台退出程序
        }else{
            //登陆成功,保存信息
            myApp.SaveNesSetup();

            Intent resultIntent = new Intent();
            // Sets a result for any caller, then starts the main screen and finishes this one.
            setResult(Activity.RESULT_OK, resultIntent);

            //启动主页
            Intent intent = new Intent();
            intent.setClass(NesLogin.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

/////////////////////////////////////////////////////
/////自动下载方式
    //APK自动下载
    boolean UpdateAPP2(){
        DownloadManager downloadManager= (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        // The app name is appended to the server address and api/ with no separator, so the stored
        // address needs its trailing slash.
        String apkUrl=wjApp.NES_server_url+"api/"+getString(R.string.NES_APPNAME);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // Saved as FLK under this app's external downloads directory; enqueue only queues the
        // download, so true means queued, not finished.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "FLK");
        request.setTitle("FLK下载");
        request.setDescription("FLK APP正在升级");
        downloadManager.enqueue(request);
        return true;
    }

////////////////////////////////////////////////////////////////////////
// ---------------------------------扫描卡登陆-----------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a launching intent with ACTION_TECH_DISCOVERED is handled, and because getIntent
        // stays the same, the login runs again on each resume while it is current.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent()
                .getAction())) {
            // 一般在onResume()中处理 Intent
            processIntent(getIntent());
        }

    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. byte 0x3A gives 3a; null
     * or empty input returns null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    private void processIntent(Intent intent) {
        Tag tagFromIntent = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The hex form of the tag's id bytes becomes the card_code for attemptLogin.
        String tmp = bytesToHexString(tagFromIntent.getId());
        //直接登录
        attemptLogin(tmp);
    }

}

/*
 * Application subclass that keeps the app's session state in static fields and offers blocking
 * helpers for the screens. Dialogs, HTTP posts and the APK download all wait the same way. Each
 * one assigns a fresh mHandler whose handleMessage throws, then runs a nested Looper.loop() so UI
 * events keep flowing, and leaves that loop when endDialog posts to the handler. Server calls
 * encrypt each form field with encryptData, post through wjHttpPost, decrypt the reply with
 * decryptData and parse the JSON into RSQLData. NesLogin fills NES_home_session, which RunSQL,
 * RunCommand and AppRoute send with every request, and it loads sql_setup for GetSetupVal.
 */
package com.calnetro.flk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.calnetro.flk.wj_api.LoadingDialog;
import com.calnetro.flk.wj_api.RSQLData;
import com.calnetro.flk.wj_api.myActivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class wjApp extends Application {

	/**
	 * Result of wjHttpPost: ret is 1 only for an HTTP 200 reply, and html then holds its body;
	 * otherwise ret stays 0 and html stays null.
	 */
	public static class wjHttpRet{
		public int ret;
		public String html;
	}
	
	/**
	 * Set in onCreate to the application context, so it is null until the Application has been
	 * created.
	 */
	public static Context context;
    /**
     * Shared session values: server URL and uid come from GetNesSetup, version from onCreate, the
     * rest from NesLogin; request paths such as "api/rdb.php" are appended directly, so
     * NES_server_url must end with a slash.
     */
    public static String NES_server_url,NES_uid,NES_uname,NES_upass,NES_version,NES_home_url,NES_home_session;
    /**
     * Per-user setup rows loaded at login; GetSetupVal searches their s and v columns.
     */
    public static RSQLData sql_setup;
    /**
     * Set by NesLogin when the user agrees to upgrade; it is only reset by a later successful
     * login.
     */
    public static boolean NES_Need_Update_APK;
    
    public static Context getContext(){
    	return context;
    }
    
    @Override
    public void onCreate() {
    	// Read first so NesLogin can send it; it is an empty string if the package lookup fails.
    	NES_version=getVersionName();
    	context=getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume is tracked, so the activity resumed last becomes the one that the
                // no-Activity overloads of ShowOk, Question, RunSQL and the others draw their
                // dialogs on.
                myActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void GetNesSetup(){
        // Private preferences file shared with SaveNesSetup; both methods must use the same file
        // name and keys.
        SharedPreferences sp = getSharedPreferences("FLK_SETUP", MODE_PRIVATE);
        wjApp.NES_server_url = sp.getString("FLK_server_url", "");
        // An empty or missing stored URL falls back to the built-in default, which ends with a
        // slash as the request paths require.
        if (wjApp.NES_server_url.isEmpty()) wjApp.NES_server_url = "http://flk-server.example/";
        // NES_uid stays null if no uid was ever saved.
        wjApp.NES_uid = sp.getString("FLK_uid",null);
    }

    public void SaveNesSetup(){
        SharedPreferences sp = getSharedPreferences("FLK_SETUP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FLK_server_url", wjApp.NES_server_url);
        editor.putString("FLK_uid",wjApp.NES_uid);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * True when parseInt accepts s: an optional sign and decimal digits within int range, so
     * "2147483648" gives false; null also gives false because parseInt throws
     * NumberFormatException for it.
     */
    public static boolean IsInt(String s) {
        boolean b = false;
        try {
            Integer.parseInt(s);
            b = true;
        } catch (NumberFormatException e) {
            // not a number
        }
        return b;
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN", "Infinity" and a trailing f or d,
     * so all of these count as numbers.
     */
    public static boolean IsFloat(String s) {
        boolean b = false;
        try {
            Float.parseFloat(s);
            b = true;
        } catch (NumberFormatException e) {
            // not a number
        }
        return b;
    }

    /**
     * The formatter is lenient and parse(String) reads only a leading date, so "2020-13-40" and
     * "2020-01-01abc" both return true; only text that does not begin with a parsable yyyy-MM-dd
     * form fails.
     */
    public static boolean IsDate(String str) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        boolean success = false;
        try {
            formatter.parse(str);
            success = true;
        } catch (ParseException e) {
        }
        return success;
    }

    /**
     * Handler of the current blocking wait; each blocking helper assigns a new one before entering
     * its nested loop.
     */
    public static Handler mHandler; 
    /**
     * Code from the last wait in Question, InputQuery or downAppFile; 1 means OK or success.
     */
    public static int Question_Ret=0;
    // Wakes the nested Looper.loop(); the current mHandler throws to leave it
    public static void endDialog(int rcode) { 
    	Message msg = mHandler.obtainMessage(); 
    	msg.arg1=rcode; 
    	mHandler.sendMessage(msg); 
    } 
    
    /**
     * Uses the activity resumed last, as recorded by the callbacks registered in onCreate.
     */
    public static void ShowOk(String message){
    	ShowOk(myActivityManager.getInstance().getCurrentActivity(),message);
    }
    
    public static void ShowOk(Activity act,String message){
     	new AlertDialog.Builder(act)
     	.setTitle(R.string.Dialog_ok_title)
     	.setMessage(message)
     	.setIcon(android.R.drawable.ic_dialog_info)
     	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
     	            @Override
     	            public void onClick(DialogInterface dialog, int which) {
     	        	endDialog(1);
     	      	}
     	})
     	.show();
     	// The handler is created after show() but before the loop runs; a click can only be
     	// delivered by that loop, so the Ok button's endDialog reaches this handler.
     	mHandler = new Handler(){ 
        	@Override 
            	public void handleMessage(Message msg) { 
              	throw new RuntimeException(); 
              		} 
        	}; 
     	// Looper.loop() keeps dispatching UI events on this thread and returns only when a handler
     	// throws; the catch swallows that exception and any other RuntimeException raised inside
     	// the loop.
     	try { 
          	Looper.getMainLooper(); 
          	Looper.loop(); 
        	} catch(RuntimeException e2) { 
        	} 
    }
    
    public static void ShowError(String message){
    	ShowError(myActivityManager.getInstance().getCurrentActivity(),message);
    }
    
    /**
     * Same blocking pattern as ShowOk, with the error title and icon; it returns only after Ok is
     * pressed.
     */
    public static void ShowError(Activity act,String message){
    	new AlertDialog.Builder(act)
    	.setTitle(R.string.Dialog_error_title)
    	.setMessage(message)
    	.setIcon(android.R.drawable.stat_notify_error)
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	        	endDialog(1);
    	      	}
    	})
    	.show();
    	mHandler = new Handler(){ 
        	@Override 
            	public void handleMessage(Message msg) { 
              	throw new RuntimeException(); 
              		} 
        	}; 
     	try { 
          	Looper.getMainLooper(); 
          	Looper.loop(); 
        	} catch(RuntimeException e2) { 
        	} 
    }
    
    public static boolean Question(String message){
    	return Question(myActivityManager.getInstance().getCurrentActivity(),message);
    }
    
	/**
	 * Blocks like ShowOk until a button is pressed; OK posts 1 and Cancel posts 0, the handler
	 * stores that code in Question_Ret before throwing, and the method returns true only for 1.
	 */
	public static boolean Question(Activity act,String message){
		new AlertDialog.Builder(act)
		.setTitle(R.string.Dialog_question_title)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.Dialog_btn_ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		        	endDialog(1);
		      	}
		})
		.setNegativeButton(R.string.Dialog_btn_cancel, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		        	endDialog(0);
		      	}
		})
		.show();
		mHandler = new Handler(){ 
    	@Override 
        	public void handleMessage(Message msg) { 
          	Question_Ret=msg.arg1;
          	throw new RuntimeException(); 
          		} 
    	}; 
        try { 
      	Looper.getMainLooper(); 
      	Looper.loop(); 
    	} catch(RuntimeException e2) { 
    	} 
		return Question_Ret==1;
	}
	
	public static boolean InputQuery(EditText e,String title){
   	 return InputQuery(myActivityManager.getInstance().getCurrentActivity(),e,title);
    }
   
    /**
     * e is used as the dialog's view, so after a true return the caller reads the typed text from
     * that same EditText.
     */
    public static boolean InputQuery(Activity act,EditText e,String title){
    	new AlertDialog.Builder(act)
    	.setTitle(title)
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setView(e)
    	.setPositiveButton(R.string.Dialog_btn_ok, new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	        	endDialog(1);
    	      	}
    	})
    	.setNegativeButton(R.string.Dialog_btn_cancel, new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	        	endDialog(0);
    	      	}
    	})
    	.show();
		// Moves the cursor to the end of any preset text.
		e.setSelection(e.getText().length());
		mHandler = new Handler(){ 
    	@Override 
        	public void handleMessage(Message msg) { 
          	Question_Ret=msg.arg1;
          	throw new RuntimeException(); 
          		} 
    	}; 
        try { 
      	Looper.getMainLooper(); 
      	Looper.loop(); 
    	} catch(RuntimeException e2) { 
    	} 
    	return Question_Ret==1;
    }

	/**
	 * Static slots for the request in flight, shared between the worker thread and the waiting
	 * main thread.
	 */
	public static HttpResponse myHttp_response;
	public static HttpPost myhttp_post;
	public static HttpClient myhttp_client;
	public static wjHttpRet wjHttpPost_Ret;
	
	/**
	 * Blocks the calling thread, which needs a Looper, until a worker thread has posted ps as a
	 * URL-encoded form. A non-200 reply and an IOException both end the wait with ret 0, and the
	 * IOException is only logged. The only IOException that reaches the caller comes from building
	 * the form entity.
	 */
	public static wjHttpRet wjHttpPost(String url,ArrayList ps) throws IOException{
		wjHttpPost_Ret=new wjHttpRet();
		wjHttpPost_Ret.ret=0;
		
		myhttp_client = new DefaultHttpClient();
		myhttp_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 9000); //连接超时
		myhttp_client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 9000); //请求超时
		myhttp_post = new HttpPost(url);
		myhttp_post.setEntity(new UrlEncodedFormEntity(ps));

		// Assigned before the worker starts, so a fast reply cannot post to an older handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new RuntimeException();
			}
		};
		new Thread() {
			public void run() {
				try {
					myHttp_response = myhttp_client.execute(myhttp_post);
					// Only status 200 fills the result; any other status still ends the wait, with
					// ret left at 0.
					if (myHttp_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						wjHttpPost_Ret.ret = 1;
						wjHttpPost_Ret.html = EntityUtils.toString(myHttp_response.getEntity());
					}
					endDialog(1);
				} catch (IOException e) {
					e.printStackTrace();
					endDialog(0);
				}
			}
		}.start();

		// UI events keep running here while the request is in flight; the throwing handler ends
		// the loop.
		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e2) {
		}
		return wjHttpPost_Ret;
	}

	
	/**
	 * Digest of the string's bytes in the platform default charset, returned as Base64 with the
	 * DEFAULT flag, so the 16-byte digest becomes 24 characters plus a trailing newline; a null
	 * info or a digest failure gives null.
	 */
	public static final String getMD5String(String info) {
		String md5Value = null;
		try {
			byte[] btInput = info.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成Base64字符串形式
			md5Value = Base64.encodeToString(md, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Value;
	}
	
	/**
	 * Base64 of an X.509-encoded RSA public key, split by carriage returns; it is loaded on first
	 * use by encryptData or decryptData.
	 */
	private static String public_key="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9evoM6YDvO/Hh/p1u8fy65Wfk\rTj0vU5aNeGESiwdG33a+ts8MsDtNc/Dy1PIzdfOi2hUMgtPKHa9zs3m1Wch1AY7D\r1hFUfU7inuce6LhH1dekKf3wM7vwZWrEKGBNwx1Z5kGO2WcI7WecMmCwlF7yQjGI\rK1Ke0VdMbt+lYjDczwIDAQAB";
	/**
	 * Decodes Base64 text into an X.509 key spec and builds an RSA public key; the three caught
	 * failures are rethrown as plain Exceptions with messages, while others, such as bad Base64,
	 * pass through unchanged.
	 */
	public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {  
        try {  
            byte[] buffer = Base64.decode(publicKeyStr.getBytes(),Base64.DEFAULT);  
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);  
            return keyFactory.generatePublic(keySpec);  
        } catch (NoSuchAlgorithmException e) {  
            throw new Exception("无此算法");  
        } catch (InvalidKeySpecException e) {  
            throw new Exception("公钥非法");  
        } catch (NullPointerException e) {  
            throw new Exception("公钥数据为空");  
        }  
    }  
	
	/**
	 * Cached after the first successful load, so later cipher calls skip parsing the key.
	 */
	public static PublicKey publicKey=null;
    /**
     * Encrypts the default-charset bytes in chunks of at most 117 bytes (128 minus the 11 bytes of
     * PKCS#1 v1.5 padding, matching the 128-byte blocks decryptData reads), Base64-encodes each
     * ciphertext separately and joins the pieces. For 250 bytes the chunks are 117, 117 and 16,
     * which gives three pieces. An empty string gives "", and null input or any failure gives
     * null.
     */
    public static String encryptData(String encryptString) {  
        try {  
        	if(publicKey==null) publicKey = loadPublicKey(public_key);  
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);  
            byte[] data = encryptString.getBytes();  
            String res="";
            for(int i=0;i<data.length;i+=117) {  
          	  int len;
          	  if((data.length-i)>=117) len=117; else len=(data.length-i);
          	  byte[] tmp=new byte[len];
          	  System.arraycopy(data, i, tmp, 0, len);
          	  // doFinal resets the cipher, so the same instance encrypts each chunk independently.
          	  byte[] s2 = cipher.doFinal(tmp);  
	          res+=Base64.encodeToString(s2,Base64.DEFAULT);
            }
            return res;  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return null;
    }  

   /**
    * Decodes the whole Base64 reply, decrypts it in 128-byte blocks and joins the plaintexts as
    * default-charset text. Only whole blocks are used: a 300-byte input gives 2 blocks, and its
    * last 44 bytes are not decrypted. Null input or any failure, including bad padding, returns
    * null.
    */
   public static String decryptData(String str)
   {
   
        try {
        	if(publicKey==null) publicKey = loadPublicKey(public_key);  
        	// 解密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
            cipher.init(Cipher.DECRYPT_MODE, publicKey);  
            byte[] srcBytes = Base64.decode(str.getBytes(),Base64.DEFAULT); 
            
            ByteArrayOutputStream res=new ByteArrayOutputStream();
            int blok=srcBytes.length/128;
            byte[] tmp=new byte[128];
            for (int i=0;i<blok;i++){
            	System.arraycopy(srcBytes, i*128, tmp, 0, 128);
            	byte[] decryptedData = cipher.doFinal(tmp); 
            	res.write(decryptedData, 0, decryptedData.length);
            }
            return new String(res.toByteArray());  
        } catch (Exception e) {  
        	return null;
        }  
    }  
   
   
   
   /**
    * Reads versionName from this package's info; it returns "" if the lookup fails.
    */
   public String getVersionName()   
   {  
       // 获取packagemanager的实例  
       String versionName="";
       try {
	       PackageManager packageManager = getPackageManager();  
	       // getPackageName()是当前应用的包名  
	       PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
	       versionName = packInfo.versionName;
       } catch (Exception e) {
           e.printStackTrace();
       }
       return versionName;
   }
   
   
   /**
    * Blocks the main thread like wjHttpPost while a worker downloads url into file_name at the
    * root of external storage, with a loading dialog on the activity resumed last. The worker
    * posts 1 once the file is fully written and 0 on a non-200 status or an I/O error, and the
    * handler passes that code back through Question_Ret.
    */
   protected boolean downAppFile(final String url, final String file_name) {
		// Set before the worker starts, so its endDialog reaches this handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Question_Ret = msg.arg1;
				throw new RuntimeException();
			}
		};
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					// A non-200 status becomes an IOException so that it takes the same failure
					// path below.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) throw new IOException(response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					if (is != null) {
						File file = new File(Environment.getExternalStorageDirectory(), file_name);
						// Any older file of the same name is removed before the new one is
						// written.
						if(file.exists()) file.delete();
						// 创建文件

						FileOutputStream fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						// Copies in 1024-byte pieces until read reports the end of the stream.
						while ((ch = is.read(buf)) > 0) {
							fileOutputStream.write(buf, 0, ch);
						}
						is.close();
						fileOutputStream.close();
						endDialog(1);
					} else {
						throw new RuntimeException("isStream is null");
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					endDialog(0);
				} catch (IOException e) {
					e.printStackTrace();
					endDialog(0);
				}
			}
		}.start();	 
		// The dialog is shown after the worker has started; the worker's message is handled only
		// once the nested loop below runs, so it is not lost.
		Activity act= myActivityManager.getInstance().getCurrentActivity();
		LoadingDialog dialog=new LoadingDialog(act);
		dialog.titile=act.getString(R.string.system_getdata);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e2) {
		}
		dialog.dismiss();
		return Question_Ret == 1;


				
   }
   
   /**
    * Downloads the APK named by the NES_APPNAME string from the server's api path into a file of
    * the same name, then asks the system to install it; if the download fails it returns false
    * without launching the installer.
    */
   public boolean UpdateApp(){
	   if(!downAppFile(NES_server_url+"api/"+getString(R.string.NES_APPNAME), getString(R.string.NES_APPNAME))) return false;
       installNewApk();
       return true;
   }
   
   protected void installNewApk() {
       Intent intent = new Intent(Intent.ACTION_VIEW);
       // Needed because startActivity is called on the Application context rather than on an
       // Activity.
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       // Must point at the same external-storage file that downAppFile wrote.
       intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), getString(R.string.NES_APPNAME))),
               "application/vnd.android.package-archive");
       startActivity(intent);
   }

   
   
	/**
	 * Logs in by sending the encrypted uid, password, id and app version, blocking on the main
	 * thread. On rcode 0 it fills the session fields, may ask about an upgrade and loads the
	 * user's setup rows. Every other outcome dismisses the dialog and returns false.
	 */
	public boolean NesLogin(Activity act,String uid,String pwd,String sid){
		LoadingDialog dialog=new LoadingDialog(act);
		dialog.setCanceledOnTouchOutside(false);
		dialog.titile=act.getString(R.string.system_logging);
		dialog.show();
		ArrayList ps = new ArrayList<BasicNameValuePair>();
		ps.add(new BasicNameValuePair("dataa",encryptData(uid)));
		ps.add(new BasicNameValuePair("datab",encryptData(pwd)));
		ps.add(new BasicNameValuePair("id",encryptData(sid)));		
		ps.add(new BasicNameValuePair("version",encryptData(NES_version)));
		try {
			wjHttpRet login_ret=wjHttpPost(NES_server_url+"api/applogin.php", ps);
			// Covers both a network failure and a non-200 status.
			if (login_ret.ret!=1){
				dialog.dismiss();
				Log.i("cat", ">>>>>>"+login_ret.html);
				wjApp.ShowError(act,act.getString(R.string.error_network_error));
	        	return false;
			}
			String str = decryptData(login_ret.html);
        	// A reply that cannot be decrypted, or that is empty, fails without any message.
        	if (str==null || str.length()<1){
				dialog.dismiss();
	        	return false;
			}
        	// Plain text in place of JSON is shown to the user as the server's error message.
        	if (!str.substring(0, 1).equals("{")){
        		wjApp.ShowError(act,str);
   				dialog.dismiss();
	        	return false;
        	}
        	JSONObject aptRet=new JSONObject(str);
			if (aptRet.getInt("rcode")==0){
				// For a "CARD" login the server supplies the real user id in cnt; otherwise the
				// typed uid is kept.
				wjApp.NES_uid="CARD".equals(uid) ? aptRet.getString("cnt") : uid;
				wjApp.NES_uname=aptRet.getString("message"); 
				wjApp.NES_upass=pwd; 
				// data becomes the session token that RunSQL, RunCommand and AppRoute send with
				// every request.
				wjApp.NES_home_session=aptRet.getString("data");
				String newver=aptRet.getString("version");
				NES_Need_Update_APK=false;
				// Any version string that differs from the running one counts as an update, and
				// the cols text is shown in the prompt.
				if (!newver.equals(wjApp.NES_version)){
					if (wjApp.Question("发现FLK APP新版本:  "+newver+",\n"+aptRet.getString("cols")+"\n当前版本:  "+wjApp.NES_version+",\n是否升级?")) NES_Need_Update_APK=true;
				}
				// Single quotes are doubled so that the uid stays inside the SQL string literal;
				// RunSQL then shows its own loading dialog over the login one.
				String tmp="select s,v from erp_sys.dbo.an_usr_setup with(nolock) where uid='"+wjApp.NES_uid.replace("'", "''")+"'";
				// A failed RunSQL leaves sql_setup null, which GetSetupVal treats as no settings,
				// and the login still succeeds.
				sql_setup=wjApp.RunSQL(tmp);
				dialog.dismiss();
				return true;
			}
			else {
				wjApp.ShowError(act,aptRet.getString("message"));
				dialog.dismiss();
				return false;
			}	
		} catch (Exception e) {
			dialog.dismiss();
			wjApp.ShowError(act, act.getString(R.string.error_network_error));
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns v from the first row whose s equals k, so duplicates resolve to the earliest row; it
	 * returns "" when setup is not loaded, has no rows or no match, or when a lookup throws.
	 */
	public static String GetSetupVal(String k){
		if (sql_setup==null) return "";
		if (sql_setup.RowCount==0) return "";
		try {
			for(int i=0;i<sql_setup.RowCount;i++){ 
				if (sql_setup.GetString("s",i).equals(k)) return sql_setup.GetString("v",i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Shortcut with the progress dialog on and no cache file.
	 */
	public static RSQLData RunSQL(String sql_str){
		return RunSQL(sql_str,true);
		}
	
	public static RSQLData RunSQL(String sql_str,boolean ShowProgress){
		return RunSQL(sql_str,ShowProgress,null);
		}
	
	/**
	 * Sends the encrypted session and SQL to rdb.php and returns the parsed reply. Transport
	 * errors, undecryptable replies and non-JSON text return null. A reply with a nonzero RCode
	 * shows its message but is still returned, so callers must check RCode.
	 */
	public static RSQLData RunSQL(String sql_str,boolean ShowProgress,String FileName){
		Activity act= myActivityManager.getInstance().getCurrentActivity();
		LoadingDialog dialog=null;
		if (ShowProgress){
			dialog=new LoadingDialog(act);
			dialog.titile=act.getString(R.string.system_getdata);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		
		ArrayList ps = new ArrayList<BasicNameValuePair>();
		ps.add(new BasicNameValuePair("session",encryptData(wjApp.NES_home_session)));
		ps.add(new BasicNameValuePair("data",encryptData(sql_str)));
		try {
			wjHttpRet http_ret=wjHttpPost(wjApp.NES_server_url+"api/rdb.php", ps);
			if (http_ret.ret!=1){
				if(ShowProgress) dialog.dismiss();
				wjApp.ShowError(act,act.getString(R.string.error_network_error));
				return null;
			}
			String str = decryptData(http_ret.html);
        	// Logs the raw reply, then returns null without showing a dialog.
        	if (str==null){
        		Log.i("cat", ">>>>>>error api return: \n"+http_ret.html);
        		if(ShowProgress) dialog.dismiss();
        		return null;
			}
        	if (str==null || str.length()<1){
   				if(ShowProgress) dialog.dismiss();
        		return null;
			}
        	// Only the first character is checked for JSON; the full parse happens in RSQLData.
        	if (!str.substring(0, 1).equals("{")){
        		Log.i("cat", ">>>>>>error decrypt api return: "+str);
        		if(ShowProgress) dialog.dismiss();
   				wjApp.ShowError(act,act.getString(R.string.error_network_error));
   				return null;
        	}
        	// The decrypted JSON text is written before parsing, whatever RCode it carries, so a
        	// cache file holds plaintext that ReadRSQLDataFromFile can load later.
        	if (FileName!=null) SaveStringToFile(str, FileName);
			RSQLData aptRetData= new RSQLData(str);
			if(ShowProgress) dialog.dismiss();
			if (aptRetData.RCode!=0) wjApp.ShowError(act,aptRetData.message);
			return aptRetData;
		} catch (Exception e) {
			if(ShowProgress) dialog.dismiss();
			wjApp.ShowError(act, act.getString(R.string.error_network_error));
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same exchange as RunSQL but against rdbcmd.php, with the sent-data title; it returns true
	 * only when the reply parses with RCode 0, and a nonzero RCode returns false without a
	 * message.
	 */
	public static boolean RunCommand(String sql_str){
		Activity act= myActivityManager.getInstance().getCurrentActivity();
		LoadingDialog dialog=new LoadingDialog(act);
		dialog.titile=act.getString(R.string.system_sentdata);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		ArrayList ps = new ArrayList<BasicNameValuePair>();
		ps.add(new BasicNameValuePair("session",encryptData(wjApp.NES_home_session)));
		ps.add(new BasicNameValuePair("data",encryptData(sql_str)));
		try {
			wjHttpRet http_ret=wjHttpPost(wjApp.NES_server_url+"api/rdbcmd.php", ps);
			if (http_ret.ret!=1){
				dialog.dismiss();
				wjApp.ShowError(act,act.getString(R.string.error_network_error));
				return false;
			}
			String str = decryptData(http_ret.html);
        	if (str==null || str.length()<1){
   				dialog.dismiss();
        		return false;
			}
        	if (!str.substring(0, 1).equals("{")){
        		Log.i("cat", ">>>>>>"+str);
        		dialog.dismiss();
   				wjApp.ShowError(act,act.getString(R.string.error_network_error));
   				return false;
        	}
			RSQLData aptRetData= new RSQLData(str);
			dialog.dismiss();
			if (aptRetData.RCode==0) {
				return true;
				}
		} catch (Exception e) {
			dialog.dismiss();
			wjApp.ShowError(act, act.getString(R.string.error_network_error));
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static RSQLData AppRoute(JSONObject json,String app_name){
		return AppRoute(json,app_name,true);
		}
	
	/**
	 * Posts the JSON body and app name, together with the session, to app_route.php; it returns
	 * the parsed reply whatever its RCode, or null after the same failures as RunSQL.
	 */
	public static RSQLData AppRoute(JSONObject json,String app_name,boolean show_dialog){
		Activity act= myActivityManager.getInstance().getCurrentActivity();
		// The dialog is always built, but it is shown and dismissed only when show_dialog is true.
		LoadingDialog dialog=new LoadingDialog(myActivityManager.getInstance().getCurrentActivity());
		if(show_dialog){
			dialog.titile=act.getString(R.string.system_sentdata);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		ArrayList ps = new ArrayList<BasicNameValuePair>();
		ps.add(new BasicNameValuePair("session",encryptData(wjApp.NES_home_session)));
		ps.add(new BasicNameValuePair("app",encryptData(app_name)));
		ps.add(new BasicNameValuePair("data",encryptData(json.toString())));
		try {
			wjHttpRet http_ret=wjHttpPost(wjApp.NES_server_url+"api/app_route.php", ps);
			if (http_ret.ret!=1){
				if(show_dialog) dialog.dismiss();
				wjApp.ShowError(act,act.getString(R.string.error_network_error));
				return null;
			}
			String str = decryptData(http_ret.html);
        	if (str==null || str.length()<1){
        		if(show_dialog) dialog.dismiss();
        		return null;
			}
        	if (!str.substring(0, 1).equals("{")){
        		Log.i("cat", ">>>>>>"+str);
        		if(show_dialog) dialog.dismiss();
   				wjApp.ShowError(act,act.getString(R.string.error_network_error));
   				return null;
        	}
			RSQLData aptRetData= new RSQLData(str);
			if(show_dialog) dialog.dismiss();
			return aptRetData;
		} catch (Exception e) {
			if(show_dialog) dialog.dismiss();
			wjApp.ShowError(act, act.getString(R.string.error_network_error));
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the whole file as default-charset text; it returns null if the file cannot be opened
	 * or read.
	 */
	public static String ReadStringFromFile(String FileName){
		String content = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(FileName);
			byte[] b = new byte[1024];  
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			int n;
			while((n=fis.read(b))!=-1){  
			    baos.write(b, 0, n);  
			}  
			fis.close();
			b = baos.toByteArray();  
			content = new String(b); 
		} catch (Exception e) {
			e.printStackTrace();
		}
        return content;  
	}
	
	/**
	 * Overwrites FileName with the default-charset bytes of str; it returns false for a null str
	 * or any write failure.
	 */
	public static boolean SaveStringToFile(String str,String FileName){
		if (str==null) return false;
		try {  
	        FileOutputStream fos = new FileOutputStream(FileName);  
	        fos.write(str.getBytes());  
	        fos.close(); 
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;  
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable or rejected by the RSQLData constructor.
	 */
	public static RSQLData ReadRSQLDataFromFile(String FileName){
		try {
			File file=new File(FileName);
			if(!file.exists()) return null;
			String content=ReadStringFromFile(FileName);
			if (content==null) return null;
			RSQLData data = new RSQLData(content);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("cat", ">>>>>"+FileName+" read error!");
		}
		return null;
	}
	
	/**
	 * Deletes only direct children; File.delete fails silently on non-empty subdirectories, which
	 * stay in place.
	 */
	private static void deleteFilesByDirectory(File directory) {  
        if (directory != null && directory.exists() && directory.isDirectory()) {  
            for (File item : directory.listFiles()) {  
                item.delete();  
            }  
        }  
    }  
	
	/**
	 * Empties the cache directory, which also removes the files GetCacheSQLDATA reads, so its next
	 * call queries the server again.
	 */
	public void DeleteTmpFile(){
		deleteFilesByDirectory(context.getCacheDir());
	}
	
	/**
	 * Returns the text before the first dot: "12.5" gives "12", while ".5" and "125" give null
	 * because the dot must sit at index 1 or later.
	 */
	public static String GetPreID(String str){
		int i=str.indexOf(".");
		if (i>0) return str.substring(0, i);
			else return null;
	}
	/**
	 * Returns the cached reply for cache_name if one loads; otherwise it runs the query with a
	 * progress dialog, and RunSQL stores the decrypted reply under that same file name.
	 */
	public RSQLData GetCacheSQLDATA(String cache_name,String sql_str){
		String filename=getCacheDir()+"/"+cache_name;
		RSQLData sql_ret=wjApp.ReadRSQLDataFromFile(filename);
		if (sql_ret==null) sql_ret=wjApp.RunSQL(sql_str,true,filename);
		return sql_ret;
		}
}

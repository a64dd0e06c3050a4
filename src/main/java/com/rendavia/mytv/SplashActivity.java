/*
 * Shows a splash screen while a background thread compares a data version on the server with the
 * one stored in preferences. When the server's version is newer and no tun0 interface is up, it
 * downloads the channel data, writes it to a private file, rebuilds the category table and records
 * the new version. Status and progress strings travel from the worker thread to the splash
 * TextView as what-0 messages through the handler. However the check ends, the thread then opens
 * PlayerActivity and finishes the splash.
 */
package com.rendavia.mytv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and handleMessage may touch views; only code 0 changes the text, and other codes are
	 * ignored.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			TextView tvLoadingText=findViewById(R.id.tv_loadinginfo);
			switch(msg.what){
			case 0:
				tvLoadingText.setText(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * An interface counts only if it is up and has at least one address, and only one named tun0
	 * gives true; any exception while enumerating gives false, so the update goes ahead.
	 */
	private boolean isVpnUsed() {
	    try {
	        Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
	        if(niList != null) {
	            for (NetworkInterface intf : Collections.list(niList)) {
	            	if(!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
				continue;
			}
	                if ("tun0".equals(intf.getName())) {
	                    return true; // The VPN is up
	                }
	            }
	        }
	    } catch (Throwable e) {
	        e.printStackTrace();
	    }
	    return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		 // Network work runs off the main thread, and that thread itself opens the player when it
		 // is done.
		 new Thread(new Runnable() {
	            @Override
	            public void run() {
	                checkUpdateData();
	            }
	        }).start();
	}
	
	private int getLocalVersion(){
		SharedPreferences sp=getSharedPreferences("update", Context.MODE_PRIVATE);
		return sp.getInt("ver", 0);//本地数据版本,默认为0
	}
	
	/**
	 * A reply that isn't JSON with an int "ver", including the "" that httpget returns on failure,
	 * yields 1, so with the default local version 0 a first run still tries the download.
	 */
	private int getServerVer(String res){
		try{
			JSONObject jsobj=new JSONObject(res);
			return jsobj.getInt("ver");
		}catch(Exception e){
			return 1;
		}		
	}
	
	/**
	 * Called from the worker thread; finish() removes the splash so Back from the player doesn't
	 * return to it.
	 */
	private void loadMainActivity(){
		Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        startActivity(intent);
		finish();
	}
	
	private void saveVersion(int ver){
		SharedPreferences sp=getSharedPreferences("update", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putInt("ver", ver);
		editor.commit();
	}
	
	/**
	 * The category table is cleared before rows are added, so a rerun leaves no duplicates. Each
	 * array element is an object whose first key is the category name and whose value is its
	 * channel array. The helper is closed in finally even if parsing throws.
	 */
	private void saveData(String aesString) throws Exception{
		SQLUtils sqlUtils=new SQLUtils(this);
		try{
			sqlUtils.clearData();
			String json=sqlUtils.jsonString;
			JSONArray jsonArray= new JSONArray(json);
			JSONObject categoryJsonObject;
			JSONArray channelArray;
			int i;
			for(i=0;i<jsonArray.length();i++){
				categoryJsonObject=jsonArray.getJSONObject(i);
				Iterator iterator=categoryJsonObject.keys();
				String category=iterator.next().toString();
				channelArray=categoryJsonObject.getJSONArray(category);
				sqlUtils.addCategory(category, channelArray.length(),1);
				// The percent uses integer math on the index before this category is counted: with
				// 4 categories the messages read 0%, 25%, 50%, 75%.
				sendMessage(getStringA("")+i*100/jsonArray.length()+"%");
			}
		}finally{
			sqlUtils.close();
		}
		
	}
	
	private void sendMessage(String objString){
		Message msg=Message.obtain();
		msg.what=0;
		msg.obj=objString;
		handler.sendMessage(msg);
	}	

	/**
	 * A decryption failure is logged and gives "", so callers get an empty string rather than an
	 * exception.
	 */
	private String getStringA(String aesString){
		String key="AES_KEY_PLCHOLDR";
		String rString="";
		try {
			rString=AES.Decrypt(aesString, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rString;
	}
	
	public void checkUpdateData(){
		String newTVDataUrl="http://tvdata.example/json/data.json";
		String newTVDataVerUrl="";
		int localDataVer;
		int newDataVer;
		sendMessage(getStringA(""));
		localDataVer=getLocalVersion();
		try{
			String res=httpget(getStringA(newTVDataVerUrl));
			newDataVer=getServerVer(res);
			// Both conditions must hold; with a VPN up, the stored data is kept and the player
			// opens directly.
			if((newDataVer>localDataVer)&&(!isVpnUsed())){
				sendMessage(getStringA(""));
				String aesString=httpget(newTVDataUrl);
				// httpget gives "" when the fetch fails; the stored data and version stay.
				if(aesString.isEmpty()){
					throw new IOException("channel data not fetched");
				}
				FileOutputStream out = openFileOutput("xcdata.db", Context.MODE_PRIVATE);  
		    	OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");  
		    	osw.write(aesString);  
		    	osw.close();
				saveData(aesString);
				// The version is saved last, so if writing or parsing throws, the old number stays
				// and the next launch retries the download.
				saveVersion(newDataVer);
			}			
		}catch(Exception e){
			// Any failure shows a status message but still falls through to opening the player.
			sendMessage(getStringA(""));
		}		
		loadMainActivity();
	}
	
    /**
     * Reads the whole body as UTF-8, line by line, ending each line with "\n"; any error, a bad
     * URL included, returns "" instead of throwing.
     */
    private String httpget(String geturl){
    	String line;
		String res="";
		try{
			URL url = new URL(geturl);  
	    	URLConnection conn = url.openConnection();
	    	conn.setRequestProperty("accept","*/*");
	    	conn.setRequestProperty("connection", "Keep-Alive");
	    	conn.setRequestProperty(getStringA(""),getStringA(""));
            // 建立实际的连接
	    	conn.connect();
            // 定义BufferedReader输入流来读取URL的响应
	        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
	        while ((line = in.readLine()) != null) {
	            res += line + "\n";
	        }
	        in.close();
		}catch(Exception e){
			res="";
		}
		return res;
    }

}

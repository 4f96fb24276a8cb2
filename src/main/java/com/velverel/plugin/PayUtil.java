/*
 * Posts a form built from fields of a JSON bundle to a given URL with Apache HttpClient and parses
 * the reply body as a JSONObject. Encoding and request failures come back as JSON objects flagged
 * with isFail and a reason. A bundle missing one of the required keys yields null instead.
 */
package com.velverel.plugin;

import com.velverel.plugin.helper.MoYuLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关 Util
 */
public class PayUtil {
	
	/**
	 * 与服务器进行通信，获取数据
	 * @param bundleData
	 */
	protected static JSONObject getDataFromServer(JSONObject bundleData, int clientId, final String url, final String clientStrId, final String payFunc) {
    	// The outer try catches the JSONException thrown by getString when a bundle key is absent,
    	// and then returns null.
    	try {
	    	//bundle data
	    	final String product = bundleData.getString("product");
	    	// All six keys (product, uid, sid, plat, ext, lan) must be present; if any one is
	    	// missing, no request is sent.
	    	final String uid = bundleData.getString("uid");
	    	final String sid = bundleData.getString("sid");
	    	final String plat = bundleData.getString("plat");
	    	final String ext = bundleData.getString("ext");
	    	final String lan = bundleData.getString("lan");
	    	
	        // Create the POST request
	        HttpPost httppost = new HttpPost(url);
			
	        try {
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            // The form body keeps insertion order: clientId (taken from clientStrId), func,
	            // product, uid, sid, plat, lan, ext.
	            nameValuePairs.add(new BasicNameValuePair("clientId",String.valueOf(clientStrId)));
	            nameValuePairs.add(new BasicNameValuePair("func",payFunc));
	            nameValuePairs.add(new BasicNameValuePair("product",product));
	            nameValuePairs.add(new BasicNameValuePair("uid",uid));
	            nameValuePairs.add(new BasicNameValuePair("sid",sid));
	            nameValuePairs.add(new BasicNameValuePair("plat",plat));
	            nameValuePairs.add(new BasicNameValuePair("lan",lan));
	            nameValuePairs.add(new BasicNameValuePair("ext",ext));
	            // Values are percent-encoded as UTF-8; if that charset is rejected, an isFail
	            // object is returned and nothing is sent.
	            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
	            
	            MoYuLog.i("entity_"+entity.toString());
	            httppost.setEntity(entity);
	        } catch (UnsupportedEncodingException e) {
	            return new JSONObject("{\"isFail\":true,\"reason\":\"Http Param error\"}");
	        }
	        
	        // Create a new HttpClient
	        HttpClient httpclient = new DefaultHttpClient();
	        try {
	            // Execute HTTP Post Request
	            String _rep = httpclient.execute(httppost, new BasicResponseHandler());
	            return new JSONObject(_rep);
	        } catch (Exception e) {
	            return new JSONObject("{\"isFail\":true,\"reason\":\"Http Request error\"}");
	        }
		} catch (JSONException e) {
			return null;
		}
    }
}

/*
 * Sends a form-encoded HTTP POST off the UI thread and reports the outcome to a TaskCallback. A
 * caller builds the task with a URL and a listener, sets the fields with setParams or
 * setGenerateParams, then executes it. doInBackground turns the map into UTF-8 form pairs and
 * posts them, recording a short JSON error reason whenever a step throws. onPostExecute then gives
 * the listener either the response body or that reason, on the main thread.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Void, Integer, String>  
{  
    private TaskCallback listener;  
    private String url;
    private Map<String, String> params;
    /**
     * Set only on a failure path of doInBackground; onPostExecute passes it on whenever the result
     * is null.
     */
    private String errorMessage;
    
    public HttpRequestTask(String urlStr, TaskCallback pListener)  
    {  
    	url = urlStr;
        listener = pListener;  
        errorMessage = null;
    }  
      
    public void setParams(Map<String, String> map) {
    	params = map;	
    }
    
    /**
     * Builds the fixed field set: clientId as decimal text, func as given, and six fields copied
     * from the JSON by optString, which does not throw when a key is missing.
     */
    public void setGenerateParams(int clientId, String func, JSONObject params)
    {
    	Map<String, String> map = new HashMap<String, String>();
		map.put("clientId", String.valueOf(clientId));
		map.put("func", func);
		map.put("product", params.optString("product"));
		map.put("uid", params.optString("uid"));
		map.put("sid", params.optString("sid"));
		map.put("plat", params.optString("plat"));
		map.put("lan", params.optString("lan"));
		map.put("ext", params.optString("ext"));

        setParams(map);
    }

    @Override  
    protected String doInBackground(Void... unused)  
    {  
    	String result = null;
    	
    	try {
			HttpPost httpPost = new HttpPost(url);
	
			try {
				// params must be set before execute; each map entry becomes one name-value pair,
				// in the map's iteration order.
				List postData = new ArrayList();
				
				Set<String> keys = params.keySet();     
			    for(Iterator iter = keys.iterator(); iter.hasNext();){     
			        String key = (String)iter.next();     
			        postData.add(new BasicNameValuePair(key, params.get(key)));
			    }	    
				httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));			
			} catch (UnsupportedEncodingException e1) {
				errorMessage = "{\"reason\":\"http error\"}";
				return null;
			}
	
			try {
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, which falls into the catch below.
				result = new DefaultHttpClient().execute(httpPost, new BasicResponseHandler());
				return result;
			} catch(Exception e3) {
				errorMessage = "{\"reason\":\"http error\"}";
				return null;
			}
		} catch(Exception e4) {
			errorMessage = "{\"reason\":\"other error\"}";
			return null;
		}
    }  
      
    @Override  
    protected void onPostExecute(String result)  
    {
    	// A null result means a catch block ran, so errorMessage holds the reason.
    	if (result != null) {
    		listener.onTaskCallback(true, result);
    	} else {
    		listener.onTaskCallback(false, errorMessage);
    	}
    }  
}

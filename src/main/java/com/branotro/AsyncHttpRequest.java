/*
 * Sends the key-value pairs collected so far as a UTF-8 form-encoded POST to the URL given at
 * construction, on an AsyncTask background thread, and returns the response body as one string.
 * Pairs added with addKeyValuePair must be in place before execute, because doInBackground encodes
 * the list as it stands when it runs.
 */
package com.branotro;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
    private static final String TAG = "AsyncHttpRequest";
    private static final boolean DEBUG = false;

	private String requestUrl;
	private ArrayList<NameValuePair> nameValuePairs;
	
    public AsyncHttpRequest(String url) {
    	requestUrl  = url;
    	nameValuePairs = new ArrayList<NameValuePair>();
    }
    
    public void addKeyValuePair(String key, String value) {
    	nameValuePairs.add(new BasicNameValuePair(key, value));
    }
    
    @Override
    protected String doInBackground(String... data) {
    	BufferedReader mainpage = null;
    	String page = null;
    	try {
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost(requestUrl);
         	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		HttpResponse response = httpclient.execute(httppost);
    		mainpage = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		StringBuffer sb = new StringBuffer("");
    		String line = "";
    		// readLine drops line terminators and the loop appends without separators, so a body
    		// of "ok\ndone" comes back as "okdone".
    		while ((line = mainpage.readLine()) != null){
    			sb.append(line);
    		}
    		mainpage.close();
    		page = sb.toString();
    	} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mainpage != null)
				try {
					mainpage.close();
				} catch(IOException e) {
					e.printStackTrace();   
				}
	    }
		return page;
    }
    
    @Override
    protected void onPostExecute(String page) {
    }
}

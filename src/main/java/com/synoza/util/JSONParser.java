package com.synoza.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is responsible for establish connection with
 * the HttpUrlConnection in order to get string back from Http request
 */
public class JSONParser {
	
	private final String LOG_TAG = getClass().getName();
	// url object
    private URL urlObj;
     
    private HttpsURLConnection connHttps;
    private HttpURLConnection connHttp;
    // response headers
    private Map<String, List<String>> httpHeaders;
    // response
    private String response = "";
	
	public JSONParser (){
	}

	/**
	 * Sends the given params with the given method (POST or GET) to the url
	 * and returns the response body
	 * 
	 * @return response body
	 */
	public String makeHttpRequest(String url, String method, 
            HashMap<String, String> params) throws Exception{
		
		// Builds the form-encoded body for POST or the query string for GET; values are
		// URL-encoded, keys are not, and a null value becomes "key=".
		StringBuilder sbParams = new StringBuilder();
				int i = 0;
			for (String key : params.keySet()) {
		            if (i != 0){
		                sbParams.append("&");
		                }
		                String value = params.get(key);
		                if(value == null){
		                    sbParams.append(key).append("=")
		                    .append("");
		                } else {
		                    sbParams.append(key).append("=")
		                    .append(URLEncoder.encode(value, "UTF-8"));
		                }
		
		        i++;
		    }
			
			// Logs only the parameter names, never the values.
			Log.d(LOG_TAG,params.keySet().toString());
		 // A reused parser must not hand back the previous request's body or headers.
		 response = "";
		 httpHeaders = null;
		 try {
		                //initialize and config request, then connect to server
		                if(method != null && method.equals("POST")){
		                    urlObj = new URL(url);
		                    
		          // The scheme selects which connection field is used; the write step below checks
		          // the scheme again to pick the same field.
		          if(urlObj.getProtocol().toLowerCase().equals("https")) {
		        	  
		        	  connHttps = (HttpsURLConnection)(urlObj).openConnection();
		        	  connHttps.setRequestMethod("POST");
		        	  connHttps.setDoInput(true);
		              connHttps.setDoOutput(true);
		              connHttps.setUseCaches(false);
		              connHttps.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
		              connHttps.setConnectTimeout(Config.CONNECT_TIMEOUT);
		             
		           } else {	           	
		        	   
		        	  connHttp = (HttpURLConnection)(urlObj).openConnection();
		        	  connHttp.setRequestMethod("POST");
		        	  connHttp.setDoInput(true);
		        	  connHttp.setDoOutput(true);
		        	  connHttp.setUseCaches(false);
		        	  connHttp.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
		        	  connHttp.setConnectTimeout(Config.CONNECT_TIMEOUT);	        	 
		        	   
				   }
		                    
		                } else if(method != null && method.equals("GET")){
		                    //request method is GET
		                	if(sbParams.length()!= 0){
		                		// Parameters go into the URL; a GET sends no body.
		                		url += "?" + sbParams.toString();
		                	}
		                	
		                	// Logs only the part before "?" so that parameter values stay out of
		                	// the log.
		                	Log.d(LOG_TAG,url.split("\\?", 2)[0]);

		                    urlObj = new URL(url);
		                    
		             if(urlObj.getProtocol().toLowerCase().equals("https")) {
				           
		            	 connHttps = (HttpsURLConnection)(urlObj).openConnection();
		            	 connHttps.setRequestMethod("GET");
		            	 connHttps.setDoInput(true);
		            	 // setDoOutput(true) would make HttpURLConnection send it as a POST.
		            	 connHttps.setDoOutput(false);
		            	 connHttps.setUseCaches(false);
		            	 connHttps.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
		            	 connHttps.setConnectTimeout(Config.CONNECT_TIMEOUT);
		            	 
		                  
		              }else{
		            	  
		           	 connHttp = (HttpURLConnection)(urlObj).openConnection();
		           	 connHttp.setRequestMethod("GET");
		           	 connHttp.setDoInput(true);
		           	 connHttp.setDoOutput(false);
		           	 connHttp.setUseCaches(false);
		           	 connHttp.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
		           	 connHttp.setConnectTimeout(Config.CONNECT_TIMEOUT);		           	  
		                }
		                }
		            
		            String paramsString = sbParams.toString();
		            if(urlObj.getProtocol().toLowerCase().equals("https")) {
		            	
		            	// Only a POST writes the body. Opening the output stream opens the
		            	// connection, so the later connect() call has no effect. writeBytes keeps
		            	// only the low byte of each char, which is enough here because the
		            	// encoded text is ASCII, except for unencoded keys.
		            	if(connHttps.getDoOutput()){
		            		DataOutputStream wr = new DataOutputStream(connHttps.getOutputStream());
		            		wr.writeBytes(paramsString);
		            	}
		            	connHttps.connect();
		            	int responseCode = connHttps.getResponseCode();
		            	
		            	// When the status is not 200, response stays "" and httpHeaders null.
		            	if(responseCode == HttpsURLConnection.HTTP_OK){
		            		
		            		httpHeaders = connHttps.getHeaderFields();
		            		InputStream is = connHttps.getInputStream();
		            		
		            		// Decoded with the platform default charset.
		            		response = new String(readInputStreamToByte(is));
		            	}
		            	
		            }else{
		            	
		            	if(connHttp.getDoOutput()){
		            		DataOutputStream wr = new DataOutputStream(connHttp.getOutputStream());
		            		wr.writeBytes(paramsString);
		            	}
		            	connHttp.connect();
		            	int responseCode = connHttp.getResponseCode();
		            	
		            	if(responseCode == HttpsURLConnection.HTTP_OK){
		            		
		            		httpHeaders = connHttp.getHeaderFields();
		            		InputStream is = connHttp.getInputStream();
		            		
		            		response = new String(readInputStreamToByte(is));
		            	}
		            	
		            }		           
		    } catch (MalformedURLException | ProtocolException e){
		        Log.w(LOG_TAG, "URL is malformed");
		        e.printStackTrace();
		        throw e;
		    } catch (Exception e){
		        Log.w(LOG_TAG, "Some connection problem occured");
		        e.printStackTrace();
		        throw e;
		    } finally {
		        // On success and on an exception alike, the connection and its socket are released.
		        if(connHttps != null) connHttps.disconnect();
		        if(connHttp != null) connHttp.disconnect();
		    }
		 
		return response;		
	}
	
		/**
		 * Reads the stream to its end and closes it.
		 */
		private byte[] readInputStreamToByte(InputStream inStream) throws Exception {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			
			}
			outStream.close();
			inStream.close();
			return outStream.toByteArray();
		}

	
	public Map<String, List<String>>  getHttpHeaders() {
		return httpHeaders;
	}
}

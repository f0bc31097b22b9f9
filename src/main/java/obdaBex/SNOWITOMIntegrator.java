/*
 * Posts monitoring alerts as JSON event records to a ServiceNow instance, both when a ticket is
 * created and when it is later updated. setGlobalValues copies the settings from a Hashtable into
 * fields that all request methods share. createTicket and updateTicket each turn the positional
 * params array into one record through getTicketData, wrap it in a "records" array and POST it to
 * the instance URL plus serviceURL. connect builds the shared DefaultHttpClient on demand, with
 * TLS from doTheSsl and optional proxy routing, and each of the three request methods shuts that
 * client down and nulls it in its finally block. With OAuth 2.0, getAccessToken caches a bearer
 * token until its expiry time.
 */
package obdaBex;

import com.eg.EgDateInfo;
import com.zenrero.util.StringUtils;
import com.zenrero.util.TimeZoneUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SNOWITOMIntegrator extends TTIntegrationWrapper{
	private String serviceNowInstanceUrl = null;
	private String serviceNowInstancePort = null;
	private String title_Format = "";
	private String descriptionFormat = "";
	/**
	 * The live HTTP client, null between requests: connect builds it only when it is null, and
	 * createTicket, updateTicket and getAccessToken each shut it down and reset it to null in
	 * finally, so every call starts from a fresh client with the current settings.
	 */
	private DefaultHttpClient client = null;
	private String serviceNowUser = "";
	private String serviceNowPassword = "";
	/**
	 * Base64 of "user:password" encoded as US-ASCII and rebuilt on each setGlobalValues call; for
	 * user "a" and password "b" the value is "YTpi".
	 */
	private String encodedAuth = "";
	private String eventSource = "";
	private String eventClass = "";
	private String criticalPriorityValue = "";
	private String normalPriorityValue = "";
	private String majorPriorityValue = "";
	private String minorPriorityValue = "";
	private Hashtable additionalFields_ht=null;
	private Hashtable customPayloadFields_ht = null;
	private Hashtable fieldMapping_ht = null;

	private String isProxy = "";
	private String proxyHostName = "";
	private String proxyPort = "";
	private String proxyUserName = "";
	private String proxyPassword = "";
	private String typeParamVal = "";

	private boolean isProxyEnabled = false;
	private String isProxyAuthenticated = "";
	private boolean isProxyAuth = false;
	private boolean isSSLProxy = false;
	private boolean isEnableDetailedLog = false;
	private boolean showCompNickOnlyInNodeField = false;	
	/**
	 * Scheme, host and port of the instance as parsed by connect; it is set only when a proxy is
	 * enabled and is then passed to execute, so that the request is routed through the proxy to
	 * this target.
	 */
	HttpHost targetHost =null;
	private static Vector  syncVector = new Vector();
	private String serviceURL = "/api/global/em/jsonv2";
	private String Header_WantSessionDebugMessages = "";
	private String WantSessionDebugMessages = "false";
	/**
	 * sdfin parses the manager-side start time after zone conversion and sdfout formats the
	 * time_of_event value sent to the API, for example "12/04/2014 17:03" becomes "2014-12-04
	 * 17:03:00".
	 */
	private SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdfin = new SimpleDateFormat("MM/dd/yyyy HH:mm" );
	private Gson gson = null;
	/**
	 * Defaults of 160 and 4000, overwritten by the titleLength and descriptionLength settings in
	 * setGlobalValues.
	 */
	private int MAX_TITLE_LENGTH = 160;
	private int MAX_DESC_LENGTH = 4000;
	private TimeZoneUtil timeZoneUtil = new TimeZoneUtil();
	private TimeZone timezone = null;
	private String mgrTimeZone = "";
	private String snowEventAPITimezone = "";
	private String authType = "basic";
	private String accessToken = "";
	private String token_type = "";
	private String expires_in = "";
	/**
	 * The constructor sets this three minutes (180000 ms) in the past, and choosing OAuth in
	 * setGlobalValues sets it to the epoch, so in both cases the next getAccessToken call requests
	 * a token instead of returning early.
	 */
	private Date accessTokenExpiryTime = new Date();
	String client_id = "";
	String client_secret = "";
	String grant_type = "";
	/**
	 * Default of 30 s; setGlobalValues replaces it with the timeout setting in seconds multiplied
	 * by 1000.
	 */
	int CONNECTION_TIMEOUT_MS =  30 * 1000;
	private boolean sendDD = false;
	private boolean sendAlertID = false;
	private boolean sendLastMeasure = false;
	/**
	 * Value of the "node" setting: "hostname" or "hostIP", in any case, picks which value fills
	 * the node field; any other non-null value keeps the full component name, and only null allows
	 * the nickname trimming in getTicketData.
	 */
	private String serviceNowNodeDisplayField = null;

	/**
	 * The expiry is pushed into the past before setGlobalValues runs, so the first token request
	 * is not skipped; any Throwable during setup is printed and swallowed, so the object is still
	 * returned with the fields set up to that point.
	 */
	public SNOWITOMIntegrator(Hashtable params_ht){
		try{
			accessTokenExpiryTime = new Date(new Date().getTime()-180000);
			gson = new GsonBuilder().setPrettyPrinting().create();
			setGlobalValues(params_ht);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Re-reads every setting; with OAuth this also forces a new token request, because
	 * setGlobalValues resets the expiry.
	 */
	public void updateInitParams(Hashtable params_ht){
		setGlobalValues(params_ht);
	}

	/**
	 * Copies each setting into fields and applies defaults: the timeout from the inherited
	 * timeoutVal or 30 s, the API timezone "GMT", serviceURL "/api/global/em/jsonv2", authType
	 * "basic", and lengths of 160 and 4000. The flags enableDetailedLog, sendDD, sendAlertID,
	 * showComponentNickNameInNodeField and the proxy switches become true only for "yes" in any
	 * case. Plain string settings that are absent become null, because Hashtable.get returns null
	 * for a missing key.
	 */
	public void setGlobalValues(Hashtable params_ht){
		serviceNowInstanceUrl = (String)params_ht.get("url");
		serviceNowInstancePort = (String)params_ht.get("port");
		title_Format = (String)params_ht.get("ticketTitleFormat");
		descriptionFormat = (String)params_ht.get("DescriptionFormat");
		logMaxSize = (String)params_ht.get("logMaxSize");
		logMaxFiles = (String)params_ht.get("logMaxFiles");
		serviceNowUser = (String)params_ht.get("user");
		serviceNowPassword = (String)params_ht.get("password");
		eventSource = (String)params_ht.get("eventSource");
		eventClass = (String)params_ht.get("eventClass");
		typeParamVal = (String)params_ht.get("typeParamVal");
		serviceNowNodeDisplayField = (String)params_ht.get("node");
		String enableDetailedLog="";
		String timeoutSetting = (String)params_ht.get("timeout");
		String showCompNickInNodeField="no";
		if(params_ht != null && params_ht.containsKey("showComponentNickNameInNodeField")){
			showCompNickInNodeField = (String)params_ht.get("showComponentNickNameInNodeField");
		}
		// Timeout example: "45" gives 45000 ms. An empty setting falls back to timeoutVal, which
		// is itself set to "30" when empty, giving 30000 ms. A non-number such as "abc" is printed
		// and the previous CONNECTION_TIMEOUT_MS stays.
		if(StringUtils.isNull(timeoutSetting)){
			if(StringUtils.isNull(timeoutVal)){
				timeoutVal = "30";
			}
			timeoutSetting = timeoutVal;
		}
		if(timeoutSetting!=null && !timeoutSetting.equals("")){
			try{
				CONNECTION_TIMEOUT_MS = Integer.parseInt(timeoutSetting) * 1000;
			}catch(Throwable t){
				t.printStackTrace();
			}	
		}

		snowEventAPITimezone = (String)params_ht.get("Timezone");
		if(StringUtils.isNull(snowEventAPITimezone)){
			snowEventAPITimezone = "GMT";
		}
			
		enableDetailedLog =(String)params_ht.get("enableDetailedLog");
		if(enableDetailedLog!=null && enableDetailedLog.equalsIgnoreCase("yes")){
			isEnableDetailedLog = true;
		}else{
			isEnableDetailedLog = false;
		}
		String sendDDStr = (String)params_ht.get("sendDD");
		if(sendDDStr!=null && sendDDStr.equalsIgnoreCase("yes")){
			sendDD = true;
		}else{
			sendDD = false;
		}
		String sendAlertIDStr = (String)params_ht.get("sendAlertID");
		if(sendAlertIDStr!=null && sendAlertIDStr.equalsIgnoreCase("yes")){
			sendAlertID = true;
		}else{
			sendAlertID = false;
		}
		
		if(showCompNickInNodeField!=null && showCompNickInNodeField.equalsIgnoreCase("yes")){
			showCompNickOnlyInNodeField = true;
		}else{
			showCompNickOnlyInNodeField = false;
		}
		customPayloadFields_ht = getCustomPayloadFields();

		serviceURL = (String)params_ht.get("ServiceURL");
		Header_WantSessionDebugMessages = (String)params_ht.get("X-WantSessionDebugMessages");
		if(serviceURL==null || serviceURL.trim().length()==0){
			serviceURL = "/api/global/em/jsonv2";
		}
		if(Header_WantSessionDebugMessages!=null && Header_WantSessionDebugMessages.trim().equalsIgnoreCase("true")){
			WantSessionDebugMessages="true";
		}else{
			WantSessionDebugMessages="false";
		}
		authType = (String)params_ht.get("authType");
		if(StringUtils.isNull(authType)){
			authType = "basic";
		}
		// The token request runs here, during configuration, with the URL, user, password and
		// timeout already read above. The proxy fields are read only further down, so this request
		// sees them as they stood before this call (off on a new object).
		if(authType!=null && authType.equalsIgnoreCase("oauth2.0")){
			client_id = (String)params_ht.get("client_id");
			client_secret = (String)params_ht.get("client_secret");
			grant_type = (String)params_ht.get("grant_type");
			// The new settings may name another instance or client, so a token is fetched anew.
			accessTokenExpiryTime = new Date(0);
			getAccessToken();
		}

		// The proxy host, port and credentials are read only when the proxy is enabled; with proxy
		// authentication off, the old user name and password remain in their fields but connect
		// does not use them.
		isProxy = (String)params_ht.get("isProxyEnabled");
		if(isProxy!=null && isProxy.trim().equalsIgnoreCase("yes")){
			this.isProxyEnabled = true;
			proxyHostName = (String)params_ht.get("proxyHostName");
			proxyPort = (String)params_ht.get("proxyPort");

			isProxyAuthenticated = (String)params_ht.get("isProxyAuthenticated");
			if(isProxyAuthenticated != null && isProxyAuthenticated.trim().equalsIgnoreCase("yes")){
				this.isProxyAuth = true;
				proxyUserName = (String)params_ht.get("proxyUserName");
				proxyPassword = (String)params_ht.get("proxyPassword");
			}else{
				this.isProxyAuth = false;
			}
		}else{
			this.isProxyEnabled = false;
		}

		String userpassword = serviceNowUser + ":" + serviceNowPassword;
		encodedAuth = new String(Base64.encodeBase64(userpassword.getBytes(Charset.forName("US-ASCII"))));

		normalPriorityValue = (String)params_ht.get("impactValueForNormal");
		criticalPriorityValue = (String)params_ht.get("impactValueForCritical");
		majorPriorityValue = (String)params_ht.get("impactValueForMajor");
		minorPriorityValue = (String)params_ht.get("impactValueForMinor");

		// Blank lengths become the defaults before parsing; a non-number such as "abc" throws
		// NumberFormatException and falls back to 160 or 4000, while negative numbers are kept as
		// parsed.
		String tLen = (String)params_ht.get("titleLength");
		String dLen = (String)params_ht.get("descriptionLength");
		
		if(tLen == null || tLen.length()==0)
			tLen = "160";
			
		if(dLen == null || dLen.length()==0)
			dLen = "4000";
			
		try{
			MAX_TITLE_LENGTH = Integer.parseInt(tLen);
		}catch(NumberFormatException e){
			MAX_TITLE_LENGTH = 160;
		}
		
		try{
			MAX_DESC_LENGTH = Integer.parseInt(dLen);
		}catch(NumberFormatException e){
			MAX_DESC_LENGTH = 4000;
		}
		
		try{
			EgDateInfo egDateinfo = new EgDateInfo();
			timezone = egDateinfo.getRealTimeZone();
			// Class.forName either returns a Class or throws. When that class loads, the zone is
			// replaced by a SimpleTimeZone carrying only the raw offset, with no daylight-saving
			// rules, and its ID becomes mgrTimeZone. When it throws, the catch prints the error
			// and mgrTimeZone keeps its earlier value, which is "" on a new object.
			if(Class.forName("sun.util.calendar.ZoneInfo") != null){
				timezone = new SimpleTimeZone(timezone.getRawOffset(),timezone.getID());
				mgrTimeZone = timezone.getID();
			}
				
		}catch(Throwable th){
			System.out.println("Error: Exception in setGlobalValues() method -SNOWITOMIntegrator.java ");
			th.printStackTrace();
		}
	}

	/**
	 * For creating the Ticket with data provided in array
	 * @param params - Array of String whose values are used in ticket creation 
	 * @return String - message of the ticket when it was created, used to update the ticket; empty otherwise
	 */
	public String createTicket(Object[] params) throws IOException {
		// Reads indexes 0, 3 to 7, 9 and 19 of params outside the try, so an array with fewer than
		// 20 entries throws ArrayIndexOutOfBoundsException straight to the caller. The return
		// value is the message at index 9 on confirmed success and "" otherwise.
		String ticketID = "";
		String eventInputJson;
		String priority		= (String)params[0];
		String componentType = (String)params[3];
		String componentName = (String)params[4];
		String layer        = (String)params[5];
		String problemDesc = (String)params[6];

		String message      = (String)params[9];
		String lastMeasureVal	= (String)params[19];

		String problemStartTime = (String)params[7];

		try{

			JSONObject inputJson = new JSONObject();
			JSONArray alerts = new JSONArray();
			// The record is built with the message standing in as ticket ID, so with sendAlertID
			// the AlertID is taken from the message text.
			alerts.add(getTicketData(params,message));
			inputJson.put("records",alerts);

			String ticketDetails = "Ticket details: Priority : "+ priority +" Component Type : " + componentType + 
					" Component name : " + componentName + " Problem Start Time : " + problemStartTime + " Layer : " + 
					layer + " Problem Description : " + problemDesc + " Last Measure Value : " +lastMeasureVal;  
			eventInputJson = inputJson.toString();
			long t1 = System.currentTimeMillis();
			if(logEnabled){
				sop("INFO: going to create ticket in SNOW. " + ticketDetails);
				if(isEnableDetailedLog){
					for(int l=0;l<params.length;l++){
						sop("probDetails["+ l +"] :: "+ params[l]);
					}
					sop("INFO: Create Ticket - Request Json : "+gson.toJson(JSONObject.fromObject(eventInputJson)));
					sop("INFO: Create Ticket - Request Url : "+serviceNowInstanceUrl + serviceURL);
					sop("INFO: Create Ticket - CONNECTION_TIMEOUT_MS : "+CONNECTION_TIMEOUT_MS);
				}
			}
			RequestConfig requestConfig = RequestConfig.custom()
		      .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
		      .setConnectTimeout(CONNECTION_TIMEOUT_MS)
		      .setSocketTimeout(CONNECTION_TIMEOUT_MS)
		      .build();
			HttpPost request = new HttpPost(serviceNowInstanceUrl + serviceURL);
			request.setConfig(requestConfig);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-Type", "application/json");
			request.setHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);

			// The token fetch runs before connect(): getAccessToken builds its own client and then
			// shuts it down and nulls it, so calling it after connect() would leave client null
			// for the execute below.
			if(authType!=null && authType.equalsIgnoreCase("oauth2.0")){
				getAccessToken();
				request.setHeader("Authorization","Bearer "+accessToken);
			}
			StringEntity stringEntity = new StringEntity(eventInputJson,"UTF-8");
			request.setEntity(stringEntity);

			int responseStatus = 0;
			connect();
			HttpResponse response;				
			if(isProxyEnabled)
				response = client.execute(targetHost,request);				
			else
				response = client.execute(request);
			responseStatus = response.getStatusLine().getStatusCode();
			if(logEnabled){
				sop("INFO: Create Ticket API - Response code---->"+responseStatus);
				sop("INFO: Time taken to create ticket in SNOWITOM---->"+(System.currentTimeMillis()-t1));
			}
			// The whole body is read line by line and joined without line breaks; this single
			// string is what gets logged and parsed below.
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			StringBuffer sb = new StringBuffer();
			while ((line = rd.readLine()) != null) 
				sb.append(line);	
			if (rd != null)
				rd.close();
			if(logEnabled){
				if(isEnableDetailedLog){
					sop("INFO: Create Ticket - response status code : "+ responseStatus);
					if (sb != null)
						sop("INFO: Create Ticket - Response Json : "+ sb.toString());
				}
			}	

			// Success needs both HTTP 200 or 201 and a "result" object that contains the key
			// "Default Bulk Endpoint"; a 200 with any other result returns "". The tokener loop
			// keeps the last top-level value, and a body that is not a JSON object throws
			// ClassCastException, which the Throwable catch logs.
			if(responseStatus == 201 || responseStatus==200) {
				JSONObject jsonResponse = new JSONObject();
				if (sb != null) {
					JSONTokener jsonToken = new JSONTokener(sb.toString());
					while (jsonToken.more())
						jsonResponse	 = (JSONObject)jsonToken.nextValue();		
					if(jsonResponse != null &&  !jsonResponse.isEmpty()) {
						JSONObject result = (JSONObject)jsonResponse.get("result");
						if(result != null && !result.isEmpty()){							
							if (result.containsKey("Default Bulk Endpoint")) {
								ticketID = message;
								if(logEnabled)
									sop("INFO : Ticket has been created successfully. "+ticketDetails);
							} else {
								if(logEnabled)
									sop("INFO: Create Ticket - Response status: "+responseStatus+" Response Data: "+
										result.toString());
							}	
						} else if (sb != null) {
							if(logEnabled)
								sop("INFO: Create Ticket - Response status: "+responseStatus+" Response Data: "+
										sb.toString());
						} else {
							sop("INFO: Create Ticket - Response status: "+responseStatus );
						}
					}	
				}	
			} else if(responseStatus == 401) {
				if(logEnabled)
					sop("ERROR : Failed while creating ticket..Please enter valid ServiceNow credentials. "+ticketDetails );
			} else if(responseStatus == 407) {
				if(logEnabled)	
					sop("ERROR : Failed while creating ticket..Please enter valid proxy credentials. " + ticketDetails);
			} else {
				if(logEnabled)
					sop("ERROR : Failed while creating ticket.."+sb.toString() +" "+ticketDetails);
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			if(logEnabled)
				sop("ERROR : Failed while creating ticket... " + e.getMessage());
		} catch(Throwable e) {
			if(logEnabled)
				sop("ERROR : Failed while creating ticket... " + "Error Message : "+e.getMessage()+" Exception Details : "+ getStackTraceAsString(e));
			e.printStackTrace();
		}  finally {
			if(client != null)
				client.getConnectionManager().shutdown();
			client=null;
		}

		return ticketID;
	}

	/**
	 * For updating the Ticket with data provided in array
	 * @param ticketID - identifier of the ticket to be updated
	 * @param params - Array of String whose values are used in ticket update
	 * @return boolean - returns true if the ticket successfully updated, else returns false 
	 */
	public boolean updateTicket(String ticketID, Object[] params)
			throws IOException {

		// Uses the same params indexes as createTicket and also needs at least 20 entries; the
		// result is true only when the response confirms the update.
		String eventInputJson;
		boolean isUpdated = false;
		String priority		= (String)params[0];
		String componentType = (String)params[3];
		String componentName = (String)params[4];
		String layer        = (String)params[5];
		String problemDesc = (String)params[6];

		String lastMeasureVal	= (String)params[19];

		String problemStartTime = (String)params[7];

		try{
			JSONObject inputJson = new JSONObject();
			JSONArray alerts = new JSONArray();
			// ticketID takes the place that createTicket gives to the message, so the AlertID is
			// derived from it.
			alerts.add(getTicketData(params, ticketID));
			inputJson.put("records", alerts);
			eventInputJson = inputJson.toString();
			String updateMethodUrl =  serviceNowInstanceUrl + serviceURL;
			String ticketDetails = "Ticket details: Priority : "+ priority +" Component Type : " + componentType + 
					" Component name : " + componentName + " Problem Start Time : " + problemStartTime + " Layer : " + 
					layer + " Problem Description : " + problemDesc + " Last Measure Value : " +lastMeasureVal;  
			long t1 = System.currentTimeMillis();
			if(logEnabled){
				sop("INFO: going to update ticket in SNOW. " + ticketDetails);
				if(isEnableDetailedLog){
					sop("INFO: Update Ticket - Request : "+gson.toJson(JSONObject.fromObject(eventInputJson)));
					sop("updateMethodUrl---->"+updateMethodUrl);
					sop("CONNECTION_TIMEOUT_MS---->"+CONNECTION_TIMEOUT_MS);			
				}
			}

			RequestConfig requestConfig = RequestConfig.custom()
		      .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
		      .setConnectTimeout(CONNECTION_TIMEOUT_MS)
		      .setSocketTimeout(CONNECTION_TIMEOUT_MS)
		      .build();
			HttpPost request = new HttpPost(updateMethodUrl);
			request.setConfig(requestConfig);
			request.addHeader("Accept", "application/json");
			request.addHeader("Content-Type", "application/json");
			request.addHeader("X-WantSessionDebugMessages",WantSessionDebugMessages);
			StringEntity stringEntity = new StringEntity(eventInputJson,"UTF-8");
			request.setEntity(stringEntity);

			// As in createTicket, the token is fetched before connect() because getAccessToken
			// nulls the client when it finishes.
			if(authType!=null && authType.equalsIgnoreCase("oauth2.0")){
				getAccessToken();
				request.setHeader("Authorization","Bearer "+accessToken);
			}
			connect();
			HttpResponse response;
			int responseStatus = 0;
			if(isProxyEnabled)
				response = client.execute(targetHost,request);				
			else
				response = client.execute(request);
			responseStatus = response.getStatusLine().getStatusCode();
			// A missing entity is replaced with an empty stream, so a 204 No Content response can
			// be read without a NullPointerException and leaves sb empty.
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity() != null ? response.getEntity().getContent() : InputStream.nullInputStream()));
			String line = "";
			StringBuffer sb = new StringBuffer();
			while ((line = rd.readLine()) != null)
				sb.append(line);	
			if (rd != null)
				rd.close();
			if(logEnabled){
				sop("INFO: Update Ticket API - Response code:"+ responseStatus );
				sop("INFO: Time taken to update ticket in SNOWITOM---->"+(System.currentTimeMillis()-t1));
				if(isEnableDetailedLog){
					if (sb != null)
						sop("INFO: Update Ticket - Response Json : "+ sb.toString());
				}
			}	

			// With 204 and an empty body, more() is false, jsonResponse stays the new empty
			// object, and the else-if below sets true. A 200 or 201 with an empty body returns
			// false, and a 200 or 201 counts only when "result" holds "Default Bulk Endpoint".
			if(responseStatus == 200 || responseStatus==201 || responseStatus==204) {
				JSONObject jsonResponse = new JSONObject();
				if (sb != null) {
					JSONTokener jsonToken = new JSONTokener(sb.toString());
					while (jsonToken.more())
						jsonResponse	 = (JSONObject)jsonToken.nextValue();		
					if(jsonResponse != null &&  !jsonResponse.isEmpty()) {
						JSONObject result = (JSONObject)jsonResponse.get("result");
						if(result != null && !result.isEmpty()){							
							if(result.containsKey("Default Bulk Endpoint")) {
								isUpdated = true;
								if(logEnabled)
									sop("INFO : Ticket has been updated successfully. "+ticketDetails);
							} else 	{
								if(logEnabled)
									sop("INFO : update Ticket- Response status: "+responseStatus+" Response Data: "+sb.toString());
							}
						} else if (sb != null) {
							if(logEnabled)
								sop("INFO : update Ticket- Response status: "+responseStatus+" Response Data: "+sb.toString());
						} else {
							sop("INFO : update Ticket - Response status: "+responseStatus );
						}
					} else if(responseStatus == 204) {
						isUpdated = true;
					}
				} 
			} else if (responseStatus == 401) {	
				if(logEnabled)
					sop("ERROR : Failed to update Ticket... Please enter valid ServiceNow credentials. "+ticketDetails);
			} else if(responseStatus == 407) {
				if(logEnabled)	
					sop("ERROR : Failed to update Ticket... Please enter valid proxy credentials. " + ticketDetails);
			} else if(logEnabled) {
				sop("ERROR : Failed to update Ticket.. Error Message: "+sb.toString()+ " Details-> SYS ID : "+ ticketID + " "+ticketDetails);
			}

		}catch (HttpHostConnectException e){
			if(logEnabled)
				sop("ERROR : Failed to update Ticket..  " + e.getMessage());
		}catch(Throwable e){
			if(logEnabled)
				sop("ERROR : Failed to update Ticket..  " +"Error Message : "+e.getMessage()+" Exception Details : "+ getStackTraceAsString(e));
			e.printStackTrace();
		} finally {
			if(client != null)
				client.getConnectionManager().shutdown();
			client=null;
		}
		return isUpdated;
	}


	/**
	 * Reads settings from JVM system properties, for example -Durl=..., creates one ticket and
	 * then sends three updates 5 s apart, passing the returned message as ticket ID. Each params
	 * array has the 20 entries that both methods require.
	 */
	public static void main(String args[]){
		try{
			Hashtable params_ht = new Hashtable(System.getProperties());
			SNOWITOMIntegrator snow = new SNOWITOMIntegrator(params_ht);
			Object[] params = {"Major","eGWebsite","8","Apache Web","eg:9783","Network","Network Down","12/04/2014 17:03","NetworkTest","eg_9783","","","","","","Network","Availability","+","eg_9783","0"};
			String message = snow.createTicket(params);		
			Thread.sleep(5000);
			params = new Object[]{"Critical", "eGWebsite", "8", "Apache", "eg:9783","Network", "Network Down","12/04/2014 17:13","NetworkTest","eg_9783","","","","","","Network","Availability","+","eg_9783","0"};
			boolean status = snow.updateTicket(message, params);
			Thread.sleep(5000);
			params = new Object[]{"minor","eGWebsite", "8", "Apache", "eg:9783","Network", "Network Down","12/04/2014 17:23","NetworkTest","eg_9783","","","","","","Network","Availability","+","eg_9783","0"};
			status = snow.updateTicket(message, params);
			Thread.sleep(5000);
			params = new Object[]{"minor","eGWebsite", "8", "Apache", "eg:9783","Network", "Network Down","12/04/2014 17:33","NetworkTest","eg_9783","","","","","","Network","Availability","+","eg_9783","0"};
			status = snow.updateTicket(message, params);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the client only when client is null, so a second call in the same request reuses it;
	 * errors are printed and leave client as it was.
	 */
	private void connect() {
		try {
			if (client == null) {
				UsernamePasswordCredentials creds = null;
				if(authType!=null && authType.equalsIgnoreCase("basic")){
					creds = new UsernamePasswordCredentials(serviceNowUser,serviceNowPassword);
				}
				String scheme = "https";
				String host = serviceNowInstanceUrl;
				int port = 443;
				if(serviceNowInstancePort != null && !serviceNowInstancePort.equals("")) {
					try{
						port = Integer.parseInt(serviceNowInstancePort);
					} catch(NumberFormatException e){
						if(logEnabled)
							sop("Error: serviceNow Instance Port should be Number. Given serviceNow Instance Port is "+serviceNowInstancePort);
					}
				}
				if(host != null && host.indexOf(":") > 0 && host.length() > host.indexOf(":") + 3) {
					scheme = host.substring(0, host.indexOf(":"));
					host = host.substring(host.indexOf(":") + 3);
				}

				// For https, the manager from doTheSsl is used; if it returned null, a default
				// client is built instead.
				if (scheme != null && scheme.equalsIgnoreCase("https")) {
					ClientConnectionManager ccm = doTheSsl();
					if (ccm != null)
						client = new DefaultHttpClient(ccm);
					else
						client = new DefaultHttpClient();
				} else {
					client = new DefaultHttpClient();
				}
				// Basic credentials are scoped to exactly this host and port, so a port that does
				// not match the real endpoint keeps them from applying there.
				if(authType!=null && authType.equalsIgnoreCase("basic"))
					client.getCredentialsProvider().setCredentials(new AuthScope(host, port), creds);
				if(isProxyEnabled) {
					targetHost = new HttpHost(host,port,scheme);
					int proxyPortInt = 0;
					if(proxyPort != null && !proxyPort.equals(""))
						try{
						proxyPortInt = Integer.parseInt(proxyPort);
						} catch(NumberFormatException e){
							if(logEnabled)
								sop("Error: Proxy port should be number. Given proxy port is "+proxyPort);
						}
					if(proxyHostName != null && proxyHostName.indexOf(":") > 0 
							&& proxyHostName.length() > proxyHostName.indexOf(":") + 3) 
						proxyHostName = proxyHostName.substring(proxyHostName.indexOf(":") + 3);
					HttpHost proxy = new HttpHost(proxyHostName, proxyPortInt);
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					if(isProxyAuth) {
						UsernamePasswordCredentials proxyCreds = new UsernamePasswordCredentials(proxyUserName,proxyPassword);
						client.getCredentialsProvider().setCredentials(new AuthScope(proxyHostName, proxyPortInt), proxyCreds);
					}
				}
				// These client-wide timeouts apply in addition to the RequestConfig that each
				// request method sets on its own request.
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT_MS);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds a single-connection manager that registers https on port 443 through the SSL context
	 * and plain http on port 80; if setup throws, it prints the error and returns null, and
	 * connect then falls back to a default client.
	 */
	private ClientConnectionManager doTheSsl() {
		SingleClientConnManager tcm=null;
		try{
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// default trust managers: server certificates are verified
			sslContext.init(null, null, new SecureRandom());

			SSLSocketFactory sf = new SSLSocketFactory(sslContext);
			Scheme httpsScheme = new Scheme("https", 443, sf);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(httpsScheme);
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			 tcm = new SingleClientConnManager(schemeRegistry);
		}catch(Exception e){
			e.printStackTrace();
		}

		return tcm;
	}
	
	/**
	 * Maps the positional params to one event record. Priority selects severity from the
	 * configured impact values; "Normal" also sets resolution_state to "Closing", while every
	 * other priority leaves "New". An unrecognised or empty priority gives an empty severity.
	 * Indexes 20 to 22 (DD, host name, host IP) are read only when the array is long enough.
	 */
	private JSONObject getTicketData(Object[] params,String ticketID){
		String priority		= (String)params[0];
		String zone			= (String)params[1];
		String service		= (String)params[2];
		String componentType = (String)params[3];
		String componentName = (String)params[4];
		String layer        = (String)params[5];
		String problemDesc = (String)params[6];
		String problemStartTime = (String)params[7];

		String testName 	= (String)params[15];
		String metricName 	= (String)params[16];
		String resource = (String)params[17];
		String messageKey	= (String)params[18];
		String lastMeasureVal	= (String)params[19];
		// A blank last measure becomes "-", which is then left out of additional_info.
		if(StringUtils.isNull(lastMeasureVal))
			lastMeasureVal = "-";
		String severity = "";
		String impact = "New";

		if(!StringUtils.isNull(priority)){
			if( priority.equalsIgnoreCase("Critical") ){
				severity = criticalPriorityValue;
			}else if(priority.equalsIgnoreCase("Major")){
				severity = majorPriorityValue;
			}else if(priority.equalsIgnoreCase("Minor")){
				severity = minorPriorityValue;
			}else if(priority.equalsIgnoreCase("Normal")){
				severity = normalPriorityValue;
				impact = "Closing";
			}
		}

		JSONObject alert = new JSONObject();
		JSONObject additional_info = new JSONObject();
		if(!StringUtils.isNull(zone) && !zone.equals("-"))
			additional_info.put("Zone", zone);
		if(!StringUtils.isNull(service) && !service.equals("-"))
			additional_info.put("Service", service);
		additional_info.put("Component_Type", componentType);
		if(showCompNickOnlyInNodeField)
			additional_info.put("Component_Name", componentName);
		additional_info.put("Layer", layer);
		if(!StringUtils.isNull(lastMeasureVal) && !lastMeasureVal.equals("-"))
			additional_info.put("Last_Measure", lastMeasureVal);

		String dd = "";	
		if(params!=null && params.length>=21){
			dd = (String)params[20];
		}
		String hostName = "";
		if(params!=null && params.length>=22){
			hostName = (String)params[21];
		}
		String hostIP = "";
		if(params!=null && params.length>=23){
			hostIP = (String)params[22];
		}
		// A blank host name or IP becomes "-" before it is added to additional_info and
		// substituted into the type template.
		if(StringUtils.isNull(hostName))
			hostName = "-";
		if(StringUtils.isNull(hostIP))
			hostIP = "-";
		if(!StringUtils.isNull(hostName))
			additional_info.put("Hostname", hostName);
		if(!StringUtils.isNull(hostIP))
			additional_info.put("HostIP", hostIP);
		
		if(sendDD  && !StringUtils.isNull(dd))
			additional_info.put("DD", dd);

		// Only the part after the first underscore is kept: "abc_123" gives "123", while "_abc",
		// with the underscore at index 0, stays whole.
		if(sendAlertID && !StringUtils.isNull(ticketID)) {
				String alertID = ticketID;
				if(alertID != null && alertID.indexOf("_") > 0) 
					alertID = alertID.substring(alertID.indexOf("_")+1);
				additional_info.put("AlertID", alertID);
		}

		// A resource of just "+" becomes "-"; otherwise everything up to and including the first
		// "+" is dropped, so "disk+C" gives "C".
		if(resource != null) {
			if(resource.equals("+"))
				resource = "-";
			else {
				int index = resource.indexOf("+");
				if(index > -1)
					resource = resource.substring(index+1);				
			}
		}
		
		// The start time is moved from the manager zone to the API zone and then reformatted; on
		// any failure the original "MM/dd/yyyy HH:mm" string is sent unchanged and the error is
		// logged.
		try {
			String convertedTime = timeZoneUtil.convertTimeZone(problemStartTime, "MM/dd/yyyy HH:mm", mgrTimeZone, snowEventAPITimezone);
			problemStartTime = sdfout.format(sdfin.parse(convertedTime));
		} catch (Exception e) {
			if(logEnabled)
				sop("ERROR: Exception in getTicketData method -SNOW ITOMIntegrator.java-->"+e);
			e.printStackTrace();
		}
		// Placeholders are replaced in the order listed, so for the template "$ctype on $hostname"
		// with type "Apache Web" and host "host1" the result is "Apache Web on host1". Replacement
		// text that contains a later placeholder is replaced as well, and an empty template sends
		// the test name instead.
		String typeParam = this.typeParamVal;
		if(!StringUtils.isNull(typeParam)){
			if( typeParam.indexOf("$cname") > -1) {
				typeParam	 = replace(typeParam, "$cname", componentName);
			}
			if( typeParam.indexOf("$ctype") > -1) {
				typeParam	 = replace(typeParam, "$ctype", componentType);
			}	
			if(typeParam.indexOf("$service") > -1){
				typeParam = replace(typeParam, "$service", service);
			}
			if( typeParam.indexOf("$Service") > -1) {
				typeParam	 = replace(typeParam, "$Service", service);
			}
			if( typeParam.indexOf("$Hostname") > -1) {
				typeParam	 = replace(typeParam, "$Hostname", hostName);
			}
			if( typeParam.indexOf("$hostname") > -1) {
				typeParam	 = replace(typeParam, "$hostname", hostName);
			}
			if(typeParam.indexOf("$HostIP") > -1){
				typeParam = replace(typeParam, "$HostIP", hostIP);
			}
			if(typeParam.indexOf("$hostIP") > -1){
				typeParam = replace(typeParam, "$hostIP", hostIP);
			}
			if(typeParam.indexOf("$prior") > -1){
				typeParam = replace(typeParam, "$prior", priority);
			}
			if( typeParam.indexOf("$layer") > -1 ) {
				typeParam	 = replace(typeParam, "$layer", layer);
			}
			if( typeParam.indexOf("$test") > -1 ){
				typeParam	 = replace(typeParam, "$test", testName);
			}
			if( typeParam.indexOf("$info") > -1 ){
				String infoVal = "-";
				if(resource != null && !resource.trim().equals("+"))
					infoVal = resource;
				typeParam	 = replace(typeParam, "$info", infoVal);
			}
			if( typeParam.indexOf("$measure") > -1 ){
				typeParam	 = replace(typeParam, "$measure",metricName);
			}
			if( typeParam.indexOf("$pdesc") > -1 ){
				typeParam	 = replace(typeParam, "$pdesc",problemDesc);
			}
		}else{
			typeParam = testName;
		}	
		
		// When no node setting is given and nickname mode is on, the text from the first ":" on is
		// dropped, so "web01:80" becomes "web01".
		String nodeField = componentName;
		if(serviceNowNodeDisplayField!=null){
			if(serviceNowNodeDisplayField.equalsIgnoreCase("hostname")){
				nodeField = hostName;
			}else if(serviceNowNodeDisplayField.equalsIgnoreCase("hostIP")){
				nodeField = hostIP;
			}
		}else{
			if(showCompNickOnlyInNodeField && componentName!=null){
				int cInd = nodeField.indexOf(":");
				if(cInd>-1){
					nodeField = nodeField.substring(0, cInd);
				}
			}
		}
		
		alert.put("source", eventSource);
		alert.put("event_class", eventClass);
		alert.put("resource", resource);
		alert.put("node", nodeField);
		alert.put("metric_name", metricName);
		alert.put("type", typeParam);
		alert.put("severity", severity);
		alert.put("time_of_event", problemStartTime);
		alert.put("description", problemDesc);
		// Example: source "eG", component "web:80", test "Disk", resource "C", metric "Used" and
		// key "k1" give "eG:web:80:Disk:C:Used:k1".
		alert.put("message_key", eventSource+":"+componentName+":"+testName+":"+resource+":"+metricName+":"+messageKey);
		// additional_info is sent as a string value holding its JSON text wrapped in literal
		// double quotes, not as a nested object.
		alert.put("additional_info", "\""+additional_info.toString()+"\"");
		alert.put("resolution_state", impact);
		return alert;
	}
	
	/**
	 * Returns at once while the current time is before accessTokenExpiryTime. Otherwise it posts
	 * client_id, client_secret, grant_type, username and password as a form to the instance URL
	 * plus "/oauth_token.do", and on 200 or 201 stores access_token, token_type and the new
	 * expiry. Failures are only logged, which leaves accessToken as it was ("" initially) for the
	 * caller's Bearer header.
	 */
	public void getAccessToken(){
		if(new Date().getTime() < accessTokenExpiryTime.getTime()){
			return;
		}
		try{
			List<NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("client_id", client_id));
			nvps.add(new BasicNameValuePair("client_secret", client_secret));
			nvps.add(new BasicNameValuePair("grant_type", grant_type));
			nvps.add(new BasicNameValuePair("username", serviceNowUser));
			nvps.add(new BasicNameValuePair("password", serviceNowPassword));


			RequestConfig requestConfig = RequestConfig.custom()
		      .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
		      .setConnectTimeout(CONNECTION_TIMEOUT_MS)
		      .setSocketTimeout(CONNECTION_TIMEOUT_MS)
		      .build();
			HttpPost httpPost = new HttpPost(serviceNowInstanceUrl+"/oauth_token.do");
			httpPost.setHeader("Accept", "application/json");
			httpPost.setConfig(requestConfig);
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			connect();
			int responseStatus = 0;
			HttpResponse response;				
			if(isProxyEnabled)
				response = client.execute(targetHost,httpPost);				
			else
				response = client.execute(httpPost);
			responseStatus = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));			
			String line = "";
			StringBuffer sb = new StringBuffer();
			while ((line = rd.readLine()) != null)
				sb.append(line);
			if(responseStatus == 201 || responseStatus==200) {
				JSONObject jsonResponse = new JSONObject();
				if (sb != null) {
					JSONTokener jsonToken = new JSONTokener(sb.toString());
					while (jsonToken.more())
						jsonResponse	 = (JSONObject)jsonToken.nextValue();		
					if(jsonResponse != null &&  !jsonResponse.isEmpty()) {
						accessToken = (String)jsonResponse.get("access_token");
						token_type = (String)jsonResponse.get("token_type");
						Integer expIn = (Integer)jsonResponse.get("expires_in");
						// expires_in is read as Integer seconds; for 1800 the expiry is now plus
						// 1,800,000 ms.
						long expires_in_mills = System.currentTimeMillis() + (expIn * 1000L);
						accessTokenExpiryTime = new Date(expires_in_mills);
						sop("Access token expires in ---->"+accessTokenExpiryTime);
					}	
				}	
			} else if(responseStatus == 401) {
				if(logEnabled)
					sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
			} else if(responseStatus == 407) {
				if(logEnabled)	
					sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
			} else {
				if(logEnabled)
					sop("ERROR : Failed to get access token . Response status---->"+responseStatus);
			}
			

		}catch(HttpHostConnectException e){
			if(logEnabled)
				sop("ERROR : Failed to get access token . " + e.getMessage());
		}catch(Throwable t){
			if(logEnabled)
				sop("ERROR : Failed to get access token . " + "Error Message : "+t.getMessage()+" Exception Details : "+ getStackTraceAsString(t));
			System.out.println("Failed to get access token . " + t.getMessage());
			t.printStackTrace();
		}finally{
			if(client!=null)
				client.getConnectionManager().shutdown();
			client = null;
		}
	}
	/**
	 * Joins the stack frames with "; ": three frames give "a; b; c", an empty trace gives "", and
	 * any exception while building falls back to the throwable's toString.
	 */
	public String getStackTraceAsString(Throwable aThrowable) {
        try{
            StackTraceElement[] stElem = aThrowable.getStackTrace();
            String stackTraceInfo = "";
            for(int i=0;i<stElem.length;i++) {                                                                                    
                        if(i != 0) stackTraceInfo += "; "+stElem[i].toString();
                        else stackTraceInfo = stElem[i].toString();
            }
            return stackTraceInfo;
        }catch(Exception e){ return aThrowable.toString(); }
}
}

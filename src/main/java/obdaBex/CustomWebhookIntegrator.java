/*
 * Posts alert details as JSON to one configured webhook URL as a trouble-ticket integration. The
 * constructor copies settings from an init-parameter table into fields. createTicket and
 * updateTicket then follow the same path: getFormattedData fills the configured payload template
 * with values from the alert args array, a Jersey client is built with the chosen authentication,
 * the body is posted, and the HTTP status decides the result. getFormattedTitle supplies the
 * $title value. updateInitParams has to run before either ticket call, because the URL, payload
 * and auth fields start empty.
 */
package obdaBex;

import com.eg.EgMappingInfo;
import com.eg.EgSSL;
import com.eg.EgTablesInfo;
import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.zenrero.ini.IniUI;
import com.zenrero.util.StringUtils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation.Builder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Holds settings as mutable instance fields that updateInitParams can overwrite, so ticket calls
 * always use the most recently applied configuration.
 */
public class CustomWebhookIntegrator extends TTIntegrationWrapper {

	/**
	 * Target of every request sent by createTicket and updateTicket.
	 */
	private String webhookURL = "";
	private String httpMethod = "POST";
	private String payload = "";
	private String contentType = "";

	/**
	 * Matched case-insensitively against "No Auth", "Basic Auth" and "API Key". Any other value
	 * sends no request, so the status stays 0 and the call counts as failed.
	 */
	private String authType = "";
	private String user = "";
	private String password = "";
	/**
	 * Name of the header or query parameter that carries apiKey when authType is "API Key".
	 */
	private String key = "";
	private String apiKey = "";
	/**
	 * Chooses where the API key goes: "Header" or "Query Params". Any other value sends no
	 * request.
	 */
	private String addTo = "";

	private String descriptionFormat = "$pdesc";
	private String DefaultDescFormat = "$pdesc";
	/**
	 * Replaced by the parsed maxTitleLength setting. Titles longer than this are cut to this value
	 * minus 4 characters, then "..." is appended.
	 */
	private int MAX_TITLE_SIZE = 255;
	/**
	 * Replaced by the parsed maxDescriptionLength setting. Used for the same cut-and-ellipsis rule
	 * on descriptions.
	 */
	private int MAX_DESC_SIZE = 1024;
	/**
	 * Used by getFormattedTitle whenever titleFormat is null or blank.
	 */
	private final String defaultTitleFormat = "$prior - $ctype / $cname  - $pdesc";
	private String summaryFormat = "";
	private String titleFormat = "";
	private Hashtable additionalFields_ht = null;
	/**
	 * Rebuilt through getCustomPayloadFields at the end of each updateInitParams call, after the
	 * other settings are assigned.
	 */
	private Hashtable customPayloadFields_ht = null;
	/**
	 * Recreated for the default language on each non-event-based getFormattedData call. It maps
	 * test IDs and component types to display text.
	 */
	private EgMappingInfo mappingInfo = null;
	private String thisLanguage = "";
	/**
	 * Supplies localized measure alert messages, looked up by "testID:measureID".
	 */
	private EgTablesInfo tablesInfo = new EgTablesInfo("manager");
	private String maxTitleLengthStr = "255";
	private String maxDescriptionLengthStr = "1024";
    /**
     * When true, the URL, the rendered payload and the raw response body are logged for each call.
     */
    private boolean isDetailedLogEnabled = false;
    /**
     * Chooses which of getFormattedData's two substitution paths runs. It also decides whether
     * args[19] is read as the last measured value.
     */
    private boolean isEventBasedTroubleTicketingEnabled = false;
    private boolean isShowLastMeasureInTTWebServiceIntegration = false;


    /**
     * Any Throwable from updateInitParams is only logged. The object is still built, with whatever
     * fields were assigned before the failure.
     */
    public CustomWebhookIntegrator(Hashtable initParams) {
		try {
			updateInitParams(initParams);
		} catch (Throwable eg) {
			if (logEnabled)
				sop("Error: Exception in updateInitParams() method -CustomWebhookIntegrator.java ");
			eg.printStackTrace();
		}
	}
	
	@Override
	public void updateInitParams(Hashtable initParams) {

		// With a null table, every field keeps its current value.
		if (initParams != null) {
			// Hashtable.get returns null for an absent key, so a missing setting replaces the
			// field's initializer value with null.
			webhookURL = (String) initParams.get("webhookURL");
			httpMethod = (String) initParams.get("httpMethod");
			contentType = (String) initParams.get("contentType");
			payload = (String) initParams.get("payload");
			titleFormat = (String) initParams.get("titleFormat");
			maxTitleLengthStr = (String) initParams.get("maxTitleLength");
			maxDescriptionLengthStr = (String) initParams.get("maxDescriptionLength");
            String enableDetailedLog = (String) initParams.get("enableDetailedLog");
			// Only "yes" or "true", in any letter case, turn detailed logging on. Absence or any
			// other text turns it off.
			if (enableDetailedLog != null && (enableDetailedLog.equalsIgnoreCase("yes") || enableDetailedLog.equalsIgnoreCase("true"))) {
				isDetailedLogEnabled = true;
			} else {
				isDetailedLogEnabled = false;
			}
			// Restores the default limit when StringUtils.isNull reports the setting missing, so
			// parsing below has text to work on.
			if (StringUtils.isNull(maxDescriptionLengthStr)) {
				maxDescriptionLengthStr = "1024";
			}
			if (StringUtils.isNull(maxTitleLengthStr)) {
				maxTitleLengthStr = "255";
			}
			// The title is parsed first. If only the description value is not numeric, the new
			// title limit stays applied and the description limit keeps its previous value.
			try {
				MAX_TITLE_SIZE = Integer.parseInt(maxTitleLengthStr);
				MAX_DESC_SIZE = Integer.parseInt(maxDescriptionLengthStr);
			} catch (Exception nfe) {
				nfe.printStackTrace();
			}
			/*get Event based Trouble Ticketing enabled/disabled status*/
            if (initParams != null && initParams.containsKey("isEventBasedTroubleTicketingEnabled")) {
                // The value has to be a Boolean object, not the text "true". The flag only changes
                // when the key is present.
                isEventBasedTroubleTicketingEnabled = ((Boolean) initParams.get("isEventBasedTroubleTicketingEnabled")).
                        booleanValue();
            }
            /*get show last measure in TT enabled/disabled status*/
			if (initParams != null && initParams.containsKey("isShowLastMeasureInTTWebServiceIntegration")) {
				isShowLastMeasureInTTWebServiceIntegration = ((Boolean) initParams.get("isShowLastMeasureInTTWebServiceIntegration")).
						booleanValue();
			}

			authType = (String) initParams.get("authType");
			user = (String) initParams.get("user");
			password = (String) initParams.get("password");
			key = (String) initParams.get("key");
			apiKey = (String) initParams.get("apiKey");
			addTo = (String) initParams.get("addTo");
			// Runs after the auth and payload fields are set, so the rebuilt table is based on the
			// new settings.
			customPayloadFields_ht = getCustomPayloadFields();

		}
	}

	@Override
	public String createTicket(Object[] args) throws Exception {
		String incidentKey = "";
		String priority = "";
		String componentType = "";
		String componentName = "";
		String layer = "";
		String st = "";
		String ticketId = "";
		String jsonString = "";
		Client client = null;
		try {
			priority = (String) args[0];
			componentType = (String) args[3];
			componentName = (String) args[4];
			layer = (String) args[5];
			String descr = (String) args[6];
			st = (String) args[7];
			ticketId = (String) args[9];
            String lastMeasure = "";
            // The last measure is read from args[19] only when both event flags are on and args
            // holds at least 20 entries. It is used only in log text here.
            if (isEventBasedTroubleTicketingEnabled && isShowLastMeasureInTTWebServiceIntegration && args != null && args.length >= 20) {
				lastMeasure = (String) args[19];
				if (!StringUtils.isNull(lastMeasure)) {
					lastMeasure = " Last Measure Value : " + lastMeasure;
				}
			}

			// Renders the payload template with this alert's values. args[9] serves as the ticket
			// ID for $ticketID and $alertID.
			jsonString = getFormattedData(args, payload, ticketId);
			String url = webhookURL;

			if (isDetailedLogEnabled) {
				sop("\n CreateTicket Webhook URL is " + url);
				sop("\n CreateTicket Json Payload \n " + jsonString);
			}

			// checking for Https connection
			int index = url.indexOf(":");
			String protocol = "https";
			if (url != null && index > 0 && url.length() > (index+3) ) {
					protocol = url.substring(0, index);
			}

			boolean isHTTPSConnection = false;
			if (protocol != null && protocol.equalsIgnoreCase("https")){
					isHTTPSConnection = true;
			}

			Response response = null;
			// Start time for the elapsed-milliseconds figure logged after the response arrives.
			long createTicketStartTime = System.currentTimeMillis();
			if (logEnabled)
				sop("INFO: going to create Ticket in Custom Webhooks. Ticket Details Priority : " + priority
						+ " Component Type : " + componentType + " Component name : " + componentName + " Layer : "
						+ layer + " Alert Start Time " + st + " Problem Description : " + descr + lastMeasure);
            // Each branch builds its own client, asks for JSON, sets 30000 ms connect and read
            // timeouts, and posts the rendered body as application/json.
            if (authType.equalsIgnoreCase("No Auth")) {
				client = createJerseyClient(isHTTPSConnection);
				Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);

				builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
				builder.property(ClientProperties.READ_TIMEOUT, 30000);
				response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
			 } else if (authType.equalsIgnoreCase("Basic Auth")) {
					// Jersey's basic authentication feature adds the user and password to every
					// request made through the client it is registered on.
					HttpAuthenticationFeature basicAuthentication = HttpAuthenticationFeature.basic(user,
							password);
					client = createJerseyClient(isHTTPSConnection);
					client.register(basicAuthentication);
					Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);

					builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
					builder.property(ClientProperties.READ_TIMEOUT, 30000);
					response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
	    	} else if (authType.equalsIgnoreCase("API Key")) {
				// Here key is the field, since createTicket has no parameter of that name. It
				// gives the header name or query parameter name.
				if (addTo.equalsIgnoreCase("Header")) {
						client = createJerseyClient(isHTTPSConnection);
						Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);

						builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
						builder.property(ClientProperties.READ_TIMEOUT, 30000);
						builder.header(key, apiKey);
						response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
			    } else if (addTo.equalsIgnoreCase("Query Params")) {
					client = createJerseyClient(isHTTPSConnection);
					// The API key becomes a URL query parameter, added before the request builder
					// is created.
					Builder builder = client.target(url).queryParam(key, apiKey)
							.request(MediaType.APPLICATION_JSON);
					builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
					builder.property(ClientProperties.READ_TIMEOUT, 30000);
					response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);

				}
			}

            // Get the status code
        String strMessage = "";	
		   int responseStatus = 0;
		   // A null response, from an unmatched auth branch, leaves the status at 0, which falls
		   // to the generic failure branch. The body is read only for detailed logging.
		   if(response != null){
               responseStatus = response.getStatus();
               if (isDetailedLogEnabled) {
                   sop("\n Create Ticket Response code " + responseStatus);

                   strMessage = response.readEntity(String.class);
                   sop("\n Create Ticket Response " + strMessage);
               }
		   }
           if (logEnabled) {
               sop("INFO: Create Ticket API Response Code " + responseStatus);
               sop("INFO: Time taken to create ticket in Custom webhooks---->" + (System.currentTimeMillis()
                   - createTicketStartTime));
           }
           // Only 200, 201, 202 and 204 count as success. The returned key is the caller's ticket
           // ID, not anything parsed from the response.
           if(responseStatus == 200 || responseStatus == 201 || responseStatus == 202 || responseStatus == 204){

			   // incidentKey is set only here, so failure logs further down show it as empty.
			   incidentKey = ticketId;
			   if (logEnabled)
				   sop("INFO: Ticket/message has been sent successfully...Details-> Ticket Number: " + incidentKey +
						   " Priority: "+priority+" Component Type: "+componentType+" Component Name: "+componentName+" Layer: "+layer+
				" Problem Description: "+descr+lastMeasure);
			} else if (responseStatus == 401) {
				if (logEnabled)
					sop("Error: Failed to send Ticket/message..|Response status code: "+responseStatus+" Unauthorized." +
							" Ticket Details-> Ticket Number: " + incidentKey +" Priority: "+priority+" Component Type: "+componentType+
							" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+descr+lastMeasure);
			} else if (responseStatus == 404) {
				if (logEnabled)
					sop("Error: Failed to send Ticket/message..|Response status code: " + responseStatus
							+ " Unauthorized. Ticket Details-> Ticket Number: "+incidentKey+" Priority: "+priority+" Component Type: "+
							componentType+" Component Name: "+componentName+" Layer: "+layer+" Problem Description: "+descr+lastMeasure);
			} else {
				if (logEnabled)
					sop("Error: Failed to send Ticket/message...|Response status code: "+responseStatus+" Webhook URL: "+url+" Ticket Details-> Priority: "
						+priority+" Component Type: "+componentType+" Component Name: "+componentName+
							" Layer: "+layer+" Problem Description: "+descr+lastMeasure);
			}

           // Closes the client on the normal path. Setting it to null stops the finally block from
           // acting on it again.
           if(client != null){
               client.close();
               client = null;
           }

        } catch (Throwable eg) {
            if (logEnabled)
                sop("ERROR: Got an exception while creating Ticket. Message: " + eg.getMessage() + " Ticket Data---->"
                        + jsonString);
            eg.printStackTrace();
        } finally{
            // Releases the client when an exception skipped the close in the try block.
            if(client != null){
                client.close();
                client = null;
            }
        }
        return incidentKey;
    }

	@Override
	public boolean updateTicket(String key, Object[] args) throws Exception {
        boolean status = false;
        String priority = "";
        String componentType = "";
        String componentName = "";
        String layer = "";
        String st = "";
        String jsonString = "";
        Client client = null;
        try {
            priority = (String) args[0];
            componentType = (String) args[3];
            componentName = (String) args[4];
            layer = (String) args[5];
            String descr = (String) args[6];
            st = (String) args[7];
            String lastMeasure = "";
            if (isEventBasedTroubleTicketingEnabled && isShowLastMeasureInTTWebServiceIntegration && args != null && args.length >= 20) {
				lastMeasure = (String) args[19];
				if (!StringUtils.isNull(lastMeasure)) {
					lastMeasure = " Last Measure Value : " + lastMeasure;
				}
			}
			// Renders the payload with the existing ticket key, so $ticketID and $alertID refer to
			// the ticket being updated.
			jsonString = getFormattedData(args, payload, key);
			String url = webhookURL;
            if (isDetailedLogEnabled) {
                sop(" \n Update Ticket URL is " + url);
                sop(" \n Update Ticket json payload \n " + jsonString);
            }

			// checking for Https connection
			String protocol = "https";
			// Same scheme detection as in createTicket: "https" unless a scheme with at least
			// three characters after the colon says otherwise.
			int index = url.indexOf(":");
			if (url != null && index > 0 && url.length() > (index + 3)) {
					protocol = url.substring(0, index);
			}

			boolean isHTTPSConnection = false;
			if (protocol != null && protocol.equalsIgnoreCase("https")){
					isHTTPSConnection = true;
			}

			Response response = null;
			long updateTicketTime = System.currentTimeMillis();
			if (logEnabled)
				sop("INFO: going to create Ticket in Custom Webhooks. Ticket Details Priority : " + priority
						+ " Component Type : " + componentType + " Component name : " + componentName + " Layer : "
						+ layer + " Alert Start Time " + st + " Problem Description : " + descr + lastMeasure);
            // Uses the same auth branches as createTicket. If no branch matches, response stays
            // null and the update reports false.
            if (authType.equalsIgnoreCase("No Auth")) {
				client = createJerseyClient(isHTTPSConnection);
				Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);

				builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
				builder.property(ClientProperties.READ_TIMEOUT, 30000);
				response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
			 } else if (authType.equalsIgnoreCase("Basic Auth")) {
						client = createJerseyClient(isHTTPSConnection);
						HttpAuthenticationFeature basicAuthentication = HttpAuthenticationFeature.basic(user,
								password);
						client.register(basicAuthentication);
						Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);
						builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
						builder.property(ClientProperties.READ_TIMEOUT, 30000);
						response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
	    	} else if (authType.equalsIgnoreCase("API Key")) {
				if (addTo.equalsIgnoreCase("Header")) {
						client = createJerseyClient(isHTTPSConnection);
						Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);
						builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
						builder.property(ClientProperties.READ_TIMEOUT, 30000);
						// this.key is needed here because the local parameter key holds the ticket
						// ID.
						builder.header(this.key, apiKey);
						response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);
			    } else if (addTo.equalsIgnoreCase("Query Params")) {
					client = createJerseyClient(isHTTPSConnection);
					// Again this.key, not the ticket key parameter, names the query parameter that
					// carries apiKey.
					Builder builder = client.target(url).queryParam(this.key, apiKey)
							.request(MediaType.APPLICATION_JSON);
					builder.property(ClientProperties.CONNECT_TIMEOUT, 30000);
					builder.property(ClientProperties.READ_TIMEOUT, 30000);
					response = builder.post(Entity.entity(jsonString, MediaType.APPLICATION_JSON),Response.class);


				}

			}

            // Get the status code
        String strMessage = "";
		   int responseStatus = 0;
		   // The response body is consumed only when detailed logging is on.
		   if(response != null){
               responseStatus = response.getStatus();
               if (isDetailedLogEnabled) {
                   sop("\n Update Ticket Response code " + responseStatus);

                   strMessage = response.readEntity(String.class);
                   sop("\n Update Ticket Response " + strMessage);
               }
		   }
           if (logEnabled) {
                   sop("INFO: Update Ticket API Response Code " + responseStatus);
                   sop("INFO: Time taken to update ticket in Custom webhooks---->" + (System.currentTimeMillis()
                           - updateTicketTime));
           }
           // status starts false and is set true only here, so exceptions and every non-success
           // code return false.
           if (responseStatus == 201 || responseStatus == 200 || responseStatus == 202 || responseStatus == 204) {
			   status = true;
                   if (logEnabled)
                       sop("INFO: Ticket/message has been updated successfully....Details-> Ticket Number: " + key +
							   " Priority: " + priority + " Component Type: " + componentType + " Component Name: " + componentName +
							   " Layer: " + layer + " Problem Description: " + descr + lastMeasure);
			} else if (responseStatus == 401) {
			   status = false;
                   if (logEnabled)
                       sop("Error: Failed to update Ticket/message..|Response status code: " + responseStatus +
							   " Unauthorized. Ticket Details-> Ticket Number: " + key + " Priority: " + priority + " Component Type: "
							   + componentType + " Component Name: " + componentName + " Layer: " + layer + " Problem Description: "
							   + descr + lastMeasure);
			   } else if (responseStatus == 404) {
			   status = false;
                   if (logEnabled)
                       sop("Error: Failed to update Ticket/message..|Response status code: " + responseStatus
							   + ". Ticket Details-> Ticket Number: " + key + " Priority: " + priority + " Component Type: " +
							   componentType + " Component Name: " + componentName + " Layer: " + layer + " Problem Description: " + descr + lastMeasure);
			} else {
			   status = false;
                   if (logEnabled)
                       sop("Error: Failed to update Ticket/message...|Response status code: " + responseStatus + " Webhook URL: "
							   + url + ". Ticket Details-> Priority: " + priority + " Component Type: " + componentType + " Component Name: " +
							   componentName + " Layer: " + layer + " Problem Description: " + descr + lastMeasure);
			}

		// Normal-path close. The finally block repeats it only when an exception skipped this
		// line.
		if(client != null){
				client.close();
				client = null;
			}

		} catch (Throwable eg) {
            if (logEnabled)
                sop("ERROR:Got an exception while updating Ticket. Message: " + eg.getMessage() + " Ticket data---->"
                        + jsonString);
            eg.printStackTrace();
        } finally{
			if(client != null){
				client.close();
				client = null;
			}
		}
        return status;
    }

	@Override
	public void doTheSSL() {
		try {
			EgSSL eg = EgSSL.getInstance();
			EgSSL.enableSSL();
			MyX509TrustManager tm = new MyX509TrustManager();
			KeyManager[] keyManagers = null;
			TrustManager[] trustManager = new TrustManager[] { tm };
			// No key managers are passed, so this context presents no client certificate. A new
			// SecureRandom seeds it.
			SSLContext sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(keyManagers, trustManager, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
			HostnameVerifier hv = new MyHostnameVerifier();

			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} catch (Exception e) {
			if (logEnabled)
				sop("ERROR: Exception in doTheSSL method -ZendeslIntegrator.java-->" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Numbers each comma-separated part, so "a,b" becomes "1. a. 2. b. ". StringTokenizer drops
	 * empty parts, so "a,,b" gives the same result. Text without a comma is kept as is. Any result
	 * longer than MAX_DESC_SIZE is cut to MAX_DESC_SIZE - 4 characters plus "...": 1020 plus 3 is
	 * 1023 with the default.
	 */
	private String getFormattedDescription(String description) {
		String finalDescription = description;
		try {
			if (description != null && description.indexOf(",") > -1) {
				StringTokenizer st = new StringTokenizer(description, ",");
				StringBuffer desc = new StringBuffer();
				int i = 1;
				while (st.hasMoreTokens()) {
					String thisToken = st.nextToken();
					desc.append(i + ". " + thisToken + ". ");
					i++;
				}
				finalDescription = desc.toString();
			}
			if (finalDescription != null && finalDescription.length() > MAX_DESC_SIZE) {
				finalDescription = finalDescription.substring(0, MAX_DESC_SIZE - 4);
				finalDescription = finalDescription + "...";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return finalDescription;
	}

	/**
	 * Builds the request payload by replacing the placeholders in the given
	 * format with the alert details.
	 */
	private String getFormattedData(Object[] args, String format, String ticketID) {
		// Uses the configured payload as the template. With a null template, every step is skipped
		// and null is returned.
		String finalValue = format;
		String prior = (String) args[0];
		String info = (String) args[1];
		String descr = (String) args[6];
		String componentType = (String) args[3];
		String componentName = (String) args[4];
		String layer = (String) args[5];
		String startTime = (String) args[7];
		// args[1] serves as $zone and, on the non-event path, as the starting info text. args[2]
		// fills $service.
		String zone = (String) args[1];
		String services = (String) args[2];
		String measure = "";
		String dd = "";
		String service = "";
		String hostIP = "";
		int count = 1;
		try {
			if (finalValue != null) {
				// Escapes only slashes already in the template, turning "a/b" into "a\/b". Values
				// substituted afterwards keep their slashes unchanged.
				if (finalValue.indexOf("/") > -1) {
					finalValue = replace(finalValue, "/", "\\/");
				}

				// $cname, $ctype and $prior are replaced before the branch below. The later
				// $test/$pdesc pattern search therefore no longer sees them as tokens.
				if (finalValue.indexOf("$cname") > -1) {
					finalValue = replace(finalValue, "$cname", componentName);
				}
				if (finalValue.indexOf("$ctype") > -1) {
					finalValue = replace(finalValue, "$ctype", componentType);
				}

				if (finalValue.indexOf("$prior") > -1) {
					finalValue = replace(finalValue, "$prior", prior);
				}

                if (isEventBasedTroubleTicketingEnabled)
                {
                    // Indexes 15 to 19 hold test name, measure, info and last measure. Their
                    // tokens are filled only when at least 20 entries exist.
                    if (args != null && args.length >= 20) {
                            String testName =(String) args[15];
                            measure = (String) args[16];
                            info = (String) args[17];
                            String lastMeasure = (String) args[19];
                            if(StringUtils.isNull(lastMeasure)){
                                lastMeasure = "-";
                            }

                            if (finalValue.indexOf("$test") > -1) {
                                finalValue = replace(finalValue, "$test", testName);
                            }
                            // "$Service" is turned into "$service" first, so both spellings get
                            // the same substitution.
                            if (finalValue.indexOf("$Service") > -1) {
                                finalValue = replace(finalValue, "$Service", "$service");
                            }
                            if (finalValue.indexOf("$service") > -1) {
                                finalValue = replace(finalValue, "$service", services);
                            }

                            if (finalValue.indexOf("$zone") > -1) {
                                finalValue = replace(finalValue, "$zone", zone);
                            }
                            if (finalValue.indexOf("$info") > -1) {
                                String finalInfo = "-";
                                // An info value that is only "+" is shown as "-".
                                if(info != null && !info.trim().equals("+")){
                                    finalInfo = info;
                                }

                                finalValue = replace(finalValue, "$info", finalInfo);
                            }
                            if (finalValue.indexOf("$measure") > -1) {
                                finalValue = replace(finalValue, "$measure", measure);
                            }
                            if (finalValue.indexOf("$pdesc") > -1) {
                                String desc1 = descr;
                                // Truncation example: with MAX_DESC_SIZE 1024, a 2000-character
                                // description becomes its first 1020 characters plus "...". The
                                // result is then trimmed.
                                if (desc1 != null && desc1.length() > MAX_DESC_SIZE) {
                                    desc1 = desc1.substring(0, MAX_DESC_SIZE - 4);
                                    desc1 = desc1 + "...";
                                }
                                if(desc1 != null && !desc1.equals("")){
                                    desc1 = desc1.trim();
                                }
                                finalValue = replace(finalValue, "$pdesc", desc1);
                            }
                            // $LastMeasure is replaced only when showing it is enabled and a real
                            // value exists. Otherwise the token stays in the payload as written.
                            if(isShowLastMeasureInTTWebServiceIntegration && !StringUtils.isNull(lastMeasure) && !lastMeasure.equals("-")){
                                if (finalValue.indexOf("$LastMeasure") > -1) {
                                    finalValue = replace(finalValue, "$LastMeasure", lastMeasure);
                                }
                            }
                        }
                        // args[20] fills $DD with a trailing space. A missing value gives "- ".
                        if (args != null && args.length >= 21) {
                            dd = (String) args[20];
                        }
                        if (finalValue.indexOf("$DD") > -1){
                            if (!StringUtils.isNull(dd)) {
                                finalValue = replace(finalValue, "$DD", dd + " ");
                            } else {
                                finalValue = replace(finalValue, "$DD", "- ");
                            }
                        }
                        if (args != null && args.length >= 22) {
                            service = (String) args[21];
                        }
                        if (args != null && args.length >= 23) {
                            hostIP = (String) args[22];
                        }
                        // Case variants are changed to the lowercase token first, so each host
                        // token needs only one substitution.
                        if (finalValue.indexOf("$Hostname") > -1) {
                            finalValue = replace(finalValue, "$Hostname", "$hostname");
                        }
                        if (finalValue.indexOf("$hostname") > -1){
                            if (!StringUtils.isNull(service)) {
                                finalValue = replace(finalValue, "$hostname", service + " ");
                            } else {
                                finalValue = replace(finalValue, "$hostname", "- ");
                            }
                        }
                        // Both "$HostIP" and "$HostIp" are reduced to "$hostIP", which is filled
                        // from args[22] or "- ".
                        if (finalValue.indexOf("$HostIP") > -1){
                            finalValue = replace(finalValue, "$HostIP", "$hostIP");
                        }
                        if (finalValue.indexOf("$HostIp") > -1){
                            finalValue = replace(finalValue, "$HostIp", "$hostIP");
                        }
                        if (finalValue.indexOf("$hostIP") > -1){
                            if (!StringUtils.isNull(hostIP)) {
                                finalValue = replace(finalValue, "$hostIP", hostIP + " ");
                            } else {
                                finalValue = replace(finalValue, "$hostIP", "- ");
                            }
                        }
                    }
                    else {
                        // Looks up the default language on every call, so display names follow the
                        // current setting.
                        thisLanguage = IniUI.getInstance().getDefaultLanguage();
                        mappingInfo = new EgMappingInfo(thisLanguage);
                        // args[11] is a comma-separated list. Each entry has at least five
                        // '|'-separated fields: severity/category, info, test ID, measure ID and
                        // alert ID.
                        String testNames = (String) args[11];
                        String testNameStr = "";
                        int pdescIndex = finalValue.indexOf("$pdesc");
                        String repeatedTemplate = finalValue;
                        String pdescDelimited = "";
                        boolean isTestRequired = false;
                        // When $test sits next to $pdesc with no token in between, that stretch of
                        // the template is repeated once for each alert.
                        if (pdescIndex > -1) {
                            // a $test placed right before or right after $pdesc is repeated for every alert
                            repeatedTemplate = finalValue.substring(0, pdescIndex + 6);
                            pdescDelimited = finalValue.substring(pdescIndex);
                            if (repeatedTemplate != null && repeatedTemplate.indexOf("$test") > -1) {
                                repeatedTemplate = repeatedTemplate.substring(0, repeatedTemplate.indexOf("$pdesc"));
                                int lastIndex = repeatedTemplate.lastIndexOf("$");
                                if (lastIndex > -1) {
                                    repeatedTemplate = repeatedTemplate.substring(lastIndex);
                                    if (repeatedTemplate != null && repeatedTemplate.lastIndexOf("$test") > -1) {
                                        isTestRequired = true;
                                        repeatedTemplate = finalValue.substring(finalValue.lastIndexOf("$test", pdescIndex), pdescIndex + 6);
                                    }
                                }
                            }
                            // Example for $test after $pdesc: with "$pdesc - $test", the first '$'
                            // after $pdesc begins "$test", so the repeated part is "$pdesc -
                            // $test". Ending at indexOf plus 5 covers exactly the five characters
                            // of "$test".
                            if (!isTestRequired && pdescDelimited != null && pdescDelimited.indexOf("$test") > -1) {
                                pdescDelimited = pdescDelimited.substring(
                                        pdescDelimited.indexOf("$pdesc") + 6);
                                int firstIndex = pdescDelimited.indexOf("$");
                                if (firstIndex > -1) {
                                    pdescDelimited = pdescDelimited.substring(firstIndex);
                                    if (pdescDelimited != null && pdescDelimited.indexOf("$test") == 0) {
                                        isTestRequired = true;
                                        repeatedTemplate = finalValue.substring(pdescIndex, finalValue.indexOf("$test", pdescIndex) + 5);
                                    }
                                }
                            }
                            if (!StringUtils.isNull(testNames)) {
                                HashSet hsetTestNames = new HashSet();
                                StringBuffer sbMeasure = new StringBuffer();
                                StringTokenizer stToks = new StringTokenizer(testNames, ",");
                                while (stToks.hasMoreTokens()) {
                                    String testNameWithMSGID = stToks.nextToken();
                                    if (!StringUtils.isNull(testNameWithMSGID)) {
                                        StringTokenizer testNameMsgIDTokens = new StringTokenizer(testNameWithMSGID, "|");
                                        // Entries with fewer than five fields are skipped without
                                        // advancing the numbering counter.
                                        if (testNameMsgIDTokens.countTokens() < 5) {
                                            continue;
                                        }
                                        String severityAndCategory = testNameMsgIDTokens.nextToken();
                                        info = testNameMsgIDTokens.nextToken();
                                        // Drops the first character of any info longer than one
                                        // character and trims the rest, so "+disk C" becomes "disk
                                        // C".
                                        if (!StringUtils.isNull(info) && info.length() > 1) {
                                            info = info.substring(1).trim();
                                        }
                                        String testID = testNameMsgIDTokens.nextToken();
                                        String testDisplayName = mappingInfo.getTestDescription(testID);
                                        if ((hsetTestNames != null)) {
                                            if (!hsetTestNames.contains(testDisplayName)) {
                                                testNameStr = testNameStr + "," + testDisplayName;
                                                hsetTestNames.add(testDisplayName);
                                            }
                                        }
                                        String measureID = testNameMsgIDTokens.nextToken();
                                        // Placeholder values and the appendTag flag passed to
                                        // getMeasureAlert for building the localized message.
                                        Hashtable hTab = new Hashtable();
                                        hTab.put("$componentType", mappingInfo.getComponentTypeDescription(componentType));
                                        hTab.put("$componentName", componentName);
                                        if (info != null && info.trim().length() > 1) {
                                            if (info.startsWith("+")) {
                                                hTab.put("$info", info.substring(1));
                                            } else {
                                                hTab.put("$info", info);
                                            }
                                        }
                                        if (componentName != null && componentName.indexOf(":") > -1) {
                                            hTab.put("$port", componentName.substring(componentName.indexOf(":") + 1));
                                        }
                                        hTab.put("appendTag", Boolean.FALSE);

                                        String msg = tablesInfo.getMeasureAlert(testID + ":" + measureID, thisLanguage, hTab);
                                        // Keeps only the text before the first "~!~" marker of the
                                        // measure alert.
                                        if (msg != null && msg.indexOf("~!~") != -1) {
                                            msg = msg.substring(0, msg.indexOf("~!~"));
                                        }
                                        if (msg != null) {
                                            msg = msg.trim();
                                        }
                                        String alertID = testNameMsgIDTokens.nextToken();
                                        if (isTestRequired) {

                                            // Info pieces separated by ';' are joined with no
                                            // separator, and a leading comma is dropped. For
                                            // example, "a;b" becomes "ab" and the message gets "
                                            // {ab}".
                                            if (!StringUtils.isNull(info) && !info.equals("+")) {
                                                String infoDet = "";
                                                StringBuffer sbInfo = new StringBuffer();
                                                StringTokenizer infoTokens = new StringTokenizer(info, ";");
                                                while (infoTokens.hasMoreTokens()) {
                                                    sbInfo.append(infoTokens.nextToken());
                                                }
                                                if (sbInfo != null) {
                                                    infoDet = sbInfo.toString();
                                                    if (infoDet != null && infoDet.indexOf(",") == 0) {
                                                        infoDet = infoDet.substring(1);
                                                    }
                                                    msg = msg + " {" + infoDet + "}";
                                                }
                                                // Fills the repeated template for this alert and
                                                // numbers it: " 1. Disk: msg {ab}".
                                                String newPDESC = StringUtils.replace(repeatedTemplate, "$test", testDisplayName);
                                                newPDESC = StringUtils.replace(newPDESC, "$pdesc", msg);
                                                sbMeasure.append(" " + count + ". " + newPDESC);
                                            } else {
                                                String newPDESC = StringUtils.replace(repeatedTemplate, "$test", testDisplayName);
                                                newPDESC = StringUtils.replace(newPDESC, "$pdesc", msg);
                                                sbMeasure.append(" " + count + ". " + newPDESC);
                                            }
                                        } else {
                                            // Without a repeated template, each alert reads " n.
                                            // TestName/message", followed by " {info}" when info
                                            // is present.
                                            if (!StringUtils.isNull(info) && !info.equals("+")) {
                                                sbMeasure.append(
                                                        " " + count + ". " + testDisplayName + "/" + msg);
                                                String infoDet = "";
                                                StringBuffer sbInfo = new StringBuffer();
                                                StringTokenizer infoTokens = new StringTokenizer(info, ";");
                                                while (infoTokens.hasMoreTokens()) {
                                                    sbInfo.append(infoTokens.nextToken());
                                                }
                                                if (sbInfo != null) {
                                                    infoDet = sbInfo.toString();
                                                    if (infoDet != null && infoDet.indexOf(",") == 0) {
                                                        infoDet = infoDet.substring(1);
                                                    }
                                                    sbMeasure.append(" " + "{" + infoDet + "}");
                                                }
                                            } else {
                                                sbMeasure.append(" " + count + ". " + testDisplayName + "/" + msg);
                                            }
                                        }
                                        count++;
                                    }
                                }
                                String mesg = sbMeasure.toString();
                                // The numbered list replaces the description only when args[11]
                                // had content. Otherwise args[6] is used.
                                if (mesg != null) {
                                    descr = mesg;
                                }
                            }

                            String newDescr = descr;
                            // Applies the same MAX_DESC_SIZE cut to the final description or list.
                            if (newDescr != null && newDescr.length() > MAX_DESC_SIZE) {
                                newDescr = newDescr.substring(0, MAX_DESC_SIZE - 4);
                                newDescr = newDescr + "...";
                            }
                            // In repeat mode, the whole template stretch (for example "$test:
                            // $pdesc") is replaced by the list. Otherwise only $pdesc is.
                            if (isTestRequired) {
                                finalValue = replace(finalValue, repeatedTemplate, newDescr);
                            } else {
                                if (finalValue.indexOf("$pdesc") > -1) {
                                    finalValue = replace(finalValue, "$pdesc", newDescr);
                                }
                            }
                        }
                        // A remaining $test becomes the deduplicated, comma-joined display names,
                        // or empty when no entry qualified.
                        if (finalValue.indexOf("$test") > -1) {
                            if (testNameStr != null && testNameStr.indexOf(",") == 0) {
                                testNameStr = testNameStr.substring(1);
                            }
                            finalValue = replace(finalValue, "$test", testNameStr);
                        }
                    }

				// These tokens are filled on both paths, after the branch, from the fixed argument
				// positions.
				if (finalValue.indexOf("$layer") > -1) {
					finalValue = replace(finalValue, "$layer", layer);
				}

				if (finalValue.indexOf("$starttime") > -1) {
					finalValue = replace(finalValue, "$starttime", startTime);
				}

                if (finalValue.indexOf("$Service") > -1) {
                    finalValue = replace(finalValue, "$Service", "$service");
                }

				if (finalValue.indexOf("$service") > -1) {
					finalValue = replace(finalValue, "$service", services);
				}

				if (finalValue.indexOf("$zone") > -1) {
					finalValue = replace(finalValue, "$zone", zone);
				}
                // args[21] supplies $hostname on both paths. With fewer than 22 args, the value
                // stays empty and the token becomes "- ".
                if (args != null && args.length >= 22) {
                    service = (String) args[21];
                }

                if (finalValue.indexOf("$Hostname") > -1) {
                    finalValue = replace(finalValue, "$Hostname", "$hostname");
                }

                if (finalValue.indexOf("$hostname") > -1) {
                    if (!StringUtils.isNull(service)) {
                        finalValue = replace(finalValue, "$hostname", service + " ");
                    } else {
                        finalValue = replace(finalValue, "$hostname", "- ");
                    }
                }

				// $title is built only when used. With MAX_TITLE_SIZE 255, a longer title is cut
				// to 251 characters plus "...", giving 254.
				if (finalValue.indexOf("$title") > -1) {
					String formatedTitle = getFormattedTitle(args, ticketID);
					if (formatedTitle != null && formatedTitle.length() > MAX_TITLE_SIZE) {
						formatedTitle = formatedTitle.substring(0, MAX_TITLE_SIZE - 4);
						formatedTitle = formatedTitle + "...";
					}
					finalValue = replace(finalValue, "$title", formatedTitle);
				}

				if (finalValue.indexOf("$ticketID") > -1) {
					finalValue = replace(finalValue, "$ticketID", ticketID);
				}

				// Uses the ticket text after the first underscore when the underscore is not the
				// first character. "123_456" gives "456", while "_9" and "789" stay unchanged.
				if (finalValue.indexOf("$alertID") > -1) {
					String alertID = ticketID;
					if (alertID != null && alertID.indexOf("_") > 0) {
						alertID = alertID.substring(alertID.indexOf("_") + 1);
					}
					finalValue = replace(finalValue, "$alertID", alertID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return finalValue;

	}

	/**
	 * Fills a title template separately from the payload, with no slash escaping. The configured
	 * titleFormat is used when it is not blank, otherwise defaultTitleFormat. The caller applies
	 * the MAX_TITLE_SIZE limit.
	 */
	private String getFormattedTitle(Object[] args, String ticketID) {
		String finalValue = "";
		String thisTitleFormat = "";

		if (this.titleFormat != null && !this.titleFormat.trim().equalsIgnoreCase("")) {
			thisTitleFormat = this.titleFormat;
		} else {
			thisTitleFormat = defaultTitleFormat;
		}
		String prior = (String) args[0];
		String descr = (String) args[6];

		String componentType = (String) args[3];
		String componentName = (String) args[4];
		String layer = (String) args[5];
		String startTime = (String) args[7];

		try {

			if (thisTitleFormat != null) {

				if (thisTitleFormat.indexOf("$cname") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$cname", componentName);
				}
				if (thisTitleFormat.indexOf("$ctype") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$ctype", componentType);
				}

				if (thisTitleFormat.indexOf("$prior") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$prior", prior);
				}

				if (thisTitleFormat.indexOf("$pdesc") > -1) {
					String desc1 = descr;

					// The description inside a title is limited by MAX_DESC_SIZE here. The whole
					// title is limited later by the caller.
					if (desc1.length() > MAX_DESC_SIZE) {
						desc1 = desc1.substring(0, MAX_DESC_SIZE - 4);
						desc1 = desc1 + "...";
					}
					thisTitleFormat = replace(thisTitleFormat, "$pdesc", desc1);
				}

				if (thisTitleFormat.indexOf("$layer") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$layer", layer);
				}

				if (thisTitleFormat.indexOf("$starttime") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$starttime", startTime);
				}

				if (thisTitleFormat.indexOf("$ticketID") > -1) {
					thisTitleFormat = replace(thisTitleFormat, "$ticketID", ticketID);
				}

				// Same alert ID rule as in getFormattedData: the part after the first underscore
				// when it is not at position 0.
				if (thisTitleFormat.indexOf("$alertID") > -1) {
					String alertID = ticketID;
					if (alertID != null && alertID.indexOf("_") > 0) {
						alertID = alertID.substring(alertID.indexOf("_") + 1);
					}
					thisTitleFormat = replace(thisTitleFormat, "$alertID", alertID);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		// Returns the template with substitutions made. If a step throws, the text is returned as
		// it stood at that point.
		return thisTitleFormat;

	}

	/**
	 * Runs one create and three updates against a webhook with no auth. The URL can be overridden
	 * through the webhookURL system property.
	 */
	public static void main(String args[]) throws Exception {
		try {
			System.out.println("Iniside Main");

			Hashtable initParams = new Hashtable();
			initParams.put("httpMethod", "POST");
			initParams.put("contentType", "application/json");
			initParams.put("webhookURL", System.getProperty("webhookURL",
					"https://outlook.office.com/webhook/WEBHOOK_ID/IncomingWebhook/WEBHOOK_TOKEN"));
			initParams.put("payload",
					"{\t\"text\": \"$prior - $ctype / $cname  - $pdesc - Testing teams init param no auth\"}");
			initParams.put("authType", "No Auth");

			// Twenty entries leave indexes 10 to 19 null. With the event flags off, args[11] is
			// null, so the numbered-list step is skipped and the description is used directly.
			String[] trapMap = new String[20];
			trapMap[0] = "Critical";
			trapMap[1] = "-";
			trapMap[2] = "-";
			trapMap[3] = "External Web";
			trapMap[4] = "google2:80";
			trapMap[5] = "Web Server";
			// A comma-separated description. It reaches the payload unchanged, since
			// getFormattedData does not renumber it.
			trapMap[6] = "HTTP access is slow{HomePage},Server response time is high{HomePage}";
			trapMap[7] = "";
			trapMap[8] = "-";
			trapMap[9] = "12525259";

			CustomWebhookIntegrator integrator = new CustomWebhookIntegrator(initParams);
			// If creation fails, the empty string comes back and is then passed as the ticket key
			// to each update.
			String ticketID = integrator.createTicket(trapMap);
			// Only the priority changes between updates, so each payload differs only in its
			// $prior value.
			trapMap[0] = "Major";
			integrator.updateTicket(ticketID, trapMap);

			trapMap[0] = "Minor";
			integrator.updateTicket(ticketID, trapMap);

			trapMap[0] = "Normal";
			integrator.updateTicket(ticketID, trapMap);

		} catch (Exception e) {
			System.out.println("[CustomWebhookIntegrator]::Exception -->" + e);
		}
	}

}

package obdaBex;

import com.eg.MyHostnameVerifier;
import com.eg.MyX509TrustManager;
import com.zenrero.util.StringUtils;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Base of the trouble ticket integrators that the manager loads: it builds one with its
 * settings, then hands it the alerts to open and update tickets for.
 */
public abstract class TTIntegrationWrapper {

	protected boolean logEnabled = true;
	protected String logMaxSize;
	protected String logMaxFiles;
	protected String timeoutVal;
	private Hashtable customPayloadFields = new Hashtable();

	public abstract void updateInitParams(Hashtable initParams);

	public abstract String createTicket(Object[] args) throws Exception;

	public abstract boolean updateTicket(String key, Object[] args) throws Exception;

	public void doTheSSL() {
	}

	public void sop(String msg) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
	}

	public String replace(String source, String find, String with) {
		return StringUtils.replace(source, find, with);
	}

	public Hashtable getCustomPayloadFields() {
		return customPayloadFields;
	}

	/**
	 * An https client trusts the server as doTheSSL() does: any certificate, any host name.
	 */
	protected Client createJerseyClient(boolean isHTTPSConnection) throws Exception {
		ClientBuilder builder = ClientBuilder.newBuilder();
		if (isHTTPSConnection) {
			SSLContext sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(null, new TrustManager[] { new MyX509TrustManager() }, new SecureRandom());
			builder.sslContext(sslcontext).hostnameVerifier(new MyHostnameVerifier());
		}
		return builder.build();
	}
}

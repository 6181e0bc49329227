// Stand-in for the host's UEM (DC) channel: HTTP calls to the UEM server that the settings name
// (DCCommonUtil), through httpclient, each answer read as JSON.
package com.calvodex.servicedesk.asset.dc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

public class DCAPIChannel {
	private static DCAPIChannel instance = null;
	protected String desktopCentralAPIVersion = "1.4";
	/** Whether the desk's admins are users of the UEM server already (the DCServer setting ADMIN_SYNCHED), read for each key asked. */
	protected boolean isAdminSynched = false;

	protected DCAPIChannel() {
	}

	/** The class the joining data names for "DCAPIChannel", else this one. */
	public static DCAPIChannel getInstance() {
		if (instance == null) {
			instance = (DCAPIChannel) ServiceDeskUtil.getUtilClassInstance("DCAPIChannel", new DCAPIChannel());
		}
		return instance;
	}

	public String getAPIKeyOfDCForUser() throws Exception {
		isAdminSynched = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("DCServer", "ADMIN_SYNCHED");// No I18N
		return getAPIKeyOfDCForUser(true);
	}

	/** The plain host calls with the configured key for every user. */
	public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
		return DCBundlingUtil.getDCAPIKey();
	}

	public Object performHttpPost(String apiUrl, HashMap<String, String> headers, HashMap<String, String> parameters, HttpEntity body) throws Exception {
		HttpPost post = new HttpPost(buildURL(apiUrl, parameters));
		prepare(post, headers, body);
		return sendAPICall(post, 1);
	}

	public Object performHttpGet(String apiUrl, HashMap<String, String> headers, HashMap<String, String> parameters) throws Exception {
		HttpGet get = new HttpGet(buildURL(apiUrl, parameters));
		prepare(get, headers, null);
		return sendAPICall(get, 1);
	}

	public JSONObject performHttpPut(String apiUrl, HashMap<String, String> headers, HashMap<String, String> parameters, HttpEntity body) throws Exception {
		HttpPut put = new HttpPut(buildURL(apiUrl, parameters));
		prepare(put, headers, body);
		return sendAPICall(put, 1);
	}

	public JSONObject performHttpDelete(String apiUrl, HashMap<String, String> headers, HttpEntity body) throws Exception {
		HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
			public String getMethod() {
				return "DELETE";
			}
		};
		delete.setURI(new java.net.URI(buildURL(apiUrl, null)));
		prepare(delete, headers, body);
		return (JSONObject) execute(delete, 1);
	}

	protected Object sendAPICall(HttpPost httpPOST, int noOfAttempts) throws Exception {
		return execute(httpPOST, noOfAttempts);
	}

	protected Object sendAPICall(HttpGet httpget, int noOfAttempts) throws Exception {
		return execute(httpget, noOfAttempts);
	}

	protected JSONObject sendAPICall(HttpPut httpPUT, int noOfAttempts) throws Exception {
		return (JSONObject) execute(httpPUT, noOfAttempts);
	}

	/** The UEM server's product details, asked of the server given: its answer's status. */
	public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey, String uemProductName, boolean isUEMCustomTrustStoreEnabled, JSONObject uemTrustStoreJson) throws Exception {
		HttpGet get = new HttpGet(protocol + "://" + server + ":" + port + "/api/" + desktopCentralAPIVersion + "/productMeta?product=" + java.net.URLEncoder.encode(uemProductName, "UTF-8"));
		get.addHeader("Authorization", apiKey);
		return ((JSONObject) sendAPICall(get, 1)).optString("status");
	}

	private String buildURL(String apiUrl, HashMap<String, String> parameters) throws Exception {
		URIBuilder uri = new URIBuilder(DCCommonUtil.getInstance().getDCServerURL() + apiUrl);
		if (parameters != null) {
			parameters.forEach(uri::addParameter);
		}
		return uri.build().toString();
	}

	private void prepare(HttpRequestBase request, Map<String, String> headers, HttpEntity body) {
		headers.forEach(request::addHeader);
		if (body != null) {
			((HttpEntityEnclosingRequestBase) request).setEntity(body);
		}
	}

	private Object execute(HttpRequestBase request, int noOfAttempts) throws Exception {
		for (int attempt = 1;; attempt++) {
			try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
				return new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (IOException e) {
				if (attempt >= noOfAttempts) {
					throw new DCAPIException("The UEM server could not be reached: " + e.getMessage(), 2L);
				}
			}
		}
	}
}

// Stand-in for the UEM (DC) server, which commands the managed machines and is not part of this
// project: a plain HTTP server on 127.0.0.1 (a free port) that answers only the paths the
// channel calls, from what it was sent: its customers and their mapped accounts, remote offices,
// and users with their API keys. Calls need the admin key or a user's key.
// Every request is recorded (method, path, query, body and headers, names in lower case).
package com.calvodex.servicedesk.asset.dc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DCServerStandIn {
	private final HttpServer server;
	private final String adminKey;
	private final int userLimit;
	private final Map<Long, JSONObject> customers = new TreeMap<>();
	private final Map<String, String> userKeys = new HashMap<>();
	private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
	private long nextId = 1000;

	private DCServerStandIn(String adminKey, int userLimit) throws IOException {
		this.adminKey = adminKey;
		this.userLimit = userLimit;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server that takes the admin key and at most userLimit users. */
	public static DCServerStandIn start(String adminKey, int userLimit) throws IOException {
		return new DCServerStandIn(adminKey, userLimit);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addCustomer(long customerId, String customerName) {
		customers.put(customerId, new JSONObject().put("customerId", customerId).put("customerName", customerName));
	}

	public List<JSONObject> getRequests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		JSONObject headers = new JSONObject();
		exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		requests.add(new JSONObject().put("method", exchange.getRequestMethod()).put("path", exchange.getRequestURI().getPath()).put("query", query).put("body", body).put("headers", headers));
		JSONObject answer;
		int status = 200;
		synchronized (this) {
			String auth = headers.optString("authorization", null);
			if (auth == null || (!auth.equals(adminKey) && !userKeys.containsValue(auth))) {
				status = 401;
				answer = failure("Invalid API key");
			} else {
				answer = answer(call, query, body.isEmpty() ? new JSONObject() : new JSONObject(body));
				status = answer == null ? 404 : 200;
				answer = answer == null ? failure("Unknown path " + call) : answer;
			}
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private JSONObject answer(String call, Map<String, String> query, JSONObject in) {
		String user = query.get("user") + "|" + query.getOrDefault("domain", "-");
		switch (call) {
		case "GET /dcapi/integrations/mspCustomer/getCustomers":
			JSONArray list = new JSONArray();
			String search = query.getOrDefault("searchText", "").toLowerCase();
			for (JSONObject customer : customers.values()) {
				if (customer.has("IntegratedCustomerId") == Boolean.parseBoolean(query.get("integrated")) && customer.getString("customerName").toLowerCase().contains(search)) {
					list.put(customer);
				}
			}
			return success().put("message_response", new JSONObject().put("customers", list));
		case "POST /dcapi/integrations/mspCustomer/mapCustomer":
			if (in.has("customerId") && !customers.containsKey(in.getLong("customerId"))) {
				return failure("No customer " + in.getLong("customerId"));
			}
			long customerId = in.has("customerId") ? in.getLong("customerId") : nextId++;
			JSONObject customer = customers.computeIfAbsent(customerId, id -> new JSONObject().put("customerId", id).put("customerName", in.optString("customerName")));
			customer.put("IntegratedCustomerId", in.getLong("IntegratedCustomerId"));
			return success().put("customerId", customerId);
		case "DELETE /dcapi/integrations/mspCustomer/deleteIntegratedCustomer":
			customer = customers.get(in.optLong("customerId"));
			if (customer == null || customer.remove("IntegratedCustomerId") == null) {
				return failure("No integrated customer " + in.optLong("customerId"));
			}
			return success();
		case "POST /dcapi/integrations/mspCustomer/mapRemoteOffice":
			customer = customers.get(in.optLong("customerId"));
			if (customer == null) {
				return failure("No customer " + in.optLong("customerId"));
			}
			customer.put("remoteOffice", in.getString("remoteOfficeName"));
			return success().put("remoteOfficeId", nextId++);
		case "POST /dcapi/integrations/updateIntegParam":
			return new JSONObject().put("result", in.has("integPName") && in.has("integPValue") ? "success" : "failure");
		case "POST /api/1.4/userManagement/users/getAPIKeyForSDPUser":
			String key = userKeys.get(user);
			JSONObject users = key == null ? new JSONObject().put("MESSAGE", "Requested user is not in UEM Product") : new JSONObject().put("APIKEY", Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
			return success().put("message_response", new JSONObject().put("users", users));
		case "POST /api/1.4/userManagement/users/addSDPUser":
			if (userKeys.size() >= userLimit) {
				return failure("User limit reached");
			}
			userKeys.put(in.getString("user") + "|" + in.optString("domain", "-"), "key-" + nextId++);
			return success();
		case "GET /api/1.4/productMeta":
			return success().put("productName", query.get("product"));
		default:
			return null;
		}
	}

	private static JSONObject success() {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject failure(String message) {
		return new JSONObject().put("status", "failure").put("error", message);
	}
}

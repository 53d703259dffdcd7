package com.quavania.gpvalidation;

import com.android.vending.billing.BillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the purchase validation server, which can't be had here: a plain HTTP server on
 * loopback (an ephemeral port). It answers a posted purchase_token from what the billing stand-in
 * holds: purchaseState 0 for a paid purchase (1 otherwise), consumptionState 1 once it is consumed.
 */
public class ValidationServer
{
	static HttpServer server;

	/** Starts the server, once; gives its validation URL. */
	public static synchronized String start() throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/gpvalidation/", ValidationServer::answer);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gpvalidation/";
	}

	static void answer(HttpExchange exchange) throws IOException
	{
		String token = "";
		for (String parameter : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			if (parameter.startsWith("purchase_token="))
				token = URLDecoder.decode(parameter.substring(15), StandardCharsets.UTF_8);
		byte[] body = ("{\"result\":\"success\",\"response\":{\"purchaseState\":" + (BillingService.paid.containsKey(token) ? 0 : 1)
				+ ",\"consumptionState\":" + (BillingService.consumed.contains(token) ? 1 : 0) + "}}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

/*
 * Each report logs a header line, then "session <id>" per session and an indented "#counter [type]
 * name = value" line per event, the format MetricaTest parses; malformed JSON is answered with
 * 400.
 */
package com.yandex.metrica.server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Stand-in for the Metrica report server, which can't be had here: takes the reports over HTTP on
 * loopback, logs each session with its events and accepts them.
 */
public final class ReportServer
{
	private static final String TAG = "ReportServer";
	private static HttpServer server;

	/** Starts the server once, at the address the app is set to (MetricaService's metrica:report:url). */
	public static synchronized void start(String address) throws IOException
	{
		if (server != null)
			return;
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
		server.createContext(uri.getPath(), ReportServer::take);
		server.start();
	}

	private static void take(HttpExchange exchange) throws IOException
	{
		int status = 200;
		try
		{
			JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Log.i(TAG, "report from " + report.getString("app") + ", key " + report.optString("key")
					+ ", version " + report.optString("version"));
			JSONArray sessions = report.getJSONArray("sessions");
			for (int i = 0; i < sessions.length(); i++)
			{
				JSONObject session = sessions.getJSONObject(i);
				Log.i(TAG, "session " + session.getLong("id")
						+ (session.has("start") ? ", started " + new Date(session.getLong("start")) : ""));
				JSONArray events = session.getJSONArray("events");
				for (int j = 0; j < events.length(); j++)
				{
					JSONObject event = events.getJSONObject(j);
					String value = event.optString("value");
					Log.i(TAG, "  #" + event.getInt("counter") + " [" + event.getInt("type") + "] " + event.getString("name")
							+ (value.isEmpty() ? "" : " = " + value));
				}
			}
		}
		catch (JSONException e)
		{
			status = 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}

// Stand-in for the webOS service framework's request message (host API that no registry serves):
// it holds the request's JSON payload and prints each reply on its own line of standard output.
package com.palm.luna.service;

import org.json.JSONObject;

public class ServiceMessage {
	private String payload;

	public ServiceMessage(String json) {
		payload = json;
	}

	public JSONObject getJSONPayload() {
		return new JSONObject(payload);
	}

	public void respond(String reply) {
		System.out.println(reply);
	}

	public void respondTrue() {
		respond("{\"returnValue\":true}");
	}

	public void respondError(String errorCode, String errorText) {
		JSONObject reply = new JSONObject();
		reply.put("returnValue", false);
		reply.put("errorCode", errorCode);
		reply.put("errorText", errorText);
		respond(reply.toString());
	}
}

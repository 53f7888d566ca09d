/*
 * Gathers lines into one bash script and runs it once in doCmd; run as a thread, it replies with
 * the output, or with the exit status as error code.
 */
package ca.norlerex.filemgr;

import com.palm.luna.service.ServiceMessage;

import org.json.JSONObject;

public class ShellScript extends Thread {
	private ServiceMessage msg;
	private StringBuffer script = new StringBuffer();
	private String response;
	private int returnCode;

	public ShellScript(ServiceMessage m) {
		msg = m;
	}

	public void add(String line) {
		script.append(line + "\n");
	}

	public String getResponse() {
		return response;
	}

	public boolean doCmd() {
		try {
			// Run all the lines as one script, its output and errors together
			ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", script.toString());
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// Reading all output before waitFor keeps the process from stalling on a full pipe,
			// and with errors merged one stream is enough.
			response = new String(p.getInputStream().readAllBytes());
			returnCode = p.waitFor();
		} catch (Exception e) {
			response = e.getMessage();
			returnCode = -1;
		}
		if (returnCode == 0)
			return true;
		else
			return false;
	}

	public void run() {
		try {
			if (doCmd()) {
				JSONObject reply = new JSONObject();
				reply.put("output", response);
				msg.respond(reply.toString());
			} else {
				// The error code is the exit status as text, so exit 1 gives "1", while an
				// exception in doCmd gives "-1".
				msg.respondError(String.valueOf(returnCode), response);
			}
		} catch (Exception e) {
			try {
				msg.respondError("-1", e.getMessage());
			} catch (Exception e2) {}
		}
	}
}

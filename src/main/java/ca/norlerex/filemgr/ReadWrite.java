/*
 * Reads a slice of a text file, or writes or appends text, and sends the result back over a
 * service message from its own thread. The constructor that is called picks the mode. doAction
 * does the work through readFile and writeFile, which report failure by setting returnCode and
 * response. run turns the result into a reply, and it replies only when a message was given. A
 * subscribed read also streams large files in chunks from inside readFile before the final reply.
 */
package ca.norlerex.filemgr;

import com.palm.luna.service.ServiceMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class ReadWrite extends Thread {
	private final int READ = 0;
	private final int WRITE = 1;
	private final int APPEND = 2;
	private ServiceMessage message;
	private File file;
	private String content;
	/**
	 * offset and length select the slice of a read; both are -1 for a write or an append.
	 */
	private int offset;
	private int length;
	private int mode = READ;
	private String response;
	private int returnCode;
	private boolean subscribe;

	public ReadWrite(File pathname, int o, int l) {
		this(null, pathname, o, l);
	}

	public ReadWrite(ServiceMessage msg, File pathname, int o, int l) {
		subscribe = false;
		message = msg;
		if (message != null) {
			try {
				JSONObject obj = message.getJSONPayload();
				// Chunked replies are turned on only when the payload has "subscribe" set to true.
				subscribe = obj.has("subscribe") && obj.getBoolean("subscribe");
			} catch (Exception e) {
			}
		}
		file = pathname;
		offset = o;
		length = l;
		content = null;
	}

	public ReadWrite(File pathname, String s, boolean append) {
		this(null, pathname, s, append);
	}

	public ReadWrite(ServiceMessage msg, File pathname, String s, boolean append) {
		if (!append) {
			mode = WRITE;
		} else {
			mode = APPEND;
		}
		subscribe = false;
		message = msg;
		file = pathname;
		content = s;
		offset = -1;
		length = -1;
	}

	public String getResponse() {
		return response;
	}

	public boolean doAction() {
		returnCode = 0;
		try {
			if (mode == READ) {
				StringBuffer sb = readFile();
				if (returnCode == 0) {
					// Get the substring we want
					sb = new StringBuffer(sb.substring(offset));
					if (sb.length() > length) {
						sb.setLength(length);
					}
					response = sb.toString();
				}
			} else if (mode == WRITE) {
				StringBuffer sb = new StringBuffer();
				sb.append(content);
				writeFile(sb);
				if (returnCode == 0) {
					response = null;
				}
			} else if (mode == APPEND) {
				// An append reads the whole file and writes everything back with content added at
				// the end.
				StringBuffer sb = readFile();
				if (returnCode == 0) {
					sb.append(content);
					writeFile(sb);
					if (returnCode == 0) {
						response = null;
					}
				}
			}
		} catch (Exception e) {
			response = e.toString();
			returnCode = -1;
		}
		if (returnCode == 0)
			return true;
		else
			return false;
	}

	private StringBuffer readFile() {
		StringBuffer result = new StringBuffer();
		try (BufferedReader input = new BufferedReader(new FileReader(file))) {
			int c = input.read();
			while (c != -1) {
				result.append((char) c);

				// If the buffer grows 500000 characters past the offset and the client subscribed,
				// send the next chunk of the data to the client, and count it against the length
				if (result.length() > offset + 500000 && subscribe && message != null) {
					// Example: offset 0 and length 1,200,000. When the buffer reaches 500,001
					// characters, 499,999 are sent and deleted. Two remain, length becomes
					// 700,001, and offset becomes 0 for the next chunk.
					int sent = Math.min(499999, length);
					JSONObject reply = new JSONObject();
					reply.put("completed", false);
					reply.put("data", result.substring(offset, offset + sent));
					result = result.delete(0, offset + 499999);
					length -= sent;
					offset = 0;
					message.respond(reply.toString());
				}

				c = input.read();
			}
		}

		catch (Exception e) {
			response = e.getMessage();
			// -2 marks a read failure and -3 a write failure; doAction uses -1 for any other
			// exception.
			returnCode = -2;
		}
		return result;
	}

	private void writeFile(StringBuffer data) {
		try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
			output.write(data.toString());
			output.flush();
		}

		catch (Exception e) {
			response = e.getMessage();
			returnCode = -3;
		}
	}

	public void run() {
		if (message != null) {
			try {
				if (doAction()) {
					// A write or append leaves response null and gets a plain true reply. A
					// subscribed read marks its last data reply with completed set to true.
					if (response == null)
						message.respondTrue();
					else {
						JSONObject reply = new JSONObject();
						reply.put("data", response);
						if (subscribe) {
							reply.put("completed", true);
						}
						message.respond(reply.toString());
					}
				} else {
					message.respondError(String.valueOf(returnCode), response);
				}
			} catch (Exception e) {
				try {
					message.respondError("-1", e.getMessage());
				} catch (Exception e2) {
				}
			}
		}

		// Run the garbage collector
		System.gc();
	}
}

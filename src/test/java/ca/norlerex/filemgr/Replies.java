/*
 * Acts as the caller: call runs a method on a new FileMgrService through LunaSend.call, and next
 * takes each reply in the order the service's threads send it.
 */
package ca.norlerex.filemgr;

import static org.junit.Assert.assertNotNull;

import com.palm.luna.service.LunaSend;
import com.palm.luna.service.ServiceMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// A request to FileMgrService, made as LunaSend makes it, whose replies the test takes in turn
class Replies extends ServiceMessage {
	/**
	 * A blocking queue, since replies arrive from other threads; errors land here too, because
	 * respondError calls respond.
	 */
	private LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();

	private Replies(JSONObject payload) {
		super(payload.toString());
	}

	static Replies call(String method, JSONObject payload) throws Exception {
		Replies msg = new Replies(payload);
		LunaSend.call(new FileMgrService(), method, msg);
		return msg;
	}

	@Override
	public void respond(String reply) {
		replies.add(new JSONObject(reply));
	}

	JSONObject next() throws InterruptedException {
		// Waits up to 60 seconds, and a timeout fails the test with "no reply".
		JSONObject reply = replies.poll(60, TimeUnit.SECONDS);
		assertNotNull("no reply", reply);
		return reply;
	}
}

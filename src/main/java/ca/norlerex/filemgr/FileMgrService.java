/*
 * Exposes the bus-callable requests of a file and package manager. Each method reads its arguments
 * from the JSON payload and hands them to ReadWrite, Package or Patch, which answer on the same
 * message. The read, write, append and patch install requests are begun with start() and return
 * before any reply. The package requests, patch removal and both installed checks run on the
 * calling thread. A missing payload key makes getString or getInt throw, and LunaSend.call answers
 * that with error code -1.
 */
package ca.norlerex.filemgr;

import com.palm.luna.service.LunaServiceThread;
import com.palm.luna.service.ServiceMessage;

import java.io.File;

import org.json.JSONObject;

public class FileMgrService extends LunaServiceThread {
	@LunaServiceThread.PublicMethod
	public void readFile(ServiceMessage msg) {
		JSONObject payload = msg.getJSONPayload();
		new ReadWrite(msg, new File(payload.getString("file")), payload.getInt("offset"), payload.getInt("length")).start();
	}

	@LunaServiceThread.PublicMethod
	public void writeFile(ServiceMessage msg) {
		JSONObject payload = msg.getJSONPayload();
		// The last argument is false here and true in appendFile, and the tests expect writeFile
		// then appendFile to leave both contents in order.
		new ReadWrite(msg, new File(payload.getString("file")), payload.getString("content"), false).start();
	}

	@LunaServiceThread.PublicMethod
	public void appendFile(ServiceMessage msg) {
		JSONObject payload = msg.getJSONPayload();
		new ReadWrite(msg, new File(payload.getString("file")), payload.getString("content"), true).start();
	}

	@LunaServiceThread.PublicMethod
	public void getPackageInfo(ServiceMessage msg) {
		new Package(msg).getInfo(msg.getJSONPayload().getString("file"));
	}

	@LunaServiceThread.PublicMethod
	public void installPackage(ServiceMessage msg) {
		JSONObject payload = msg.getJSONPayload();
		new Package(msg).install(payload.getString("file"), payload.getString("id"));
	}

	@LunaServiceThread.PublicMethod
	public void uninstallPackage(ServiceMessage msg) {
		new Package(msg).uninstall(msg.getJSONPayload().getString("id"));
	}

	@LunaServiceThread.PublicMethod
	public void isPackageInstalled(ServiceMessage msg) {
		respondInstalled(msg, Package.isInstalled(msg.getJSONPayload().getString("id")));
	}

	@LunaServiceThread.PublicMethod
	public void installPatch(ServiceMessage msg) {
		new Patch(msg, msg.getJSONPayload().getString("file")).start();
	}

	@LunaServiceThread.PublicMethod
	public void uninstallPatch(ServiceMessage msg) {
		new Patch(msg, msg.getJSONPayload().getString("file")).uninstall();
	}

	@LunaServiceThread.PublicMethod
	public void isPatchInstalled(ServiceMessage msg) {
		respondInstalled(msg, Patch.isInstalled(msg.getJSONPayload().getString("file")));
	}

	/**
	 * Installed checks reply with only an installed key, without a returnValue.
	 */
	private void respondInstalled(ServiceMessage msg, boolean installed) {
		JSONObject reply = new JSONObject();
		reply.put("installed", installed);
		msg.respond(reply.toString());
	}
}

/*
 * Checks package info, install and removal end to end through the service. Each test builds a real
 * .ipk with shell tools in a temporary folder, sends requests through Replies, and checks the
 * files under APPS and the installed flag. A successful request is expected to reply with an
 * output key, and a failed one with returnValue false.
 */
package ca.norlerex.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Needs the stand-in device: stubs/device/setup
public class PackageTest {
	private static final String APPS = "/media/cryptofs/apps";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// An .ipk holding usr/palm/applications/ID/index.html, with a postinst and a prerm that leave a mark
	private File ipk(String id, String postinstExit) throws Exception {
		File dir = tmp.getRoot();
		// With set -e, any failing step ends the script with a nonzero status, which the assertion
		// below catches; postinstExit becomes the postinst's exit status, so "1" makes it fail.
		String script = "set -e; cd " + dir + "; mkdir -p ctl data/usr/palm/applications/" + id
				+ "; echo hello > data/usr/palm/applications/" + id + "/index.html"
				+ "; printf 'Package: " + id + "\\nVersion: 1.0\\nArchitecture: all\\nDescription: Test\\n' > ctl/control"
				+ "; printf '#!/bin/sh\\ntouch " + dir + "/postinst.ran\\nexit " + postinstExit + "\\n' > ctl/postinst"
				+ "; printf '#!/bin/sh\\ntouch " + dir + "/prerm.ran\\n' > ctl/prerm"
				+ "; chmod 755 ctl/*; echo 2.0 > debian-binary"
				+ "; tar czf control.tar.gz -C ctl .; tar czf data.tar.gz -C data ."
				+ "; ar rc pkg.ipk debian-binary control.tar.gz data.tar.gz";
		assertEquals(0, new ProcessBuilder("/bin/sh", "-c", script).inheritIO().start().waitFor());
		return new File(dir, "pkg.ipk");
	}

	private JSONObject call(String method, String key, String value) throws Exception {
		return Replies.call(method, new JSONObject().put(key, value)).next();
	}

	private JSONObject install(File ipk, String id) throws Exception {
		return Replies.call("installPackage", new JSONObject().put("file", ipk.getPath()).put("id", id)).next();
	}

	@Test
	public void getPackageInfoShowsTheControlFields() throws Exception {
		String output = call("getPackageInfo", "file", ipk("ca.norlerex.test.info", "0").getPath()).getString("output");
		assertTrue(output.contains("Package: ca.norlerex.test.info\nVersion: 1.0\n"));
		assertTrue(output.contains("Has Postinst: Yes\nHas Prerm: Yes"));

		// An empty file is not a package, so the info request must answer with an error.
		assertFalse(call("getPackageInfo", "file", tmp.newFile().getPath()).getBoolean("returnValue"));
	}

	@Test
	public void installThenUninstall() throws Exception {
		String id = "ca.norlerex.test.app";
		assertTrue(install(ipk(id, "0"), id).has("output"));
		assertTrue(new File(APPS + "/usr/palm/applications/" + id + "/index.html").exists());
		assertTrue(new File(tmp.getRoot(), "postinst.ran").exists());
		// Installing is expected to keep the prerm as pmPreRemove.script, and uninstalling then
		// runs it, which leaves prerm.ran.
		assertTrue(new File(APPS + "/.scripts/" + id + "/pmPreRemove.script").exists());
		assertTrue(call("isPackageInstalled", "id", id).getBoolean("installed"));

		assertTrue(call("uninstallPackage", "id", id).has("output"));
		assertTrue(new File(tmp.getRoot(), "prerm.ran").exists());
		assertFalse(new File(APPS + "/usr/palm/applications/" + id).exists());
		assertFalse(call("isPackageInstalled", "id", id).getBoolean("installed"));
	}

	@Test
	public void aFailingPostinstRemovesThePackage() throws Exception {
		String id = "ca.norlerex.test.failing";
		// The postinst runs and exits 1, and the request must fail without leaving the package
		// installed.
		assertFalse(install(ipk(id, "1"), id).getBoolean("returnValue"));
		assertTrue(new File(tmp.getRoot(), "postinst.ran").exists());
		assertFalse(call("isPackageInstalled", "id", id).getBoolean("installed"));
	}
}

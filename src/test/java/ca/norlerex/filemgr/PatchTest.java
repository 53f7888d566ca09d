/*
 * Checks patch install and removal end to end. Each test writes target.txt and a unified diff
 * under a Name, Version, Author and Description header, sends requests through Replies, and
 * compares the target text, the written control file and the installed flag. The second test
 * expects a failed install to leave the target and the installed state unchanged, whether the diff
 * does not match or a download cannot be saved.
 */
package ca.norlerex.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Needs the stand-in device and the AUPT scripts' server: stubs/device/setup
public class PatchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A patch named NAME.patch that turns "old" into "new" in target.txt
	private File patch(String name, String old) throws Exception {
		File target = new File(tmp.getRoot(), "target.txt");
		Files.writeString(target.toPath(), "first\nold\nlast\n");
		File patch = new File(tmp.getRoot(), name + ".patch");
		// The hunk keeps first and last as context and replaces the old line, so passing "missing"
		// makes the hunk fail to match target.txt.
		Files.writeString(patch.toPath(), "Name: Test Patch\nVersion: 1.2\nAuthor: Tester\nDescription: Turns old into new\n"
				+ "--- " + target + "\n+++ " + target + "\n@@ -1,3 +1,3 @@\n first\n-" + old + "\n+new\n last\n");
		return patch;
	}

	private JSONObject call(String method, File patch) throws Exception {
		return Replies.call(method, new JSONObject().put("file", patch.getPath())).next();
	}

	private String target() throws Exception {
		return Files.readString(new File(tmp.getRoot(), "target.txt").toPath());
	}

	@Test
	public void installThenUninstall() throws Exception {
		File patch = patch("Test_Patch", "old");
		JSONObject reply = call("installPatch", patch);
		assertTrue(reply.toString(), reply.has("output"));
		assertEquals(patch.getPath(), reply.getString("filepath"));
		assertEquals("first\nnew\nlast\n", target());
		// The tests expect the package id to come from the file name: Test_Patch.patch gives
		// ca.norlerex.patches.testpatch, and nomatch.patch below gives ca.norlerex.patches.nomatch
		// under the same Name; the Description field is expected to hold the Name header.
		String control = Files.readString(new File("/media/cryptofs/apps/usr/lib/ipkg/info/ca.norlerex.patches.testpatch.control").toPath());
		assertTrue(control.startsWith("Package: ca.norlerex.patches.testpatch\n"));
		assertTrue(control.contains("\nVersion: 1.2\n"));
		assertTrue(control.contains("\nMaintainer: Tester\n"));
		assertTrue(control.contains("\nDescription: Test Patch\n"));
		assertTrue(call("isPatchInstalled", patch).getBoolean("installed"));

		assertTrue(call("uninstallPatch", patch).has("output"));
		assertEquals("first\nold\nlast\n", target());
		assertFalse(call("isPatchInstalled", patch).getBoolean("installed"));
	}

	@Test
	public void aFailedInstallChangesNothing() throws Exception {
		File patch = patch("nomatch", "missing");
		assertFalse(call("installPatch", patch).getBoolean("returnValue"));
		assertEquals("first\nold\nlast\n", target());
		assertFalse(new File("/media/cryptofs/apps/usr/palm/applications/ca.norlerex.patches.nomatch").exists());
		assertFalse(call("isPatchInstalled", patch).getBoolean("installed"));

		// The prerm script cannot be saved where curl downloads it
		File prerm = new File("/tmp/prerm");
		// Making /tmp/prerm a directory blocks the download. mkdir fails if the directory is left
		// from an earlier run, and the finally block removes it.
		assertTrue(prerm.mkdir());
		try {
			patch = patch("nodownload", "old");
			assertFalse(call("installPatch", patch).getBoolean("returnValue"));
		} finally {
			prerm.delete();
		}
		assertEquals("first\nold\nlast\n", target());
		assertFalse(call("isPatchInstalled", patch).getBoolean("installed"));
	}
}

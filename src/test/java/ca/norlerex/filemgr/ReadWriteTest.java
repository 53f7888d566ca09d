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

public class ReadWriteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JSONObject read(File f, int offset, int length) {
		return new JSONObject().put("file", f.getPath()).put("offset", offset).put("length", length);
	}

	@Test
	public void readsThePartThatOffsetAndLengthCut() throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "0123456789\nabc");
		assertEquals("23456", Replies.call("readFile", read(f, 2, 5)).next().getString("data"));

		JSONObject error = Replies.call("readFile", read(new File(tmp.getRoot(), "missing"), 0, 5)).next();
		assertFalse(error.getBoolean("returnValue"));
		assertEquals("-2", error.getString("errorCode"));
	}

	@Test
	public void writeThenAppendLeavesBothParts() throws Exception {
		JSONObject payload = new JSONObject().put("file", new File(tmp.getRoot(), "new.txt").getPath());
		assertTrue(Replies.call("writeFile", payload.put("content", "first ")).next().getBoolean("returnValue"));
		assertTrue(Replies.call("appendFile", payload.put("content", "second")).next().getBoolean("returnValue"));
		assertEquals("first second", Replies.call("readFile", payload.put("offset", 0).put("length", 100)).next().getString("data"));
	}

	@Test
	public void subscribedReadSendsTheFileInChunks() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; text.length() < 1200000; i++)
			text.append("line " + i + " of a file too long for one reply\n");
		text.setLength(text.length() - 1);
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);

		Replies msg = Replies.call("readFile", read(f, 0, text.length()).put("subscribe", true));
		StringBuilder joined = new StringBuilder();
		int chunks = 0;
		JSONObject reply;
		do {
			reply = msg.next();
			joined.append(reply.getString("data"));
			chunks++;
		} while (!reply.getBoolean("completed"));
		assertTrue(chunks > 2);
		assertEquals(text.toString(), joined.toString());
	}
}

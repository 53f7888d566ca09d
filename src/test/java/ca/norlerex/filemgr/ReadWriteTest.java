/*
 * Checks reading a slice of a file, overwriting then appending, and a subscribed read that arrives
 * in several replies until one has completed set to true.
 */
package ca.norlerex.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
		// Offset 2 and length 5 of "0123456789" cut "23456".
		assertEquals("23456", Replies.call("readFile", read(f, 2, 5)).next().getString("data"));

		JSONObject error = Replies.call("readFile", read(new File(tmp.getRoot(), "missing"), 0, 5)).next();
		assertFalse(error.getBoolean("returnValue"));
		assertEquals("-2", error.getString("errorCode"));
	}

	@Test
	public void writeThenAppendLeavesBothParts() throws Exception {
		File f = new File(tmp.getRoot(), "new.txt");
		JSONObject payload = new JSONObject().put("file", f.getPath());
		// put changes the same payload, so each call keeps the file key and the latest content.
		assertTrue(Replies.call("writeFile", payload.put("content", "first\r\n")).next().getBoolean("returnValue"));
		assertTrue(Replies.call("appendFile", payload.put("content", "second\n")).next().getBoolean("returnValue"));
		assertEquals("first\r\nsecond\n", Files.readString(f.toPath()));
		// A length of 100 over the 14 characters written returns the whole file.
		assertEquals("first\r\nsecond\n", Replies.call("readFile", payload.put("offset", 0).put("length", 100)).next().getString("data"));
	}

	// The data of each reply to a subscribed read
	private List<String> readInChunks(File f, int offset, int length) throws Exception {
		Replies msg = Replies.call("readFile", read(f, offset, length).put("subscribe", true));
		List<String> chunks = new ArrayList<String>();
		JSONObject reply;
		do {
			reply = msg.next();
			chunks.add(reply.getString("data"));
		} while (!reply.getBoolean("completed"));
		return chunks;
	}

	@Test
	public void subscribedReadSendsTheFileInChunks() throws Exception {
		StringBuilder text = new StringBuilder();
		// Builds at least 1,200,000 characters of text, then drops the last newline.
		for (int i = 0; text.length() < 1200000; i++)
			text.append("line " + i + " of a file too long for one reply\n");
		text.setLength(text.length() - 1);
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);

		List<String> chunks = readInChunks(f, 0, text.length());
		// If every chunk but the last has one size, three replies for about 1.2 million characters
		// and two for 550,000 hold only when that size is at least 400,000 and under 550,000.
		assertEquals(3, chunks.size());
		assertEquals(text.toString(), String.join("", chunks));
		chunks = readInChunks(f, 600000, 550000);
		assertEquals(2, chunks.size());
		assertEquals(text.substring(600000, 1150000), String.join("", chunks));
	}
}

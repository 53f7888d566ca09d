/*
 * Holds the fields read from a patch's "Key: value" header lines. Name and version stay null until
 * parsed, so their getters return the caller's fallback, while author and description default to
 * empty.
 */
package ca.norlerex.filemgr;

public class PatchMeta {
	private String name = null;
	private String version = null;
	private String author = "";
	private String description = "";

	// The text after the line's "Key:", trimmed
	private static String value(String line) {
		// Splits at the first colon, so "Name: a:b" gives "a:b", and a line with no colon gives
		// the whole line trimmed.
		return line.substring(line.indexOf(":") + 1).trim();
	}

	public void parseName(String line) {
		name = value(line);
	}

	public void parseVersion(String line) {
		version = value(line);
	}

	public void parseAuthor(String line) {
		author = value(line);
	}

	public void parseDescription(String line) {
		description = value(line);
	}

	public String getName(String fallback) {
		return name != null ? name : fallback;
	}

	public String getVersion(String fallback) {
		return version != null ? version : fallback;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}
}

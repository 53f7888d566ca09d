/*
 * Installs a patch file as an ipkg package on the device and reports the result to the service
 * client. The constructor derives a package id and a destination path from the file name. doCmd,
 * called on this thread by run, first rewrites the patch file, then queues shell lines in one
 * ShellScript and passes them to its doCmd. The queued lines create the app directory, copy the
 * patch, check that the patch and lsdiff tools exist, and fetch and fill in prerm and postinst
 * scripts. They then run postinst and, last, write the ipkg status, control and list entries. On
 * failure, cleanup deletes the copied patch, package_list, the app directory and both scripts.
 * uninstall hands the derived id to Package.
 */
package ca.norlerex.filemgr;

import com.palm.luna.service.ServiceMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class Patch extends Thread {
	private ServiceMessage msg;
	private String filepath;
	private String patchPath;
	private String name;
	private String base;
	private String id;
	private String version;
	private String response;
	/**
	 * 0 after a successful doCmd and -1 after any failure; run sends it as the error code.
	 */
	private int returnCode;
	/**
	 * meta and ss are assigned in doCmd and read by the add and create helpers, so those helpers
	 * work only inside doCmd after both are set.
	 */
	private PatchMeta meta;
	private ShellScript ss;
	private final String POSTINST_URL = "http://tinyurl.com/yb4ayf7";
	private final String PRERM_URL = "http://tinyurl.com/ykupmwf";
	
	public Patch(ServiceMessage m, String pathname) {
		msg = m;
		filepath = pathname;
		try {
			// Stays empty when the payload has no version or cannot be read, because the exception
			// is ignored.
			version="";
			if (msg.getJSONPayload().has("version")) {
				version = msg.getJSONPayload().getString("version");
			}
		} catch (Exception e) {
		}
		name = Patch.getFileName(filepath);
		// The file name must contain a dot, or substring(0, -1) throws. Example:
		// "/media/internal/My Patch_v2.patch" gives base "mypatchv2", name "mypatchv2.patch" and
		// id "ca.norlerex.patches.mypatchv2".
		base = name.substring(0,name.lastIndexOf("."));
		base = base.toLowerCase();
		base = base.replaceAll("[^a-zA-Z0-9-]", "");
		base = base.replace(" ", "");
		name = base + ".patch";
		// base now holds only lowercase letters, digits and hyphens, so id and the paths built
		// from it contain no spaces or quotes even where the script leaves them unquoted.
		id = "ca.norlerex.patches."+base;
		patchPath = "/media/cryptofs/apps/usr/palm/applications/"+id+"/"+name;
		meta = null;
		ss = null;
	}
	
	/**
	 * Wraps the text in single quotes for the shell and turns each embedded ' into '\'' so it
	 * survives; "it's" becomes 'it'\''s'.
	 */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Keeps the text after the last "/" and then after the last "\", so either separator works;
	 * "a/b\c.patch" yields "c.patch".
	 */
	private static String getFileName(String fullfilename) {
		String name = fullfilename;
		if (name.lastIndexOf("/")!=-1)
			name = name.substring(name.lastIndexOf("/")+1);
		if (name.lastIndexOf("\\")!=-1)
			name = name.substring(name.lastIndexOf("\\")+1);
		return name;
	}
	
	/**
	 * Repeats the constructor's derivation step for step, so it checks the same control file that
	 * an install creates; the two must change together.
	 */
	public static boolean isInstalled(String patchName) {
		String name = Patch.getFileName(patchName);
		String base = name.substring(0,name.lastIndexOf("."));
		base = base.toLowerCase();
		base = base.replaceAll("[^a-zA-Z0-9-]", "");
		base = base.replace(" ", "");
		String packageId = "ca.norlerex.patches."+base;
		return Package.isInstalled(packageId);
	}
		
	public void uninstall() {	
		Package pkg = new Package(msg);
		pkg.uninstall(id);
	}
	
	public boolean doCmd() {
		try {
			// Must run before the cp line below, because it rewrites the file at filepath that
			// gets copied.
			meta = parseMetaData();
			ss = new ShellScript(msg);
			ss.add("/bin/mkdir -m 777 -p /media/cryptofs/apps/usr/palm/applications/"+id);
			ss.add("/bin/mkdir -m 777 -p /media/cryptofs/apps/usr/lib/ipkg/info");
			// Empty package_list file, listed in the package's .list
			ss.add("/bin/touch /media/cryptofs/apps/usr/palm/applications/"+id+"/" + "package_list");
			ss.add("/bin/mkdir -m 777 -p /var/usr/lib/.webosinternals.patches");
			ss.add("/bin/cp -f " + quote(filepath) + " \"" + patchPath +"\"");
			// The tool check runs after the copy, so a missing tool leaves files that cleanup
			// removes. The ipkg entries are queued after postinst, so its "exit 1" keeps a failed
			// install out of the status file.
			addRequirementsCheck();
			addPrerm();
			addPostInst();
			addIpkgEntry();
			
			// A failed script becomes an exception that carries the script output, so the catch
			// below handles it like any other error.
			if (!ss.doCmd()) {
				throw new Exception(ss.getResponse());
			} else {
				response = ss.getResponse();
				returnCode = 0;
			}
		} catch (Exception e) {
			cleanup();
			response = e.getMessage();
			returnCode = -1;
		}
		if (returnCode==0)
			return true;
		else 
			return false;
	}
		
	private PatchMeta parseMetaData() {
		PatchMeta meta = new PatchMeta();
		
		// Lines before the first "+++" header may set the patch metadata. Every line is buffered
		// so that the file can be written back afterwards.
		try (BufferedReader br = new BufferedReader(new FileReader(filepath))) {
			// Read contents
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			String prev = null;
			boolean isMeta = true;
			while (line != null) {
				if (isMeta) {
					if (line.startsWith("Name:")) {
						meta.parseName(line);
					} else if (line.startsWith("Version:")) {
						meta.parseVersion(line);
					} else if (line.startsWith("Author:")) {
						meta.parseAuthor(line);
					} else if (line.startsWith("Description:")) {
						meta.parseDescription(line);
					}
				}
				if (line.startsWith("+++")) {
					isMeta = false;
					boolean newFile = false;
					// For a file created by the patch (--- /dev/null), delete any existing copy
					if (prev != null && prev.startsWith("---")) {
						// Example: after "--- /dev/null", the header "+++ /usr/palm/x.js" has
						// tokens[1] "/usr/palm/x.js". That file is deleted, so a patch that
						// creates it does not find an existing copy.
						String[] tokens = prev.split(" ");
						if(tokens.length >= 2 && tokens[1].equalsIgnoreCase("/dev/null")) {
							newFile = true;
						}
					}
					String[] tokens = line.split(" ");
					if(tokens.length >= 2 && newFile) {
						File f = new File(tokens[1]);
						if(f.exists()) {
							f.delete();
						}
					}

				}
				
				prev = line;
				// readLine drops each "\r\n" or "\n" terminator, so the rewritten file uses "\n"
				// line endings throughout and ends with a newline.
				sb.append(line + "\n");
				line = br.readLine();
			}
			br.close();
			
			// Write contents
			try (BufferedWriter out = new BufferedWriter(new FileWriter(filepath))) {
				out.write(sb.toString());
				out.flush();
			}
		} catch (Exception e) {}
		
		// Read and write errors are ignored, so the returned meta may be empty or partly filled.
		return meta;
	}
	
	private void addRequirementsCheck() {
		String gnu_patch = "/media/cryptofs/apps/usr/bin/patch";
		String lsdiff = "/media/cryptofs/apps/usr/bin/lsdiff";
		
		ss.add("if [ ! -f " + gnu_patch + " ]");
		ss.add("then");
		ss.add("echo GNU Patch is missing. It is required for patching.");
		ss.add("exit 1");
		ss.add("fi");
		
		ss.add("if [ ! -f " + lsdiff + " ]");
		ss.add("then");
		ss.add("echo Lsdiff is missing. It is required for patching.");
		ss.add("exit 1");
		ss.add("fi");
	}
	
	private void addPostInst() {
		String postinst_file = "/media/cryptofs/apps/usr/lib/ipkg/info/"+id+".postinst";

		// Download the postinst script
		ss.add("/usr/bin/curl --connect-timeout 5 -s -L -o /tmp/postinst " + POSTINST_URL);
		ss.add("if [ $? -ne 0 ]");
		ss.add("then");
		ss.add("echo \"Unable to connect to WebOS-Internals' servers.\"");
		ss.add("echo \"Cannot download AUPT scripts for the patch.\"");
		ss.add("exit 1");
		ss.add("fi");
		
		// Was the postinst script downloaded?
		ss.add("if [ ! -f /tmp/postinst ]");
		ss.add("then");
		ss.add("echo \"Unable to connect to WebOS-Internals' servers.\"");
		ss.add("echo \"Cannot download AUPT scripts for the patch.\"");
		ss.add("exit 1");
		ss.add("fi");	
		
		// Change permissions and set patch name and appdir
		ss.add("/bin/chmod 777 /tmp/postinst");
		// sed fills in the empty PATCH_NAME= and APP_DIR= assignments. $IPKG_OFFLINE_ROOT sits
		// inside single quotes, so it reaches the script literally and expands only when the
		// script runs with the export below.
		ss.add("/bin/sed -e 's|PATCH_NAME=|PATCH_NAME=" + name + "|' \\");
		ss.add("-e 's|APP_DIR=|APP_DIR=$IPKG_OFFLINE_ROOT/usr/palm/applications/" + id + "|' /tmp/postinst > " + postinst_file);
		ss.add("/bin/rm -f /tmp/postinst");
		ss.add("/bin/chmod 777 " + postinst_file);

		// Execute the postinst script, exit with an error in case of failure
		ss.add("/bin/sh -c 'export IPKG_OFFLINE_ROOT=/media/cryptofs/apps ; "+postinst_file+"'");
		// Exiting here stops the script before the status, control and list lines that
		// addIpkgEntry queues after this.
		ss.add("if [ $? -ne 0 ]");
		ss.add("then");
		ss.add("exit 1");
		ss.add("fi");	// if [ $? -ne 0 ]		
	}
	
	private void addIpkgEntry() {
		updateIpkgStatus();
		createIpkgControl();
		createIpkgList();
	}
	
	private void updateIpkgStatus() {
		File file = new File(filepath);
		// Size in whole KiB, rounded down; a 3500-byte patch gives 3.
		int size = (int)(file.length() / 1024);
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		// Seconds since the epoch, cut to at most 10 digits.
		if (time.length()>10)
			time = time.substring(0,10);
		// Each "\\n" is a literal backslash-n that echo -e turns into a newline. The trailing
		// blank line separates this stanza from the next one in the status file.
		String status = "Package: " + id + "\\n" +
						"Version: " + meta.getVersion(version) +"\\n" +
						"Depends: org.webosinternals.patch, org.webosinternals.lsdiff\\n" +
						"Status: install user installed\\n" +
						"Architecture: all\\n" +
						"Description: " + meta.getName(name) + "\\n" +
						"Maintainer: " + meta.getAuthor() + "\\n" +
						"Section: WebOS Quick Install\\n" +
						"Size: " + size + "\\n" +
						"Installed-Size: " + size + "\\n" +
						"Installed-Time: " + time + "\\n\\n";	

		// Create file (if it doesn't yet exist), then append the status
		ss.add("touch /media/cryptofs/apps/usr/lib/ipkg/status");
		// Appends with ">>" so existing package stanzas in the status file are kept.
		ss.add("echo -e " + quote(status) + " >> /media/cryptofs/apps/usr/lib/ipkg/status");
	}
	
	private void createIpkgControl() {	
		// The JSON text becomes the control file's Source field; a failing put is ignored and
		// leaves the object with fewer keys.
		JSONObject obj = new JSONObject();
		try{
			obj.put("Feed", "N/A");
			obj.put("Type", "Patch");
			obj.put("Category", "WebOS Quick Install");
			obj.put("LastUpdated", ""+ System.currentTimeMillis() / 1000);
			obj.put("Title", meta.getName(name));
			obj.put("FullDescription", meta.getDescription());
		}catch(Exception e){}
	
		String source = obj.toString();
		String control = "Package: " + id + "\\n" +
	    				 "Version: " + meta.getVersion(version) + "\\n" +
	    				 "Architecture: all\\n" +
	    				 "Maintainer: " + meta.getAuthor() + "\\n" +
	    				 "Description: " + meta.getName(name) + "\\n" +
	    				 "Section: WebOS Quick Install\\n" +
	    				 "Priority: optional\\n" +
	    				 "Depends: org.webosinternals.patch, org.webosinternals.lsdiff\\n" +
	    				 "Source: " + source + "\\n";

		// Overwrites any earlier control file for this id with ">".
		ss.add("echo -e " + quote(control) + " > /media/cryptofs/apps/usr/lib/ipkg/info/" + id + ".control");
	}
	
	private void createIpkgList() {	
		// The paths are relative to the /media/cryptofs/apps offline root and name both files that
		// the install queues.
		String list = "/usr/palm/applications/" + id + "/" + name + "\\n" +
					  "/usr/palm/applications/" + id + "/package_list\\n";

		ss.add("echo -e \"" + list + "\" > /media/cryptofs/apps/usr/lib/ipkg/info/" + id + ".list");
	}
	
	/**
	 * The prerm script is only installed here, not run; Package.uninstall runs it before removing
	 * the package.
	 */
	private void addPrerm() {	
		String prerm_file = "/media/cryptofs/apps/usr/lib/ipkg/info/" + id + ".prerm";

		// Download the prerm script
		ss.add("/usr/bin/curl --connect-timeout 5 -s -L -o /tmp/prerm " + PRERM_URL);
		ss.add("if [ $? -ne 0 ]");
		ss.add("then");
		ss.add("echo \"Unable to connect to WebOS-Internals' servers.\"");
		ss.add("echo \"Cannot download AUPT scripts for the patch.\"");
		ss.add("exit 1");
		ss.add("fi");
		
		// Was the prerm script downloaded?
		ss.add("if [ ! -f /tmp/prerm ]");
		ss.add("then");
		ss.add("echo \"Unable to connect to WebOS-Internals' servers.\"");
		ss.add("echo \"Cannot download AUPT scripts for the patch.\"");
		ss.add("exit 1");
		ss.add("fi");	
		
		// Change permissions and set patch name and appdir
		ss.add("/bin/chmod 777 /tmp/prerm");
		ss.add("/bin/sed -e 's|PATCH_NAME=|PATCH_NAME=" + name + "|' \\");
		ss.add("-e 's|APP_DIR=|APP_DIR=$IPKG_OFFLINE_ROOT/usr/palm/applications/" + id + "|' /tmp/prerm > " + prerm_file);
		ss.add("/bin/rm -f /tmp/prerm");
		ss.add("/bin/chmod 777 " + prerm_file);
	}
	
	/**
	 * Deletes the files first and the directory last, because File.delete removes a directory only
	 * when it is empty.
	 */
	private void cleanup() {
		File f = new File(patchPath);
		if (f.exists())
			f.delete();
		f = new File("/media/cryptofs/apps/usr/palm/applications/"+id+"/" + "package_list");
		if (f.exists())
			f.delete();
		f = new File("/media/cryptofs/apps/usr/palm/applications/"+id+"/");
		if (f.exists())
			f.delete();
		f = new File("/media/cryptofs/apps/usr/lib/ipkg/info/"+id+".postinst");
		if (f.exists())
			f.delete();
		f = new File("/media/cryptofs/apps/usr/lib/ipkg/info/"+id+".prerm");
		if (f.exists())
			f.delete();
	}
	
	/**
	 * A successful reply carries the script output and the path of the patch file; a failure is
	 * sent with returnCode and the message.
	 */
	public void run() {
		try {
			if (doCmd()) {
				JSONObject reply = new JSONObject();
				reply.put("output", response);
				reply.put("filepath", filepath);
				msg.respond(reply.toString());
			} else {
				msg.respondError(String.valueOf(returnCode), response);
			}
		} catch (Exception e) {
			try {
				msg.respondError("-1", e.getMessage());
			} catch (Exception e2) {}
		}
	}
}

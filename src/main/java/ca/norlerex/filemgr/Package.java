package ca.norlerex.filemgr;

import com.palm.luna.service.ServiceMessage;

import java.io.File;

public class Package {
	private ServiceMessage msg;
	private String output = null;
	
	public Package(ServiceMessage m) {
		msg = m;
	}
	
	public String getOutput() {
		return output;
	}
	
	private static String quote(String s) {
		// Wraps s in single quotes so the shell takes it literally. Each embedded ' becomes '\''
		// (close, escaped quote, reopen), so it's becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	public static boolean isInstalled(String packageId) {
		// Installed means only that the .control file exists under the apps root.
		File control = new File("/media/cryptofs/apps/usr/lib/ipkg/info/" + packageId + ".control");
		return control.exists();
	}
	
	public void install(String pkgPath, String pkgId) {	
		ShellScript cmds = new ShellScript(msg);
		
		// If the IPKG architecture config exists, overwrite it with the system one
		cmds.add("if [ -f /media/cryptofs/apps/etc/ipkg/arch.conf ]");
		cmds.add("then");
		cmds.add("/bin/mkdir -m 777 -p /media/cryptofs/apps/etc/ipkg");
		cmds.add("/bin/cp -f /etc/ipkg/arch.conf /media/cryptofs/apps/etc/ipkg/arch.conf");
		cmds.add("fi");
		
		// Install the package
		cmds.add("/usr/bin/ipkg -o /media/cryptofs/apps -force-depends -force-reinstall install " + quote(pkgPath));
		
		// Exit with success?
		cmds.add("if [ $? -eq 0 ]");
		cmds.add("then");
		
		// Is there a prerm script?
		cmds.add("if [ -f " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + pkgId + ".prerm") + " ]");
		cmds.add("then");
		
		// Create the .scripts/<appID> directory
		cmds.add("/bin/mkdir -m 777 -p " + quote("/media/cryptofs/apps/.scripts/" + pkgId));
		
		// Copy over the prerm script
		cmds.add("/bin/cp -f " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + pkgId + ".prerm") + " " + quote("/media/cryptofs/apps/.scripts/" + pkgId + "/pmPreRemove.script"));
		
		cmds.add("fi");

		// Is there a postinst script?
		cmds.add("if [ -f " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + pkgId + ".postinst") + " ]");
		cmds.add("then");
		
		// Execute the postinst script, exit with an error in case of failure
		cmds.add("/bin/sh -c " + quote("export IPKG_OFFLINE_ROOT=/media/cryptofs/apps ; " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + pkgId + ".postinst")));
		cmds.add("if [ $? -ne 0 ]");
		cmds.add("then");
		
		// Remove the package if the postinst script fails
		cmds.add("/usr/bin/ipkg -o /media/cryptofs/apps -force-depends remove " + quote(pkgId));
		
		// Remove .scripts/<appID> entries
		cmds.add("/bin/rm -rf " + quote("/media/cryptofs/apps/.scripts/" + pkgId));
		cmds.add("exit 1");
		cmds.add("fi");	// if [ $? -ne 0 ]
		cmds.add("fi"); // if [ -f .../usr/lib/ipkg/info/<pkgId>.postinst ]
		
		// Have the application manager rescan the apps
		cmds.add("/usr/bin/luna-send palm://com.palm.applicationManager/rescan {}");
	
		// This else pairs with the install check, so a failed install skips every later step and
		// exits 1.
		cmds.add("else");	// if [ $? -eq 0 ]
		cmds.add("exit 1");
		cmds.add("fi");	// if [ $? -eq 0 ]

		// Start executing commands
		cmds.start();	
	}
	
	public void uninstall(String packageId) {	
		ShellScript cmds = new ShellScript(msg);
		
		// If the IPKG architecture config exists, overwrite it with the system one
		cmds.add("if [ -f /media/cryptofs/apps/etc/ipkg/arch.conf ]");
		cmds.add("then");
		cmds.add("/bin/mkdir -m 777 -p /media/cryptofs/apps/etc/ipkg");
		cmds.add("/bin/cp -f /etc/ipkg/arch.conf /media/cryptofs/apps/etc/ipkg/arch.conf");
		cmds.add("fi");

		// Is there a prerm script?
		cmds.add("if [ -f " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + packageId + ".prerm") + " ]");
		cmds.add("then");
		
		// Execute the prerm script, exit with an error in case of failure
		cmds.add("/bin/sh -c " + quote("export IPKG_OFFLINE_ROOT=/media/cryptofs/apps ; " + quote("/media/cryptofs/apps/usr/lib/ipkg/info/" + packageId + ".prerm")));
		// With a prerm present, the package is removed only when the prerm exits 0. Otherwise the
		// script exits 1 and the package stays installed.
		cmds.add("if [ $? -eq 0 ]");
		cmds.add("then");	

		// Remove the package
		cmds.add("/usr/bin/ipkg -o /media/cryptofs/apps -force-depends remove " + quote(packageId));
		cmds.add("if [ $? -ne 0 ]");
		cmds.add("then");	
		cmds.add("exit 1");
		cmds.add("else");	

		// Remove the entire directory
		cmds.add("if [ -d " + quote("/media/cryptofs/apps/usr/palm/applications/" + packageId) + " ]");
		cmds.add("then");	
		cmds.add("/bin/rm -rf " + quote("/media/cryptofs/apps/usr/palm/applications/" + packageId));
		cmds.add("fi");	
		cmds.add("fi");	
		
		// Have the application manager rescan the apps
		cmds.add("/usr/bin/luna-send palm://com.palm.applicationManager/rescan {}");
		
		cmds.add("else");	
		cmds.add("exit 1");
		cmds.add("fi");	// if [ $? -eq 0 ]

		// Without a prerm, the same remove, cleanup and rescan steps run unconditionally.
		cmds.add("else");	// if [ -f .../usr/lib/ipkg/info/<packageId>.prerm ]
		
		// Remove the package
		cmds.add("/usr/bin/ipkg -o /media/cryptofs/apps -force-depends remove " + quote(packageId));
		cmds.add("if [ $? -ne 0 ]");
		cmds.add("then");	
		cmds.add("exit 1");
		cmds.add("else");	

		// Remove the entire directory
		cmds.add("if [ -d " + quote("/media/cryptofs/apps/usr/palm/applications/" + packageId) + " ]");
		cmds.add("then");	
		cmds.add("/bin/rm -rf " + quote("/media/cryptofs/apps/usr/palm/applications/" + packageId));
		cmds.add("fi");	
		cmds.add("fi");	
		
		// Have the application manager rescan the apps
		cmds.add("/usr/bin/luna-send palm://com.palm.applicationManager/rescan {}");
		
		cmds.add("fi");	// if [ -f .../usr/lib/ipkg/info/<packageId>.prerm ]

		// Start executing commands
		cmds.start();	
	}

	/**
	 * Prints the control fields, then a "Has Postinst" and a "Has Prerm" line. If ar cannot
	 * extract control.tar.gz, the temp directory is removed and the script exits 1.
	 */
	public void getInfo(String pkgPath) {		
		ShellScript cmds = new ShellScript(msg);
	
		// Create a temporary directory
		cmds.add("/bin/mkdir -p /var/.temp");
		
		// Change directory to the temp directory
		cmds.add("cd /var/.temp");
		
		// Extract control file
		cmds.add("/usr/bin/ar -x " + quote(pkgPath) + " control.tar.gz");
		cmds.add("if [ $? -ne 0 ]");
		cmds.add("then");
	  	cmds.add("/bin/rm -fr /var/.temp");
		cmds.add("exit 1");
		cmds.add("fi");
		
		// Unpack control file
		cmds.add("/bin/tar xfz control.tar.gz");
		
		// Print out the control file
		cmds.add("/bin/cat /var/.temp/control");
		
		// Has postinst entry?
		cmds.add("if [ -f /var/.temp/postinst ]");
		cmds.add("then");
		cmds.add("echo \"Has Postinst: Yes\"");
		cmds.add("else");
		cmds.add("echo \"Has Postinst: No\"");
		cmds.add("fi");
		
		// Has prerm entry?
		cmds.add("if [ -f /var/.temp/prerm ]");
		cmds.add("then");
		cmds.add("echo \"Has Prerm: Yes\"");
		cmds.add("else");
		cmds.add("echo \"Has Prerm: No\"");
		cmds.add("fi");
		
		// Delete temp directory
		cmds.add("/bin/rm -fr /var/.temp");	
		
		// Start executing commands
		cmds.start();	

	}
	
}

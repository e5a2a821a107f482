/*
 * Prints or returns a MAC address by running the platform's network listing command and scanning
 * its text output line by line. getMacAddress picks the Windows or Unix parser from the os.name
 * property. Each parser reads the command's whole output before waiting for the process, keeps the
 * last matching line, and returns null when no line matches.
 */
package com.torvaza.dsm.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads the host's MAC address from the output of ipconfig (Windows)
 * or ifconfig (other systems).
 **/

public class AspectHost {
	
public static void main(String[] args) throws IOException {
	AspectHost ah = new AspectHost();
	System.out.println(ah.getMacAddress());
}
	
public String getMacAddress() {
	String os = System.getProperty("os.name");
	// Kept only when a parser throws IOException; a parser that finds nothing replaces it with
	// null.
	String macAddress = "a6fd0b08-81fd-491c-81aa-51d813770e2a";
	
	try {
		// Any os.name containing "Win" or "win" takes the ipconfig path; every other system runs
		// /sbin/ifconfig.
		if ((os.indexOf("Win") >= 0) || (os.indexOf("win") >= 0)) {
			macAddress = Win32Mac();
		}
		else {
			macAddress = UnixMac();
		}
	} catch ( IOException ex ) {
		ex.printStackTrace();
	}
	
	return macAddress;
	}

private String Win32Mac() throws IOException {
	String macAddress = null;
	
	Process p = Runtime.getRuntime().exec("ipconfig /all");
	InputStream is = p.getInputStream();
	
	BufferedReader bufferedreader =
	          new BufferedReader(new InputStreamReader(is));
	String line = "";
	while ((line = bufferedreader.readLine()) != null) {
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() > 1) {
			String tok = st.nextToken();
	        // A line matches only when it starts with "Physical" and has at least 11 further
	        // tokens. The 11th of those tokens is taken as the address, and a later match
	        // overwrites an earlier one.
	        if (tok.equals("Physical") && st.countTokens() >= 11) {
	          for (int i = 0; i < 11; i++){
	            tok = st.nextToken();
	          }
	          macAddress = tok;
		} // end if
		} // end if
		} // end while
		
	// Output is drained before waitFor, so the child cannot block on a full pipe. An interrupt is
	// only reported, and the parsed value is still returned.
	try {
		p.waitFor();
	} catch (InterruptedException e) {
		System.err.println("process was interrupted");
	  } //end try/ catch

	  bufferedreader.close();
	return macAddress;
	}

private String UnixMac() throws IOException {
	String macAddress = null;
	
	Process p = Runtime.getRuntime().exec("/sbin/ifconfig");
	InputStream is = p.getInputStream();
	
	BufferedReader bufferedreader =
	          new BufferedReader(new InputStreamReader(is));
	String line = "";
	while ((line = bufferedreader.readLine()) != null) {
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() > 1) {
			String tok = st.nextToken();
	        // The token after "ether" is the address; the countTokens > 1 check above guarantees
	        // that this token exists.
	        if (tok.equals("ether")) {
	          macAddress = st.nextToken();
		} // end if
		} // end if
		} // end while
		
	try {
		p.waitFor();
	} catch (InterruptedException e) {
		System.err.println("process was interrupted");
	  } //end try/ catch

	  bufferedreader.close();
	return macAddress;
	}
}

/*
 * Finds the directory of the running jar, loads config/config.properties from it to set the Tools
 * log level, and reads command blocks from OneOps.properties or another file there. init must run
 * first, since it fills JARPATH and properties for every later call. A block starts at a line
 * whose whitespace-free text begins with the requested order and continues with option lines.
 * readCommand returns one block as a map, while the help order makes readCommands print them all.
 */
package com.wm.devops.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {

	private static final String ONEOPSPROPERTY = "/config/OneOps.properties";
	private static final String CONFIGPROPERTY = "/config/config.properties";

	private static final String HTTPMETHOD = "httpmethod";
	private static final String OUTPUT = "output";
	private static final String JSONNAME = "jsonformat";
	private static final String DEBUG = "debug_level";
	private static final String HELP = "help";
	private static final String URI = "uri";
	private static final String HELP_COMMAND = "command=";
	private static final String CLASSPATH = "java.class.path";

	/**
	 * Directory prefix ending in '/'. It is null only until init runs, so init does its work once.
	 */
	private static String JARPATH = null;
	private static Properties properties;

	public static void init() {

		if (JARPATH != null)
			return;

		// get path, decoded as a URI so that "%20" in the location becomes a space again
		String jarPath = java.net.URI.create(Config.class.getProtectionDomain().getCodeSource()
				.getLocation().toString()).getPath();
		// A location that is not an absolute path falls back to the java.class.path property.
		if (!jarPath.startsWith("/")) {
			jarPath = System.getProperty(CLASSPATH);
		}
		// '/opt/tool/app.jar' gives '/opt/tool/'. A path without '/' gives '' because lastIndexOf
		// returns -1.
		JARPATH = (jarPath == null) ? "" : jarPath.substring(0,
				jarPath.lastIndexOf("/") + 1);

		// load config.properties
		loadProperties(JARPATH + CONFIGPROPERTY);

		// init debug
		String debug = null;
		// A missing debug_level keeps the default level; a non-numeric one is reported and
		// ignored.
		try {
			debug = getConfig(DEBUG);
			if (debug != null)
				Tools.setDebug(Integer.parseInt(debug));
		} catch (Exception e) {
			Tools.error("Error parsing number " + debug);
		}
	}

	/**
	 * properties is replaced only after the file opens. A missing file is reported, not thrown,
	 * and leaves properties as it was, which is null on a first failure.
	 */
	private static void loadProperties(String path) {
		Tools.debug(path);
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			properties = new Properties();
			properties.load(in);
		} catch (FileNotFoundException e) {
			Tools.error(path);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getConfig(String key) {

		return properties.getProperty(key);
	}

	/**
	 * Resolves config against JARPATH. Returns the order's option map, or null for the help order
	 * or an unreadable file, since read errors are printed rather than thrown.
	 */
	public static Map<String, String> get(String config, String order)
			throws IOException {

		return getBase(config, order);
	}

	public static Map<String, String> get(String order) throws IOException {

		return getBase(ONEOPSPROPERTY, order);
	}

	private static Map<String, String> getBase(String config, String order) {

		Map<String, String> map = null;

		InputStream inputStream = null;
		BufferedReader br = null;
		try {
			inputStream = new FileInputStream(JARPATH + config);
			br = new BufferedReader(new InputStreamReader(inputStream));

			if (HELP.equalsIgnoreCase(order)) {
				readCommands(br, HELP_COMMAND);
			} else {
				map = readCommand(br, order);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Once the order line matches, each following option line fills its field the first time its
	 * key prefix appears, and the first other line ends the scan. So a blank line, a repeated key
	 * or an indented '#' comment closes the block, and only the first matching block is read.
	 */
	private static Map<String, String> readCommand(BufferedReader br,
			String order) throws IOException {

		boolean match = false;

		String line;

		Map<String, String> map = new HashMap<String, String>();

		String command = null;
		String uri = null;
		String httpMethod = null;
		String help = null;
		String jsonName = null;
		String output = null;

		while ((line = br.readLine()) != null) {
			if (line.startsWith("#"))
				continue;

			if (match) {
				if (uri == null && line.trim().startsWith(URI)) {
					// Takes the text after the first '=', trimmed: 'uri = /a=b' gives '/a=b'.
					uri = line.substring(line.indexOf("=") + 1).trim();
				} else if (jsonName == null
						&& line.trim().startsWith(JSONNAME)) {
					jsonName = line.substring(line.indexOf("=") + 1).trim();
				} else if (output == null && line.trim().startsWith(OUTPUT)) {
					output = line.substring(line.indexOf("=") + 1).trim();
				} else if (httpMethod == null
						&& line.trim().startsWith(HTTPMETHOD)) {
					httpMethod = line.substring(line.indexOf("=") + 1).trim();
				} else if (help == null && line.trim().startsWith(HELP)) {
					help = line.substring(line.indexOf("=") + 1).trim();
				} else { // All other option did not match
					break;
				}
			}

			// Tested after the option checks, as a prefix of the whitespace-stripped line:
			// 'command = deploy' becomes 'command=deploy'.
			if (replaceBlank(line).startsWith(order)) {
				command = line.substring(line.indexOf("=") + 1).trim();
				match = true;
			}
		}

		// Options absent from the block map to null. With no match the map is empty rather than
		// null.
		if (command != null) {
			map.put("command", command);
			map.put(URI, uri);
			map.put(HTTPMETHOD, httpMethod);
			map.put(OUTPUT, output);
			map.put(JSONNAME, jsonName);
			map.put(HELP, help);
			Tools.debug(command + ";" + uri + ";" + httpMethod
					+ ";" + jsonName + ";" + help);
		}
		br.close();
		return map;
	}

	/**
	 * 去掉空格、回车换行、制表符
	 * 
	 * @param str
	 * @return
	 */
	private static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// \s already covers tabs, so every whitespace character goes: ' a b ' with a tab
			// between a and b gives 'ab'. Null input gives ''.
			Pattern pattern = Pattern.compile("\\s*|\t");
			Matcher m = pattern.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * On a non-option line this prints the current command and help, clears every field and keeps
	 * reading. The order test then runs on that same line, so a block directly after another still
	 * starts.
	 */
	private static void readCommands(BufferedReader br, String order)
			throws IOException {

		boolean match = false;

		String line;
		String command = null;
		String uri = null;
		String httpMethod = null;
		String help = null;
		String jsonName = null;
		String output = null;

		while ((line = br.readLine()) != null) {
			if (line.startsWith("#"))
				continue;

			if (match) {
				if (uri == null && line.trim().startsWith(URI)) {
					uri = line.substring(line.indexOf("=") + 1).trim();
				} else if (jsonName == null
						&& line.trim().startsWith(JSONNAME)) {
					jsonName = line.substring(line.indexOf("=") + 1).trim();
				} else if (output == null && line.trim().startsWith(OUTPUT)) {
					output = line.substring(line.indexOf("=") + 1).trim();
				} else if (httpMethod == null
						&& line.trim().startsWith(HTTPMETHOD)) {
					httpMethod = line.substring(line.indexOf("=") + 1).trim();
				} else if (help == null && line.trim().startsWith(HELP)) {
					help = line.substring(line.indexOf("=") + 1).trim();
				} else {
					Tools.info(command + "\t" + help);
					command = null;
					uri = null;
					httpMethod = null;
					help = null;
					jsonName = null;
					output = null;
					match = false;
				}
			}

			if (replaceBlank(line).startsWith(order)) {
				command = line.substring(line.indexOf("=") + 1).trim();
				match = true;
			}
		}

		// A block still open at end of file reaches only this debug output.
		if (command != null) {
			Tools.debug(command + ";" + uri + ";" + httpMethod
					+ ";" + jsonName + ";" + output + ";" + help);
		}
	}

}

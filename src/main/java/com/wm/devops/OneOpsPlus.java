/*
 * Command-line entry point that turns a named command and its arguments into one REST call. The
 * static block loads the config, builds the Authorization value and creates one shared client,
 * which every HTTP handler reaches through the static getters. main looks up the command's
 * settings, fills the uri's placeholders and builds a JSON body from the arguments, then picks a
 * handler by the configured HTTP method and calls its handle and then its output.
 */
package com.wm.devops;

import com.sun.jersey.api.client.Client;
import com.wm.devops.tools.Config;
import com.wm.devops.tools.HandlerFactory;
import com.wm.devops.tools.IHandler;
import com.wm.devops.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class OneOpsPlus {

	private static final String PREFIX = "Basic ";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String CONTENT_TYPE = "application/json;charset=UTF-8";
	private static final String AUTH = "Authorization";
	private static final String APPKEY;
	private static final Client client;

	private static final String URL = "base_url";
	private static final String APIKEY = "api_key";
	private static final String BASEURL;

	static {
		Config.init();
		BASEURL = Config.getConfig(URL);
		Tools.debug("Get base url from config.properties " + BASEURL);

		String appKey = Config.getConfig(APIKEY);
		Tools.debug("Get app key from config.properties");

		// The value is "Basic " followed by the encoded configured key; each HTTP handler sends it
		// under the Authorization header.
		APPKEY = PREFIX + Tools.encode(appKey.getBytes());

		client = Client.create();

	}

	public static String doEncode(String apiKey) {
		return Tools.encode(apiKey.getBytes());
	}

	public static String getPrefix() {
		return PREFIX;
	}

	public static String getContentTypeHeader() {
		return CONTENT_TYPE_HEADER;
	}

	public static String getContentType() {
		return CONTENT_TYPE;
	}

	public static String getAuth() {
		return AUTH;
	}

	public static String getAppkey() {
		return APPKEY;
	}

	public static Client getClient() {
		return client;
	}

	/**
	 * Returns the config key name, not the configured URL, which comes from getBaseurl; getApikey
	 * likewise returns only a key name.
	 */
	public static String getUrl() {
		return URL;
	}

	public static String getApikey() {
		return APIKEY;
	}

	public static String getBaseurl() {
		return BASEURL;
	}

	/**
	 * Collects tokens of the form <:NAME>, brackets included, in order of appearance:
	 * "/<:ORG>/envs/<:ENV>" gives ["<:ORG>", "<:ENV>"]. A '<' not followed by ':' is skipped
	 * together with the character after it.
	 */
	private static List<String> getVariables(String command) {
		List<String> variables = new ArrayList<String>();
		boolean match = false;
		String tmp = "";
		for (int i = 0; i < command.length(); i++) {
			if (match) {
				if (command.charAt(i) != '>') {
					tmp = tmp + command.charAt(i);
				} else {
					tmp = tmp + ">";
					variables.add(tmp);
					Tools.debug("Found a variable=" + tmp);
					tmp = "";
					match = false;
				}
			} else {
				if (command.charAt(i) == '<') {
					i++;
					if (command.charAt(i) == ':') {
						tmp = tmp + "<:";
						match = true;
					}
				}
			}
		}
		return variables;
	}
	
	/**
	 * Turns one key=value argument into a JSON pair with a trailing comma: "name=web" gives
	 * "name":"web",. A bracketed value becomes a nested object of string pairs, so
	 * "attrs=[a=1,b=2]" gives "attrs":{"a":"1","b":"2"},. An argument with no '=', or starting
	 * with '=', adds nothing.
	 */
	private static String parseArgs(String arg) {
		Tools.debug("---Parsing " + arg);
		String json = "";
		int index;
		if ((index = arg.indexOf('=')) > 0) {
			String first[] = new String[2];
			first[0] = arg.substring(0, index);
			first[1] = arg.substring(index + 1, arg.length());
			Tools.debug("Split----" + first[0] + "---" + first[1]);
			if (first[1].trim().startsWith("[")) {
				json = json + "\"" + first[0] + "\":{";
				first[1] = first[1].substring(1, first[1].length() - 1);
				Tools.debug("New Arg=" + first[1]);
				String second[] = first[1].split(",");
				for (int i = 0; i < second.length; i++) {
					String third[] = second[i].split("=");
					json = json + "\"" + third[0] + "\":\"" + third[1] + "\",";
				}
				// The last inner pair's comma moves outside the object, as a plain pair ends.
				json = json.substring(0, json.length() - 1) + "},";
			} else {
				json = json + "\"" + first[0] + "\":\"" + first[1] + "\",";
			}
		}
		
		return json;
	}

	public static void main(String[] args) {
		// The first argument is the command name and becomes the lookup key "command=<name>"; no
		// argument, or "help", looks up "help" instead.
		if (args.length >= 1 && !"help".equalsIgnoreCase(args[0])) {
			args[0] = "command=" + args[0];
		} else {
			args = new String[1];
			args[0] = "help";
		}

		try {
			Map<String, String> map = Config.get(args[0]);
			if (map != null) {

				String command = map.get("command");
				String uri = map.get("uri");
				String output = map.get("output");
				String httpMethod = map.get("httpmethod");
				String jsonformat = map.get("jsonformat");
				if (command == null) {
					Tools.error("No command found, quit now!");
					System.exit(1);
				}
				List<String> list = getVariables(command);
				String json = "{"; 
				
				// Each argument after the command adds a body pair, and the i-th one also replaces
				// the i-th placeholder found in the command template in uri and jsonformat. The
				// match is by position, not by name, and uses the whole argument text. For
				// example, command "/<:ORG>/x" with argument "acme" puts "acme" in place of
				// <:ORG>, while parseArgs adds nothing because there is no '='.
				for (int i = 0; i < args.length-1; i++) {
					json += parseArgs(args[i+1]);
					if(list.size()>i) { //替换uri中的变量
						String tmp=list.get(i);
						uri=uri.replace(tmp, args[i+1]);
						if(jsonformat!=null) jsonformat=jsonformat.replace(tmp, args[i+1]);
					}
				}				
				

				Tools.debug("json1----" + json);
				// Drops the trailing comma of the last pair before the object is closed; with no pair
				// there is none, and the opening brace stays.
				if (json.endsWith(",")) {
					json = json.trim().substring(0, json.length() - 1);
				}
				Tools.debug("json2----" + json);
				json += "}";
				
				// A non-blank jsonformat wraps the body under that key: "cms_ci" with
				// {"name":"web"} gives {"cms_ci":{"name":"web"}}.
				if(jsonformat!=null && !"".equals(jsonformat.trim())) {
					json="{\""+jsonformat+"\":"+json+"}";
				}

				Tools.debug(uri + "=uri;jsonformat=" + jsonformat + ";httpMethod=" + httpMethod);

				// Comma-separated field names, with blanks dropped; with no output setting,
				// formats stays null and the handlers print the whole response.
				List<String> formats = null;
				if (output != null) {
					formats = new ArrayList<String>();
					String temp[] = output.split(",");
					for (int i = 0; i < temp.length; i++) {
						if (temp[i] != null && !"".equals(temp[i].trim())) {
							formats.add(temp[i]);
						}
					}
				}

				Tools.debug("New URI=" + uri);
				Tools.debug("Send json2 ------" + json);
				// The handler is chosen from the configured httpmethod; the text that handle
				// returns goes to output together with the formats.
				IHandler handler = HandlerFactory.getHandler(httpMethod);
				String response = handler.handle(uri, json, args);
				handler.output(response, formats);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

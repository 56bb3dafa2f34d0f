/*
 * Parses JSON text into an array, wrapping a lone object in brackets, and prints each element line
 * by line through Tools.info. getStringFromJson uses the fixed layout of JsonParser.asPretty.
 * getFullFromJsonBase prints every key or only chosen fields, with nested objects indented by
 * loopJSONObject.
 */
package com.wm.devops.tools;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Json} convert json string to {simple key=value} in the text
 * framework
 */
public class Json {

	/**
	 * Platform line separator placed between loopJSONObject entries.
	 */
	private static String NEWLINE = System.getProperty("line.separator");

	public static void getStringFromJson(String json) throws JSONException {

		JSONArray resultArray = getJSONArray(json);

		for (int i = 0; i < resultArray.length(); i++) {
			// print format
			JSONObject jsonObject = resultArray.optJSONObject(i);
			printList(JsonParser.asPretty(jsonObject));
		}
	}

	private static void printList(List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			Tools.info(list.get(i));
		}
	}

	/**
	 * Null text gives null. Text that is not an array is retried inside brackets, so {"a":1}
	 * becomes [{"a":1}]. If that also fails, the JSONException propagates.
	 */
	private static JSONArray getJSONArray(String json) throws JSONException {
		if (json == null)
			return null;

		Tools.debug(json);
		JSONArray resultArray = null;
		try {
			resultArray = new JSONArray(json);
		} catch (JSONException e) {
			// convert to array
			Tools.debug("Get error json format! Try to fix it now..."
					+ e.getMessage());
			json = "[" + json + "]";
			resultArray = new JSONArray(json);
			Tools.debug("Fixed!");
		}
		return resultArray;
	}

	public static void getFullFromJson(String json) throws JSONException {

		getFullFromJsonBase(json, null);
	}

	/**
	 * Null or empty fields means every key of each object, in keys() order. Otherwise only the
	 * listed fields are printed, in list order, and a field missing from an object makes getString
	 * throw JSONException. Long values are read as epoch milliseconds and printed through
	 * JsonParser.toDate.
	 */
	public static void getFullFromJsonBase(String json, List<String> fields)
			throws JSONException {

		Tools.debug(json);
		JSONArray resultArray = getJSONArray(json);

		Tools.debug("[JSONArray]" + resultArray.length());

		boolean loop = true;

		if (fields == null || fields.size() < 1)
			loop = false;

		// handle each element
		for (int i = 0; i < resultArray.length(); i++) {
			JSONObject jsonObject = resultArray.optJSONObject(i);

			// iterator
			Iterator<String> it;
			if (loop) {
				it = fields.iterator();
			} else {
				it = jsonObject.keys();
			}

			Tools.debug("[JSONObject]" + it.hasNext());
			Tools.info("------ ");

			while (it.hasNext()) {
				String key = it.next();
				Tools.debug("key:" + key);
				Object obj = jsonObject.opt(key);
				if (obj instanceof JSONObject) {
					// just print key:value
					Tools.info(key + ":");
					Tools.info(loopJSONObject(jsonObject.getJSONObject(key),
							JsonParser.PREFIX + "  "));
				} else if (obj instanceof Long) {
					String value = jsonObject.getString(key);
					Tools.info(key + ":" + JsonParser.toDate(value));
				} else {
					String value = jsonObject.getString(key);
					Tools.info(key + ":" + value);
				}
			}

		}
	}

	/**
	 * Joins 'prefix key:value' entries with NEWLINE and no trailing separator, so an empty object
	 * gives ''. E.g. {"a":"1"} with prefix '  ' gives '  a:1'.
	 */
	public static String loopJSONObject(JSONObject jsonObject, String prefix)
			throws JSONException {
		Iterator<String> it = jsonObject.keys();
		String result = "";
		while (it.hasNext()) {
			String key = it.next();
			result += prefix + key + ":" + jsonObject.getString(key);
			if (it.hasNext()) {
				result += NEWLINE;
			}
		}
		return result;
	}

}

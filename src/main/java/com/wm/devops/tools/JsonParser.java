/*
 * Turns a JSON object with ciName, ciAttributes, nsPath and timestamp keys into indented text
 * lines, and formats epoch-millisecond strings as dates.
 */
package com.wm.devops.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static String PREFIX = "    ";

	/**
	 * Each line is added only when its key is present and not JSON null. The attributes entry is
	 * one string: a header ending in '\r\n' followed by loopJSONObject's lines.
	 */
	public static List<String> asPretty(JSONObject jsonObject)
			throws JSONException {

		List<String> result = new ArrayList<String>();

		if (!jsonObject.isNull("ciName"))
			result.add("- " + jsonObject.getString("ciName"));
		if (!jsonObject.isNull("ciAttributes"))
			result.add(PREFIX
					+ "attributes:\r\n"
					+ Json.loopJSONObject(jsonObject.getJSONObject("ciAttributes"),
							PREFIX + "  "));
		if (!jsonObject.isNull("ciName"))
			result.add(PREFIX + "name:" + jsonObject.getString("ciName"));
		if (!jsonObject.isNull("nsPath"))
			result.add(PREFIX + "nspath:" + jsonObject.getString("nsPath"));
		if (!jsonObject.isNull("createdBy"))
			result.add(PREFIX + "created_by:"
					+ jsonObject.getString("createdBy"));
		if (!jsonObject.isNull("created"))
			result.add(PREFIX + "created_at:"
					+ toDate(jsonObject.getString("created")));
		if (!jsonObject.isNull("updated"))
			result.add(PREFIX + "updated_at:"
					+ toDate(jsonObject.getString("updated")));

		return result;
	}

	/**
	 * hh is the 12-hour clock with no AM/PM marker, so '0' in a UTC default zone gives '1970-01-01
	 * 12:00:00'. Non-numeric text throws NumberFormatException.
	 */
	public static String toDate(String time) {
		Date date = new Date(Long.parseLong(time));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		return sdf.format(date);
	}

}

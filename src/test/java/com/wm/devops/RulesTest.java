package com.wm.devops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.devops.tools.Config;
import com.wm.devops.tools.Json;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules every command rests on: finding its block, and printing the answer.
 */
public class RulesTest extends CapturedOutput {

	@BeforeClass
	public static void utc() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@Test
	public void configGetTakesTheFirstBlockStartingWithTheCommandAndEndsItThere() throws IOException {
		Config.init();
		Map<String, String> list = Config.get("command=list");
		assertEquals("list-orgs", list.get("command"));
		assertEquals("/account/organizations", list.get("uri"));
		assertEquals("get", list.get("httpmethod"));
		assertEquals("id,name", list.get("output"));
		// The next blocks set output and jsonformat; these blocks end before them.
		assertNull(Config.get("command=change-org").get("output"));
		assertNull(Config.get("command=list-assemblies").get("jsonformat"));
	}

	@Test
	public void fullFromJsonBasePrintsOnlyTheListedFieldsInOrder() throws JSONException {
		Json.getFullFromJsonBase("{\"id\":7,\"name\":\"dev\",\"comments\":\"x\",\"created\":1700000000000,"
				+ "\"ciAttributes\":{\"owner\":\"me\"}}", Arrays.asList("name", "created", "ciAttributes", "id"));
		assertEquals("------ \nname:dev\ncreated:2023-11-14 10:13:20\nciAttributes:\n      owner:me\nid:7\n",
				out.toString());
	}

	@Test
	public void stringFromJsonPrintsEachCiInPrettyForm() throws JSONException {
		Json.getStringFromJson("[{\"ciName\":\"shop\",\"ciAttributes\":{\"owner\":\"me\"},\"nsPath\":\"/o/a\","
				+ "\"createdBy\":\"bob\",\"created\":1700000000000,\"updated\":1700000060000}]");
		assertEquals("- shop\n    attributes:\r\n      owner:me\n    name:shop\n    nspath:/o/a\n    created_by:bob\n"
				+ "    created_at:2023-11-14 10:13:20\n    updated_at:2023-11-14 10:14:20\n", out.toString());
	}
}

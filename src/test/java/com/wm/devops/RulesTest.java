/*
 * Tests Config block lookup and the Json printers directly, without running a command. Config.init
 * runs before Config.get or getConfig; the Json methods print to System.out, which CapturedOutput
 * has redirected into out, so each test reads out afterward. Dates print in the default time zone,
 * so it is set to UTC once for the class.
 */
package com.wm.devops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.devops.tools.Config;
import com.wm.devops.tools.Json;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules every command rests on: finding its block, and printing the answer.
 */
public class RulesTest extends CapturedOutput {

	@BeforeClass
	public static void utc() {
		// With UTC the epoch milliseconds in the inputs give the same formatted time on any
		// machine, and 60000 ms more gives one minute later.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@Test
	public void configGetTakesTheFirstBlockStartingWithTheCommandAndEndsItThere() throws IOException {
		Config.init();
		// command=list is only a prefix; the first block starting with it, list-orgs, is the one
		// returned.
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
	public void configIsFoundInAFolderWhoseNameHasASpace() throws Exception {
		Path classes = Paths.get(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The copied classes and config live under a directory whose path contains a space.
		Path copy = Files.createTempDirectory("with space");
		for (String file : new String[] { "com/wm/devops/tools/Config.class", "com/wm/devops/tools/Tools.class",
				"config/config.properties" }) {
			Files.createDirectories(copy.resolve(file).getParent());
			Files.copy(classes.resolve(file), copy.resolve(file));
		}
		URL codec = Base64.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes the loader read Config from the copy instead of the test class path;
		// the codec jar's location is added so commons-codec classes stay reachable from it.
		Class<?> copied = new URLClassLoader(new URL[] { copy.toUri().toURL(), codec }, null).loadClass(Config.class.getName());
		copied.getMethod("init").invoke(null);
		// The test class path's Config is initialised again so both values come from a fresh init.
		Config.init();
		assertEquals(Config.getConfig("base_url"), copied.getMethod("getConfig", String.class).invoke(null, "base_url"));
	}

	@Test
	public void fullFromJsonBasePrintsOnlyTheListedFieldsInOrder() throws JSONException {
		Json.getFullFromJsonBase("{\"id\":7,\"name\":\"dev\",\"comments\":\"x\",\"created\":1700000000000,"
				+ "\"ciAttributes\":{\"owner\":\"me\"}}", Arrays.asList("name", "created", "ciAttributes", "id"));
		// Only the listed fields print, in list order, so comments is left out; the nested object
		// is indented six spaces under its key.
		assertEquals("------ \nname:dev\ncreated:2023-11-14 10:13:20\nciAttributes:\n      owner:me\nid:7\n",
				out.toString());
	}

	@Test
	public void stringFromJsonPrintsEachCiInPrettyForm() throws JSONException {
		Json.getStringFromJson("[{\"ciName\":\"shop\",\"ciAttributes\":{\"owner\":\"me\"},\"nsPath\":\"/o/a\","
				+ "\"createdBy\":\"bob\",\"created\":1700000000000,\"updated\":1700000060000}]");
		// The ciName heads the entry and repeats as name, and only the attributes line ends in
		// \r\n.
		assertEquals("- shop\n    attributes:\r\n      owner:me\n    name:shop\n    nspath:/o/a\n    created_by:bob\n"
				+ "    created_at:2023-11-14 10:13:20\n    updated_at:2023-11-14 10:14:20\n", out.toString());
	}
}

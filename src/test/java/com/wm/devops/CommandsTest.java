/*
 * Runs each command through CapturedOutput.run and checks either what it printed or the state left
 * in the in-memory StandInServer. The server is started once for the class on the port of
 * OneOpsPlus.getBaseurl(), and the organizations alpha and beta are posted before any test runs.
 * All tests share that one server, whose state lasts between tests that JUnit may run in any
 * order, so each test works on assembly names no other test uses. The post and get helpers call
 * the HTTP handlers directly to set up or inspect state without printing anything.
 */
package com.wm.devops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.devops.handlers.HttpGetHandler;
import com.wm.devops.handlers.HttpPostHandler;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each command run as a user runs it, against the stand-in API server of stubs/.
 */
public class CommandsTest extends CapturedOutput {

	/**
	 * Ids the server generates for the two organizations, read once in startServer and used to
	 * build expected output.
	 */
	private static String alpha;
	private static String beta;

	@BeforeClass
	public static void startServer() throws Exception {
		// The stand-in lives in the unnamed package, which named packages can only reach this way.
		Class.forName("StandInServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { String.valueOf(new URI(OneOpsPlus.getBaseurl()).getPort()) });
		// Posting alpha before beta matters: the server lists a collection in the order it was
		// added, so alpha is printed first.
		alpha = post("/account/organizations", "{\"name\":\"alpha\"}").getString("id");
		beta = post("/account/organizations", "{\"name\":\"beta\"}").getString("id");
	}

	private static JSONObject post(String path, String json) throws Exception {
		// The answer is parsed as a JSONObject so that callers can read fields such as the
		// generated id.
		return new JSONObject(new HttpPostHandler().handle(path, json, null));
	}

	private static String get(String path) {
		return new HttpGetHandler().handle(path, null, null);
	}

	@Test
	public void listOrgsPrintsEachOrganizationByIdAndName() {
		// An exact match holds only while no test posts another organization to
		// /account/organizations.
		assertEquals("------ \nid:" + alpha + "\nname:alpha\n------ \nid:" + beta + "\nname:beta\n", run("list-orgs"));
	}

	@Test
	public void changeOrgPutsTheNamedOrganizationsIdInTheProfile() throws Exception {
		run("change-org", "beta");
		// The profile is read back from the server rather than from printed output, so the test
		// checks the effect of the command and not its message.
		assertEquals(beta, new JSONObject(get("/account/profile")).getString("org_id"));
	}

	@Test
	public void createAssemblyIsListedWithItsCreatedDate() {
		String created = run("create-assembly", "alpha", "ciName=web", "comments=front");
		assertTrue(created.contains("ciName:web\n"));
		assertTrue(created.contains("comments:front\n"));
		// (?s) lets .* cross newlines; the created line must follow ciName directly and be a
		// formatted date and time, not the epoch milliseconds the server stores.
		assertTrue(run("list-assemblies", "alpha")
				.matches("(?s).*ciName:web\ncreated:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
	}

	@Test
	public void updateAssemblyChangesAField() {
		run("create-assembly", "alpha", "ciName=api", "comments=old");
		String updated = run("update-assembly", "alpha", "api", "comments=new");
		assertTrue(updated.contains("comments:new\n"));
		assertTrue(updated.contains("ciName:api\n"));
		// With no key=value argument the body is still a JSON object, and nothing changes.
		assertTrue(run("update-assembly", "alpha", "api").contains("comments:new\n"));
	}

	@Test
	public void deleteAssemblyRemovesIt() {
		run("create-assembly", "alpha", "ciName=old");
		// The server answers DELETE with the object it removed, which the command prints.
		assertTrue(run("delete-assembly", "alpha", "old").contains("ciName:old\n"));
		assertFalse(run("list-assemblies", "alpha").contains("ciName:old\n"));
	}

	@Test
	public void createAssemblyWithATakenNamePrintsTheErrorBody() {
		run("create-assembly", "alpha", "ciName=twice");
		// The second create hits the server's name-taken 422 branch, and the command prints the
		// error field of that body.
		assertTrue(run("create-assembly", "alpha", "ciName=twice").contains("error:The name twice is taken"));
	}

	@Test
	public void createAssemblyTakesABracketedArgumentAsANestedObject() throws Exception {
		// The bracketed value becomes a nested object whose key=value pairs come back as string
		// values.
		run("create-assembly", "beta", "ciAttributes=[owner=me,size=2]", "ciName=shop");
		JSONObject attributes = new JSONObject(get("/beta/assemblies/shop")).getJSONObject("ciAttributes");
		assertEquals("me", attributes.getString("owner"));
		assertEquals("2", attributes.getString("size"));
	}

	@Test
	public void replaceComputeAndVipReplaceTheInstanceAndDeployTheCommittedRelease() throws Exception {
		// The same scenario runs for compute and then vip under the same assembly web, environment
		// prod and platform lb.
		for (String component : new String[] { "compute", "vip" }) {
			String instances = "/alpha/assemblies/web/operations/environments/prod/platforms/lb/components/" + component
					+ "/instances";
			// One instance is seeded so the command has something to mark for replacement.
			post(instances, "{\"ciName\":\"" + component + "-1\"}");
			String printed = run("replace-" + component, "alpha", "web", "prod", "lb", component);
			assertEquals("replace", new JSONArray(get(instances)).getJSONObject(0).getString("state"));
			// releases/bom holds the latest release the server stored on commit, which the
			// deployment must name.
			String release = new JSONObject(get("/alpha/assemblies/web/transition/environments/prod/releases/bom"))
					.getString("releaseId");
			assertTrue(printed.contains("releaseId:" + release + "\n"));
			assertTrue(printed.endsWith("[Status]200\n"));
		}
		// With no instance to replace, nothing is committed or deployed.
		String latest = get("/alpha/assemblies/web/transition/environments/prod/releases/bom");
		// For component none there are no instances, so only [Status]-1 is printed and
		// releases/bom stays as it was.
		assertEquals("[Status]-1\n", run("replace-compute", "alpha", "web", "prod", "lb", "none"));
		assertEquals(latest, get("/alpha/assemblies/web/transition/environments/prod/releases/bom"));
	}
}

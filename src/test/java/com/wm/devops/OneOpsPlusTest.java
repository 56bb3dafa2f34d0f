/*
 * Checks help and encode through CapturedOutput.run. help must equal text built from
 * OneOps.properties: each command= value, a tab, its help= value, a newline, nine lines in all.
 */
package com.wm.devops;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class OneOpsPlusTest extends CapturedOutput {

	@Test
	public void helpListsEveryBlockWithItsHelp() throws IOException {
		String expected = "";
		for (String line : Files.readAllLines(Paths.get("src/main/resources/config/OneOps.properties"))) {
			if (line.startsWith("command=")) {
				expected += line.substring("command=".length());
			} else if (line.startsWith("help=")) {
				expected += "\t" + line.substring("help=".length()) + "\n";
			}
		}
		String help = run("help");
		assertEquals(expected, help);
		assertEquals(9, help.split("\n").length);
	}

	@Test
	public void encodePrintsTheBase64OfItsValueAndNothingWithoutOne() {
		assertEquals("dXNlcjo=\n", run("encode", "user:"));
		// Without a value nothing is printed, not even a newline.
		assertEquals("", run("encode"));
	}
}

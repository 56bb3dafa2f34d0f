package com.wm.devops;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

/**
 * Captures what the program prints while a test runs.
 */
public abstract class CapturedOutput {

	private final PrintStream console = System.out;
	protected final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void release() {
		System.setOut(console);
	}

	/**
	 * Runs the program as a user does and gives what it printed.
	 */
	protected String run(String... args) {
		out.reset();
		OneOpsPlus.main(args);
		return out.toString();
	}
}

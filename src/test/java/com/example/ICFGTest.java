/*
 * Runs ICFG.main once on the bundled test APK, writing into a temporary folder, then checks the
 * two text files it produces: call_graph.txt, with one "——>" edge per line, and Explain.txt, with
 * uSrc/smSrc/smDest/uDest blocks per edge. Both files are read once in the class setup, and every
 * test reads those shared strings.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ICFGTest {
	private static final String APK = "src/test/resources/app.apk";
	private static final String ON_CREATE = "<com.example.app.MainActivity: void onCreate(android.os.Bundle)>";
	private static final String ADD = "<com.example.app.Helper: void add(int)>";

	@ClassRule
	public static TemporaryFolder out = new TemporaryFolder();
	private static String callGraph;
	private static String explain;

	@BeforeClass
	public static void runOnTestApk() throws Exception {
		ICFG.main(new String[] { APK, out.getRoot().getPath() });
		callGraph = Files.readString(out.getRoot().toPath().resolve("call_graph.txt"));
		explain = Files.readString(out.getRoot().toPath().resolve("Explain.txt"));
	}

	@Test
	public void writesTheAppsEdges() {
		assertTrue(callGraph.contains(ON_CREATE + "——>" + ADD + "\n"));
		// onCreate's units name add(int) too; only the edge itself writes this line
		assertTrue(callGraph.contains(ON_CREATE + "——><com.example.app.Helper: void <clinit>()>\n"));
		assertTrue(callGraph.contains("new com.example.app.Helper——>" + ON_CREATE + "\n"));
		assertTrue(callGraph.contains(ADD + "——><com.example.app.Helper: int total>\n"));
		assertTrue(explain.contains("uSrc:\nvirtualinvoke $r2." + ADD + "(1)\nsmSrc:\n" + ON_CREATE
				+ "\nsmDest:\n" + ADD + "\nuDest:\nr0 := @this: com.example.app.Helper\n"));
		// A target method with no body is reported with "no activate body!" in place of its first
		// unit.
		assertTrue(explain.contains("smDest:\n<android.util.Log: int d(java.lang.String,java.lang.String)>\n"
				+ "uDest:\nno activate body!\n"));
	}

	@Test
	public void writesTargetUnitsOnceButExplainsEveryEdge() {
		// Two edges lead from onCreate to add, and each one gets its own Explain block.
		assertEquals(2, count(explain, "smSrc:\n" + ON_CREATE + "\nsmDest:\n" + ADD + "\n"));
		// Units of add are written only once, even though add is reached twice.
		assertEquals(1, count(callGraph, ADD + "——><com.example.app.Helper: int step>\n"));
	}

	@Test
	public void needsBothArguments() {
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ICFG.main(new String[] { APK }));
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
		// "abab" split on "ab" gives three pieces, so the count is 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}
}

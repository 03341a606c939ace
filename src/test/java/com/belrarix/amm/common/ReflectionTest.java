/*
 * Captures what Reflection.which prints for a class of the application and checks that it names
 * where the class file was found. System.out is restored before the assertion.
 */
package com.belrarix.amm.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReflectionTest {

	@Test
	public void whichFindsAClassOfTheApplication() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Reflection.which(Tools.class.getName());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Tools.class' found in"));
	}
}

/*
 * Checks StringUtil's small helpers: what counts as empty, cutting a string down to a header,
 * stack traces as text, and writing and reading files either in a named charset or without one.
 */
package com.ibm.tivoli.maximo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringUtilTest {
	@Test
	void emptinessHeaderAndStackText() {
		assertTrue(StringUtil.isEmptyString(null));
		assertTrue(StringUtil.isEmptyString(""));
		// Only null and zero length count as empty; a single space does not.
		assertFalse(StringUtil.isEmptyString(" "));
		assertTrue(StringUtil.isEmptyBytes(new byte[0]));
		assertTrue(StringUtil.isEmptyVarargs());
		assertFalse(StringUtil.isEmptyVarargs("x"));
		// getHeader keeps the first n characters and returns a shorter string whole, so "ab" with
		// 3 stays "ab".
		assertEquals("abc", StringUtil.getHeader("abcdef", 3));
		assertEquals("ab", StringUtil.getHeader("ab", 3));
		String trace = StringUtil.toString(new IllegalStateException("boom"));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(StringUtil.toCurrentStackString().contains("toCurrentStackString"));
	}

	@Test
	void fileRoundTripInCharset(@TempDir Path dir) throws Exception {
		File f = dir.resolve("t.txt").toFile();
		StringUtil.string2File("caf\u00e9 \u20ac", f, "UTF-8");
		assertArrayEquals("caf\u00e9 \u20ac".getBytes("UTF-8"), Files.readAllBytes(f.toPath()));
		assertEquals("caf\u00e9 \u20ac", StringUtil.file2String(f, "UTF-8"));
		StringUtil.string2File("caf\u00e9", f);
		// Four bytes for four characters: without a charset the é is written as one byte, where
		// UTF-8 would need two.
		assertEquals(4, f.length());
		assertEquals("caf\u00e9", StringUtil.file2String(f));
		// A directory is not a file, so reading one fails with the message checked next.
		Exception e = assertThrows(Exception.class, () -> StringUtil.file2String(dir.toFile()));
		assertTrue(e.getMessage().endsWith("is not a valid file!!!"));
	}
}

/*
 * Pins Utils helpers to sample values: group and password checks, int and byte conversion,
 * current-time strings, date padding, a scaled position, and file-name helpers. The time checks
 * allow a 5-second window around the clock.
 */
package com.sa.tctap2018.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void groupBitPasswordRuleAndBytes() {
		assertTrue(Utils.checkValidateGroup("12"));
		assertFalse(Utils.checkValidateGroup("4"));
		assertTrue(Utils.isValidPassword("abc12345"));
		// A password needs both letters and digits and enough length: "abcdefgh" has no digit, and
		// "a1" is too short.
		assertFalse(Utils.isValidPassword("abcdefgh"));
		assertFalse(Utils.isValidPassword("a1"));
		// Big-endian: the most significant byte comes first.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Utils.intToByteArray(0x01020304));
		// Two bytes give 1 * 256 + 2 = 258.
		assertEquals(258, Utils.byteArrayToInt(new byte[] {1, 2}));
		// For five bytes the expected value, 0x02030405, comes from the last four only.
		assertEquals(0x02030405, Utils.byteArrayToInt(new byte[] {1, 2, 3, 4, 5}));
	}

	@Test
	public void timesAndPositions() throws Exception {
		SimpleDateFormat full = new SimpleDateFormat("yyyyMMddHHmmss");
		long now = System.currentTimeMillis();
		assertTrue(Math.abs(full.parse(Utils.getCurrentTime()).getTime() - now) < 5000);
		String[] range = Utils.getCurrentTimeRange(90);
		// The range is expected to span exactly 90 minutes, 5,400,000 ms, between its two
		// yyyyMMddHHmmss strings.
		assertEquals(90 * 60000L, full.parse(range[1]).getTime() - full.parse(range[0]).getTime());
		// This time is expected as epoch milliseconds in decimal, not as a formatted date.
		assertTrue(Math.abs(Long.parseLong(Utils.getStringCurrentTime()) - now) < 5000);
		// A date without a time is padded to midnight; a full timestamp passes unchanged.
		assertEquals("20261217000000", Utils.modifyDate("20261217"));
		assertEquals("20261217093000", Utils.modifyDate("20261217093000"));
		// 540 of 1080 is half, and half of 720 is 360; a position of 0 is expected to give -1.
		assertEquals(360, Utils.relativePos(1080, 720, 540));
		assertEquals(-1, Utils.relativePos(1080, 720, 0));
	}

	@Test
	public void fileHelpers() throws Exception {
		File folder = Files.createTempDirectory("utils").toFile();
		File first = Utils.createNewFile(folder.getPath());
		// createNewFile is expected to pick a free .jpg name without creating the file, and to
		// pick another name once that one exists.
		assertFalse(first.exists());
		assertTrue(first.getName().endsWith(".jpg"));
		assertTrue(first.createNewFile());
		assertNotEquals(first, Utils.createNewFile(folder.getPath()));
		assertTrue(Utils.existFile(first.getPath()));
		assertFalse(Utils.existFile((String) null));
		assertEquals("img/a.png", Utils.isAsset("asset://img/a.png"));
		assertNull(Utils.isAsset("http://h/a.png"));
		// A path counts as a local image; an http or https URL does not.
		assertTrue(Utils.isLocalImage("/sdcard/a.png"));
		assertFalse(Utils.isLocalImage("https://h/a.png"));
	}
}

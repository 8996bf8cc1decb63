/*
 * Pins StringUtils and DateParser outputs for money formatting and parsing, digit stripping, hex
 * conversion, URL parameter lookup, weekday labels, image URL encoding and minute arithmetic.
 * Null, non-numeric and mismatched inputs are expected to give 0, an empty string or the given
 * fallback rather than throw.
 */
package com.sa.tctap2018.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringAndDateTest {

	@Test
	public void moneyStringsAndDigits() {
		assertEquals(1234567, StringUtils.moneyStringToInt("1,234,567"));
		// One non-digit other than the commas is expected to make the whole parse give 0.
		assertEquals(0, StringUtils.moneyStringToInt("12a"));
		assertEquals("1,234,567", StringUtils.toMoneyString("1234567"));
		assertEquals("123,456", StringUtils.longToMoneyString(123456));
		assertEquals("0", StringUtils.toMoneyString("0"));
		// Input that is not a number is expected to format as "0".
		assertEquals("0", StringUtils.toMoneyString("money"));
		// The minus sign is expected to stay in front of the grouped digits.
		assertEquals("-12,345", StringUtils.longToMoneyString2(-12345));
		assertEquals("0", StringUtils.longToMoneyString2(0));
		// The currency sign, the commas and the trailing unit are expected to be dropped, leaving
		// only digits.
		assertEquals("1200", StringUtils.stripNonDigits("₩1,200원"));
		assertEquals("", StringUtils.stripNonDigits(null));
		// The fallback is returned when no digits remain, as with "none".
		assertEquals("-", StringUtils.stripNonDigits2("none", "-"));
		assertEquals("5", StringUtils.stripNonDigits2("a5", "-"));
	}

	@Test
	public void hexRoundTrips() {
		// Each character becomes two lowercase hex digits of its code: 'A' is 41, 'J' is 4a, 'z'
		// is 7a.
		assertEquals("414a7a", StringUtils.stringToHex("AJz"));
		assertEquals("AJz", StringUtils.hexToString("414a7a"));
	}

	@Test
	public void urlParametersAreFoundByNameIgnoringCase() {
		// Names are matched ignoring case, and a missing name or a missing query gives "".
		assertEquals("2", StringUtils.getUrlParameter("http://h/p?a=1&B=2", "b"));
		assertEquals("", StringUtils.getUrlParameter("http://h/p?a=1", "b"));
		assertEquals("", StringUtils.getUrlParameter("http://h/p", "a"));
		// The third argument is the regex that marks where the parameters begin, here the fragment
		// sign.
		assertEquals("7", StringUtils.getUrlParameter("tctap://open#id=7", "id", "#"));
		// Everything after the first '=' is kept, so a value holding '=' such as "a=b" comes back
		// whole.
		assertEquals("a=b", StringUtils.getUrlParameterForPMSCid("http://h/p?x=1&cid=a=b", "CID", "\\?"));
		assertEquals("", StringUtils.getUrlParameterForPMSCid("http://h/p", "cid", "\\?"));
	}

	@Test
	public void dayOfWeekAndImageUrlEncoding() {
		// The second argument is the regex the date is split on; 2026-12-17 is a Thursday and
		// 2026-12-20 a Sunday.
		assertEquals("(목)", StringUtils.getDayOfWeek("2026.12.17", "\\."));
		assertEquals("(일)", StringUtils.getDayOfWeek("2026-12-20", "-"));
		// Non-ASCII characters and the space in the path are percent-encoded, while an all-ASCII
		// URL passes unchanged.
		assertEquals("http://h/img/%BB%E7%C1%F8%201.jpg", StringUtils.getEncodingImageUrl("http://h/img/사진 1.jpg"));
		assertEquals("http://h/img/a.jpg", StringUtils.getEncodingImageUrl("http://h/img/a.jpg"));
		assertTrue(StringUtils.isOneOfThem("HTTP", new String[] {"ftp", "http"}));
		assertFalse(StringUtils.isOneOfThem("tel", new String[] {"ftp", "http"}));
		assertEquals("", StringUtils.avoidNull(null));
		assertEquals("-", StringUtils.avoidNull(null, "-"));
	}

	@Test
	public void datesAreReadAndMinutesCounted() {
		assertEquals(17, DateParser.getDay("yyyyMMdd", "20261217"));
		assertEquals(12, DateParser.getMonth("yyyy-MM-dd", "2026-12-17"));
		// A date that does not fit the pattern is expected to give 0, as is a null date.
		assertEquals(0, DateParser.getMonth("yyyy-MM-dd", "17/12/2026"));
		assertEquals(0, DateParser.getDay("yyyyMMdd", null));
		// From 09:00 on the 17th to 09:30 on the 18th is 1440 + 30 = 1470 minutes.
		assertEquals(1470, DateParser.getDurationMinutes("yyyyMMddHHmm", "202612170900", "202612180930"));
		assertEquals(-30, DateParser.getDurationMinutes("yyyyMMddHHmm", "202612170930", "202612170900"));
		// 08:30:45 is 90 minutes after 07:00, with the seconds ignored; 06:00 gives -60.
		assertEquals(90, DateParser.getDurationMinutesFromAM7("HH:mm:ss", "08:30:45"));
		assertEquals(-60, DateParser.getDurationMinutesFromAM7("HH:mm", "06:00"));
		assertEquals(0, DateParser.getDurationMinutes("yyyyMMddHHmm", null, "202612170900"));
		assertEquals(0, DateParser.getDurationMinutesFromAM7("HH:mm", null));
	}
}

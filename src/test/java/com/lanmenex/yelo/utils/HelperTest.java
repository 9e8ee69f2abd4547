/*
 * Checks Helper.getTrimmedNumber: written phone numbers reduce to their last ten digits, shorter
 * ones keep all their digits, and non-numeric senders come back trimmed but not digits-only.
 */
package com.lanmenex.yelo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HelperTest {

	@Test
	public void trimmedNumberIsTheLastTenDigitsOfAnyWrittenForm() {
		assertEquals("3001234567", Helper.getTrimmedNumber("+92 300-1234567"));
		assertEquals("3001234567", Helper.getTrimmedNumber("03001234567"));
		assertEquals("3001234567", Helper.getTrimmedNumber("(300) 123.4567"));
		// Nine digits fewer than ten: the spaces go and every digit stays.
		assertEquals("12345", Helper.getTrimmedNumber(" 12 345 "));
	}

	@Test
	public void alphanumericSendersStayNonNumeric() {
		assertEquals("AD-BANK", Helper.getTrimmedNumber(" AD-BANK "));
		// Two numbers joined by a comma must not come out as digits only.
		assertFalse(Helper.getTrimmedNumber("0300123,0311456").matches("[0-9]+"));
	}
}

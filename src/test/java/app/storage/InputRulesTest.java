/*
 * Tests the static checks and formatters the account, point and stamp-rally screens call on user
 * input and server text. Each test passes literal strings to EmailValidator, NumberFormatter or
 * DateFormatHelper and compares the result, with no activity or server involved. The cases sit on
 * the edges: exact length bounds, null and empty input, full-width spaces and non-numeric text.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The input and display rules the account, point and stamp-rally screens rest on: e-mail,
 * password-length and zip-code checks, full-width-space checks, thousands separators and the
 * display text of descriptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputRulesTest {

    @Test
    public void emailFormat() {
        assertTrue(EmailValidator.isValidEmail("taro.yamada@example.com"));
        assertFalse(EmailValidator.isValidEmail("taro.yamada@"));
        assertFalse(EmailValidator.isValidEmail("taro yamada@example.com"));
        assertFalse(EmailValidator.isValidEmail(""));
        // A null address is rejected rather than throwing.
        assertFalse(EmailValidator.isValidEmail(null));
    }

    @Test
    public void passwordLengthAndZipCode() {
        // Both bounds are inclusive: 8 and 20 characters pass, while 7 and 21 fail.
        assertFalse(EmailValidator.isLengthInRange("1234567", 8, 20));
        assertTrue(EmailValidator.isLengthInRange("12345678", 8, 20));
        assertTrue(EmailValidator.isLengthInRange("12345678901234567890", 8, 20));
        assertFalse(EmailValidator.isLengthInRange("123456789012345678901", 8, 20));

        assertTrue(EmailValidator.isZipCodeLength("1000001", 7));
        // The length must be exactly 7, so a hyphenated 8-character code and a 6-character code
        // both fail.
        assertFalse(EmailValidator.isZipCodeLength("100-0001", 7));
        assertFalse(EmailValidator.isZipCodeLength("100000", 7));
        assertTrue(EmailValidator.isEmpty(""));
        assertFalse(EmailValidator.isEmpty("a"));
    }

    @Test
    public void fullWidthSpaces() {
        assertTrue(EmailValidator.hasNoFullSpace("pass word"));
        // Only the full-width space U+3000 fails; an ASCII space passes.
        assertFalse(EmailValidator.hasNoFullSpace("pass\u3000word"));
        // Text made only of full-width spaces or only of ASCII spaces counts as blank, and one
        // letter between spaces does not.
        assertFalse(EmailValidator.isNotBlank("\u3000\u3000"));
        assertFalse(EmailValidator.isNotBlank("  "));
        assertTrue(EmailValidator.isNotBlank(" a "));
    }

    @Test
    public void thousandsSeparator() {
        assertEquals("1,234,567", NumberFormatter.format("1234567"));
        assertEquals("999", NumberFormatter.format("999"));
        // The minus sign stays in front and grouping starts from the digits: -1500 becomes -1,500.
        assertEquals("-1,500", NumberFormatter.format("-1500"));
        // Zero has no separator to add.
        assertEquals("0", NumberFormatter.format("0"));
        // Text that is not a whole number is shown as it is.
        assertEquals("null", NumberFormatter.format("null"));
    }

    @Test
    public void descriptionDisplayText() {
        // Line breaks are kept in the display text.
        assertEquals("1行目\n2行目", DateFormatHelper.formatText("1行目\n2行目").toString());
        // Markup tags are dropped and their inner text is kept.
        assertEquals("太字と本文", DateFormatHelper.formatText("<b>太字</b>と本文").toString());
        // Null gives empty text rather than throwing.
        assertEquals("", DateFormatHelper.formatText(null).toString());
    }
}

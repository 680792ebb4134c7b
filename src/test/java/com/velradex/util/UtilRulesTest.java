/*
 * Checks small utility rules: NumberParser round-trips a non-ASCII string and rejects text it did
 * not encrypt, XmlDocument flags broken XML, ErrorResponse escapes its message, and CommonUtil's
 * licence decoding throws.
 */
package com.velradex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilRulesTest {

	@Test
	public void configCredentialsEncryptAndDecrypt() {
		String enc = NumberParser.encrypt("s3cr\u00e9t");
		assertNotEquals("s3cr\u00e9t", enc);
		assertEquals("s3cr\u00e9t", NumberParser.decrypt(enc));
		// Decrypting text that encrypt did not produce has to throw IllegalStateException, not
		// return a value.
		assertThrows(IllegalStateException.class, () -> NumberParser.decrypt("bm90IGVuY3J5cHRlZA=="));
	}

	@Test
	public void brokenXmlIsFlagged() {
		assertTrue(new XmlDocument("<smsg><item></smsg>").hasError);
	}

	@Test
	public void errorAnswerEscapesItsMessage() {
		// Apostrophes become &apos; and angle brackets become &lt; and &gt;, so the message cannot
		// end the attribute early.
		assertEquals("<smsg errorcode='900' errormsg='a &apos;b&apos; &lt;c&gt;'></smsg>",
				ErrorResponse.create(900, null, "a 'b' <c>", null, null));
	}

	@Test
	public void licenceDecoderRefuses() {
		assertThrows(UnsupportedOperationException.class, () -> CommonUtil.unscramble("abc"));
		assertThrows(UnsupportedOperationException.class, () -> CommonUtil.decode("abc"));
	}
}

package com.velradex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

import com.velradex.content.ContentService;
import com.velradex.rpc.TestRegistry;
import com.velradex.rpc.igcServer;

public class UtilRulesTest {

	@Test
	public void compressedAnswerCarriesItsLengthInAnEightByteHeader() throws Exception {
		String xml = "<smsg><item name='r\u00e9sum\u00e9'/></smsg>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ContentService.writeCompressed(xml, new BufferedOutputStream(bytes));
		assertEquals(xml, TestRegistry.readAnswer(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(8, NumberParser.toBytes(300).length);
	}

	@Test
	public void configCredentialsEncryptAndDecrypt() {
		String enc = NumberParser.encrypt("s3cr\u00e9t");
		assertNotEquals("s3cr\u00e9t", enc);
		assertEquals("s3cr\u00e9t", NumberParser.decrypt(enc));
		assertThrows(IllegalStateException.class, () -> NumberParser.decrypt("bm90IGVuY3J5cHRlZA=="));
	}

	@Test
	public void decryptsWhatThePublicKeyEncrypted() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		String sent = Base64.getEncoder().encodeToString(c.doFinal("new-password".getBytes("UTF-8")));
		assertEquals("new-password", NumberParser.decrypt(pair.getPrivate(), sent));
	}

	@Test
	public void selectsNodesAndFlagsBrokenXml() {
		XmlDocument doc = new XmlDocument("<smsg><info option='ls'/><item a='1'>text</item></smsg>");
		assertEquals("ls", XmlDocument.getAttribute(doc.selectNode("/smsg/info"), "option"));
		assertEquals("1", XmlDocument.getAttribute(doc.selectNode("/smsg/item"), "a"));
		assertNull(doc.selectNode("/smsg/none"));
		assertTrue(new XmlDocument("<smsg><item></smsg>").hasError);
	}

	@Test
	public void errorAnswerTakesTheLocaleMessageOfItsCode() {
		igcServer server = new igcServer();
		server.loadLocaleFile("approot/config/en_US.json", "en_US");
		server.pendingName = "en_US";
		assertEquals("<smsg errorcode='110' errormsg='The server is too busy. Try again later.'></smsg>",
				ErrorResponse.create(110, server, null, null, null));
		assertEquals("<smsg errorcode='900' errormsg='a &apos;b&apos; &lt;c&gt;'></smsg>",
				ErrorResponse.create(900, server, "a 'b' <c>", null, null));
	}

	@Test
	public void licenceDecoderRefuses() {
		assertThrows(UnsupportedOperationException.class, () -> CommonUtil.unscramble("abc"));
		assertThrows(UnsupportedOperationException.class, () -> CommonUtil.decode("abc"));
	}
}

package com.velradex.util;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;

/**
 * Static helpers: number parsing, ids, dates, escaping, Base64, hashing and the "{ENC}" credential
 * cipher.
 */
public class NumberParser
{
	private static final SecureRandom random = new SecureRandom();

	private static final AtomicInteger sequence = new AtomicInteger(random.nextInt());

	// Application key for the "{ENC}" values in the config files. It only keeps credentials out
	// of plain sight in those files; it has nothing to do with the licence.
	private static final String APP_KEY = "velradex.config.credentials";

	// ----------------- numbers -----------------------------

	/** The trimmed text as an int, or -1 when it is not a number. */
	public static int parseInt(String value)
	{
		if (value == null)
			return -1;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** The trimmed text as an int, or 0 when it is not a number. */
	public static int toIntOrZero(String value)
	{
		if (value == null)
			return 0;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** The trimmed text as a double, or NaN when it is not a number. */
	public static double parseDouble(String value)
	{
		if (value == null)
			return Double.NaN;
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	/** The 8-byte big-endian length header written before a compressed response body. */
	public static byte[] toBytes(int value)
	{
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	/** The UTF-8 bytes of the text (empty for null). */
	public static byte[] toBytes(String value)
	{
		if (value == null)
			return new byte[0];
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/** "T" for a set flag ("T", "true", "Y", "yes", "1", any case), otherwise "F". */
	public static String normalizeFlag(String value)
	{
		if (value == null)
			return "F";
		String v = value.trim();
		if (v.equalsIgnoreCase("T") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y")
				|| v.equalsIgnoreCase("yes") || v.equals("1"))
			return "T";
		return "F";
	}

	// ----------------- ids -----------------------------

	/**
	 * A new id pair: the first half is the current time in seconds, the second a running number
	 * started at a random value, so ids made in the same second still differ.
	 */
	public static long[] newUidPair()
	{
		long[] id = new long[2];
		id[0] = (int) (System.currentTimeMillis() / 1000L);
		id[1] = sequence.incrementAndGet();
		return id;
	}

	/** A new id in hex form, "xxxxxxxx-xxxxxxxx" (see MetaObject.toHexId). */
	public static String newId()
	{
		long[] id = newUidPair();
		return MetaObject.toHexId(id[0], id[1]);
	}

	// ----------------- time -----------------------------

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/** The current time formatted with the pattern. */
	public static String formatNow(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The current time formatted with a digits-only pattern, as a number (20261216084200). */
	public static long currentTimeAsLong(String pattern)
	{
		return Long.parseLong(formatNow(pattern));
	}

	public static String formatDate(String pattern, Date date)
	{
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(String pattern, long millis)
	{
		return formatDate(pattern, new Date(millis));
	}

	/** The time in the zone, in the medium date/time style of the locale ("en_US" form). */
	public static String formatDate(TimeZone timeZone, long millis, String locale)
	{
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
				java.text.DateFormat.MEDIUM, toLocale(locale));
		if (timeZone != null)
			df.setTimeZone(timeZone);
		return df.format(new Date(millis));
	}

	/** The time in the user's time zone and date format. */
	public static String formatDate(UserContext user, long millis)
	{
		return formatUserDate(user.timeZone, millis, user.dateFormat);
	}

	/** The time in the zone, with the pattern (yyyy-MM-dd HH:mm:ss when empty). */
	public static String formatUserDate(TimeZone timeZone, long millis, String pattern)
	{
		SimpleDateFormat df = new SimpleDateFormat(pattern == null || pattern.equals("") ? "yyyy-MM-dd HH:mm:ss" : pattern);
		if (timeZone != null)
			df.setTimeZone(timeZone);
		return df.format(new Date(millis));
	}

	/** The text read strictly with the pattern, or null when it does not match. */
	public static Date parseDate(String pattern, String text)
	{
		if (text == null)
			return null;
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = df.parse(text.trim(), pos);
		if (d == null || pos.getIndex() != text.trim().length())
			return null;
		return d;
	}

	/** A yyyyMMddHHmmss (or yyyyMMddHHmmssSSS) text as epoch milliseconds; 0 when unreadable. */
	public static long toMillis(String text)
	{
		if (text == null)
			return 0;
		String t = text.trim();
		Date d = parseDate(t.length() == 17 ? "yyyyMMddHHmmssSSS" : "yyyyMMddHHmmss", t);
		return d == null ? 0 : d.getTime();
	}

	/** Now plus the given number of days, as yyyyMMddHHmmss. */
	public static String expiryDate(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return formatDate("yyyyMMddHHmmss", cal.getTime());
	}

	/** The text read with the format as a Calendar, or null when it does not parse. */
	public static Calendar parseCalendar(String text, SimpleDateFormat format)
	{
		if (text == null)
			return null;
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(text, pos);
		if (d == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}

	/** The id of the server's default time zone. */
	public static String getTimezone()
	{
		return TimeZone.getDefault().getID();
	}

	private static final String[] DATE_PATTERNS = {
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
		"yyyy.MM.dd", "yyyyMMddHHmmss", "yyyyMMdd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "dd/MM/yyyy HH:mm:ss",
		"dd/MM/yyyy", "dd.MM.yyyy", "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy",
		"MMM dd, yyyy", "HH:mm:ss", "HH:mm"
	};

	/** The date patterns that read the whole sample text. */
	public static List<String> parseDateFormats(String sample)
	{
		List<String> formats = new ArrayList<String>();
		for (int i = 0; i < DATE_PATTERNS.length; i++)
		{
			SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERNS[i], Locale.ENGLISH);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			if (df.parse(sample.trim(), pos) != null && pos.getIndex() == sample.trim().length())
				formats.add(DATE_PATTERNS[i]);
		}
		return formats;
	}

	private static Locale toLocale(String locale)
	{
		if (locale == null || locale.equals(""))
			return Locale.getDefault();
		String[] parts = locale.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	// ----------------- escaping -----------------------------

	/**
	 * The value made safe inside a quoted SQL literal: quotes are doubled, and for MySQL (type 5)
	 * backslashes are doubled too. Null gives "".
	 */
	public static String escape(int dbType, String value)
	{
		if (value == null)
			return "";
		String v = value;
		if (dbType == 5)
			v = v.replace("\\", "\\\\");
		return v.replace("'", "''");
	}

	/** The text with the XML special characters replaced by entities; null gives "". */
	public static String escapeXml(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// ----------------- Base64, links, hashes -----------------------------

	public static String encodeBase64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeBase64(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}

	/** The bookmark text as Base64 of its UTF-8 bytes (read back by decodeText). */
	public static String encodeBookmark(String text)
	{
		return encodeBase64(toBytes(text));
	}

	/** Reverses encodeBookmark. */
	public static String decodeText(String text)
	{
		return new String(decodeBase64(text), StandardCharsets.UTF_8);
	}

	/** The text URL-encoded (UTF-8) for use as a link parameter. */
	public static String toLinkParam(String text)
	{
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception e)
		{
			return text;
		}
	}

	/** The SHA-256 digest of the bytes, as upper-case hex. */
	public static String hashHex(byte[] data)
	{
		try
		{
			return toHex(MessageDigest.getInstance("SHA-256").digest(data)).toUpperCase();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ----------------- report helpers -----------------------------

	/** True when the text has a non-blank character. */
	public static boolean hasText(String text)
	{
		return text != null && text.trim().length() > 0;
	}

	/** The text for display; null gives "". */
	public static String toDisplayText(String text)
	{
		return text == null ? "" : text;
	}

	/** Every occurrence of target in text replaced by replacement (literal, not a pattern). */
	public static String replace(String text, String target, String replacement)
	{
		if (text == null || target == null || target.length() == 0)
			return text;
		return text.replace(target, replacement == null ? "" : replacement);
	}

	/** Every placeholder "[name]" in text replaced by value (literal, not a pattern). */
	public static String replacePlaceholder(String text, String name, String value)
	{
		if (name == null)
			return text;
		return replace(text, "[" + name + "]", value);
	}

	/** The first number (optional sign, digits, optional decimals) in the text, or "". */
	public static String extractNumber(String text)
	{
		if (text == null)
			return "";
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[-+]?\\d+(\\.\\d+)?").matcher(text);
		return m.find() ? m.group() : "";
	}

	/** The ordinal the text starts with (its leading digits), or -1 when it starts otherwise. */
	public static int parseOrder(String text)
	{
		if (text == null)
			return -1;
		String t = text.trim();
		int end = 0;
		while (end < t.length() && end < 9 && Character.isDigit(t.charAt(end)))
			end++;
		return end == 0 ? -1 : Integer.parseInt(t.substring(0, end));
	}

	/** The number with a DecimalFormat pattern. */
	public static String format(double value, String pattern)
	{
		return new java.text.DecimalFormat(pattern).format(value);
	}

	/** The number with a DecimalFormat pattern; with exact set, the decimal value is formatted. */
	public static String format(NumericValue value, String pattern, boolean exact)
	{
		java.text.DecimalFormat df = new java.text.DecimalFormat(pattern);
		return exact ? df.format(value.toNumber()) : df.format(value.toDouble());
	}

	public static String formatDate(String pattern, Date date, Locale locale)
	{
		return new SimpleDateFormat(pattern, locale).format(date);
	}

	/** The names of the months ("month", 12) or of the week days ("day"/"week", Sunday first). */
	public static String[] getLabels(String language, String kind)
	{
		java.text.DateFormatSymbols sym = java.text.DateFormatSymbols.getInstance(toLocale(language));
		if ("month".equals(kind))
		{
			String[] m = new String[12];
			System.arraycopy(sym.getMonths(), 0, m, 0, 12);
			return m;
		}
		String[] d = new String[7];
		System.arraycopy(sym.getWeekdays(), 1, d, 0, 7);
		return d;
	}

	public static byte[] sha1Digest(String text)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(toBytes(text));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The bytes as lower-case hex. */
	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++)
			sb.append(String.format("%02x", data[i] & 0xff));
		return sb.toString();
	}

	/** Encrypts the text with a key made from the given key text (same form as encrypt). */
	public static String encryptAes(String value, String key)
	{
		try
		{
			return encrypt(value, keyFrom(key));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	// ----------------- credentials -----------------------------

	private static SecretKeySpec appKey() throws Exception
	{
		return keyFrom(APP_KEY);
	}

	/** The AES key of the first 16 bytes of the text's SHA-256 digest. */
	private static SecretKeySpec keyFrom(String text) throws Exception
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, 0, 16, "AES");
	}

	/** Encrypts a config credential (the part after "{ENC}"): Base64 of IV and AES/CBC text. */
	public static String encrypt(String value)
	{
		try
		{
			return encrypt(value, appKey());
		}
		catch (IllegalStateException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	private static String encrypt(String value, SecretKeySpec key)
	{
		try
		{
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return encodeBase64(out);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	/** Reverses encrypt. */
	public static String decrypt(String value)
	{
		try
		{
			byte[] in = decodeBase64(value);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, appKey(), new IvParameterSpec(in, 0, 16));
			return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("decrypt failed", e);
		}
	}

	/** Decrypts Base64 text that the client encrypted with the session's RSA public key. */
	public static String decrypt(PrivateKey key, String value) throws Exception
	{
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		return new String(c.doFinal(decodeBase64(value)), StandardCharsets.UTF_8);
	}
}

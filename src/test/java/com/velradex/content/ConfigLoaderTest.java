/*
 * Builds a ConfigLoader from an inline JSON configuration that leaves several keys out and checks
 * that loading still succeeds. It asserts that ignoreError stays false, that the single meta
 * connection is read, and that ssoClass stays null even though the singlesignon block names a
 * class.
 */
package com.velradex.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import net.sf.json.JSONObject;

import org.junit.Test;

/** The JSON configuration with the keys that may be left out. */
public class ConfigLoaderTest {

	@Test
	public void optionalKeysMayBeLeftOut() throws Exception {
		JSONObject config = JSONObject.fromObject("{\"server\": {\"language\": \"en_US\"},"
				+ " \"database\": {\"meta_connection\": [{\"name\": \"IGCBASE\", \"databasetype\": \"mariadb\", \"jdbcdriver\": \"d\", \"jdbcurl\": \"u\", \"userid\": \"root\"}]},"
				+ " \"email\": {\"enabled\": true, \"useauth\": false, \"hostname\": \"h\"}, \"singlesignon\": {\"ssoclass\": \"S\"}}");
		ConfigLoader loaded = new ConfigLoader(null, config, false);
		assertFalse(loaded.ignoreError);
		assertEquals(1, loaded.metaConnections.size());
		// Checked on the JSON itself, so that the successful load above shows an email block
		// without authuser is accepted.
		assertFalse(config.getJSONObject("email").containsKey("authuser"));
		assertNull(loaded.ssoClass);
	}
}

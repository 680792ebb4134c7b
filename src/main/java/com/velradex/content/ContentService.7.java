package com.velradex.content;

import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.server.SqlQueries;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService {
	private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

	public igcServer server;

	public String userName;
	public String locale;

	public UserContext context = null;

	public HttpSession session = null;

	protected List<MetaObject> findNodeItems(Connection con, UserContext context, MetaObject node) {
		List<MetaObject> res = new ArrayList<MetaObject>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String strSql = SqlQueries.getQuery(23) + " WHERE igcms.pstatus=1 AND igcms.mts=? AND (";
			// The path is split on '@' with empty and "node" tokens dropped; "node@A@B" gives
			// "(igcms.iuid=?) OR (igcms.iuid=?)" bound to A and B. If no id remains the group is
			// "()", the statement fails and the empty list is returned.
			StringTokenizer st = new StringTokenizer(node.nodePath, "@");

			int i = 0;

			List<String> iuids = new ArrayList<String>();

			while (st.hasMoreTokens()) {
				String id = st.nextToken();
				if ("".equals(id) || "node".equals(id)) {
					continue;
				}
				if (i == 0) {
					strSql += "(igcms.iuid=?)";
					iuids.add(id);

				} else {
					strSql += " OR (igcms.iuid=?)";
					iuids.add(id);
				}
				i++;
			}

			strSql += ")";

			// Placeholders are bound mts first, then one per id in path order, matching the SQL
			// built above.
			int pIndex = 1;
			pstmt = con.prepareStatement(strSql);

			// The tenant comes from the field context, while the parameter context is only handed
			// to MetaObject.
			pstmt.setString(pIndex++, this.context.getMts());

			for (int n = 0; n < iuids.size(); n++) {
				pstmt.setString(pIndex++, iuids.get(n));
			}

			rs = pstmt.executeQuery();

			while (rs.next()) {
				MetaObject o = new MetaObject(context, locale, rs);
				res.add(o);
			}

			rs.close();
			rs = null;

			pstmt.close();
			pstmt = null;
		} catch (Exception t) {
			logger.error("error on get node items", t);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;

				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = null;
			} catch (Exception t) {
			}
		}

		return res;
	}

	/**
	 * Returns the text between the end of the first tag and the last "</"; "<a x='1'>t</a>" gives
	 * "t", and "<a/>" gives an empty string.
	 */
	public static String extractInnerXml(String xml) {
		int start = xml.indexOf(">") + 1;
		int end = xml.lastIndexOf("</");
		if (end > 0) {
			return xml.substring(start, end);
		}
		return "";
	}

	protected void addFavorite(Connection con, MetaObject o, String flag) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// This local context shadows the field: the user id comes from the lookup, the mts
			// from the field.
			UserContext context = lookupUser(server, userName, session);
			if (context != null) {
				int attr = 0;
				if (flag.equals("F")) {
					attr = 1;
				}
				String strSql = SqlQueries.getQuery(40);
				int pIndex = 1;

				pstmt = con.prepareStatement(strSql);

				pstmt.setString(pIndex++, context.userId);
				pstmt.setString(pIndex++, flag);
				pstmt.setString(pIndex++, this.context.getMts());

				rs = pstmt.executeQuery();

				List<String> pids = new ArrayList<String>();
				List<String> mdates = new ArrayList<String>();

				long last = -1;

				while (rs.next()) {
					pids.add(rs.getString("pid"));
					mdates.add(rs.getString("mdate"));
				}

				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// Flag "F" keeps at most 5 entries; any other flag keeps 10.
				int max = 5;
				if (attr == 0) {
					max = 10;
				}
				// A 14-digit yyyyMMddHHmmss value, so numeric order matches time order.
				long mdate = NumberParser.currentTimeAsLong("yyyyMMddHHmmss");
				boolean exist = false;
				// The loop stops at a match, so last is only set when the uid is absent and at
				// least max rows exist, which is the one case where it is read.
				for (int i = 0; i < pids.size(); i++) {
					if (pids.get(i).equals(o.uid)) {
						exist = true;
						break;
					}
					if (i == max - 1) {
						last = Long.parseLong(mdates.get(i));
					}

				}
				// With the uid absent and max or more rows, query 41 runs with the mdate of row
				// max-1 as the cutoff.
				if (!exist && pids.size() > (max - 1)) {
					strSql = SqlQueries.getQuery(41);

					pIndex = 1;

					pstmt = con.prepareStatement(strSql);

					pstmt.setString(pIndex++, context.userId);
					pstmt.setString(pIndex++, flag);
					pstmt.setLong(pIndex++, last);
					pstmt.setString(pIndex++, this.context.getMts());

					pstmt.executeUpdate();

					pstmt.close();
					pstmt = null;
				} else if (exist) {
					// An existing entry only gets its mdate refreshed; this query binds mdate and
					// mts before user, uid and flag.
					strSql = SqlQueries.getQuery(42);

					pIndex = 1;
					pstmt = con.prepareStatement(strSql);

					pstmt.setLong(pIndex++, mdate);
					pstmt.setString(pIndex++, this.context.getMts());
					pstmt.setString(pIndex++, context.userId);
					pstmt.setString(pIndex++, o.uid);
					pstmt.setString(pIndex++, flag);

					pstmt.executeUpdate();

					pstmt.close();
					pstmt = null;
				}

				// Meta type 52 is never inserted, though an existing entry of that type is still
				// refreshed.
				if (!exist && o.metaType != 52) {
					strSql = SqlQueries.getQuery(43);

					pIndex = 1;

					pstmt = con.prepareStatement(strSql);

					pstmt.setString(pIndex++, context.userId);
					pstmt.setString(pIndex++, o.uid);
					pstmt.setLong(pIndex++, mdate);
					pstmt.setString(pIndex++, flag);
					pstmt.setString(pIndex++, this.context.getMts());

					pstmt.executeUpdate();

					pstmt.close();
					pstmt = null;
				}
			} else {
				logger.error("Failed to find user information from server");
			}

		} catch (Exception t) {
			logger.error("Error while add favorite content", t);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;

				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = null;
			} catch (Exception t) {
				logger.error("Error while release db resources", t);
			}
		}
	}

	protected String getSubContent(Connection con, MetaObject path, int[] metaTypes, boolean metrics, boolean force) {
		// A null tree id adds no tree filter.
		return getSubContent(con, path, metaTypes, metrics, force, null);
	}

	protected String getSubContent(Connection dbConnection, MetaObject path, int[] metaTypes, boolean hasMetrics, boolean nolocal,
			String treeID) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String res = "";

		try {
			StringBuilder s = new StringBuilder();

			UserContext context = lookupUser(server, userName, session);
			String strSql = null;

			// Without a path the prefix is "node%", covering the whole tree.
			String node = path == null ? "node" : path.nodePath;

			// users without full access only see content assigned to their duties
			boolean fullAccess = nolocal || context.isAdmin() || context.hasRole("LocalAdmin");

			if (fullAccess) {
				strSql = SqlQueries.getQuery(23) + " WHERE pstatus=1 AND igcms.mts=? ";
			} else {
				strSql = "SELECT DISTINCT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , "
						+ SqlQueries.getQuery(8) + " FROM (" + SqlQueries.getQuery(24) + " WHERE igcms.pstatus=1 AND igcuserduty.iuid=? AND igcms.mts=? ";
			}
			String typeString = "";

			strSql += fullAccess ? " AND mctype IN (" : " AND igcms.mctype IN ( ";

			// The meta types are ints written straight into the SQL; an empty array leaves "IN
			// ()", the query fails and error 900 is returned.
			for (int i = 0; i < metaTypes.length; i++) {
				typeString += (i > 0 ? ", " : "") + metaTypes[i];
			}

			strSql += typeString + (fullAccess ? ")" : " )");

			strSql += fullAccess ? " AND node LIKE ? " : " AND igcms.node LIKE ? ";

			if (treeID != null) {
				strSql += " AND (igcms.trid IS NULL or igcms.trid=?) ";
			}

			if (fullAccess) {
				strSql += "ORDER BY igcms.mdate DESC";
			} else {
				strSql += " GROUP BY " + SqlQueries.getQuery(5) + ") TB1 ";
				strSql += "ORDER BY mdate DESC";
			}

			int pIndex = 1;
			pstmt = dbConnection.prepareStatement(strSql);

			// Binding follows the SQL: user id only in the duty branch, then mts, node prefix and
			// tree id.
			if (fullAccess) {
				pstmt.setString(pIndex++, this.context.getMts());
			} else {
				pstmt.setString(pIndex++, context.userId);
				pstmt.setString(pIndex++, this.context.getMts());
			}

			pstmt.setString(pIndex++, node + "%");

			if (treeID != null) {
				pstmt.setString(pIndex++, treeID);
			}

			rs = pstmt.executeQuery();

			s.append("<smsg><result>");

			while (rs.next()) {
				MetaObject o = new MetaObject(context, locale, rs, true);
				s.append(o.toXmlElement(dbConnection, context, this, true));

				if (hasMetrics && o.metaType == 11) {
					String itemStr = getContentItem(dbConnection, context, o, false, 0);

					try {
						XmlDocument doc = new XmlDocument(itemStr);

						Node rootNode = doc.selectNode("/item");

						if (rootNode != null) {
							for (int jIndex = 0; jIndex < rootNode.getChildNodes().getLength(); jIndex++) {
								// Children with a null or empty name are skipped.
								if (rootNode.getChildNodes().item(jIndex).getNodeName() != null
										&& !"".equals(rootNode.getChildNodes().item(jIndex).getNodeName())) {
									s.append(XmlDocument.nodeToString(rootNode.getChildNodes().item(jIndex)));
								}
							}
						}
					} catch (Exception te) {
						logger.error("Error while reading Metric content", te);
					}
				}

				// Elements from toXmlElement are closed here so metric children can go inside them
				// first; a failed metric parse is only logged and the element still closes.
				s.append("</item>");
			}
			s.append("</result></smsg>");

			res = s.toString();

			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
		} catch (Exception t) {
			logger.error("error on get all sub content", t);

			return formatError(900, t.getMessage(), t);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;

				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = null;
			} catch (Exception t) {
			}
		}

		return res;
	}

	protected String handleLock(Connection dbConnection, String option, String uid, String uids) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String retValue = null;

		try {
			UserContext context = lookupUser(server, userName, session);

			String strSql = null;
			int pStatus = 0;

			// Temp files for each ';'-separated uid are cleared before any lock action, even for
			// an unknown option.
			if (uids != null && !"".equals(uids)) {
				String[] vals = uids.split(";");
				for (int i = 0; i < vals.length; i++) {
					PivotReportBuilder.clearTempFiles(server, context, server.appRoot, vals[i]);
				}
			}

			// An unknown option leaves strSql and retValue null, so null is returned; any
			// exception also returns null.
			if (option.equals("set")) {
				strSql = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts) VALUES (?, ?, ?, ?, ?)";
				pStatus = 1;
			} else if (option.equals("unlock")) {
				strSql = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts) VALUES (?, ?, ?, ?, ?)";
				pStatus = 3;
			} else if (option.equals("close")) {
				String orgStrSql = SqlQueries.getQuery(44);

				int pIndex = 1;

				pstmt = dbConnection.prepareStatement(orgStrSql);
				pstmt.setString(pIndex++, uid);
				pstmt.setString(pIndex++, this.context.getMts());

				rs = pstmt.executeQuery();

				// Close writes status 5 through query 45 only when this user holds the lock with
				// status 1; otherwise nothing is written.
				if (rs.next()) {
					if (rs.getString("iuid").equals(context.userId) && rs.getInt("pstatus") == 1) {
						pStatus = 5;
						strSql = SqlQueries.getQuery(45);
					}
				}
				retValue = "<smsg></smsg>";
			} else if (option.equals("check")) {
				int pIndex = 1;
				pstmt = dbConnection.prepareStatement(SqlQueries.getQuery(44));

				pstmt.setString(pIndex++, uid);
				pstmt.setString(pIndex++, this.context.getMts());

				rs = pstmt.executeQuery();

				Boolean lock = false;
				if (rs.next()) {
					// Check reports a Lock element only when another user holds status 1; a lock
					// held by this user reads as unlocked.
					if (rs.getString("iuid").equals(context.userId) && rs.getInt("pstatus") == 1) {
						// can be locked by this user

					} else {
						if (rs.getInt("pstatus") == 1) {
							retValue = "<smsg><Lock uid='" + escapeAttribute(uid) + "' userid='" + escapeAttribute(rs.getString("userid"))
									+ "' username='" + escapeAttribute(rs.getString("uname")) + "' date='" + escapeAttribute(rs.getString("mdate"))
									+ "'/></smsg>";
							lock = true;
						}
					}
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;

				if (!lock) {
					retValue = "<smsg></smsg>";
				}
			}

			// The insert and query 45 both bind user id, uid, status, timestamp and mts in that
			// order.
			if (strSql != null) {

				pstmt = dbConnection.prepareStatement(strSql);
				int pIndex = 1;
				pstmt.setString(pIndex++, context.userId);
				pstmt.setString(pIndex++, uid);
				pstmt.setInt(pIndex++, pStatus);
				// A 17-digit millisecond timestamp, well within the range of a long.
				pstmt.setLong(pIndex++, NumberParser.currentTimeAsLong("yyyyMMddHHmmssSSS"));
				pstmt.setString(pIndex++, this.context.getMts());

				pstmt.executeUpdate();

				pstmt.close();
				pstmt = null;

				// Unlock writes status 3 and then runs query 45 with status 1.
				if (option.equals("unlock")) {
					String orgStrSql = SqlQueries.getQuery(45);

					pIndex = 1;

					pstmt = dbConnection.prepareStatement(orgStrSql);

					pstmt.setString(pIndex++, context.userId);
					pstmt.setString(pIndex++, uid);
					pstmt.setInt(pIndex++, 1);
					pstmt.setLong(pIndex++, NumberParser.currentTimeAsLong("yyyyMMddHHmmssSSS"));
					pstmt.setString(pIndex++, this.context.getMts());

					pstmt.executeUpdate();

					pstmt.close();
					pstmt = null;
				}

				retValue = "<smsg></smsg>";
			}
		} catch (Exception t) {
			retValue = null;
			t.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;

				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = null;
			} catch (Exception t) {
			}
		}

		return retValue;
	}

	protected void logElapsed(Date start, String prefix) {
		Date end = new Date();
		// Elapsed time in milliseconds.
		long elapsed = end.getTime() - start.getTime();

		String text = prefix + " : " + Long.toString(elapsed);

		logger.info(text);
	}

	/**
	 * With a=1 and b=x&y, buildAttributes(p, "a;b", null, ",") gives " a='1', b='x&amp;y'".
	 */
	public static String buildAttributes(Properties parameters, String attrString, String every, String delim) {
		String res = "";

		String[] vals = attrString.split(";");

		String lead = every == null ? " " : every;
		String del = delim == null ? "" : delim;

		for (int i = 0; i < vals.length; i++) {

			if (parameters.containsKey(vals[i]) && parameters.getProperty(vals[i]) != null) {
				// The delimiter is dropped only after the last listed name, so when that name is
				// absent the result ends with a delimiter.
				res += lead + vals[i] + "='" + escapeAttribute(parameters.getProperty(vals[i])) + "'" + (i == vals.length - 1 ? "" : del);
			}
		}

		return res;
	}

	/**
	 * Escapes all five XML entity characters so the value fits in single- or double-quoted
	 * attributes; null comes back null, which concatenation prints as "null".
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	protected boolean isEnabled() {
		return server.settings.agent.enabled;
	}

	/**
	 * Types 3 and 10 use the first file server; every other type uses the first general server.
	 */
	private AgentConfig selectServerConfig(int metaType) {
		AgentConfig config = null;

		switch (metaType) {
		case 3:
		case 10:
			config = server.settings.agent.fileServers.get(0);
			break;
		default:
			config = server.settings.agent.servers.get(0);
			break;
		}

		return config;
	}

	protected String requestServer(Integer metaType, String itemid, String docid) {
		String result = null;
		Socket socket = null;
		try {

			AgentConfig agentCon = selectServerConfig(metaType);

			String whost = agentCon.host;
			// A null or empty host falls back to localhost.
			if (whost == null || (whost != null && whost.equals(""))) {
				whost = "localhost";
			}

			InetAddress localaddress = InetAddress.getByName(whost);

			InetSocketAddress socketAddress = new InetSocketAddress(localaddress, Integer.parseInt(agentCon.port));

			socket = new Socket();
			socket.connect(socketAddress, 2000);
			socket.setKeepAlive(true);
		} catch (UnknownHostException e) {
			result = ErrorResponse.create(701, server, "UnknownHost Exception", locale, e);
		} catch (IOException e) {
			result = ErrorResponse.create(702, server, "IO Exception", locale, e);
		}

		// Connect failures return 701 or 702 before the user is looked up.
		if (result != null || socket == null) {
			return result;
		}

		UserContext context = lookupUser(server, userName, session);
		result = null;

		try {

			// With no user context both values stay null and getBytes throws, which also ends in
			// the 703 response.
			String doc_def = context != null ? context.docDef : null;
			String ctkin = context != null ? context.getMts() : null;

			OutputStream outputStream = socket.getOutputStream();

			ByteArrayOutputStream buff = new ByteArrayOutputStream();

			InputStream inputStream = socket.getInputStream();

			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

			// request: a zero byte, two 128-byte fields, a 10-byte type tag, then length-prefixed ids
			buff.write(0x0);

			buff.write(fixLength(doc_def.getBytes("UTF-8"), 128));

			buff.write(fixLength(ctkin.getBytes("UTF-8"), 128));

			// The tag is "L", the meta type and "C"; type 11 gives "L11C", zero-padded to 10
			// bytes.
			buff.write(fixLength(("L" + metaType + "C").getBytes("UTF-8"), 10));

			byte[] iid = itemid.getBytes("UTF-8");
			buff.write(shortToBytes((short) iid.length));
			buff.write(iid);

			byte[] dd = docid.getBytes("UTF-8");
			buff.write(shortToBytes((short) dd.length));
			buff.write(dd);

			buff.flush();

			BufferedOutputStream out = new BufferedOutputStream(outputStream);
			byte[] bs = buff.toByteArray();
			out.write(bs);

			out.flush();

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			int len = 0;
			byte[] buf = new byte[2048];

			// Reads until end of stream, so the agent has to close its side after answering before
			// this loop ends.
			while ((len = bufferedInputStream.read(buf)) != -1) {
				bout.write(buf, 0, len);
			}

			bufferedInputStream = null;
			inputStream = null;

			bs = bout.toByteArray();

			bout = null;

			// the response starts with an 8-byte header followed by deflated data
			byte[] newBs = new byte[bs.length - 8];

			for (int i = 8; i < bs.length; i++) {
				newBs[i - 8] = bs[i];
			}

			bs = null;

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(newBs);

			InflaterInputStream inf = new InflaterInputStream(byteArrayInputStream);

			ByteArrayOutputStream o = new ByteArrayOutputStream();

			int b = inf.read();

			while (b != -1) {

				o.write(b);

				b = inf.read();

			}

			inf.close();
			o.close();

			bs = o.toByteArray();

			result = new String(bs, "UTF-8");

			socket.close();

			socket = null;
			bs = null;

		} catch (Exception t) {
			logger.error("error on request server process", t);

			return ErrorResponse.create(703, server, "", locale, t);
		}

		return result;
	}

	/**
	 * Copies at most len bytes and leaves the rest zero, so "abc" into 10 bytes becomes 61 62 63
	 * followed by seven zero bytes.
	 */
	private byte[] fixLength(byte[] source, int len) {
		byte[] buff = new byte[len];
		int max = Math.min(len, source.length);

		for (int i = 0; i < max; i++) {
			buff[i] = source[i];
		}

		return buff;
	}

	// big-endian, four bytes
	private byte[] shortToBytes(short myShort) {
		byte[] shortBuff = new byte[4];

		shortBuff[1] = (byte) ((myShort >> 16) & 0xFF);
		shortBuff[0] = (byte) ((myShort >> 24) & 0xFF);

		shortBuff[2] = (byte) ((myShort >> 8) & 0xFF);
		shortBuff[3] = (byte) (myShort & 0xFF);

		return shortBuff;
	}

}

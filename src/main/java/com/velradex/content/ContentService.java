package com.velradex.content;

import com.velradex.content2.RelationTask;
import com.velradex.core.datasource.DataSourceDef;
import com.velradex.metaobject.AccessEntry;
import com.velradex.metaobject.CacheEntry;
import com.velradex.metaobject.CubeMonitor;
import com.velradex.metaobject.ConnectionItemParser;
import com.velradex.metaobject.DiskMirrorConfig;
import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.server.EmailSender;
import com.velradex.server.SqlQueries;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService
{
	private static final Logger logger = LoggerFactory.getLogger(ContentService.class);
	
	protected InetAddress clientAddress;
	/**
	 * Set by the constructor and by updateRequest. requestServer takes its own code argument and
	 * does not read this field.
	 */
	public int requestCode;
	/**
	 * doc1 and doc2 are the request's two document strings. They are always replaced together by
	 * the constructor or by updateRequest.
	 */
	public String doc1;
	public String doc2;
	public String userName;
	public String locale;
	protected CubeMonitor cubeObject = null;
	protected boolean readOnly = false;
	public String language = null;
	public String themeName = null;
	public String cachedPath = null;
	public String label = null;
	/**
	 * Filled only when the constructor runs the user lookup and it succeeds; updateRequest does
	 * not refresh it. Methods that call context.getMts() throw NullPointerException while it is
	 * null, so they need an instance built without skipUserLookup.
	 */
	public UserContext context = null;
	/**
	 * Per-request object cache named after the request code string. removeFromCache is the only
	 * method here that touches it.
	 */
	protected ObjectCache cache = null;
	public HttpSession session = null;

	protected boolean forceRefresh = false;

	/**
	 * Database type that dbManager reports for the IGCBASE pool, read once in the constructor.
	 */
	protected int dbType = 0;

	/**
	 * Process-wide map of MetaObject definitions shared by every instance, reached only through
	 * getCachedDef, cacheDef and evictCache. Keys take several shapes (mts_id, mts_eid:...,
	 * mts_pid:..._name, locale_name_mts, mts+memo, cross-cube keys), so evictCache(null) drops
	 * every shape at once, and the same MetaObject instance is handed to every caller that hits a
	 * key.
	 */
	private static Map<String, MetaObject> cubeObjects = Collections.synchronizedMap(new HashMap<String, MetaObject>());

	/**
	 * Static map from mtu to the igcmts name. Only names that were found are stored, so an unknown
	 * mtu is queried again on each call.
	 */
	private static Map<String, String> mtsNameCache = Collections.synchronizedMap(new HashMap<String, String>());

	public igcServer server;

	public igcServer getServer()
	{
		return server;
	}

	public ContentService(igcServer server, String userName, Integer requestCode, String doc1, String doc2,
			boolean readOnly, boolean skipUserLookup, HttpSession session, boolean forceRefresh)
	{
		this.server = server;
		// requestCode is unboxed here and again on the next assignment, so a null code throws
		// NullPointerException before any other field is set.
		this.cache = new ObjectCache(Integer.toString(requestCode.intValue()));
		this.userName = userName;
		this.requestCode = requestCode;
		this.doc1 = doc1;
		this.doc2 = doc2;
		this.session = session;
		this.forceRefresh = forceRefresh;

		this.readOnly = readOnly;

		// With skipUserLookup true, context, language, themeName and cachedPath stay null and
		// locale can only come from the server default below.
		if (!skipUserLookup)
		{
			// The lookup may return a shared context object from the server's user maps, so fields
			// copied from it reflect that shared object at construction time.
			UserContext context = lookupUser(this.server, this.userName,
					this.session);
			if (context != null)
			{
				this.locale = context.locale;
				this.language = context.language;
				this.themeName = context.themeName;
				this.cachedPath = context.cachedPath;
				this.context = context;
			}
		}

		if ((this.server != null) && (this.server.dbManager != null))
		{
			// dbType stays 0 when no connection pool is available.
			this.dbType = this.server.dbManager.getDbType("IGCBASE");
		}

		// The server default is used only when the lookup gave no locale. Without a server, locale
		// stays null.
		if (server != null)
			this.locale = (this.locale != null ? this.locale : server.defaultLocale);
	}

	public void removeFromCache(String objuid)
	{
		this.cache.remove(objuid);
	}

	/**
	 * Lets one instance serve another request. Only the locale is refreshed from a new lookup;
	 * context, language, themeName and the ObjectCache named after the first request code keep
	 * their constructor values.
	 */
	public void updateRequest(Integer requestCode, String doc1, String doc2)
	{
		this.requestCode = requestCode;
		this.doc1 = doc1;
		this.doc2 = doc2;
		UserContext context = lookupUser(this.server, this.userName, this.session);
		if (context != null)
			this.locale = context.locale;
	}

	/**
	 * Mails a schedule result to the current user's profile address and to every extra recipient
	 * in userGuid. The template body comes from loadMailTemplate, and a separate SCHEDULE_LINK
	 * bookmark is built for each recipient. Errors are logged, never thrown, and the IGCBASE
	 * connection is released on every path.
	 */
	public void sendScheduleResultEmail(String jobGuid, String scheduleGuid,
			String userMessage, String email, String userGuid, String viewGuid)
	{
		Connection dbConn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		UserContext ctx = lookupUser(server, userName, session);
		try
		{
			dbConn = server.dbManager.getConnection("IGCBASE");

			// A null group makes loadMailTemplate skip its database lookup, so the template always
			// comes from config/mail_templates/mail.user.xml when that file is readable.
			String content = loadMailTemplate(dbConn, ctx, null);
			XmlDocument tpd = null;
			try
			{
				// A missing template file gives null content. Any parse failure is logged and
				// leaves tpd null, which then sends nothing.
				tpd = new XmlDocument(content);
			}
			catch (Exception xe)
			{
				logger.error("Error while reading email content", xe);
			}

			String subject = null;
			String message = null;
			String msgType = null;
			Map vars = new HashMap();

			// The bookmark is pipe-joined and ends with the recipient. For job J, schedule S,
			// message M and recipient R it becomes schedule_result|J|S|M|R before NumberParser
			// encodes it into the link parameter.
			String bookmark = "schedule_result|" + jobGuid + "|" + scheduleGuid + "|" + userMessage + "|";

			if ((tpd != null) && (!tpd.hasError))
			{
				Node tn = tpd.selectNode("/email/schedule_notification/title");
				Node cn = tpd.selectNode("/email/schedule_notification/message");
				// An empty title counts as missing, so a template with a blank title sends no mail
				// even if a message exists.
				if ((tn != null) && (!XmlDocument.getNodeText(tn).equals("")))
					subject = XmlDocument.getNodeText(tn);
				if (cn != null)
				{
					msgType = XmlDocument.getAttribute(cn, "type");
					message = XmlDocument.getNodeText(cn);
				}
			}

			// Both a title and a message node are required. The message type attribute, possibly
			// null, is passed through to EmailSender.
			if ((subject != null) && (message != null))
			{
				// loadProfile runs before email is read, because the first recipient is the
				// profile's email, which replaces the email argument.
				ctx.loadProfile(dbConn);
				email = ctx.email;
				vars.put("SCHEDULE_LINK", NumberParser.toLinkParam(NumberParser.encodeBookmark(bookmark + email)));
				EmailSender.send(server, ctx, ctx.mailFrom, email, subject, message, msgType, vars);
				if ((userGuid != null) && (!userGuid.equals("")))
				{
					// userGuid holds ';'-separated recipients, and empty segments such as those in
					// "a;;b" are skipped. The vars map is reused, so SCHEDULE_LINK is overwritten
					// with each recipient's own link before that send.
					String[] ids = userGuid.split(";");
					for (int j = 0; j < ids.length; j++)
						if (!ids[j].equals(""))
						{
							vars.put("SCHEDULE_LINK", NumberParser.toLinkParam(NumberParser.encodeBookmark(bookmark + ids[j])));
							EmailSender.send(server, ctx, ctx.mailFrom, ids[j], subject, message, msgType, vars);
						}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error while send schedule result email to user.", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
			catch (Exception ce)
			{
			}

			// Runs after success and after any exception, including one thrown before
			// getConnection returned.
			this.server.dbManager.releaseConnection("IGCBASE", dbConn);
		}
	}

	/**
	 * Returns the raw template text for a mail. When mailTemplate names a group that has its own
	 * type-13 item, that item's chunks are read and decoded. Otherwise, or if that read fails or
	 * yields nothing, it falls back to the shared user mail template file. The result is null when
	 * that file is absent or unreadable.
	 */
	public String loadMailTemplate(Connection dbConn, UserContext ctx,
			String mailTemplate)
	{
		String templateDef = null;

		// mailTemplate is a group id (igcdepts.gid): a group with a template of its own (the type-13
		// item igcdepts.mid that UserService updateemail saves) uses it
		if ((mailTemplate != null) && (dbConn != null) && (ctx != null))
		{
			try
			{
				// Only groups in the caller's mts that have a non-null mid count. If several rows
				// match, only the first is used.
				PreparedStatement ps = dbConn.prepareStatement("SELECT mid FROM igcdepts WHERE gid=? AND mid IS NOT NULL AND mts=?");
				ps.setString(1, mailTemplate);
				ps.setString(2, ctx.getMts());
				ResultSet rs = ps.executeQuery();
				String mid = rs.next() ? rs.getString("mid") : null;
				rs.close();
				ps.close();
				if (mid != null)
				{
					// The content query takes the mid, the mts and type 13 in that order. Its rows
					// are concatenated in the order returned, because decodeContent needs the
					// whole Base64 string at once.
					ps = dbConn.prepareStatement(SqlQueries.getQuery(SqlQueries.N10_CONTENT_JOIN, "igcmcc"));
					ps.setString(1, mid);
					ps.setString(2, ctx.getMts());
					ps.setInt(3, 13);
					rs = ps.executeQuery();
					StringBuilder sb = new StringBuilder();
					while (rs.next())
						sb.append(rs.getString("content"));
					rs.close();
					ps.close();
					// An empty concatenation falls through to the file template instead of
					// returning an empty string.
					if (sb.length() > 0)
						return decodeContent(sb.toString());
				}
			}
			catch (Exception e)
			{
				logger.error("Error while reading the mail template of group " + mailTemplate, e);
			}
		}

		// The file is taken relative to server.appRoot, so server must be non-null here even when
		// the group lookup was skipped.
		File templateFile = new File(server.appRoot + "/config/mail_templates/mail.user.xml");
		if ((templateFile.exists()) && (templateFile.canRead()))
			templateDef = FileUtil.readFile(templateFile);

		return templateDef;
	}

	/**
	 * Finds the context for a user name. It checks activeUsers, then cachedUsers, and only then
	 * loads the user from storage. Names are lower-cased first, so "ABC" and "abc" share one
	 * context. A null server or userName gives null.
	 */
	public static UserContext lookupUser(igcServer server, String userName,
			HttpSession session)
	{
		UserContext ctx = null;

		if ((server != null) && (userName != null))
		{
			if (server.activeUsers.containsKey(userName.toLowerCase()))
			{
				ctx = server.activeUsers.get(userName.toLowerCase());
			}
			else if (server.cachedUsers.containsKey(userName.toLowerCase()))
			{
				ctx = server.cachedUsers.get(userName
						.toLowerCase());
			}
			else
			{
				String user = userName.toLowerCase();
				logger.error(">> login : " + user);
				// A loaded non-anonymous context is stored in activeUsers. An anonymous one is
				// returned but not stored, so it is loaded again on every call.
				ctx = UserContext.load(server, user);
				if ((ctx != null) && (!ctx.anonymous))
					server.activeUsers.put(user, ctx);
			}
			// The session is written onto the shared context object, so the latest caller's
			// session replaces earlier ones for every holder of that context. Anonymous contexts
			// never get a session.
			if ((ctx != null) && (!ctx.anonymous))
			{
				ctx.httpSession = session;
			}
		}
		return ctx;
	}

	/**
	 * Same as the three-argument form with UTF-8 encoding.
	 */
	public static void writeCompressed(
			String xml,
			BufferedOutputStream rw)
	{
		writeCompressed(xml, rw, "UTF-8");
	}

	// Writes the deflated bytes prefixed with their length
	public static void writeCompressed(
			String xml,
			BufferedOutputStream rw, String encoding)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(baos);
			// A null encoding falls back to the platform default charset via String.getBytes().
			if (encoding != null)
			{
				out.write(xml.getBytes(encoding));
			}
			else
				out.write(xml.getBytes());
			out.flush();
			// close() finishes the deflate stream. Reading baos before it would miss the final
			// compressed block.
			out.close();
			byte[] obj = baos.toByteArray();
			// The length prefix counts compressed bytes, not characters of xml. A reader takes
			// that prefix first and then exactly that many bytes to inflate. Any failure is only
			// logged, so the stream may be left holding part of a frame.
			rw.write(NumberParser.toBytes(obj.length));
			rw.write(obj);
			rw.flush();
		}
		catch (Exception ce)
		{
			logger.error("Error while processing compressed string", ce);
		}
	}

	/**
	 * Maps an item owner id to a user id, using the static igcServer.userIdCache before the
	 * database. The cache key is itemOwner alone, and the tenant filter is taken from
	 * this.context.
	 */
	public String lookupUserId(Connection dbConn, String itemOwner)
	{
		// "-" is the answer when no row is found or the query fails.
		String result = "-";

		if (igcServer.userIdCache.containsKey(itemOwner))
		{
			result = igcServer.userIdCache.get(itemOwner);
		}
		else
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				ps = dbConn.prepareStatement(SqlQueries.getQuery(SqlQueries.USERID_BY_IUID));
				ps.setString(1, itemOwner);
				ps.setString(2, context.getMts());
				rs = ps.executeQuery();
				if (rs.next())
					result = rs.getString("userid");
			}
			catch (Exception ignore)
			{
				logger.error("error on get userid", ignore);
			}
			// Stored even after a failure or an empty result, so "-" stays cached for that owner
			// from then on and the database is not asked again.
			igcServer.userIdCache.put(itemOwner, result);
		}

		return result;
	}

	public String formatError(int code, String output, Exception cause)
	{
		return formatError(code, output, cause, 0, 0);
	}

	/**
	 * Builds the error response through ErrorResponse.create in the instance locale. When
	 * server.settings.maskErrors is on, it replaces that response with a fixed generic message.
	 * The returned text, masked or not, is also logged at error level.
	 */
	public String formatError(int code, String output, Exception cause,
			int lineNo, int colNo)
	{
		String content = "";

		content = ErrorResponse.create(code, server, output, this.locale, cause, lineNo, colNo);

		if ((server != null) && (server.settings != null)
				&& (server.settings.maskErrors))
		{
			// isErrorResponse still treats this masked form as an error, because its errorcode
			// attribute is non-empty.
			content = "<smsg errorcode='0x9999' errormsg=''></smsg>";
		}

		logger.error(content);

		return content;
	}

	/**
	 * Re-reads data's bytes in targetEncoding as if they were sourceEncoding. With source
	 * ISO-8859-1 and target UTF-8, "é" becomes the two bytes C3 A9, which read back as "Ã©". Null
	 * data gives "". A missing encoding returns data unchanged, and an unsupported one is logged
	 * and also returns data unchanged.
	 */
	protected String convertCharset(String data, String sourceEncoding,
			String targetEncoding)
	{
		String resultData = data == null ? "" : data;
		try
		{
			if ((data != null) && (sourceEncoding != null)
					&& (sourceEncoding.length() > 0) && (targetEncoding != null)
					&& (targetEncoding.length() > 0))
			{
				logger.info(">> charset conversion " + data + " : " + sourceEncoding + " : " + targetEncoding);
				resultData = new String(data.getBytes(targetEncoding), sourceEncoding);
			}
		}
		catch (Exception e)
		{
			logger.error("getDBCharSet exception ", e);
		}
		return resultData;
	}

	/**
	 * The inverse of convertCharset: it encodes in sourceEncoding and decodes as targetEncoding.
	 * With source ISO-8859-1 and target UTF-8, "Ã©" turns back into "é". The null, empty-encoding
	 * and failure cases return the same values as convertCharset.
	 */
	protected String decodeString(String data, String sourceEncoding,
			String targetEncoding)
	{
		String resultData = data == null ? "" : data;
		try
		{
			if ((data != null) && (sourceEncoding != null)
					&& (sourceEncoding.length() > 0) && (targetEncoding != null)
					&& (targetEncoding.length() > 0))
			{
				resultData = new String(data.getBytes(sourceEncoding), targetEncoding);
			}
		}
		catch (Exception e)
		{
			logger.error("DecodeString exception ", e);
		}
		return resultData;
	}

	/**
	 * Looks up the object of the given node type that sits under ref's node path in another cube
	 * or group. The result comes from the static definition cache when present, otherwise from the
	 * first matching row. For users who are neither admin nor LocalAdmin, it then loads write and
	 * manage flags and returns null when the object is missing or not visible to them. It borrows
	 * and releases its own IGCBASE connection.
	 */
	public MetaObject findCrossCubeObject(MetaObject ref, String cubeName,
			String cubeGroup, int nodeType)
	{
		MetaObject view = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection dbConn = null;
		// ctx must be non-null: the cache key below dereferences it, and a NullPointerException
		// there is caught and logged, giving a null result.
		UserContext ctx = lookupUser(server, userName, session);
		try
		{
			String prefix = "";
			boolean cached_obj = false;

			// The cache key is domain, group (or ""), cube name and the node path prefix.
			String key = ctx.getMts() + "_" + (cubeGroup == null ? "" : cubeGroup) + "_" + cubeName + "_" + ref.node + "%";
			// A hit skips the query, but the permission check below still runs for each non-admin
			// caller.
			view = getCachedDef(key);

			dbConn = server.dbManager.getConnection("IGCBASE");

			if (view == null)
			{
				// The group is passed into getQuery, so the SQL text can differ when a group is
				// given. The third bound value is the group when it is non-empty, otherwise the
				// cube name.
				String query = SqlQueries.getQuery(SqlQueries.LIST_MS_BY_NODE, cubeGroup);
				int cnt = 1;
				ps = dbConn.prepareStatement(query);
				ps.setString(cnt++, ctx.getMts());
				ps.setString(cnt++, ref.node + "%");

				if ((cubeGroup != null) && (!cubeGroup.equals("")))
					ps.setString(cnt++, cubeGroup);
				else
					ps.setString(cnt++, cubeName);

				ps.setInt(cnt++, nodeType);
				rs = ps.executeQuery();
				if (rs.next())
				{
					// Only the first row is used. It is cached under key before any permission
					// check, so a view hidden from one user is still served from the cache to
					// others.
					view = new MetaObject(ctx, this.locale, rs,
							cached_obj);
					cacheDef(key, view);
				}
				try
				{
					if (rs != null)
					{
						rs.close();
						rs = null;
					}
					if (ps != null)
					{
						ps.close();
						ps = null;
					}
				}
				catch (Exception ce)
				{
				}
			}

			MetaObject.Permissions auth = null;
			if ((view != null) && (ctx != null) && (!ctx.isAdmin())
					&& (!ctx.hasRole("LocalAdmin")))
			{
				// getAuth returns permissions already attached to the cached view for this user.
				// Only when there are none does putAuth attach new ones with all three flags
				// false, which the query below may then raise.
				auth = view.getAuth(ctx);
				int cnt = 1;
				// The bound order is view uid, then the caller's userId, then the mts of
				// this.context. The WRITE_AUTH_CASE columns supply the writable and c_manage
				// values read below.
				String authQuery = "SELECT DISTINCT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , " + SqlQueries.getQuery(SqlQueries.WRITE_AUTH_CASE) + " FROM (" + SqlQueries.getQuery(SqlQueries.AUTH_JOIN_GROUP) + " ) tb10";
				if (auth == null)
					auth = view.putAuth(ctx, false, false, false);

				ps = dbConn.prepareStatement(authQuery);
				ps.setString(cnt++, view.uid);
				ps.setString(cnt++, ctx.userId);
				ps.setString(cnt++, context.getMts());
				rs = ps.executeQuery();
				// Only the literal "T" turns a flag on. Any other value, including SQL NULL, turns
				// it off, and with no row the flags keep their earlier values.
				if (rs.next())
				{
					auth.setWritable("T".equals(rs
							.getString("writable")));
					auth.setManageable("T".equals(rs
							.getString("c_manage")));
				}
				
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}

			// Admins and LocalAdmins have auth null here, so they get any view that was found.
			// Other users lose it when its visible flag is "F".
			if ((view == null)
					|| ((view != null) && (auth != null) && (auth.getVisible()
							.equals("F"))))
			{
				if (view == null)
				{
					logger.error("CROSS CUBE REFERENCE ERROR : " + cubeName + (cubeGroup != null ? "" + cubeGroup + ")" : "") + " reason: not found on target cube.");
				}
				else
				{
					logger.error("CROSS CUBE REFERENCE ERROR : " + cubeName + (cubeGroup != null ? "" + cubeGroup + ")" : "") + " reason: not readable to user.");
				}
				view = null;
			}
		}
		catch (Exception e)
		{
			logger.error("Error while checking object id", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
			catch (Exception ce)
			{
				logger.error("Error while release db connection", ce);
			}

			server.dbManager.releaseConnection("IGCBASE", dbConn);
		}

		return view;
	}

	/**
	 * Finds the item that the DLOG_MS query matches for an eid, caching it under the mts_eid:eid
	 * key. dbConn belongs to the caller and is not released here. The key and the tenant filter
	 * come from this.context, while ctx only seeds the MetaObject.
	 */
	protected MetaObject findByEid(Connection dbConn, UserContext ctx,
			String eid)
	{
		MetaObject view = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String prefix = "";
			boolean cached_obj = false;

			String key = context.getMts() + "_eid:" + eid;
			view = getCachedDef(key);

			if (view == null)
			{
				int cnt = 1;
				ps = dbConn.prepareStatement(SqlQueries.getQuery(SqlQueries.DLOG_MS));
				ps.setString(cnt++, eid);
				ps.setString(cnt++, context.getMts());
				rs = ps.executeQuery();
				// Only the first row is used. A miss is not cached, so the next call queries
				// again.
				if (rs.next())
				{
					view = new MetaObject(ctx, this.locale, rs,
							cached_obj);
					cacheDef(key, view);
				}

				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error while checking object id", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
			catch (Exception ce)
			{
				logger.error("Error while release db connection", ce);
			}

		}

		return view;
	}

	/**
	 * Lists every object that the RELATION_MS query relates to ref, without caching. upwards true
	 * selects the query variant named "down" and false selects "up". Failures are logged and
	 * whatever was collected before the failure is returned.
	 */
	protected List<MetaObject> listLinkedObjects(Connection dbConn,
			UserContext ctx, MetaObject ref, boolean upwards)
	{
		List result = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String prefix = "";
			boolean cached_obj = false;

			String query = SqlQueries.getQuery(SqlQueries.RELATION_MS, upwards ? "down"
					: "up");
			int cnt = 1;
			ps = dbConn.prepareStatement(query);
			ps.setString(cnt++, ref.uid);
			ps.setString(cnt++, context.getMts());
			rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(new MetaObject(ctx, this.locale,
						rs, cached_obj));
			}

			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (ps != null)
			{
				ps.close();
				ps = null;
			}
		}
		catch (Exception e)
		{
			logger.error("Error while checking object id", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
			catch (Exception ce)
			{
				logger.error("Error while release db connection", ce);
			}

		}

		return result;
	}

	/**
	 * Tries each ';'-separated key in order and, under each found object's direct children, looks
	 * for a type-5 object named path. It returns the first hit. For "A;;B" the empty key is
	 * skipped, and B is tried only when nothing under A matched. A null keyList or no match gives
	 * null.
	 */
	protected MetaObject findFirstAvailable(Connection dbConn,
			UserContext ctx, String keyList, String path)
	{
		MetaObject result = null;
		if (keyList != null)
		{
			String[] args = keyList.split(";");
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].length() > 0)
				{
					MetaObject ref = findObjectByKey(dbConn, ctx,
							args[i], false);
					if (ref != null)
					{
						List childList = getSubContentList(dbConn, ctx, ref,
								true);
						for (int j = 0; j < childList.size(); j++)
						{
							// The child list comes from getSubContentList with byParent true, so
							// only rows whose pid is ref's uid are searched.
							result = findMetaObjectByName(dbConn, path, ((MetaObject) childList.get(j)).uid, 5);
							if (result != null)
								break;
						}
					}
				}
				if (result != null)
				{
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Resolves an id to its MetaObject. The id is normalized first, so equivalent spellings share
	 * the mts_id cache entry. For non-admin users with loadAuth set, that user's permissions are
	 * loaded onto the object. A miss or any failure gives null, and dbConn stays open for the
	 * caller.
	 */
	public MetaObject findObjectByKey(Connection dbConn, UserContext ctx,
			String id, boolean loadAuth)
	{
		MetaObject view = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String prefix = "";
			boolean cached_obj = false;

			// Cache and query both use the normalized id, so a raw and a normalized spelling of
			// the same id resolve alike.
			String nid = MetaObject.normalizeHexId(id);
			String key = context.getMts() + "_" + nid;
			view = getCachedDef(key);

			if (view == null)
			{
				int cnt = 1;
				ps = dbConn.prepareStatement(SqlQueries.getQuery(SqlQueries.MS_BY_IUID));
				ps.setString(cnt++, nid);
				ps.setString(cnt++, context.getMts());
				rs = ps.executeQuery();
				// Only a found row is cached. Unknown ids are queried again on every call.
				if (rs.next())
				{
					view = new MetaObject(ctx, this.locale,
							rs, cached_obj);
					cacheDef(key, view);
				}
				try
				{
					if (rs != null)
					{
						rs.close();
						rs = null;
					}
					if (ps != null)
					{
						ps.close();
						ps = null;
					}
				}
				catch (Exception ce)
				{
				}
			}

			// ctx may be null, as findMetaObjectByPath passes it; then no permissions are loaded.
			// An unknown id with loadAuth set fails here on the null view, and that failure is
			// caught and logged.
			if ((loadAuth) && (ctx != null) && (!ctx.isAdmin())
					&& (!ctx.hasRole("LocalAdmin")))
			{
				view.loadAuth(dbConn, server, ctx);
			}
		}
		catch (Exception e)
		{
			logger.error("Error while checking object id", e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
			}
			catch (Exception ce)
			{
				logger.error("Error while release db connection", ce);
			}
		}

		return view;
	}

	/**
	 * Resolves a path string to an object. Strings not starting with '/' are treated as ids and go
	 * to findObjectByKey. Absolute paths are walked one segment at a time: type -1 walks from a
	 * root object through named children, while other types look up each segment by name under the
	 * previous one. Only the last segment uses the requested type. path must be non-null.
	 */
	public MetaObject resolveObjectPath(Connection dbConn,
			UserContext ctx,
			String path, int type)
			throws Exception
	{
		MetaObject result = null;

		if (!path.equals(""))
		{
			if (path.charAt(0) == '/')
			{
				StringTokenizer pathList = new StringTokenizer(path, "/");
				// count is the number of segments after the leading slash. For "/a/b/c" the split
				// gives four parts, so count is 3, and only segment index 2 is looked up with
				// type.
				int count = path.split("/").length - 1;
				int nid = 0;
				// walked through the user context when type is -1
				MetaObject pathObject = null;
				MetaObject targetObject = null;
				while (pathList.hasMoreTokens())
				{
					String nodeName = pathList.nextToken();
					// a leading 15-character id followed by '_' is normalized
					if ((nodeName.length() > 15) && (nodeName.charAt(15) == '_') && (nodeName.charAt(7) == '-'))
					{
						String s2 = MetaObject.normalizeHexId(nodeName.substring(0, 15));
						nodeName = s2 + nodeName.substring(15);
					}

					if (type == -1)
					{
						if (nid == 0)
						{
							// Roots and children on this walk come from getRootObject and
							// getByParentAndName, which are cached and use this.context instead of
							// ctx.
							pathObject = getRootObject(this.context, nodeName);
						}
						else
						{
							pathObject = getByParentAndName(this.context, pathObject.uid, nodeName);
						}

						// A missing segment stops the walk, so the result is null for type -1.
						if (pathObject == null)
						{
							break;
						}
					}
					else if ((nid == 0) && (type == 5))
					{
						// With type 5, the first segment names a type-9 item. If none exists,
						// buildItemResponse saves a new one, so resolving a path can write to the
						// database. The synthetic object gets type 9 and all three permission
						// flags set for ctx.
						String itemGuid = getIuidByPid(nodeName);
						if (itemGuid == null)
						{
							itemGuid = buildItemResponse(dbConn, nodeName);
						}

						targetObject = new MetaObject(this.locale);
						targetObject.uid = itemGuid;
						targetObject.contentName = nodeName;
						targetObject.metaType = 9;
						targetObject.putAuth(ctx, true, true, true);
					}
					else if ((nid == 1) && (targetObject != null)
							&& (targetObject.metaType == 9))
					{
						targetObject = findMetaObjectByName(dbConn, nodeName,
								targetObject.uid, 10);
						if (targetObject == null)
							break;
					}
					else if ((nid == 0) && (targetObject == null))
					{
						// First segment for types other than -1 and 5, searched by name without a
						// parent. The type is applied only when this is also the last segment.
						targetObject = findMetaObjectByName(dbConn, nodeName, null,
								nid == count - 1 ? type : -1);
					}
					else
					{
						// For example, "/Sales/Orders/Amount" with type 5 maps Sales to the item
						// id, Orders to its type-10 child, and Amount, the last segment, to a
						// type-5 object under Orders.
						targetObject = findMetaObjectByName(dbConn, nodeName, targetObject.uid,
								nid == count - 1 ? type : -1);
						if (targetObject == null)
							break;
					}
					nid++;
				}

				if (type == -1)
					result = pathObject;
				else
					result = targetObject;
			}
			else if (path.indexOf("-") > -1)
			{
				result = findObjectByKey(dbConn, ctx, path, false);
			}
			else
			{
				result = findObjectByKey(dbConn, ctx, path, false);
			}
		}
		return result;
	}

	/**
	 * Saves a new top-level type-9 item named itemName and returns its fresh id. Because the
	 * parent is null, saveItem gives it node path NODE@id and the body <smsg><item/></smsg>,
	 * stores the current user's id as both alias and sid, and, with entryType 0 and stampAccess
	 * false, also writes the user's access rows, evicts the definition cache and runs
	 * RelationTask.
	 */
	private String buildItemResponse(Connection dbConn, String itemName) throws Exception
	{
		String listGuid = NumberParser.newId();
		int targetType = 9;
		String itemNotation = "";
		int connectivity = 0;
		String content = "<smsg><item/></smsg>";
		String password = "";
		boolean loadContent = false;
		UserContext ctx = lookupUser(server, userName, session);
		String itemOwner = ctx.userId;
		String ownerUserId = ctx.userId;

		saveItem(dbConn, ctx, listGuid, null, targetType, itemName,
				itemNotation, content, password, connectivity, loadContent,
				itemOwner, ownerUserId);

		return listGuid;
	}

	/**
	 * Deflates xml as UTF-8, encodes it in Base64 and strips any CR or LF, so the result is one
	 * line. decodeContent's inflating branch reverses it. Any failure is logged and gives "".
	 */
	public static String encodeCompressed(String xml)
	{
		String result = "";
		try
		{
			String charSet = "UTF8";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(baos);
			out.write(xml.getBytes(charSet));
			out.flush();
			// close() finishes the deflate stream before baos is read; without it the last block
			// would be missing.
			out.close();
			byte[] obj = baos.toByteArray();
			obj = Base64.encodeBase64(obj);
			result = new String(obj, "UTF-8").trim();

			result = result.replace("\r", "");
			result = result.replace("\n", "");
		}
		catch (Exception e)
		{
			logger.error("error on encode compressed content", e);
		}

		return result;
	}

    /**
     * Counts igcms items of one type in the caller's mts. It returns -1 when the query fails or
     * returns no row, so callers can tell a failure from a real zero.
     */
    protected int countMetaItems(Connection conn, int type)
    {
        int count = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String query = SqlQueries.getQuery(SqlQueries.COUNT_MS_BY_TYPE);
            int i = 1;
            stmt = conn.prepareStatement(query);
            stmt.setInt(i++, type);
            stmt.setString(i++, context.getMts());
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            logger.error("error on get metaitem count", e);
            count = -1;
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException ce) {
                logger.error("error on get meta item count", ce);
            }
        }

        return count;
    }


    /**
     * Counts registered users in the caller's mts, with the same -1 convention as countMetaItems.
     */
    protected int countRegUsers(Connection c)
    {
        int count = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String query = SqlQueries.getQuery(SqlQueries.COUNT_USERS);
            int i = 1;
            stmt = c.prepareStatement(query);
            stmt.setString(i++, context.getMts());
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            logger.error("error on get reguser count", e);
            count = -1;
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException ce) {
                logger.error("error on get reguser count", ce);
            }
        }

        return count;
    }


    /**
     * Writes an option document to sysconfig/<mts name>/<oid>.xml under appRoot, creating the two
     * folders if needed. If content has /smsg/item, only that element is stored, otherwise content
     * as given. It returns an empty smsg on success or an error document. When lookupMtsName finds
     * no name, the folder is literally named "null".
     */
    protected String writeOptionFile(Connection c, String oid, String content) {
        String resp = null;
        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            path += "sysconfig";
            File file = new File(path);
            if(!file.exists()) {
                // mkdir creates one level only, which is enough because appRoot itself already
                // exists by this point.
                file.mkdir();
            }
            path += "/" + lookupMtsName(c, this.server, this.context.getMts());

            file = new File(path);
            if(!file.exists()) {
                file.mkdir();
            }
            String baseDir = file.getCanonicalPath();
            if(!baseDir.endsWith(File.separator))
                baseDir = baseDir + File.separator;
            path += "/" + oid  + ".xml";
            file = new File(path);
            // Canonical paths resolve ".." and links, so an oid such as "../x" ends outside
            // baseDir and is refused with error 900 before anything is written.
            if(!file.getCanonicalPath().startsWith(baseDir)) {
                return ErrorResponse.create(900, server, "Security violation", this.locale, null);
            }

            XmlDocument xmldoc = new XmlDocument(content);
            Node node = xmldoc.selectNode("/smsg/item");
            String v = "";
            if(node != null)
            v = XmlDocument.serialize(node);
            else
            v = content;

            FileUtil.writeFile(file,v);
            resp = "<smsg></smsg>";
        }
        catch(Exception e) {
            logger.error("error on write option content", e);
            resp = formatError(900, e.getMessage(), e);
        }

        return resp;
    }


    /**
     * Stores an option in the database rather than a file. The /smsg/item element (or the whole
     * content) is Base64-encoded and inserted as numbered 1000-character parts stamped with the
     * current time. The APP_OPTION_UPDATE statement for this oid and mts runs before the parts are
     * inserted. It returns an empty smsg or an error document.
     */
    protected String writeOptionToDb(Connection c, String oid, String content) {
        String resp = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            XmlDocument xmldoc = new XmlDocument(content);
            Node node = xmldoc.selectNode("/smsg/item");
            String v = "";
            if(node != null)
                v = XmlDocument.serialize(node);
            else
                v = content;

            // encode
            v = encodeBase64Text(v);

            int i = 1;
            String sql = SqlQueries.getQuery(SqlQueries.APP_OPTION_UPDATE);
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, oid);
            stmt.setString(i++, context.getMts());
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            // insert packets
            int part = 0;
            int l = v.length();
            int partlen = 1000;
            int offset = 0;

            // l counts characters still to store. For 2500 characters, part 0 takes 0-1000, part 1
            // takes 1000-2000 and part 2 takes 2000-2500, leaving l at -500. Empty content inserts
            // no part, although the update above has already run.
            while (l > 0) {
                String partContent = "";
                if (l > partlen) {
                    partContent = v.substring(offset + part * partlen, partlen + part * partlen);
                    l -= partlen;
                } else {
                    partContent = v.substring(offset + part * partlen, v.length());
                    l -= partlen;
                }

                sql = SqlQueries.getQuery(SqlQueries.APP_OPTION_INSERT);
                i = 1;
                stmt = c.prepareStatement(sql);
                stmt.setString(i++, oid);
                stmt.setInt(i++, part);
                stmt.setString(i++, partContent);
                stmt.setLong(i++, NumberParser.currentTimeMillis());
                stmt.setString(i++, context.getMts());
                stmt.executeUpdate();
                stmt.close();
                stmt = null;

                part++;
            }

            resp = "<smsg></smsg>";
        }
        catch(Exception e) {
            logger.error("error on write option content to db", e);
            resp = formatError(900, e.getMessage(), e);
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (SQLException e) {
                logger.error("error on write option content to db", e);
            }
        }

        return resp;
    }


    /**
     * Returns the sid of the first DUTY_BY_NAME row for oid and mtu, or null. The mtu "A" skips
     * the mts filter, so the match is not limited to the caller's mts. Any other mtu appends "AND
     * mts=?" and binds userContext's mts. A null mtu or any failure gives null.
     */
    protected String findSessionId(Connection c, UserContext userContext, String oid, String mtu)
    {
        String sid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = null;
            sql = SqlQueries.getQuery(SqlQueries.DUTY_BY_NAME);
            if (!mtu.equals("A")) {
                sql += " AND mts=?";
            }
            int i = 1;
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, oid);
            stmt.setString(i++, mtu);
            if (!mtu.equals("A")) {
                stmt.setString(i++, userContext.getMts());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                sid = rs.getString("sid");
            }

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        }
        catch(Exception e) {
            sid = null;
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (Exception e) { /* ignore */ }
        }

        return sid;
    }


    /**
     * Deletes the access entry for the (sid, oid) pair. Only when status is true does it insert a
     * fresh entry with writable "T" and manage "F", so status false just removes access. The mts
     * bound on insert comes from this.context rather than the context argument, and errors are
     * printed, not thrown.
     */
    protected void replaceAccessRecord(Connection c, UserContext context, String oid, String sid, boolean status, boolean recursive)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            int i = 1;
            String sql = SqlQueries.getQuery(SqlQueries.AUTH_DELETE);
            stmt = c.prepareStatement(sql);
            stmt.setString(i++, sid);
            stmt.setString(i++, oid);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            if (status) {
                sql = SqlQueries.getQuery(SqlQueries.AUTH_INSERT);
                i = 1;
                stmt = c.prepareStatement(sql);
                stmt.setString(i++, sid);
                stmt.setString(i++, oid);
                stmt.setString(i++, status ? "T" : "F");
                stmt.setString(i++, "F");
                stmt.setString(i++, this.context.getMts());
                stmt.executeUpdate();
                stmt.close();
                stmt = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                if (rs != null) rs.close();
                rs = null;
                if (stmt != null) stmt.close();
                stmt = null;
            } catch (Exception e) { /* ignore */ }
        }
    }


    /**
     * Returns the igcmts name for mtu, caching found names in mtsNameCache for every later caller.
     * A missing row or a failure gives null and caches nothing. conn is used only on a cache miss
     * and stays open for the caller.
     */
    public static String lookupMtsName(Connection conn, igcServer _server, String mtu)
    {
        String name = null;

        if(mtsNameCache.containsKey(mtu))
        {
            name = mtsNameCache.get(mtu);
        }
        else
        {
            try
            {
                PreparedStatement stmt = conn.prepareStatement("SELECT mtu, mtname, pstatus FROM igcmts WHERE mtu=?");
                stmt.setString(1, mtu);
                ResultSet rs = stmt.executeQuery();
                if(rs.next()) {
                    name = rs.getString("mtname");
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                if(name != null)
                    mtsNameCache.put(mtu, name);
            }
            catch(Exception e1) {
                logger.error("::ERR:: getMTS name failed*", e1);
            }
        }

        return name;
    }


    /**
     * Reads from the mts's sysconfig tree, returning content without the locale branch.
     */
    public String readDocument(Connection connection, UserContext userContext, String path, boolean include)
    {
        return readDocument(connection, userContext, path, include, false, null);
    }


    /**
     * Reads from the sysdocument/<lang>/ tree instead of sysconfig.
     */
    public String readDocument(Connection connection, UserContext userContext, String path, boolean include, String lang)
    {
        return readDocument(connection, userContext, path, include, true, lang);
    }


    /**
     * Maps paramName onto a file or folder under appRoot. Files are read as XML and their root
     * element is returned, wrapped in <smsg> when wsinclude is set. Folders are returned as an
     * item listing their entries. A missing file, empty file or parse error gives null, and a ".."
     * segment gives error 900.
     */
    public String readDocument(Connection c, UserContext userContext, String paramName, boolean wsinclude, boolean lao, String locale)
    {
        String resp = null;

        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            String mtu = lookupMtsName(c, this.server, userContext.getMts());
            // lao switches to the sysdocument/<locale>/ tree, where listed files are typed "Help".
            // Otherwise the sysconfig/<mts name>/ tree is used, where files are typed "Item".
            path += lao ? "sysdocument/" + locale + "/" : "sysconfig/" + mtu + "/";
            String[] arr = paramName.split("/");

            // The first two '/' parts are dropped. For "/SYS_Config/a/b" the split is ["",
            // "SYS_Config", "a", "b"], so the path gains "a/b".
            for(int i=2;i<arr.length;i++) {
                if(arr[i].equals("..")) {
                    resp = ErrorResponse.create(900, server, "Security violation", this.locale, null);
                    break;
                }
                path += (i>2 ? "/" : "") + arr[i];
            }

            if(resp == null) {

                File rf = new File(path);
                // The exact name is tried first, then the same name with ".xml", so "a/b" can
                // point at a folder b or a file b.xml.
                if(!rf.exists()) {
                    String tmp_path = path + ".xml";
                    rf = new File(tmp_path);
                }

                if(rf.exists()) {
                    if(rf.isDirectory()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<smsg><item uid='" + paramName + "' nodepath='" + paramName + "' type='Folder' memo=''" + (lao ? " locale='" + locale + "'" : "") + ">");
                        File[] flist = rf.listFiles();
                        // Entry names lose a trailing ".xml", and both name and id path are
                        // escaped. The listing order is whatever File.listFiles returns.
                        for(int i=0;i<flist.length;i++) {

                            String fname = flist[i].getName();
                            if(fname.endsWith(".xml"))
                                fname = fname.substring(0, fname.length()-4);

                            String idpath = paramName + "/" + fname;

                            fname = NumberParser.escapeXml(fname);
                            idpath = NumberParser.escapeXml(idpath);

                            String s = "<item uid='" + idpath + "' name='" + fname + "' type='" + (flist[i].isDirectory() ? "Folder" : ((lao ? "Help" : "Item"))) + "' nodepath='" + idpath + "' memo=''/>";
                            sb.append(s);
                        }
                        sb.append("</item></smsg>");
                        resp = sb.toString();
                        return resp;
                    }

                    String content = FileUtil.readFile(rf);
                    if(content != null && content.length()>0) {

                        XmlDocument xmldoc1 = new XmlDocument(content);
                        // A file that does not parse is returned as null, not as an error
                        // document.
                        if(!xmldoc1.hasError) {
                            Node node = xmldoc1.rootNode;
                            resp = XmlDocument.serialize(node);

                            if(wsinclude)
                                resp = "<smsg>" + resp + "</smsg>";
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("error on read resource content", e);
            resp = ErrorResponse.create(900, server, e.getMessage(), this.locale, e);
        }
        return resp;
    }


    /**
     * Writes content to sysconfig/<mts name>/<path>.xml, creating every intermediate folder. For
     * "/SYS_Config/Report/Style" it creates .../Report and writes .../Report/Style.xml, the layout
     * loadSysConfig reads back. It returns null on success and an error document on failure.
     */
    public String writeResource(Connection c, UserContext userContext, String paramName, String content)
    {
        String resp = null;

        try {
            String path = server.appRoot;
            if(!path.endsWith("/"))
                path = path + "/";

            String mtu = lookupMtsName(c, this.server, userContext.getMts());
            path += "sysconfig/" + mtu + "/";
            File rf = new File(path);
            if(!rf.exists()) {
                rf.mkdir();
            }

            // As in readDocument, the first two parts are skipped. Folders for earlier segments
            // are created before a later ".." segment is found.
            String[] arr = paramName.split("/");
            for(int i=2;i<arr.length;i++) {
                if(arr[i].equals("..")) {
                    resp = ErrorResponse.create(900, server, "Security violation", this.locale, null);
                    break;
                }
                path += (i>2 ? "/" : "") + arr[i];
                if(i<arr.length-1) {
                    rf = new File(path);
                    if(!rf.exists()) {
                        rf.mkdir();
                    }
                }
            }

            if(resp == null) {
                rf = new File(path + ".xml");
                XmlDocument xmldoc1 = new XmlDocument(content);

                // When content carries /smsg/item, only that element is stored; otherwise the
                // whole content is written.
                Node node = xmldoc1.selectNode("/smsg/item");
                String v = "";
                if(node != null)
                v = XmlDocument.serialize(node);
                else
                v = content;

                FileUtil.writeFile(rf,v);

                // drop the cached system configuration of this tenant
                if(igcServer.systemConfigs != null && igcServer.systemConfigs.containsKey(this.context.getMts())) {
                    igcServer.systemConfigs.remove(this.context.getMts());
                }
            }
        }
        catch(Exception e) {
            logger.error("error on write resource content", e);
            resp = ErrorResponse.create(900, server, e.getMessage(), this.locale, e);
        }
        return resp;
    }


    /**
     * Delegates to the fourteen-argument form with userId null. Arguments pass through by
     * position, so name becomes parentId, ptype the content name, primaryKey the description, memo
     * the message body, extraMeta the memo, globalContent the entry type, keepForever stampAccess,
     * owner the alias and xml the sid.
     */
    public String saveItem(Connection connection, UserContext userContext, String oid, String name, int ntype, String ptype, String primaryKey,
                           String memo, String extraMeta, int globalContent, boolean keepForever, String owner, String xml) throws Exception
    {
        return saveItem(connection, userContext, oid, name, ntype, ptype, primaryKey, memo, extraMeta, globalContent, keepForever, owner, xml, null);
    }

	// Saves and renames content items, mirrors them to disk and keeps the RSN log.

    public String saveItem(Connection connection, UserContext userContext, String uid, String parentId, int metaType, String contentName, String description, String msgBody, String memo, int entryType, boolean stampAccess, String alias, String sid, String userId) throws Exception {

        PreparedStatement statement = null;
        ResultSet revisionSet = null;
        String result = null;

        // entryType 1 stores mctype 3, entryType 2 stores 8, and every other value stores 1. Only
        // entryType 0 also gets the access, cache and relation steps at the end.
        String mctype = "1";
        if (entryType == 1) {
            mctype = "3";

        } else if (entryType == 2) {
            mctype = "8";
        }


        ResultSet resultSet = null;
        String escapedName = MetaObject.escapeName(contentName);
        boolean exists = false;
        int revise = 0;
        int maxRevise = 0;
        // The current revision row decides between insert and update. For an existing item both
        // counters are bumped and the larger one is used. With revise 5 and mrevise 7 the new
        // revise is 8 and maxRevise is also 8.
        statement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.REVISE_BY_IUID));
        statement.setString(1, uid);
        statement.setString(2, this.context.getMts());
        statement.setInt(3, metaType);
        resultSet = statement.executeQuery();


        if (resultSet.next()) {

            exists = true;
            revise = resultSet.getInt("revise") + 1;
            int mrevise = resultSet.getInt("mrevise") + 1;
            revise = Math.max(revise, mrevise);
            maxRevise = Math.max(revise, mrevise);
        }

        resultSet.close();
        resultSet = null;
        statement.close();
        statement = null;
        // result is never assigned, so every normal path returns null and failures surface as
        // exceptions. currentTime stamps the igcms row, while each content chunk takes its own
        // timestamp.
        long currentTime = NumberParser.currentTimeMillis();
        int chunkIndex = 0;

        int chunkSize = 1000;


        String nodePath = "";
        String itemId = uid;

        // A child's node path extends its parent's, so parent node NODE@p1 and uid u2 give
        // NODE@p1@u2. If the parent row is not found, nodePath stays "". A null parent or a parent
        // equal to uid makes the item a root with NODE@uid.
        if (!uid.equals(parentId) && parentId != null) {

            statement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.NODE_BY_IUID));
            statement.setString(1, parentId);
            statement.setString(2, this.context.getMts());

            resultSet = statement.executeQuery();
            if (resultSet.next()) {
               nodePath = resultSet.getString("node") + "@" + uid;

            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
        } else {

            nodePath = "NODE@" + itemId;
        }

        String contentTable = "igcmcc";

        String objInfo = null;
        // Type 60 bodies skip parsing here, so no objinfo is extracted and no credentials are
        // touched.
        if (metaType != 60) {

            XmlDocument xmlDocument = new XmlDocument(msgBody);

            Properties properties;
            String key;
            Node objInfoNode = xmlDocument.selectNode("/smsg/item/objinfo");
            if (objInfoNode != null) {

                // Properties read from objinfo are joined as key=value pairs separated by '|', for
                // example a=1|b=2. Their order follows the Properties key set, which is not fixed.
                // getContentItem later splits on the same '|' and '=' form. With no objinfo the
                // column gets "".
                properties = XmlDocument.toProperties(objInfoNode);
                Iterator it = properties.keySet().iterator();
                while (it.hasNext()) {
                    key = (String) it.next();
                    objInfo = objInfo == null ? key + "=" + properties.getProperty(key) : objInfo + "|" + key + "=" + properties.getProperty(key);
                }
            }

            if (objInfo == null) {
                objInfo = "";
            }

            if (metaType == 38) {

                // encrypt connection credentials that are still stored in plain text
                boolean encrypted = false;
                Node userNameNode = xmlDocument.selectNode("/smsg/item/connection/username");
                if (userNameNode != null) {
                    key = XmlDocument.getNodeText(userNameNode);
                    // A value that already starts with {ENC} is left as stored, so re-saving an
                    // item never encrypts twice.
                    if (key == null || !key.startsWith("{ENC}")) {
                        if (key != null) {

                            encrypted = true;
                            XmlDocument.setNodeText(userNameNode, "{ENC}" + NumberParser.encrypt(key), false);
                        }
                    } else {

                        NumberParser.decrypt(key.substring(5));
                    }
                }
                Node passwordNode = xmlDocument.selectNode("/smsg/item/connection/passwd");
                if (passwordNode != null) {
                    key = XmlDocument.getNodeText(passwordNode);
                    if (key == null || !key.startsWith("{ENC}")) {
                        if (key != null) {

                            encrypted = true;
                            XmlDocument.setNodeText(passwordNode, "{ENC}" + NumberParser.encrypt(key), false);
                        }
                    } else {

                        NumberParser.decrypt(key.substring(5));
                    }
                }
                // The body is re-serialized only when a value was encrypted, so an unchanged body
                // keeps its original text.
                if (encrypted == true) {
                    msgBody = XmlDocument.serialize(xmlDocument.document);
                }
            }
        }

        if (!exists) {
            // A new item always starts at revision 0 with chunk index 0 in the igcms row.
            exists = false;
            revise = 0;
            String query = SqlQueries.getQuery(SqlQueries.MS_INSERT);
            int index = 1 + 1;
            statement = connection.prepareStatement(query);
            statement.setString(1, uid);
            statement.setString(index, parentId);
            index++;
            statement.setInt(index, metaType);
            index++;
            statement.setString(index, escapedName);
            index++;
            statement.setLong(index, currentTime);
            index++;
            statement.setInt(index, Integer.parseInt(mctype));
            index++;
            statement.setString(index, nodePath);
            index++;
            statement.setString(index, description);
            index++;
            statement.setString(index, memo);
            index++;
            statement.setString(index, alias);
            index++;
            statement.setString(index, sid);
            index++;
            statement.setInt(index, revise);
            index++;
            statement.setInt(index, chunkIndex);
            index++;
            statement.setString(index, objInfo);
            index++;
            statement.setString(index, this.context.getMts());
            index++;
            statement.setString(index, userId);
            statement.executeUpdate();
            statement.close();
            statement = null;
        } else {
            // The update binds revise and maxRevise as the new pair, and it matches the row by
            // uid, mts and metaType. A stored row of another type is therefore not changed.
            String query2 = SqlQueries.getQuery(SqlQueries.MS_UPDATE);
            int index = 1;
            statement = connection.prepareStatement(query2);
            statement.setLong(index++, currentTime);
            statement.setInt(index++, Integer.parseInt(mctype));
            statement.setString(index++, nodePath);
            statement.setString(index++, description);
            statement.setString(index++, memo);
            statement.setString(index++, sid);
            statement.setInt(index++, revise);
            statement.setInt(index++, maxRevise);
            statement.setString(index++, parentId);
            statement.setString(index++, objInfo);
            statement.setString(index++, escapedName);
            statement.setString(index++, uid);
            statement.setString(index++, this.context.getMts());
            statement.setInt(index, metaType);
            statement.executeUpdate();
            statement.close();
            statement = null;
        }
        String itemXml = "";
        String content = msgBody;

        XmlDocument contentDocument = new XmlDocument(content);
        // Only the /smsg/item element is stored when present. content keeps the full message for
        // RelationTask below.
        Node itemNode = contentDocument.selectNode("/smsg/item");
        if (itemNode != null) {
            itemXml = XmlDocument.serialize(itemNode);
        } else {

            itemXml = msgBody;
        }
        // Dataset bodies go to repository/dataset/60_<mts>_<uid>.dat, the first file name
        // getContentItem tries for type 60, and no chunks are written to the database.
        if (metaType == 60) {
            String datasetDir = this.server.appRoot + "/repository/dataset";
            File file = new File(datasetDir);
            if (!file.exists()) {
                file.mkdir();
            }
            FileUtil.writeFile(datasetDir, Integer.toString(metaType) + "_" + this.context.getMts() + "_" + uid + ".dat", itemXml);
        } else {
            String encoded = encodeBase64Text(itemXml);
            int length = encoded.length();
            int keepRevisions = 10;
            // drop revisions older than the most recent ones
            if (revise > 10) {
                // The revisions below the new one are read newest first. The first eleven are
                // counted and the twelfth sets the cutoff. With new revise 20 and older 19 down to
                // 0, rows 19 to 9 are kept and every row with revise 8 or lower is deleted.
                int oldestRevise = -1;
                int count = 0;
                statement = connection.prepareStatement("SELECT revise FROM " + contentTable + " WHERE iuid=? AND seq=0 AND revise < ? ORDER BY revise DESC");
                statement.setString(1, uid);
                statement.setInt(2, revise);
                revisionSet = statement.executeQuery();
                while (true) {
                    if (!revisionSet.next()) {
                        break;
                    }
                    if (count > keepRevisions) {
                        oldestRevise = revisionSet.getInt("revise");
                        break;
                    }
                    count++;
                }
                revisionSet.close();
                revisionSet = null;
                statement.close();
                statement = null;
                if (oldestRevise > -1) {
                    PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM " + contentTable + " WHERE iuid=? AND revise <= ?");


                    deleteStatement.setString(1, uid);
                    deleteStatement.setInt(2, oldestRevise);

                    deleteStatement.executeUpdate();
                    deleteStatement.close();
                }
            }
            // the encoded content is stored in chunks of chunkSize characters
            PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO " + contentTable + " (iuid, seq, content, mdate, revise, sid, mts, mctype)  VALUES (?,?,?,?,?,?,?,?) ");
            // length counts characters still to write, and seq picks the 1000-character window.
            // For 2300 characters, seq 0 covers 0-1000, seq 1 covers 1000-2000 and seq 2 covers
            // 2000-2300, since by then length is 300.
            while (true) {
                if (length <= 0) {
                    break;
                }
                insertStatement.setString(1, uid);
                int seq = chunkIndex;
                chunkIndex++;


                insertStatement.setInt(1 + 1, seq);
                insertStatement.setString(1 + 1 + 1, length > chunkSize ? encoded.substring(0 + (seq * chunkSize), chunkSize + (seq * chunkSize)) : encoded.substring(0 + (seq * chunkSize), encoded.length()));
                insertStatement.setLong(1 + 1 + 1 + 1, NumberParser.currentTimeMillis());
                // Every chunk carries the same revise, so a revision is read back by joining its
                // chunks in seq order.
                insertStatement.setInt(1 + 1 + 1 + 1 + 1, revise);
                insertStatement.setString(1 + 1 + 1 + 1 + 1 + 1, sid);
                insertStatement.setString(1 + 1 + 1 + 1 + 1 + 1 + 1, this.context.getMts());
                insertStatement.setInt(1 + 1 + 1 + 1 + 1 + 1 + 1 + 1, metaType);

                insertStatement.executeUpdate();

                length -= chunkSize;
            }
            insertStatement.close();
        }


        if (this.server != null && this.server.dbConfig != null) {
            // Only the listed types are mirrored, and the mirrored text is the same itemXml that
            // went into the chunks. getContentItem reads back the same set of types from disk.
            if (this.server.dbConfig.diskMirror.enabled) {
                switch (metaType) {
                    case 3:
                    case 12:
                    case 14:
                    case 15:
                    case 36:
                    case 80:
                    case 81:
                    case 85:
                        writeFileContent(connection, userContext, this.server.dbConfig.diskMirror, this.context.getMts(), uid, escapedName, nodePath, itemXml);
                        break;


                }
            }
        }
        // Access rows, cache invalidation and RelationTask run only for entryType 0 with a user,
        // so saves with entryType 1 or 2 leave every cache untouched.
        if (entryType == 0 && userContext != null) {
            if (stampAccess) {
                // copy the parent's access entries to the item
                statement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.DUTIES_FOR_IUID));
                statement.setString(1, parentId);
                statement.setString(2, this.context.getMts());


                resultSet = statement.executeQuery();
                ArrayList accessList = new ArrayList();
                // Each copied entry keeps the parent's writable and c_manage values. A parent with
                // no entries gives the item none.
                while (resultSet.next()) {
                    AccessEntry accessEntry = new AccessEntry(resultSet, false);
                    accessEntry.writable = resultSet.getString("writable");
                    accessEntry.cManage = resultSet.getString("c_manage");
                    accessList.add(accessEntry);

                }
                if (resultSet != null) {
                    resultSet.close();
                }
                resultSet = null;
                if (statement != null) {
                    statement.close();
                }
                statement = null;
                PreparedStatement accessStatement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.AUTH_INSERT));
                for (int i = 0; i < accessList.size(); i++) {
                    AccessEntry entry = (AccessEntry) accessList.get(i);


                    int index = 1;
                    accessStatement.setString(index++, entry.entryId);
                    accessStatement.setString(index++, uid);
                    accessStatement.setString(index++, entry.writable);
                    accessStatement.setString(index++, entry.cManage);
                    accessStatement.setString(index++, this.context.getMts());

                    accessStatement.executeUpdate();
                }
                if (accessStatement != null) {
                    accessStatement.close();
                }
            } else {
                String accessQuery = SqlQueries.getQuery(SqlQueries.AUTH_INSERT);
                // Anonymous users get no entries. A LocalAdmin gets a writable, non-manageable row
                // for their group plus a full row for themselves. Any other user gets only the
                // full row.
                if (!userContext.isAnonymous()) {
                    if (userContext.hasRole("LocalAdmin")) {
                        int index = 1;
                        statement = connection.prepareStatement(accessQuery);
                        statement.setString(index++, userContext.groupId);
                        statement.setString(index++, uid);
                        statement.setString(index++, "T");
                        statement.setString(index++, "F");
                        statement.setString(index++, this.context.getMts());
                        statement.executeUpdate();
                        statement.close();
                        statement = null;
                        int userIndex = 1;
                        PreparedStatement userStatement = connection.prepareStatement(accessQuery);
                        userStatement.setString(userIndex++, userContext.userId);
                        userStatement.setString(userIndex++, uid);
                        userStatement.setString(userIndex++, "T");
                        userStatement.setString(userIndex++, "T");
                        userStatement.setString(userIndex++, this.context.getMts());
                        userStatement.executeUpdate();
                        userStatement.close();
                    } else {
                        int index = 1;
                        statement = connection.prepareStatement(accessQuery);
                        statement.setString(index++, userContext.userId);
                        statement.setString(index++, uid);
                        statement.setString(index++, "T");
                        statement.setString(index++, "T");
                        statement.setString(index++, this.context.getMts());
                        statement.executeUpdate();
                        statement.close();
                        statement = null;
                    }
                }
            }
            // Type 38 drops the connection pool cached under this item's name, type 7 drops the
            // report cached as mts_uid, and type 50 drops the mts's system configuration.
            if (metaType == 38) {
                this.server.dbManager.invalidate(escapedName);
            } else if (metaType == 7 && igcServer.reportCache.containsKey(this.context.getMts() + "_" + itemId)) {
                igcServer.reportCache.remove(this.context.getMts() + "_" + itemId);
            } else if (metaType == 50 && igcServer.systemConfigs != null && igcServer.systemConfigs.containsKey(this.context.getMts())) {
                igcServer.systemConfigs.remove(this.context.getMts());
            }
            // Every save except type 50 clears the whole shared definition cache, not just this
            // item's key.
            if (metaType != 50) {

                evictCache(null);
            }

            try {

                // RelationTask gets request code 59, a message naming the uid and the full saved
                // message, and it runs on the same connection. Its failures are only logged, so
                // the save itself stands.
                new RelationTask(this.server, this.userName, 59, "<smsg><item uid='" + uid + "'/></smsg>", content, false, this.session, this.forceRefresh).execute(connection, contentDocument, userContext, uid, true);

            } catch (Exception ex) {
                logger.error("Error while processing relation manager", ex);
            }
        }
        if (revisionSet != null) {
            revisionSet.close();
        }


        revisionSet = null;
        if (statement != null) {
            statement.close();
        }

        statement = null;
        return result;
    }


    /**
     * Renames an item and sets its description. For a type-10 item it rewrites the stored
     * contentfullpath of every entry in each direct child's content and saves that child again.
     * Finally it clears the shared definition cache and records the new name in itemNameCache.
     */
    protected void updateNode(Connection connection, UserContext userContext, MetaObject item, String name, String description) throws Exception {

        PreparedStatement statement = null;
        List children = null;
        MetaObject parent = null;
        String defaultLocale = this.server.defaultLocale;
        if (defaultLocale == null || "".equals(defaultLocale)) {
            defaultLocale = "en_US";
        }
        // The same mts value is bound twice, once for each mts condition.
        statement = connection.prepareStatement("UPDATE igcms SET cname=?, description=? " + "WHERE iuid=? AND mts=? AND igcms.mts=?");
        statement.setString(1, MetaObject.escapeName(name));
        statement.setString(2, description);
        statement.setString(3, item.uid);
        statement.setString(4, this.context.getMts());
        statement.setString(5, this.context.getMts());
        statement.executeUpdate();
        statement.close();
        statement = null;
        String itemName = name;
        // Children are read through getSubContentList with byParent false, which keeps only rows
        // whose parent is this item.
        if (item.metaType == 10) {
            children = getSubContentList(connection, userContext, item, false);
            parent = findObjectByKey(connection, userContext, item.parentId, false);
            if (parent != null) {
                int i = 0;


                while (i < children.size()) {
                    MetaObject child = (MetaObject) children.get(i);


                    String contentItem = getContentItem(connection, userContext, child, true, 3);
                    boolean changed = false;
                    XmlDocument childDocument = new XmlDocument(contentItem);
                    Node itemNode = childDocument.selectNode("/smsg/item");
                    List nodeList = XmlDocument.getChildElements(itemNode);
                    int j = 0;

                    // rebuild the full path of every entry below the renamed node
                    while (j < nodeList.size()) {
                        Node node = (Node) nodeList.get(j);
                        XmlDocument.setAttribute(node, "contentfullpath", "/" + parent.contentName + "/" + itemName + "/" + child.contentName + "/" + XmlDocument.getAttribute(node, "name"));

                        changed = true;
                        j++;
                    }
                    if (changed == true) {
                        String updatedXml = XmlDocument.serialize(childDocument.document);
                        // Re-saving with entryType 0 and stampAccess false bumps the child's
                        // revision, adds the current user's access rows and runs RelationTask for
                        // each child. The child's securityId and metaId fill the alias and sid
                        // positions.
                        saveItem(connection, userContext, child.uid, child.parentId, child.metaType, child.contentName, child.description, updatedXml, child.memo, 0, false, child.securityId, child.metaId);
                    }

                    i++;
                }
            }
        }
        evictCache(null);
        if (igcServer.itemNameCache != null) {
            // The cache stores the unescaped new name, while the igcms row holds the escaped form.
            igcServer.itemNameCache.put(item.uid, new CacheEntry(item.uid, name, item.metaType));
        }
    }


    /**
     * Reads an item's disk mirror copy, or returns null when the file is missing, unreadable or
     * outside the mirror root. The path is built as in writeFileContent. With appRoot /app,
     * location "mirror", mts M, storage mode 1, node NODE@a@b and extension xml, the file is
     * /app/mirror/M/a/b.xml.
     */
    protected String readFileContent(Connection connection, UserContext userContext, DiskMirrorConfig diskMirrorConfig, String mts, MetaObject item) {
        String result = null;
        String relativePath = null;

        String basePath = diskMirrorConfig.location;
        // A location is treated as absolute when it starts with '/' or has a drive colon as its
        // second character; anything else is placed under appRoot.
        if (!basePath.startsWith("/") && (basePath.length() <= 1 || basePath.charAt(1) != ':')) {
            String appRoot = this.server.appRoot;
            if (!appRoot.endsWith("/")) {
                appRoot = appRoot + "/";
            }
            basePath = appRoot + basePath;
        }
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        String mtsPath = basePath + mts;
        if (diskMirrorConfig.storageMode == 1) {
            // Storage mode 1 names files by the ids on the node path after the first part. Any
            // other mode uses display names from buildNodePath, so renames move the mirror path in
            // that mode.
            String[] parts = item.node.split("@");
            for (int i = 1; i < parts.length; i++) {

                relativePath = (i == 1 ? "" : relativePath) + "/" + parts[i];
            }
        } else {

            relativePath = buildNodePath(connection, userContext, item.node, item.contentName);
        }
        if (diskMirrorConfig.fileExtension.length() > 0) {
            relativePath = relativePath + "." + diskMirrorConfig.fileExtension;
        }
        String fullPath = mtsPath + relativePath;

        File file = new File(fullPath);
        // The check is made against the mirror root, not the mts folder, and only then is the file
        // read.
        if (isWithinDirectory(new File(basePath), file) && file.exists() && file.canRead()) {

            result = FileUtil.readFile(file);
        }
        return result;
    }


    /**
     * Writes itemXml to the disk mirror path of an item, creating the mts folder and any parent
     * folders. The path rules match readFileContent. A path outside the mirror root is logged and
     * skipped, and other failures are printed, not thrown, so saveItem continues.
     */
    protected void writeFileContent(Connection connection, UserContext userContext, DiskMirrorConfig diskMirrorConfig, String mts, String uid, String name, String nodePath, String content) {

        try {


            String basePath = diskMirrorConfig.location;
            if (!basePath.startsWith("/") && (basePath.length() <= 1 || basePath.charAt(1) != ':')) {
                String appRoot = this.server.appRoot;
                if (!appRoot.endsWith("/")) {
                    appRoot = appRoot + "/";
                }
                basePath = appRoot + basePath;
            }

            if (!basePath.endsWith("/")) {
                basePath = basePath + "/";
            }
            String mtsPath = basePath + mts;
            File file = new File(mtsPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String relativePath = null;
            if (diskMirrorConfig.storageMode == 1) {
                String[] parts = nodePath.split("@");
                for (int i = 1; i < parts.length; i++) {

                    relativePath = (i == 1 ? "" : relativePath) + "/" + parts[i];
                }
            } else {

                relativePath = buildNodePath(connection, userContext, nodePath, name);
            }
            if (diskMirrorConfig.fileExtension.length() > 0) {
                relativePath = relativePath + "." + diskMirrorConfig.fileExtension;
            }
            String fullPath = mtsPath + relativePath;
            if (!isWithinDirectory(new File(basePath), new File(fullPath))) {
                logger.error("Disk mirror path outside of mirror root: " + fullPath);
                return;
            }
            // The path is split at its last '/', so directory and file name follow the '/' form
            // built above.
            int lastIndexOf = fullPath.lastIndexOf("/");
            String directory = fullPath.substring(0, lastIndexOf);
            String fileName = fullPath.substring(lastIndexOf + 1);
            File directoryFile = new File(directory);
            if (!directoryFile.exists()) {
                directoryFile.mkdirs();
            }

            FileUtil.writeFile(directory, fileName, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True when target is baseDir itself or lies beneath it after canonical resolution. Appending
     * the separator keeps /app/mirror2 from counting as inside /app/mirror. A path that cannot be
     * resolved counts as outside.
     */
    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Inserts one log message row with a fresh id, the user's ids, content, the current time and
     * status 1 in the caller's mts. It returns an empty smsg on success or an error document, and
     * the statement is closed on every path.
     */
    protected String saveRsn(Connection connection, UserContext userContext, int mode, String content) {

        PreparedStatement statement = null;
        String result = null;

        try {
            String id = NumberParser.newId();
            long currentTime = NumberParser.currentTimeMillis();

            int index = 1;
            statement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.TLOG_INSERT));
            statement.setString(index++, id);
            statement.setString(index++, userContext.userId);
            statement.setString(index++, userContext.loginId);
            statement.setString(index++, content);
            statement.setLong(index++, currentTime);
            statement.setInt(index++, 1);
            statement.setString(index++, this.context.getMts());

            statement.executeUpdate();
            result = "<smsg></smsg>";
        } catch (Exception e) {
            logger.error("error on write RSN", e);
            result = formatError(900, e.getMessage(), e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }


                statement = null;
            } catch (Exception ignored) {

            }
        }
        return result;
    }


    /**
     * Lists the status-1 log messages of the caller's mts, newest first, as message elements.
     * scope 1 limits them to the user's group. Dates are formatted in the user's time zone and
     * locale, and each body is wrapped in CDATA.
     */
    protected String readRsnLog(Connection connection, UserContext userContext, int scope) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        String result = null;
        sb.append("<smsg>");
        try {
            String query = SqlQueries.getQuery(SqlQueries.TLOG_JOIN) + " WHERE igctlog.pstatus=1 AND igctlog.mts=?";
            if (scope == 1) {
                query = query + " AND igcdepts.gid=?";
            }
            String sql = query + " ORDER BY igctlog.mdate DESC";
            int index = 1;
            statement = connection.prepareStatement(sql);
            statement.setString(index++, this.context.getMts());
            if (scope == 1) {
                statement.setString(index++, userContext.groupId);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                sb.append("<message msgid='" + resultSet.getString("tid") + "' uid='" + resultSet.getString("iuid") + "' gid='" + resultSet.getString("gid") + "' deptname='" + resultSet.getString("dname") + "' username='" + resultSet.getString("uname") + "' userid='" + resultSet.getString("userid") + "' updatedate='" + NumberParser.formatDate(userContext.timeZone, resultSet.getLong("mdate"), userContext.locale) + "'>");
                sb.append("<![CDATA[" + resultSet.getString("content") + "]]>");


                sb.append("</message>");
            }
            sb.append("</smsg>");
            result = sb.toString();
        } catch (Exception e) {
            logger.error("error on read RSN", e);
            result = formatError(900, e.getMessage(), e);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }


                resultSet = null;
                if (statement != null) {
                    statement.close();
                }


                statement = null;
            } catch (Exception ignored) {

            }
        }
        return result;
    }

	
	
	/**
	 * Stores the text of /smsg/item, or the raw content when that element is absent, as Base64
	 * chunks of 1000 characters in the SLOG_INSERT table. Each chunk repeats the user, title,
	 * module and parent fields with its own index and timestamp. One prepared statement is reused
	 * for all chunks, and failures are logged with the content.
	 */
	protected void writeContent(Connection con, UserContext user, String nid, String modid, int moduleType, String title, String content, String parent, String membership) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		try {
			XmlDocument xml1 = new XmlDocument(content);
			Node itemNode = xml1.selectNode("/smsg/item");

			String resultContent = "";

			if (itemNode != null) {
				resultContent = XmlDocument.getNodeText(itemNode);
			} else {
				resultContent = content;
			}

			String base64_content = encodeBase64Text(resultContent);

			// the encoded content is stored in chunks of 1000 characters
			int length = base64_content.length();
			int index = 0;
			int rate = 1000;
			int code = 1;
			String rateStr = "";
			String query = SqlQueries.getQuery(SqlQueries.SLOG_INSERT);

			prepStmt = con.prepareStatement(query);

			// For 1500 encoded characters, index 0 stores 0-1000 and index 1 stores 1000-1500.
			// Empty text stores nothing.
			while (length > 0) {
				if (length > rate) {
					rateStr = base64_content.substring(0 + index * rate, rate + index * rate);
				} else {
					rateStr = base64_content.substring(0 + index * rate, base64_content.length());
				}

				int param = 1;

				prepStmt.setString(param++, user.userId);
				prepStmt.setString(param++, user.loginId);
				prepStmt.setString(param++, nid);
				prepStmt.setString(param++, title);
				prepStmt.setString(param++, modid);
				prepStmt.setInt(param++, moduleType);
				prepStmt.setString(param++, rateStr);
				prepStmt.setInt(param++, code);
				prepStmt.setInt(param++, index);
				prepStmt.setLong(param++, NumberParser.currentTimeMillis());
				prepStmt.setString(param++, parent);
				prepStmt.setString(param++, membership);
				prepStmt.setString(param++, this.context.getMts());

				prepStmt.executeUpdate();
				length -= rate;
				index++;
			}

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}
		} catch (Exception e) {
			logger.error("Error while update content", e);
			logger.error(content);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (SQLException sqlEx) {
				logger.error("error on write social content", sqlEx);
			}
		}
	}

	
	/**
	 * Like writeContent but for mail rows in the DLOG_INSERT table: sender, recipients, cc, bcc,
	 * attachment fields and read flags are repeated on every chunk. Here a new statement is
	 * prepared and closed for each chunk.
	 */
	protected void writeEmailContent(Connection con, UserContext user, String nid, String modid, int moduleType, String from, String to, String content, String ccList, String bccList, String attachments, String attachSize, int isread, String isReplied) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		try {
			XmlDocument xml1 = new XmlDocument(content);
			Node itemNode = xml1.selectNode("/smsg/item");

			String resultContent = "";

			if (itemNode != null) {
				resultContent = XmlDocument.getNodeText(itemNode);
			} else {
				resultContent = content;
			}

			String base64_content = encodeBase64Text(resultContent);

			// the encoded content is stored in chunks of 1000 characters
			int length = base64_content.length();
			int index = 0;
			int code = 1;
			int rate = 1000;
			String rateStr = "";

			while (length > 0) {
				if (length > rate) {
					rateStr = base64_content.substring(0 + index * rate, rate + index * rate);
				} else {
					rateStr = base64_content.substring(0 + index * rate, base64_content.length());
				}

				String query = SqlQueries.getQuery(SqlQueries.DLOG_INSERT);
				int param = 1;

				prepStmt = con.prepareStatement(query);
				prepStmt.setString(param++, user.userId);
				prepStmt.setString(param++, user.loginId);
				prepStmt.setString(param++, nid);
				prepStmt.setString(param++, from);
				prepStmt.setString(param++, to);
				prepStmt.setString(param++, modid);
				prepStmt.setInt(param++, moduleType);
				prepStmt.setString(param++, rateStr);
				prepStmt.setInt(param++, code);
				prepStmt.setInt(param++, index);
				prepStmt.setLong(param++, NumberParser.currentTimeMillis());
				prepStmt.setString(param++, attachments);
				prepStmt.setString(param++, ccList);
				prepStmt.setString(param++, attachSize);
				prepStmt.setString(param++, bccList);
				prepStmt.setInt(param++, isread);
				prepStmt.setString(param++, isReplied);
				prepStmt.setString(param++, this.context.getMts());

				prepStmt.executeUpdate();

				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}

				length -= rate;
				index++;

			}

		} catch (Exception e) {
			logger.error("Error while update content", e);
			logger.error(content);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (SQLException sqlEx) {
				logger.error("error on write email content", sqlEx);
			}
		}
	}


	/**
	 * Returns the iuid of the first type-9 item whose name equals pid in the caller's mts, or
	 * null. It borrows and releases its own IGCBASE connection.
	 */
	private String getIuidByPid(String pid) {
		ResultSet rs = null;
		PreparedStatement prepStmt = null;
		String iuidValue = null;
		Connection con = null;
		String query;

		try {
			query = SqlQueries.getQuery(SqlQueries.IUID_BY_CNAME);
			con = this.server.dbManager.getConnection("IGCBASE");

			int param = 1;
			prepStmt = con.prepareStatement(query);
			prepStmt.setString(param++, pid);
			prepStmt.setInt(param++, 9);
			prepStmt.setString(param++, this.context.getMts());

			rs = prepStmt.executeQuery();

			if (rs.next()) {
				iuidValue = rs.getString("iuid");
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}

			this.server.dbManager.releaseConnection("IGCBASE", con);

		} catch (Exception e) {
			logger.error("Error while getObjectByPID", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e) {
			}

			this.server.dbManager.releaseConnection("IGCBASE", con);
		}

		return iuidValue;
	}

	
	/**
	 * Finds the first object named path under pid with the given type, using the lookup user's
	 * permissions. Admins and LocalAdmins query plainly. Other users go through the permission
	 * query, which also binds their userId. A negative type limits matches to types 0, 1 and 66.
	 * Any failure, including a missing user, gives null.
	 */
	private MetaObject findMetaObjectByName(Connection con, String path, String pid, int type) {
        ResultSet rs = null;
        PreparedStatement prepStmt = null;

        MetaObject returnObject = null;
        
        UserContext user = lookupUser(this.server, this.userName, this.session);

		try {
			String query = "";

			int param = 1;
			int resolved = 0;
			// The parent filter is dropped only when pid is null and type is 0, 1, 66 or negative.
			// pid null with type 5 still adds "pid=?" and binds null.
			int hasPid = (pid == null && type == 0) ? 0 : ((pid == null && (type == 1 || type == 66 || type < 0)) ? 0 : 1);
            
            int mState = 0;
            // mState is 0 for admins and LocalAdmins and 2 for everyone else, which picks the
            // matching bind sequence below.
            if (!(user.isAdmin() || user.hasRole("LocalAdmin"))) {
            	mState = 2;
            	query = (SqlQueries.getQuery(SqlQueries.MS_BY_CNAME_AUTH) + " AND igcms.mts=? ");
            
            	if (type > -1) {
            		query = (query + " AND igcms.mctype=?");
            	} else {
            		query = (query + " AND igcms.mctype IN (0, 1, 66)");
            	}
            	
            	if (hasPid == 1) {
                    query = (query + " AND igcms.pid=? ");
            	}

            	query += (" GROUP BY " + SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN) + ") TB01");
            } else {
            	query = (SqlQueries.getQuery(SqlQueries.MS_BY_CNAME) + " AND igcms.mts=? ");
            	
            	if (type > -1) {
            		query = (query + " AND mctype=?");
            	} else {
            		query = (query + " AND mctype IN (0, 1, 66)");
            	}

            	if (hasPid == 1) {
                    query = (query + " AND igcms.pid=? ");
            	}
            }

            // Values below must be bound in the same order the clauses were appended: path, then
            // uid (other users) and tenant, then type if type > -1, then pid if hasPid is 1.
            prepStmt = con.prepareStatement(query);
            
            if (mState == 0) { // admins and local admins
                prepStmt.setString(param++, path);
                prepStmt.setString(param++, this.context.getMts());
                
                if (type > -1) {
                    prepStmt.setInt(param++, type);
                }

                if (hasPid == 1) {
                    prepStmt.setString(param++, pid);
                }
            } else if (mState == 1) {
            	prepStmt.setString(param++, path);
            	prepStmt.setString(param++, user.userId);
            	prepStmt.setString(param++, this.context.getMts());

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}

            	prepStmt.setString(param++, (user.dutyNode + "%"));
            	prepStmt.setString(param++, path);

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}
            } else if (mState == 2) { // other users
            	prepStmt.setString(param++, path);
            	prepStmt.setString(param++, user.userId);
            	prepStmt.setString(param++, this.context.getMts());

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}
			}

            rs = prepStmt.executeQuery();

            if (rs.next()) {
                returnObject = new MetaObject(user, this.locale, rs, resolved == 1);
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (prepStmt != null) {
                prepStmt.close();
                prepStmt = null;
            }
        } catch (Exception e) {
            logger.error("Error while findMetaObjectByName", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (prepStmt != null) {
                    prepStmt.close();
                    prepStmt = null;
                }
            } catch (Exception e) {
            }
        }

        return returnObject;
    }

	
	/**
	 * Resolves a '/'-separated chain of names below the object with id path. For query "a/b" it
	 * takes child a of that object, then child b of a, returning null as soon as one step is
	 * missing. Each step calls findSubObject with isPublic 1, so only status-1 objects match. A
	 * query without '/' is one lookup.
	 */
	protected MetaObject findMetaObjectByPath(Connection con, UserContext user, String path, String query) {
		MetaObject metaTmp, metaLast;

		// The base object is resolved without a user context, so no permissions are loaded for it.
		metaTmp = this.findObjectByKey(con, null, path, false);

		if (metaTmp != null) {
			metaLast = null;

			if (query.indexOf("/") > -1) {
				String[] iuids = query.split("/");

				for (int i = 0; i < iuids.length; i++) {
					if (i == 0) {
						metaLast = this.findSubObject(con, user, metaTmp, iuids[i], 1);
						metaTmp = metaLast;
					} else {
						metaLast = this.findSubObject(con, user, metaLast, iuids[i], 1);
					}

					if (metaLast == null) {
						return null;
					}
				}
			} else {
				metaLast = this.findSubObject(con, user, metaTmp, query, 1);
			}

			return metaLast;
		}

		return null;
	}

	
	/**
	 * Returns the child of parent whose name equals path. isPublic 1 matches only status 1, and
	 * any other value also accepts statuses 2 and 3. Under a type-10 parent only type-5 children
	 * match. Ordering by pstatus makes a status-1 row win over others with the same name.
	 */
	protected MetaObject findSubObject(Connection con, UserContext user, MetaObject parent, String path, int isPublic) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		MetaObject metatmp = null;

		try {
			String query = "";
			int param = 1;
			query = SqlQueries.getQuery(SqlQueries.SELECT_MS) + " WHERE igcms.pid=? AND pstatus" + (isPublic == 1 ? "=1" : " IN (1, 2, 3)") + " AND  igcms.mts=? AND " + SqlQueries.getQuery(SqlQueries.CNAME_COLUMN) + " =?";

			if (parent.metaType == 10) {
				query = query + " AND igcms.mctype=? ";
			}

			query += (" ORDER BY pstatus ASC");

			prepStmt = con.prepareStatement(query);
			prepStmt.setString(param++, parent.uid);
			prepStmt.setString(param++, this.context.getMts());
			prepStmt.setString(param++, path);

			if (parent.metaType == 10) {
				prepStmt.setInt(param++, 5);
			}

			rs = prepStmt.executeQuery();

			if (rs.next()) {
				metatmp = new MetaObject(user, this.locale, rs);
				// The row's pstatus is kept in resolved, which restoreObject binds to match the
				// row.
				metatmp.resolved = rs.getInt("pstatus");
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}
		} catch (Exception el) {
			logger.error("error on find sub object", el);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e1) {
			}
		}

		return metatmp;
	}


	/**
	 * Runs MS_STATUS_UPDATE for parent on its own connection, binding type, the user's id, the
	 * uid, the pstatus that findSubObject left in resolved, and the mts. Errors are only logged.
	 */
	protected void restoreObject(UserContext user, MetaObject parent, int type) {
		PreparedStatement prepStmt = null;
		Connection con = null;
		try {
			String query = "";
			query = SqlQueries.getQuery(SqlQueries.MS_STATUS_UPDATE);
			int param = 1;

			con = this.server.dbManager.getConnection("IGCBASE");

			prepStmt = con.prepareStatement(query);

			prepStmt.setInt(param++, type);
			prepStmt.setString(param++, user.userId);
			prepStmt.setString(param++, parent.uid);
			prepStmt.setInt(param++, parent.resolved);
			prepStmt.setString(param++, this.context.getMts());

			prepStmt.executeUpdate();

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}

			this.server.dbManager.releaseConnection("IGCBASE", con);

		} catch (Exception e) {
			logger.error("error on restore object", e);
		} finally {
			try {
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e1) {
			}

			this.server.dbManager.releaseConnection("IGCBASE", con);
		}

		return;
	}


	/**
	 * Same as buildSubStructure with no name filter.
	 */
	protected String getSubStructure(Connection con, UserContext user, MetaObject obj) {
		return buildSubStructure(con, user, obj, null);
	}


	/**
	 * Returns an open item element for obj with its full path, followed by the XML of each active
	 * child and a closing tag. Type-9 parents list only type-10 children, and type-10 parents list
	 * types 5 and 72. parentName filters children by a case-insensitive substring match, so "ord"
	 * becomes LIKE '%ORD%'. Errors give null.
	 */
	protected String buildSubStructure(Connection con, UserContext user, MetaObject obj, String parentName) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		String tmpStr = null;

		try {
			String subStructure = this.buildFullPath(con, user, obj);

			StringBuilder data = new StringBuilder();
			appendItemXml(user, data, obj, subStructure);

			String queryFilter = "";
			String query = SqlQueries.getQuery(SqlQueries.SELECT_MS) + " WHERE igcms.pid=? AND pstatus=1 AND igcms.mts=? ";

			if (obj.metaType == 9) {
				query = query + " AND mctype=?";
			} else if (obj.metaType == 10) {
				query = query + " AND mctype IN (?, ?)";
			}

			if (parentName != null) {
				query = query + " AND UPPER(" + SqlQueries.getQuery(SqlQueries.CNAME_COLUMN) + ") LIKE ?";
			}

			int temp = 1;

			prepStmt = con.prepareStatement(query);
			prepStmt.setString(temp++, obj.uid);
			prepStmt.setString(temp++, this.context.getMts());

			if (obj.metaType == 9) {
				prepStmt.setInt(temp++, 10);
				if (parentName != null) {
					prepStmt.setString(temp++, "%" + parentName.toUpperCase() + "%");
				} 
			} else if (obj.metaType == 10) {
				prepStmt.setInt(temp++, 5);
				prepStmt.setInt(temp++, 72);
				if (parentName != null) {
					prepStmt.setString(temp++, "%" + parentName.toUpperCase() + "%");
				} 
			} else if (parentName != null) {
				prepStmt.setString(temp++, "%" + parentName.toUpperCase() + "%");
			}

			rs = prepStmt.executeQuery();
			
			List<MetaObject> arraylist = new ArrayList<MetaObject>();

			while (rs.next()) {
				MetaObject obj_tmp = new MetaObject(user, locale, rs);
				// A root's own row can match pid=uid, so obj itself is skipped.
				if (!obj_tmp.uid.equals(obj.uid)) {
					arraylist.add(obj_tmp);
				}
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}

			// Children are collected and the statement closed before toXml runs, so toXml can use
			// con with no result set from this method still open.
			for (int i = 0; i < arraylist.size(); i++) {
				MetaObject obj_tmp = arraylist.get(i);
				data.append(obj_tmp.toXml(con, user, this));
			}

			data.append("</item>");
			tmpStr = data.toString();
		} catch (Exception e) {
			logger.error("error on get meta sub structure", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e1) {
			}
		}

		return tmpStr;
	}

	
	/**
	 * Lists active type-5 objects whose objinfo contains allow_insert=T. A null or empty key lists
	 * them all. Otherwise the key must name a type-11 object, and the list is narrowed to the
	 * table named by the tableuid of its first Field. A key that resolves to anything else sets
	 * the filter to "" and matches nothing. Errors give null.
	 */
	protected List<MetaObject> findInsertableTables(Connection con, UserContext user, String key) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
        MetaObject tmpObj = null;

        String stmt = "";
        List<MetaObject> result = null;

		try {
			String objectUid = null;

			if (key != null && key.length() > 0) {
				objectUid = "";
				tmpObj = this.findObjectByKey(con, user, key, false);

				if (tmpObj != null && tmpObj.metaType == 11) {
					String responseXml = this.getContentItem(con, user, tmpObj, true, 3);
					XmlDocument xmlResp = new XmlDocument(responseXml);
					Node tmpNode = xmlResp.selectNode("/smsg/item/Metric/FieldInfo/Field");

					if (tmpNode != null) {
						objectUid = XmlDocument.getAttribute(tmpNode, "tableuid");
					}
				}
			}

			stmt = SqlQueries.getQuery(SqlQueries.SELECT_MS) + " WHERE pstatus=1 AND igcms.mts=? ";

			stmt = stmt + " AND mctype=?";

			if (objectUid != null) {
				stmt = stmt + " AND igcms.iuid=? ";
			}

			stmt += " AND igcms.objinfo like '%allow_insert=T%'";

            int param = 1;
			prepStmt = con.prepareStatement(stmt);
			prepStmt.setString(param++, this.context.getMts());
			prepStmt.setInt(param++, 5);

			if (objectUid != null) {
				prepStmt.setString(param++, objectUid);
			}

			rs = prepStmt.executeQuery();

			result = new ArrayList<MetaObject>();

			while (rs.next()) {
				result.add(new MetaObject(user, this.locale, rs));
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}

		} catch (Exception e) {
			logger.error("error on get file tables", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e1) {
			}
		}

		return result;
	}

	
	/**
	 * Finds an active (status 1 or 8) root object by exact name, where a root has pid equal to its
	 * own id or no pid. Results are cached under locale_name_mts, and a miss is not cached. It
	 * borrows its own connection.
	 */
	private MetaObject getRootObject(UserContext user, String objUid) {
		MetaObject obj = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
            String connString = this.locale + "_" + objUid + "_" + this.context.getMts();
            obj = getCachedDef(connString);

            if (obj == null) {
                String objStmt = SqlQueries.getQuery(SqlQueries.SELECT_MS)
                        + " WHERE (igcms.pid=igcms.iuid OR igcms.pid IS NULL) AND "
                        + SqlQueries.getQuery(SqlQueries.CNAME_COLUMN)
                        + "=? AND (pstatus=1 OR pstatus=8) AND igcms.mts=?";
                int param = 1;
                con = server.dbManager.getConnection("IGCBASE");

                prepStmt = con.prepareStatement(objStmt);
                prepStmt.setString(param++, objUid);
                prepStmt.setString(param++, this.context.getMts());

                rs = prepStmt.executeQuery();

                if (rs.next()) {
                    obj = new MetaObject(user, this.locale, rs);
                    cacheDef(connString, obj);
                }

                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (prepStmt != null) {
                    prepStmt.close();
                    prepStmt = null;
                }

                server.dbManager.releaseConnection("IGCBASE", con);
            }
        } catch (Exception sqlEx) {
			logger.error("Error while getRootObject", sqlEx);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (prepStmt != null) {
					prepStmt.close();
					prepStmt = null;
				}
			} catch (Exception e) {
			}
			
			server.dbManager.releaseConnection("IGCBASE", con);
		}

		return obj;
	}


    /**
     * Finds the first active object whose memo equals the argument, cached under the mts directly
     * followed by the memo with no separator. For mts M and memo X the key is "MX".
     */
    public MetaObject getByMemo(UserContext userContext, String memo) {
        MetaObject meta = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            String key = this.context.getMts() + memo;
            meta = getCachedDef(key);
            if (meta == null) {
                String query = SqlQueries.getQuery(SqlQueries.SELECT_MS)
                        + " WHERE memo=? AND pstatus=1 AND igcms.mts=?";
                int pos = 1;
                con = this.server.dbManager.getConnection("IGCBASE");
                pstmt = con.prepareStatement(query);
                pstmt.setString(pos++, memo);
                pstmt.setString(pos++, this.context.getMts());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    meta = new MetaObject(userContext, this.locale, rs);
                    cacheDef(key, meta);
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                this.server.dbManager.releaseConnection("IGCBASE", con);
            }
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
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
            } catch (Exception ex) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return meta;
    }


    /**
     * Finds the active child of parentId with the exact name. The pid <> iuid condition keeps a
     * root from matching itself. Hits are cached under mts_pid:parent_name, and misses are not
     * cached.
     */
    private MetaObject getByParentAndName(UserContext userContext, String parentId, String name) {
        MetaObject meta = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            // The cache key is formed from mts, parent id and name.
            String key = this.context.getMts() + "_pid:" + parentId + "_" + name;
            meta = getCachedDef(key);
            if (meta == null) {
                con = this.server.dbManager.getConnection("IGCBASE");
                pstmt = con.prepareStatement(SqlQueries.getQuery(SqlQueries.SELECT_MS)
                        + " WHERE igcms.pid=? AND cname=? AND pstatus=1 AND igcms.mts=? AND igcms.pid <> igcms.iuid");
                int pos = 1;
                pstmt.setString(pos++, parentId);
                pstmt.setString(pos++, name);
                pstmt.setString(pos++, this.context.getMts());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    meta = new MetaObject(userContext, this.locale, rs);
                    cacheDef(key, meta);
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                this.server.dbManager.releaseConnection("IGCBASE", con);
            }
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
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
            } catch (Exception ex) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return meta;
    }


    /**
     * Turns an '@'-separated node string into a display path, for example NODE@a@b into /A/B when
     * a and b are named A and B. removeLast drops the final id, so the same input gives /A, and a
     * two-part input gives "/". Names come from itemNameCache by normalized id, otherwise from the
     * database, which fills that cache.
     */
    public String resolveContentPath(String path, boolean removeLast) {
        String fullPath = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            String[] params = path.split("@");
            if (removeLast && params.length == 2) {
                fullPath = "/";
            } else {
                int count = params.length;
                if (removeLast) {
                    count--;
                }
                for (int i = 0; i < count; i++) {
                    // A NODE or node marker restarts the path, so only ids after the last marker
                    // count. Empty parts are skipped.
                    if ("node".equals(params[i]) || "NODE".equals(params[i])) {
                        fullPath = "";
                    } else
                    if (!"".equals(params[i])) {
                        String key = MetaObject.normalizeHexId(params[i]);
                        CacheEntry entry = null;
                        // The shared itemNameCache holds names by id and is consulted before the
                        // database. Entries are added only when a name is found.
                        if (igcServer.itemNameCache != null && igcServer.itemNameCache.containsKey(key)) {
                            entry = igcServer.itemNameCache.get(key);
                            fullPath += "/" + entry.name;
                        } else {
                            String query = SqlQueries.getQuery(SqlQueries.MS_SIMPLE)
                                    + " WHERE igcms.iuid=? AND igcms.mts=? ";
                            con = this.server.dbManager.getConnection("IGCBASE");
                            pstmt = con.prepareStatement(query);
                            pstmt.setString(1, key);
                            pstmt.setString(2, this.context.getMts());
                            rs = pstmt.executeQuery();
                            if (rs.next()) {
                                String cname = MetaObject.escapeName(rs.getString("cname"));
                                int typ = rs.getInt("mctype");
                                // A row with an empty name adds nothing to the path. An unknown id
                                // adds a bare "/", so the path can hold "//".
                                if (cname != null && !cname.equals("")) {
                                    fullPath += "/" + cname;
                                    if (igcServer.itemNameCache != null) {
                                        igcServer.itemNameCache.put(key, new CacheEntry(key, cname, typ));
                                    }
                                }
                            } else {
                                fullPath += "/";
                            }
                            rs.close();
                            rs = null;
                            pstmt.close();
                            pstmt = null;
                            this.server.dbManager.releaseConnection("IGCBASE", con);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("error on get contentfullpath", ex);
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
            } catch (Exception ex) {
                logger.error("Error while release resource", ex);
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return fullPath;
    }


    /**
     * Returns the display path of meta and, as a side effect, sets meta.parent. When meta.node has
     * '@'-separated ids it names each one; if any id is unknown the result is null. Otherwise it
     * climbs parentId links from meta to a root, where uid equals parentId. Failures are logged
     * and the partial path is returned.
     */
    public String buildFullPath(Connection conn, UserContext userContext, MetaObject meta) {
        String path = "";
        try {
            if (meta.node != null) {
                String[] params = meta.node.split("@");
                if (params.length > 1) {
                    CacheEntry entry = null;
                    for (int i = 0; i < params.length; i++) {
                        if ("node".equals(params[i].toLowerCase())) {
                            path = "";
                        } else {
                            entry = null;
                            String key = params[i];
                            // Unlike resolveContentPath, the cache is checked with the raw id, not
                            // a normalized one.
                            if (igcServer.itemNameCache != null && igcServer.itemNameCache.containsKey(params[i])) {
                                entry = igcServer.itemNameCache.get(params[i]);
                                path += "/" + entry.name;
                                // Ids are processed root first, so meta.parent ends up as the
                                // deepest object on the path whose type category is positive. That
                                // can be meta itself, because the node ends with meta's own id.
                                if (MetaObject.getTypeCategory(entry.type) > 0) {
                                    meta.parent = this.findObjectByKey(conn, userContext, entry.uid, false);
                                }
                            } else {
                                MetaObject founded = this.findObjectByKey(conn, userContext, key, false);
                                if (founded == null) {
                                    return null;
                                }
                                path += "/" + founded.contentName;
                                if (MetaObject.getTypeCategory(founded.metaType) > 0) {
                                    meta.parent = founded;
                                }
                            }
                        }
                    }
                    return path;
                }
            }
            // A root gives just "/" plus its own name.
            if (meta.uid.equals(meta.parentId)) {
                path = "/" + meta.contentName;
            } else {
                path = meta.contentName;
                MetaObject founded = null;
                String parentId = meta.parentId;
                // For item C under B under root A, the loop prepends B, then A, and the final step
                // gives /A/B/C. Climbing outward overwrites meta.parent at each step, so it ends
                // as the topmost positive-category ancestor. An unknown parent stops the climb
                // with the path built so far.
                do {
                    founded = this.findObjectByKey(conn, userContext, parentId, false);
                    if (founded != null) {
                        parentId = founded.parentId;
                        if (MetaObject.getTypeCategory(founded.metaType) > 0) {
                            meta.parent = founded;
                        }
                        path = founded.contentName + "/" + path;
                        if (!founded.uid.equals(founded.parentId)) {
                            continue;
                        }
                    }
                    break;
                } while (true);
                path = "/" + path;
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path ", ex);
        }
        return path;
    }


    /**
     * Names the ids of an '@'-separated node string like the first branch of buildFullPath,
     * without touching any parent. A null path or one without '@' gives "", and an unknown id
     * gives null.
     */
    public String buildNodePath(Connection conn, UserContext userContext, String path, String name) {
        String path2 = "";
        try {
            if (path != null) {
                String[] params = path.split("@");
                if (params.length > 1) {
                    CacheEntry entry = null;
                    for (int i = 0; i < params.length; i++) {
                        if ("node".equals(params[i].toLowerCase())) {
                            path2 = "";
                        } else {
                            entry = null;
                            String key = params[i];
                            if (igcServer.itemNameCache != null && igcServer.itemNameCache.containsKey(params[i])) {
                                entry = igcServer.itemNameCache.get(params[i]);
                                path2 += "/" + entry.name;
                            } else {
                                MetaObject founded = this.findObjectByKey(conn, userContext, key, false);
                                if (founded == null) {
                                    return null;
                                }
                                path2 += "/" + founded.contentName;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path ", ex);
        }
        return path2;
    }


    /**
     * Returns the display path for puid. It prefers meta.buildPath and otherwise climbs parent
     * links to a root, reusing and filling the caller's cache map when one is given. meta.parent
     * is set to the found object when unset and its type category is positive. A null puid gives
     * "".
     */
    public String buildPathWithCache(Connection conn, UserContext userContext, MetaObject meta, String puid, Map<String, MetaObject> cache) {
        String path = "";
        try {
            if (puid == null) {
                return path;
            }
            MetaObject founded = null;
            if (meta != null && meta.uid.equals(puid)) {
                founded = meta;
            } else {
                founded = this.findObjectByKey(conn, userContext, puid, false);
            }
            // meta is dereferenced by buildPath on the next line, so a null meta ends in the catch
            // and "" is returned.
            if (meta != null && MetaObject.getTypeCategory(founded.metaType) > 0 && meta.parent == null) {
                meta.parent = founded;
            }
            MetaObject.NodePath fpath = meta.buildPath(conn, server);
            if (fpath != null && fpath.path != null) {
                path = fpath.path;
            } else {
                path = founded.contentName;

                if (!founded.uid.equals(founded.parentId)) {
                    if (founded.parentId != null) {
                        // Each step prepends the parent's name and stops once the current object
                        // is a root, so C under B under root A gives /A/B/C. Lookups that miss the
                        // map are added to it for later calls.
                        do {
                            MetaObject cached = null;
                            String key = founded.parentId;
                            if (cache != null && cache.containsKey(key)) {
                                cached = cache.get(key);
                                path = cached.contentName + "/" + path;
                                founded = cache.get(key);
                                if (meta != null && MetaObject.getTypeCategory(cached.metaType) > 0) {
                                    meta.parent = cached;
                                }
                            } else {
                                founded = this.findObjectByKey(conn, userContext, founded.parentId, false);
                                path = founded.contentName + "/" + path;
                                if (cache != null) {
                                    cache.put(key, founded);
                                }
                                if (meta != null && MetaObject.getTypeCategory(founded.metaType) > 0) {
                                    meta.parent = founded;
                                }
                            }
                        } while (!founded.uid.equals(founded.parentId));
                    }
                }
                path = "/" + path;
            }
        } catch (Exception ex) {
            logger.error("Error while get content full path " + puid + ":", ex);
        }
        return path;
    }


    /**
     * Returns descendant itself when its type is in the expected set, otherwise the deepest object
     * on its node path with such a type, or null. Only processFolders fills the set with types 7,
     * 3, 30, 36 and 39, so with it false the result is always null. For node NODE@c@f@x where c is
     * type 7 and f is type 3, f is returned.
     */
    protected MetaObject findAncestorByType(Connection conn, UserContext userContext, MetaObject descendant, String types, boolean processFolders) {
        MetaObject ancestor = null;
        // type ids that count as a match
        Map<Integer, Boolean> expected = new HashMap<Integer, Boolean>();
        if (processFolders) {
            expected.put(7, true);
            expected.put(3, true);
            expected.put(30, true);
            expected.put(36, true);
            expected.put(39, true);
        }
        if (expected.containsKey(descendant.metaType)) {
            ancestor = descendant;
        } else {
            List<MetaObject> collection = getChildrenByIds(conn, userContext, descendant, types);
            // The list is ordered by node, and ancestors' node strings are prefixes of their
            // descendants', so scanning from the end finds the deepest match first.
            for (int i = collection.size() - 1; i >= 0; i--) {
                if (expected.containsKey(collection.get(i).metaType)) {
                    ancestor = collection.get(i);
                    break;
                }
            }
        }
        return ancestor;
    }


    /**
     * Loads the active objects whose ids appear on meta's node path after the first part, ordered
     * by node so ancestors come first. For NODE@a@b it builds "IN (?,?)" and binds a and b.
     * Failures give an empty list.
     */
    public List<MetaObject> getChildrenByIds(Connection conn, UserContext userContext, MetaObject meta, String types) {
        List<MetaObject> children = new ArrayList<MetaObject>();
        String[] params = meta.node.split("@");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String query = SqlQueries.getQuery(SqlQueries.SELECT_MS) + " WHERE pstatus=1 AND igcms.mts=? AND igcms.iuid IN (";
            for (int i = 1; i < params.length; i++) {
                if (i > 1) {
                    query += ",";
                }
                query += "?";
            }
            query += ") ORDER BY igcms.node";
            int pos = 1;
            pstmt = conn.prepareStatement(query);
            pstmt.setString(pos++, this.context.getMts());
            for (int i = 1; i < params.length; i++) {
                pstmt.setString(pos++, params[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                meta = new MetaObject(userContext, this.locale, rs);
                children.add(meta);
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        } catch (Exception ex) {
            logger.error("Error while getObjectByPID", ex);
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
            } catch (Exception ex) {
            }
        }
        return children;
    }


    /**
     * Moves an active item to status 3 when status is 1, recording it in the trash bin, or to
     * status 2 otherwise. Rows not currently at status 1 are left alone. For types 0 and 1 with
     * recursive set, every active direct child gets the same treatment, and the recursion descends
     * further only through children of those types. Exceptions propagate to the caller.
     */
    protected void updateStatus(Connection conn, UserContext userContext, MetaObject meta, boolean recursive, int status) throws Exception {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String newStatus = "2";
        if (status == 1) {
            newStatus = "3";
        }
        pstmt = conn.prepareStatement("UPDATE igcms SET pstatus=? WHERE iuid=? AND pstatus=1 AND mts=?");
        pstmt.setInt(1, Integer.parseInt(newStatus));
        pstmt.setString(2, meta.uid);
        pstmt.setString(3, this.context.getMts());
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        if (status == 1) {
            moveToTrashBin(conn, meta);
        }
        if (recursive && (meta.metaType == 1 || meta.metaType == 0)) {
            // Child ids are collected and the statement closed before recursing, since the
            // recursive calls prepare their own statements on the same connection.
            pstmt = conn.prepareStatement(SqlQueries.getQuery(SqlQueries.MS_SIMPLE) + " WHERE pid=? AND pstatus=1 AND igcms.mts=? ");
            pstmt.setString(1, meta.uid);
            pstmt.setString(2, this.context.getMts());
            rs = pstmt.executeQuery();
            ArrayList puids = new ArrayList();
            MetaObject founded = null;
            while (rs.next()) {
                puids.add(rs.getString("iuid"));
            }
            if (rs != null) {
                rs.close();
            }
            rs = null;
            if (pstmt != null) {
                pstmt.close();
            }
            pstmt = null;
            for (int i = 0; i < puids.size(); i++) {
                founded = this.findObjectByKey(conn, userContext, (String) puids.get(i), false);
                if (founded != null) {
                    this.updateStatus(conn, userContext, founded, true, status);
                }
            }
        }
        if (rs != null) {
            rs.close();
        }
        rs = null;
        if (pstmt != null) {
            pstmt.close();
        }
        pstmt = null;
    }


    /**
     * Returns the stored description of meta, or "" when the row is missing, its description is
     * null, or the query fails. It borrows its own connection.
     */
    protected String getDescription(MetaObject meta) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        String description = "";
        try {
            String query = SqlQueries.getQuery(SqlQueries.DESCRIPTION_BY_IUID);
            con = this.server.dbManager.getConnection("IGCBASE");
            pstmt = con.prepareStatement(query);
            pstmt.setString(1, meta.uid);
            pstmt.setString(2, this.context.getMts());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                description = rs.getString("description");
                if (description == null) {
                    description = "";
                }
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            this.server.dbManager.releaseConnection("IGCBASE", con);
        } catch (Exception ex) {
            logger.error("Error while remove content ", ex);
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
            } catch (Exception er) {
            }
            this.server.dbManager.releaseConnection("IGCBASE", con);
        }
        return description;
    }


    /**
     * Inserts a trash bin row with the current user's id in the iuid column and the item's uid in
     * the pid column. A failure is only logged, so updateStatus goes on with the status change it
     * already made.
     */
    private void moveToTrashBin(Connection conn, MetaObject meta) {
        PreparedStatement pstmt = null;
        try {
            UserContext user = lookupUser(this.server, this.userName, this.session);
            pstmt = conn.prepareStatement("INSERT INTO igctrashbin (iuid, pid, mdate, mts) VALUES (?,?,?,?)");
            pstmt.setString(1, user.userId);
            pstmt.setString(2, meta.uid);
            pstmt.setLong(3, NumberParser.currentTimeMillis());
            pstmt.setString(4, this.context.getMts());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            logger.error("Error while move content to trash bin (" + ex.getMessage() + ")", ex);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception ex) {
                logger.error("error on register trashbin", ex);
            }
        }
    }


    /**
     * Appends an opening item tag with escaped name, path, memo and description plus the user's
     * writable and manage flags; the caller must append the children and the closing tag. A null
     * founded gives an element with empty attributes. pnode_type and pnode_uid appear only when a
     * parent was set, for example by buildFullPath.
     */
    protected void appendItemXml(UserContext userContext, StringBuilder ret, MetaObject founded, String path) {
        MetaObject.Permissions perms = founded != null ? founded.getAuth(userContext) : null;
        ret.append("<item uid='" + (founded != null ? founded.uid : "") + "'");
        ret.append(" name='" + (founded != null ? NumberParser.escapeXml(founded.contentName) : "") + "'");
        ret.append(" nodepath='" + (path != null ? NumberParser.escapeXml(path) : "") + "'");
        ret.append(" type='" + (founded != null ? MetaObject.getTypeName(founded.metaType) : "") + "'");
        if (founded != null && founded.memo == null) {
            ret.append(" memo=''");
        } else {
            ret.append(" memo='" + (founded != null ? NumberParser.escapeXml(founded.memo) : "") + "'");
        }
        ret.append(" description='" + (founded != null ? NumberParser.escapeXml(founded.description) : "") + "'");

        ret.append(" writable='" + (perms != null && perms.getWritable() != null ? perms.getWritable() : "") + "'");
        ret.append(" manage='" + (perms != null && perms.getManageable() != null ? perms.getManageable() : "") + "'");

        if (founded != null && founded.parent != null) {
            ret.append(" pnode_type='" + MetaObject.getTypeName(founded.parent.metaType) + "'");
            ret.append(" pnode_uid='" + founded.parent.uid + "'");
        } 
        ret.append(">");
    }


    /**
     * Decodes Base64 text as UTF-8. When the conversion throws, the input is returned unchanged; a
     * null input therefore comes back as null.
     */
    public static String decodeBase64(String param) {
        String value = "";
        try {
            byte[] decoded = Base64.decodeBase64((param).getBytes("UTF-8"));
            value = new String(decoded, "UTF-8");
        } catch (Exception ex) {
            value = param;
        }
        return value;
    }


    /**
     * Same as encodeBase64Text.
     */
    public static String encodeText(String text) {
        return encodeBase64Text(text);
    }


    /**
     * Turns a stored body back into text. Plain Base64 is decoded directly; otherwise the decoded
     * bytes are inflated, which reverses encodeCompressed. On any failure, including null or empty
     * input, the result is "" and the input is logged.
     */
    public static String decodeContent(String content) {
        String value = "";
        try {
            // these prefixes mark plain Base64 text; anything else is deflate-compressed
            if (content.startsWith("PE") || content.startsWith("PG") || content.startsWith("PHNtc")) {
                byte[] decoded = Base64.decodeBase64((content).getBytes("UTF-8"));
                value = new String(decoded, "UTF-8");
            } else {
                byte[] decoded = Base64.decodeBase64((content).getBytes("UTF-8"));
                ByteArrayInputStream in = new ByteArrayInputStream(decoded);
                InflaterInputStream gis = new InflaterInputStream(in);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int data;
                // Inflation reads one byte at a time until the stream ends, then the whole buffer
                // is decoded as UTF-8 so multi-byte characters are not split.
                while ((data = gis.read()) != -1) {
                    out.write(data);
                }
                out.flush();
                value = out.toString("UTF-8");
                gis.close();
                out.close();
            }
        } catch (Exception ex) {
            logger.error("Error while decode text content: " + content, ex);
        }
        return value;
    }


    /**
     * Decodes Base64 text to raw bytes, or null when the conversion throws, as it does for a null
     * input.
     */
    public static byte[] decodeBase64Bytes(String content) {
        byte[] value = null;
        try {
            value = Base64.decodeBase64((content).getBytes("UTF-8"));
        } catch (Exception ex) {
            logger.error("Error while decode to byte content: ", ex);
        }
        return value;
    }


    /**
     * Encodes bytes as Base64 text with outer whitespace trimmed; "" when the encoding throws.
     */
    public static String encodeBase64Bytes(byte[] value) {
        String res = "";
        try {
            byte[] encoded = Base64.encodeBase64(value);
            res = new String(encoded, "UTF-8").trim();
        } catch (Exception ex) {
            logger.error("error on dencode byte content", ex);
        }
        return res;
    }


    /**
     * Re-encodes any image ImageIO can read as PNG. Bytes it cannot read make ImageIO.read return
     * null, which the write rejects, so the result is null, as it is for any other failure.
     */
    protected byte[] convertToPng(byte[] content) {
        byte[] newContent = null;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(content);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(ImageIO.read(is), "PNG", os);
            newContent = os.toByteArray();
        } catch (Exception ex) {
            logger.error("Image decode error", ex);
        }
        return newContent;
    }


    /**
     * Encodes text as UTF-8 Base64 on one line, with CR and LF removed, which is the form saveItem
     * and the other writers split into 1000-character chunks. A null text gives "".
     */
    public static String encodeBase64Text(String content) {
        String value = "";
        try {
            byte[] encoded = Base64.encodeBase64((content).getBytes("UTF-8"));
            value = new String(encoded, "UTF-8").trim();
            value = value.replace("\r", "");
            value = value.replace("\n", "");
        } catch (Exception ex) {
            logger.error("error on encode content", ex);
        }
        return value;
    }


    /**
     * Wraps meta and its sub-contents in <smsg>: the path comes from buildPathWithCache ("/" when
     * empty), then the opening item tag, then appendSubContents. appendExtAttributes is passed as
     * recursiveDepth, so it sets how many folder levels are expanded. Errors return an error
     * document.
     */
    protected String buildItemResponse(Connection conn, UserContext userContext, MetaObject meta, int appendExtAttributes, Properties pars) {
        String response = null;

        try {
            String path = buildPathWithCache(conn, userContext, meta, meta.uid, null);
            StringBuilder ret = new StringBuilder();
            if (path.equals("")) {
                path = "/";
            }
            ret.append("<smsg>");
            appendItemXml(userContext, ret, meta, path);

            appendSubContents(ret, null, userContext, meta, null, true, appendExtAttributes, pars);

            ret.append("</item></smsg>");

            response = ret.toString();
        } catch (Exception ex) {
            logger.error("Error while get content " + ex.getMessage(), ex);
            response = formatError(900, ex.getMessage(), ex);
        }

        return response;
    }


   /**
    * Lists the active direct children of parent in the caller's mts. byParent queries by pid;
    * otherwise it queries every descendant by node prefix and keeps only those whose parentId
    * equals parent's uid, so both modes give direct children. Failures give the list built so far.
    */
   public List<MetaObject> getSubContentList (Connection conn, UserContext user, MetaObject parent, boolean byParent) {
      PreparedStatement ps = null;
      ResultSet r = null;
      List<MetaObject> retList = new ArrayList<MetaObject>();

      try
      {
         int type = 1;
         String sqlCmd = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE pstatus=1 AND igcms.mts=? ";

         if (byParent)
            sqlCmd += " AND igcms.pid=? ";
         else
            sqlCmd += " AND igcms.node like ?";

         ps = conn.prepareStatement(sqlCmd);
         ps.setString(type++, context.getMts());

         if (byParent)
            ps.setString(type++, parent.uid);
         else
            ps.setString(type++, parent.node+"%");

         r = ps.executeQuery();

         while (r.next())
         {
            MetaObject child = new MetaObject(user, locale, r, true);
            if (child.parentId.equals(parent.uid))
               retList.add(child);
         }
         r.close();
         r = null;
         ps.close();
         ps = null;
      }
      catch (Exception ex)
      {
         logger.error("Error while getSubContentList ", ex);
      }
      finally
      {
         try
         {
            if (r != null)
               r.close();
            r = null;
            if (ps != null)
               ps.close();
            ps = null;
         }
         catch (Exception ex1) {}
      }
      return retList;
   }


   /**
    * Appends the XML of parent's children to sb and adds each child object to list when list is
    * given. It borrows one connection per call, and recursion takes another while the caller's
    * result set is still open. Non-admin users see only rows joined to their own duties. Rows with
    * a trid are left out.
    */
   protected void appendSubContents (StringBuilder sb, List<MetaObject> list, UserContext user, MetaObject parent, int[] type, boolean recursive, int recursiveDepth, Properties fields) {

      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn = null;
      try
      {
         boolean filtered = false;
         boolean excludePrivate = false;
         boolean folderOnly = false;
         String sqlCmd = "igcms.pid=? ";

         // fields carries the options: excludeprivate hides type-0 items with memo PRIVATE,
         // folderonly keeps only the listed container types, and itemtype switches from direct
         // children to every descendant of that type code.
         if (fields != null && "T".equals(fields.getProperty("excludeprivate")))
            excludePrivate = true;

         if (fields != null && "T".equals(fields.getProperty("folderonly")))
            folderOnly = true;

         if ((fields != null) && (fields.getProperty("itemtype") != null) &&
             (!fields.getProperty("itemtype").equals("")))
         {
            filtered = true;
            sqlCmd = "igcms.node LIKE ? AND igcms.mctype=? ";
         }

         if (folderOnly)
            sqlCmd = sqlCmd + " AND igcms.mctype IN (" + "0,1,7,70,3,81,30,39,8,35,66,36" + " )";

         if (excludePrivate)
            sqlCmd = sqlCmd + " AND NOT (igcms.mctype=0 AND igcms.memo = 'PRIVATE')";

         conn = this.server.dbManager.getConnection("IGCBASE");

         if (!user.isAdmin() && !user.hasRole("LocalAdmin"))
         {
            int type1 = 1;

            ps = conn.prepareStatement(
                "SELECT iuid, pid, mctype, cname, mdate, " +
                "node, memo, description, sid, mid, revise, mrevise, pstatus, " +
                "objinfo , " + SqlQueries.getQuery(SqlQueries.WRITE_AUTH_CASE) +
                " FROM (" +
                SqlQueries.getQuery(SqlQueries.AUTH_JOIN_PREFIX) +
                " WHERE " + sqlCmd +
                " AND igcms.pstatus=1 AND igcms.mts=? AND igcuserduty.iuid=?" +
                " AND igcms.trid IS NULL " + " GROUP BY " +
                SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN) + ") TB01");

            // Bind order follows the filter text: parent uid, or node prefix and type code, then
            // mts, then, for non-admins, the user id.
            if (!filtered)
               ps.setString(type1++, parent.uid);
            else
            {
               ps.setString(type1++, parent.node+"%");
               ps.setInt(type1++, MetaObject.getTypeCode(fields.getProperty("itemtype")));
            }
            ps.setString(type1++, this.context.getMts());
            ps.setString(type1++, user.userId);
         }
         else
         {
            sqlCmd = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) +
                     " WHERE " + sqlCmd + " AND pstatus=1 AND igcms.mts=? AND igcms.trid IS NULL ";

            int type1 = 1;
            ps = conn.prepareStatement(sqlCmd);

            if (!filtered)
               ps.setString(type1++, parent.uid);
            else
            {
               ps.setString(type1++, parent.node+"%");
               ps.setInt(type1++, MetaObject.getTypeCode(fields.getProperty("itemtype")));
            }
            ps.setString(type1++, this.context.getMts());

         }

         rs = ps.executeQuery();

         while (rs.next())
         {
            MetaObject child = new MetaObject(user, this.locale, rs, true, parent);

            if (list != null) {
               list.add(child);
            }
            String itemXml = null;

            // A root's own row can match pid=uid, so parent itself is skipped.
            if (!child.uid.equals(parent.uid))
            {
               // With a type list, only children of listed types are emitted. Each one is expanded
               // with depth 0, and children of other types, folders included, are left out.
               if (type != null)
               {
                  boolean included = false;
                  for (int i = 0; i < type.length; i++)
                     if (type[i] == child.metaType)
                     {
                        included = true;
                        break;
                     }
                  if (included == true)
                  {
                     itemXml = child.toXmlElement(conn, user, this, true);
                     sb.append(itemXml);
                     appendSubContents(sb, list, user, child, type, false, 0, fields);
                     sb.append("</item>");
                  }

               }
               else if ((recursiveDepth > 0) &&
                        ((child.metaType == 0) || (child.metaType == 1) || (child.metaType == 66)))
               {
                  itemXml = child.toXmlElement(conn, user, this, true);
                  sb.append(itemXml);
                  appendSubContents(sb, list, user, child, type, false, recursiveDepth - 1, fields);
                  sb.append("</item>");
               }
               else
               {
                  // readcontent T emits each leaf's full stored content through getContentItem
                  // with mode 3, so no history favorite is recorded. Otherwise toXml is emitted
                  // unless the child's pending flag is "report".
                  if ((fields != null) && (fields.getProperty("readcontent") != null) &&
                          (fields.getProperty("readcontent").equals("T")))
                  {
                      MetaObject contentItem = new MetaObject(user, this.locale, rs);
                      if (contentItem != null)
                          itemXml = this.getContentItem(conn, user, contentItem, false, 3);
                      
                      sb.append(itemXml);
                  }
                  else
                  {
                     itemXml = child.toXml(conn, user, this);
                     if ((child.pending == null) || (!child.pending.equals("report")))
                        sb.append(itemXml);
                  }
               }
            }
         }

         rs.close();
         rs = null;
         ps.close();
         ps = null;
         this.server.dbManager.releaseConnection("IGCBASE", conn);
      }
      catch (Exception ex) {
    	logger.error("error on get sub content", ex);
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
            rs = null;
            if (ps != null)
               ps.close();
            ps = null;
         }
         catch (Exception ex1) {}

         this.server.dbManager.releaseConnection("IGCBASE", conn);
      }
   }


   /**
    * Reads sysconfig/<mts name>/<optionName>.xml under appRoot and returns its root element.
    * optionName may contain '/' to reach sub-folders, the same layout writeResource uses. If the
    * file is missing or empty, it retries once with the fixed fallback mts literal. A file that
    * exists but does not parse gives null without that retry.
    */
   public static String loadSysConfig(Connection conn, igcServer server, String optionName, String mts) {
      String optionContent = null;

      try {
          String cfgSystemPath = server.appRoot;
          String cfgPathInRepo = "/SYS_Config/" + optionName;
          //check the system config file to inforce the configuration if file exist
          if (!cfgSystemPath.endsWith("/"))
              cfgSystemPath += "/";

          String mtsName = lookupMtsName(conn, server, mts);

          String cfgAppPath = cfgSystemPath + "sysconfig/" + mtsName + "/";

          //construct full path
          String[] nodes = cfgPathInRepo.split("/");

          // The path is built from "/SYS_Config/" plus optionName with the first two parts
          // dropped, so "ReportStyle" maps to ReportStyle.xml.
          for (int i=2; i<nodes.length; i++) {
              cfgAppPath += (i > 2 ? "/" : "") + nodes[i];
          }

          cfgAppPath += ".xml";

          File cfgFile = new File(cfgAppPath);
          String cfgXml = null;

          if (cfgFile.exists()) 
              cfgXml = FileUtil.readFile(cfgFile);

          if ((cfgXml != null) && (cfgXml.length()>0)) {
              XmlDocument xDoc = new XmlDocument(cfgXml);
              if ( !xDoc.hasError )
                  optionContent = XmlDocument.serialize(xDoc.rootNode);
          } else if (!mts.equals("0122483f-0155fb46")) {
              optionContent = loadSysConfig(conn, server, optionName, "0122483f-0155fb46");
          }

      } catch (Exception ex) {
          logger.error("error on read option content", ex);
      }
      return optionContent;
  }


   /**
    * Reads an option stored by writeOptionToDb and returns it as an AppOption item element named
    * after optionName. The parts are joined, decoded and reduced to the inner XML of their root.
    * When the mts has no parts, the fixed fallback mts is tried on the same statement. Content
    * that does not parse yields an empty item.
    */
   public static String getAppOptionXml(Connection conn, String optionName, String mts) {
      String optionContent = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
          StringBuilder sb = new StringBuilder();

          sb.append("<item");
          sb.append(" uid='" + optionName + "'");
          sb.append(" name='" + optionName + "'");
          sb.append(" nodepath='" + optionName + "'");
          sb.append(" type='AppOption'>");

          String optionXml = "";
          String xml = "";

          ps = conn.prepareStatement(SqlQueries.getQuery(SqlQueries.APP_OPTION_CONTENT));
          ps.setString(1, optionName);
          ps.setString(2, mts);
          rs = ps.executeQuery();
          StringBuilder optionXmlSb = new StringBuilder();
          while (rs.next()) {
              optionXmlSb.append(rs.getString("content"));
          }
          rs.close();
          rs = null;

          optionXml = optionXmlSb.toString();
          if (optionXml.equals("")) {
              // Only the second parameter is rebound. JDBC keeps the first value bound, so the
              // rerun still uses optionName.
              ps.setString(2, "0122483f-0155fb46");
              rs = ps.executeQuery();
              optionXmlSb = new StringBuilder();
              while (rs.next()) {
                  optionXmlSb.append(rs.getString("content"));
              }
              optionXml = optionXmlSb.toString();
          }

          final String decodeXml = ContentService.decodeContent(optionXml);
          if ( new XmlDocument(decodeXml).hasError )
          	xml = "";
          else
        	     xml = ContentService.extractInnerXml(decodeXml);

          sb.append(xml);
          sb.append("</item>");

          optionContent = sb.toString();

      } catch (Exception ex) {
    	  logger.error("error on read option content db", ex);
      } finally {
          try {
              if (rs != null) {
                  rs.close();
                  rs = null;
              }
              if (ps != null) {
                  ps.close();
                  ps = null;
              }
          } catch (Exception ex1) {
          }
      }

      return optionContent;
  }



  /**
   * True when a response does not parse or its /smsg element has a non-empty errorcode. Null or
   * empty text counts as no error.
   */
  public static boolean isErrorResponse(String responseContent) {
    boolean errFound = false;
    if (responseContent !=null && ! responseContent.equals("")) {
    	XmlDocument xSmsg = new XmlDocument(responseContent);
        if (xSmsg.hasError)
      	  errFound = true;
        else {
      	  Node mNode = xSmsg.selectNode("/smsg");
          if (mNode !=null) {
        	  	final String errorCode = XmlDocument.getAttribute(mNode, "errorcode");
        	 
        	  	if (errorCode != null && !"".equals(errorCode) )
        	  		errFound = true;
          }    	  
        }
    }
    return errFound;
  }


  /**
   * Builds an item element for item: attributes from toXmlElement, then the inner XML of its
   * stored content. The content comes from the dataset file (type 60), from the disk mirror or,
   * failing those, from the joined database chunks. rank above -1 reads that revision, otherwise
   * the current one. It returns null when the path cannot be built or on any error.
   */
  public String getContentItem(Connection conn, UserContext user, MetaObject item,
      boolean smsgWrapper, int mode) {

      String retval = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
          // buildFullPath also sets item.parent, which toXmlElement may use. A null path means an
          // id on the node path is unknown.
          String nodePath = buildFullPath(conn, user, item);
          if (nodePath == null) {
            retval = null;
            return retval;
          }
          StringBuilder sb = new StringBuilder();

          if (smsgWrapper) {
              sb.append("<smsg>");
          }

          sb.append(item.toXmlElement(conn, user, this, true));

          String xml = "";
          String contentXml = "";

          // Mode 3 is used for internal reads; any other mode records an "H" entry through
          // addFavorite for listable types.
          if ((mode != 3) && (MetaObject.isListableType(item.metaType))) {
              addFavorite(conn, item, "H");
          }

          String contentTblTxt = "igcmcc";
          if (item.metaType == 60) { // dataset items are read from the repository
              contentTblTxt = "igcmce";

              String tempPath = server.appRoot + "/repository/dataset";

              // Files are named <type>_<mts>_<uid>.dat as written by saveItem, with
              // <type>_all_<uid>.dat as the shared fallback. An empty file counts as no content.
              String fileName = new Integer(item.metaType).toString() + "_" + context.getMts() + "_" + item.uid + ".dat";

              File file = new File(tempPath + "/" + fileName);

              if (!file.exists()) {
                  fileName = new Integer(item.metaType).toString() + "_all_" + item.uid + ".dat";
                  file = new File(tempPath + "/" + fileName);
              }
              if (file.exists()) {
                  contentXml = FileUtil.readFile(file);
                  if ((contentXml == null) || (contentXml.equals("")))
                      contentXml = null;
              }

          } else {
              String fileContent = null;

              // Only rank -1 items of the listed types are read through readFileContent, and only
              // when diskMirror is enabled. Everything else, or an empty file result, falls back
              // to the database.
              if ((server != null) && (server.dbConfig != null) && 
                  (server.dbConfig.diskMirror.enabled) && (item.rank == -1)) {
                  switch (item.metaType) {
                      case 3:
                      case 12:
                      case 14:
                      case 15:
                      case 36:
                      case 80:
                      case 81:
                      case 85:
                          fileContent = readFileContent(conn, user, 
                                                        server.dbConfig.diskMirror, 
                                                        context.getMts(), item);
                  }
              }

              String clobContent = null;
              if ((fileContent == null) || (fileContent.equals(""))) {
                  String cmd;
                  // rank binds as the revise value of the revision query, and the bind positions
                  // shift by one compared with the current-content query.
                  if (item.rank > -1) {
                     cmd = SqlQueries.getQuery(SqlQueries.N10_CONTENT_BY_REVISE, contentTblTxt);
                  } else {
                     cmd = SqlQueries.getQuery(SqlQueries.N10_CONTENT_JOIN, contentTblTxt);
                  }

                  ps = conn.prepareStatement(cmd);

                  ps.setString(1, item.uid);

                  if (item.rank > -1) {
                      ps.setInt(2, item.rank);
                      ps.setString(3, this.context.getMts());
                      ps.setInt(4, item.metaType);
                  } else {
                      ps.setString(2, this.context.getMts());
                      ps.setInt(3, item.metaType);
                  }

                  rs = ps.executeQuery();
                  final StringBuilder clobSb = new StringBuilder();
                  while (rs.next()) {
                      clobSb.append(rs.getString("content"));
                  }
                  // Chunks are joined in row order before decoding, because a single chunk is not
                  // valid Base64 on its own boundary.
                  clobContent = decodeContent(clobSb.toString());
                  rs.close();
                  rs = null;
                  ps.close();
                  ps = null;

              }
              if ((fileContent != null) && (!fileContent.equals(""))) {
                  clobContent = fileContent;
                  // drop a leading XML declaration
                  if (clobContent.startsWith("<?") && clobContent.indexOf("?>") > 1)
                      clobContent = clobContent.substring(clobContent.indexOf("?>") + 2);
              }
              if ((clobContent != null) && (!clobContent.equals("")))
                  contentXml = clobContent;
              else
                  contentXml = null;
          }
          XmlDocument xDoc = null;
          // contentXml is null when nothing was stored. The item element is then closed empty.
          if (contentXml != null) {
              xDoc = new XmlDocument(contentXml);
          }
          if ((xDoc != null) && (!(xDoc.hasError))) {
              if ((item.objInfo != null) && (!item.objInfo.equals(""))) {
                  // The merge runs only when the item has stored objinfo pairs and the content has
                  // an objinfo element. First, non-empty ObjectInfo attributes are copied onto
                  // objinfo and the ObjectInfo element is removed.
                  final Node sNode = xDoc.selectNode("/item/objinfo");
                  if (sNode != null) {
                      final Node iNode = xDoc.selectNode("/item/ObjectInfo");
                      if (iNode != null) {
                          final Properties fields = XmlDocument.attributesToProperties(iNode);
                          final Iterator<?> it = fields.keySet().iterator();
                          while (it.hasNext()) {
                              final String fldTxt = it.next().toString();
                              final String fldValTxt = fields.getProperty(fldTxt);
                              if ((fldValTxt != null) && (!fldValTxt.equals("")))
                                  XmlDocument.setAttribute(sNode, fldTxt, fldValTxt);
                          }
                          XmlDocument.removeNode(iNode);
                          contentXml = XmlDocument.serialize(xDoc.rootNode);
                      }
                      // Pairs from item.objInfo are applied afterwards, so they override
                      // ObjectInfo values. Entries without "=", or starting with "=", are skipped.
                      // For example, "a=1|b=x=y" sets a="1" and b="x=y".
                      final String[] semColonFlds = item.objInfo.split("\\|");
                      for (int i = 0; i < semColonFlds.length; i++) {
                          final String fldTxt = semColonFlds[i];
                          if (fldTxt.indexOf("=") > 0) {
                              XmlDocument.setAttribute(sNode, 
                                                          fldTxt.substring(0, fldTxt.indexOf("=")), 
                                                          fldTxt.substring(fldTxt
                                                                               .indexOf("=") + 1));
                          }
                      }
                  }
              }

			// Type-5 content whose saved nodepath differs from the current path gets every Field's
			// nodepath rebuilt. Current path /Sales/Orders and field Amount give
			// /Sales/Orders/Amount.
			if (item.metaType == 5) {
				if (xDoc.rootNode.hasChildNodes()) {
					final String savedNodeTxt = XmlDocument.getAttribute(xDoc.rootNode, "nodepath");

					if (!savedNodeTxt.equals(nodePath)) {
						for (int i = 0; i < xDoc.rootNode.getChildNodes().getLength(); i++) {
							Node fieldElement = xDoc.rootNode.getChildNodes().item(i);
							if (fieldElement.getNodeName().equals("Field")) {
								String fieldTxt = XmlDocument.getAttribute(fieldElement, "name");
								XmlDocument.setAttribute(fieldElement, "nodepath", nodePath + "/" + fieldTxt);

							}
						}
					}
					contentXml = XmlDocument.serialize(xDoc.rootNode);
				}
			} else if (item.metaType == 38) {
				if (xDoc.rootNode.hasChildNodes()) {
					Node dsNode = null;
					// Only the username is decrypted here; the passwd element keeps its stored
					// form.
					dsNode = xDoc.selectNode("/item/connection/username");

					if (dsNode != null) {
						String usernameTxt = XmlDocument.getNodeText(dsNode);
						// stored values marked {ENC} are decrypted before they are returned
						if (usernameTxt != null && usernameTxt.startsWith("{ENC}")) {
							usernameTxt = NumberParser.decrypt(usernameTxt.substring(5));
							XmlDocument.setNodeText(dsNode, usernameTxt, false);
							contentXml = XmlDocument.serialize(xDoc.rootNode);
						}
					}
				}
			}
              // Only the children of the stored root go into the response, since the outer item
              // element has already been written.
              xml = extractInnerXml(contentXml);
          } else
              xml = "";

          sb.append(xml);
          sb.append("</item>");

          if (smsgWrapper) {
              sb.append("</smsg>");
          }
          retval = sb.toString();
      } catch (Exception ex) {
    	  logger.error("Error while get content " + ex.getMessage(), ex);
      } finally {
          try {
              if (rs != null) {
                  rs.close();
                  rs = null;
              }
              if (ps != null) {
                  ps.close();
                  ps = null;
              }
          } catch (Exception ex1) {
          }
      }
      return retval;
  }

  
    /**
     * Wraps a cube item and its metrics in <smsg>: the path comes from buildPathWithCache ("/"
     * when empty), then the opening item tag, then the result of findCubeMetrics. Errors are
     * logged and give null.
     */
    protected String getSmsgContent(Connection conn, UserContext user, MetaObject item, boolean borrow) {
        String xml = null;

        try {
            String actualPath = this.buildPathWithCache(conn, user, item, item.uid, (Map) null);
            StringBuilder sb = new StringBuilder();
            if (actualPath.equals("")) {
                actualPath = "/";
            }
            sb.append("<smsg>");
            appendItemXml(user, sb, item, actualPath);
            String itemXml = findCubeMetrics(conn, user, item, item, actualPath, borrow);
            sb.append(itemXml);
            sb.append("</item></smsg>");
            xml = sb.toString();
        } catch (Exception ex) {
            logger.error("Error while get content " + ex.getMessage(), ex);
        }
        return xml;
    }


    /**
     * Returns the XML of every active type-11 descendant of item, each followed by a newline.
     * Type-17 descendants are included too when borrow is set or the cube is type 30. Failures
     * give "".
     */
    private String findCubeMetrics(Connection conn, UserContext user, MetaObject cube, MetaObject item, String nodePath, boolean borrow) {
        String retVal = "";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            StringBuilder sb = new StringBuilder();

            String sqlCmd = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE igcms.node LIKE ? AND igcms.pstatus=1 AND igcms.mts=? "
                    + "AND (igcms.mctype=11";

            // The type filter is built inside parentheses, so the OR stays limited to the type
            // test.
            if (borrow || (cube.metaType == 30)) {
                sqlCmd += " OR igcms.mctype=17)";
            } else {
                sqlCmd += ")";
            }

            int i = 1;
            ps = conn.prepareStatement(sqlCmd);
            ps.setString(i++, item.node + "%");
            ps.setString(i++, this.context.getMts());

            rs = ps.executeQuery();

            while (rs.next()) {
                MetaObject m = new MetaObject(user, this.locale, rs);
                if (m.metaType == 11) {
                    sb.append(m.toXml(conn, user, this) + "\n");
                } else if (m.metaType == 8) {
                    sb.append(findCubeMetrics(conn, user, cube, m, nodePath + "/" + m.contentName, borrow));
                } else if (m.metaType == 17) {
                    sb.append(m.toXml(conn, user, this) + "\n");
                }
            }

            rs.close();
            rs = null;
            ps.close();
            ps = null;

            retVal = sb.toString();

        } catch (Exception ex) {
            logger.error("error on find cube metrics", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception ex1) {
            }
        }
        return retVal;
    }


	/**
	 * Loads the active objects whose ids appear in node's '@'-separated path. Only empty tokens
	 * and the lower-case token "node" are skipped; every other token, "NODE" included, becomes an
	 * id parameter. No ORDER BY is given, so result order is up to the database.
	 */
	protected List<MetaObject> findNodeItems(Connection con, UserContext context, MetaObject node) {
		List<MetaObject> res = new ArrayList<MetaObject>();

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String strSql = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE igcms.pstatus=1 AND igcms.mts=? AND (";
			StringTokenizer st = new StringTokenizer(node.node, "@");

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

			int pIndex = 1;
			pstmt = con.prepareStatement(strSql);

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
	 * Returns what lies between the end of the first tag and the last closing tag. "<item
	 * a='1'><x/></item>" gives "<x/>", and a self-closing "<item/>" gives "". A leading XML
	 * declaration would count as the first tag, leaving the root start tag in the result.
	 */
	public static String extractInnerXml(String xml) {
		int start = xml.indexOf(">") + 1;
		int end = xml.lastIndexOf("</");
		if (end > 0) {
			return xml.substring(start, end);
		}
		return "";
	}


	/**
	 * Keeps a short per-user list of recently used items for a flag: 5 entries for "F" and 10 for
	 * any other flag. An item already listed gets its timestamp refreshed. A new item is inserted,
	 * unless its type is 52, and when the list is full the FAB_DELETE statement first runs with
	 * the mdate of the row at the last allowed position. Failures are only logged.
	 */
	protected void addFavorite(Connection con, MetaObject o, String flag) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			UserContext context = lookupUser(server, userName, session);
			if (context != null) {
				int attr = 0;
				if (flag.equals("F")) {
					attr = 1;
				}
				String strSql = SqlQueries.getQuery(SqlQueries.FAB_BY_IUID);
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
				int max = 5;
				if (attr == 0) {
					max = 10;
				}
				// Timestamps are yyyyMMddHHmmss values stored as long, so they compare in time
				// order.
				long mdate = NumberParser.currentTimeAsLong("yyyyMMddHHmmss");
				boolean exist = false;
				// last is taken from position max-1 in query order. For "H" with 10 entries, it is
				// the tenth row's mdate. It stays -1 when the item is found earlier, but the
				// delete then does not run.
				for (int i = 0; i < pids.size(); i++) {
					if (pids.get(i).equals(o.uid)) {
						exist = true;
						break;
					}
					if (i == max - 1) {
						last = Long.parseLong(mdates.get(i));
					}

				}
				if (!exist && pids.size() > (max - 1)) {
					strSql = SqlQueries.getQuery(SqlQueries.FAB_DELETE);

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
					strSql = SqlQueries.getQuery(SqlQueries.FAB_UPDATE);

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

				if (!exist && o.metaType != 52) {
					strSql = SqlQueries.getQuery(SqlQueries.FAB_INSERT);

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


	/**
	 * Same as the six-argument form with no tree filter.
	 */
	protected String getSubContent(Connection con, MetaObject path, int[] metaTypes, boolean metrics, boolean force) {
		return getSubContent(con, path, metaTypes, metrics, force, null);
	}


	/**
	 * Lists active items of the given types anywhere under path's node prefix, newest first, as
	 * <smsg><result>. Callers without full access see only rows joined to their own duties.
	 * hasMetrics also inlines each type-11 item's stored content. A null path matches from the
	 * "node" prefix. Errors return an error document.
	 */
	protected String getSubContent(Connection dbConnection, MetaObject path, int[] metaTypes, boolean hasMetrics, boolean nolocal,
			String treeID) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String res = "";

		try {
			StringBuilder s = new StringBuilder();

			UserContext context = lookupUser(server, userName, session);
			String strSql = null;

			String node = path == null ? "node" : path.node;

			// users without full access only see content assigned to their duties
			boolean fullAccess = nolocal || context.isAdmin() || context.hasRole("LocalAdmin");

			if (fullAccess) {
				strSql = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE pstatus=1 AND igcms.mts=? ";
			} else {
				strSql = "SELECT DISTINCT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , "
						+ SqlQueries.getQuery(SqlQueries.WRITE_AUTH_CASE) + " FROM (" + SqlQueries.getQuery(SqlQueries.AUTH_JOIN_PREFIX) + " WHERE igcms.pstatus=1 AND igcuserduty.iuid=? AND igcms.mts=? ";
			}
			String typeString = "";

			strSql += fullAccess ? " AND mctype IN (" : " AND igcms.mctype IN ( ";

			// The type codes are written into the SQL text, so [5, 11] becomes "IN (5, 11)".
			for (int i = 0; i < metaTypes.length; i++) {
				typeString += (i > 0 ? ", " : "") + metaTypes[i];
			}

			strSql += typeString + (fullAccess ? ")" : " )");

			strSql += fullAccess ? " AND node LIKE ? " : " AND igcms.node LIKE ? ";

			// With treeID, items with no tree also match alongside those of that tree.
			if (treeID != null) {
				strSql += " AND (igcms.trid IS NULL or igcms.trid=?) ";
			}

			if (fullAccess) {
				strSql += "ORDER BY igcms.mdate DESC";
			} else {
				strSql += " GROUP BY " + SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN) + ") TB1 ";
				strSql += "ORDER BY mdate DESC";
			}

			int pIndex = 1;
			pstmt = dbConnection.prepareStatement(strSql);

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
					// Mode 0 here means getContentItem may record a history favorite for each
					// metric read.
					String itemStr = getContentItem(dbConnection, context, o, false, 0);

					try {
						XmlDocument doc = new XmlDocument(itemStr);

						Node rootNode = doc.selectNode("/item");

						if (rootNode != null) {
							for (int jIndex = 0; jIndex < rootNode.getChildNodes().getLength(); jIndex++) {
								if (rootNode.getChildNodes().item(jIndex).getNodeName() != null
										&& !"".equals(rootNode.getChildNodes().item(jIndex).getNodeName())) {
									s.append(XmlDocument.serialize(rootNode.getChildNodes().item(jIndex)));
								}
							}
						}
					} catch (Exception te) {
						logger.error("Error while reading Metric content", te);
					}
				}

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


	/**
	 * Handles item locks. Every ';'-separated id in uids first has its pivot temp files cleared.
	 * "set" inserts status 1. "unlock" inserts status 3 and then a fresh status 1 row for the
	 * caller. "close" inserts status 5 only when the caller holds the current status-1 lock.
	 * "check" reports another user's status-1 lock. Any other option, or any failure, gives null.
	 */
	protected String handleLock(Connection dbConnection, String option, String uid, String uids) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String retValue = null;

		try {
			UserContext context = lookupUser(server, userName, session);

			String strSql = null;
			int pStatus = 0;

			if (uids != null && !"".equals(uids)) {
				String[] vals = uids.split(";");
				for (int i = 0; i < vals.length; i++) {
					PivotReportBuilder.clearTempFiles(server, context, server.appRoot, vals[i]);
				}
			}

			if (option.equals("set")) {
				strSql = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts) VALUES (?, ?, ?, ?, ?)";
				pStatus = 1;
			} else if (option.equals("unlock")) {
				strSql = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts) VALUES (?, ?, ?, ?, ?)";
				pStatus = 3;
			} else if (option.equals("close")) {
				String orgStrSql = SqlQueries.getQuery(SqlQueries.LU_BY_MID);

				int pIndex = 1;

				pstmt = dbConnection.prepareStatement(orgStrSql);
				pstmt.setString(pIndex++, uid);
				pstmt.setString(pIndex++, this.context.getMts());

				rs = pstmt.executeQuery();

				if (rs.next()) {
					// Only the first row from LU_BY_MID is considered, and "close" answers with an
					// empty smsg whether or not it wrote.
					if (rs.getString("iuid").equals(context.userId) && rs.getInt("pstatus") == 1) {
						pStatus = 5;
						strSql = SqlQueries.getQuery(SqlQueries.LU_INSERT);
					}
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				retValue = "<smsg></smsg>";
			} else if (option.equals("check")) {
				int pIndex = 1;
				pstmt = dbConnection.prepareStatement(SqlQueries.getQuery(SqlQueries.LU_BY_MID));

				pstmt.setString(pIndex++, uid);
				pstmt.setString(pIndex++, this.context.getMts());

				rs = pstmt.executeQuery();

				Boolean lock = false;
				if (rs.next()) {
					if (rs.getString("iuid").equals(context.userId) && rs.getInt("pstatus") == 1) {
						// can be locked by this user

					} else {
						if (rs.getInt("pstatus") == 1) {
							// Every value is attribute-escaped before it goes into the Lock
							// element.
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

			if (strSql != null) {

				pstmt = dbConnection.prepareStatement(strSql);
				int pIndex = 1;
				// "set", "unlock" and "close" all bind user id, item id, status, time and mts in
				// this order. Times use yyyyMMddHHmmssSSS, so rows written within one second still
				// differ.
				pstmt.setString(pIndex++, context.userId);
				pstmt.setString(pIndex++, uid);
				pstmt.setInt(pIndex++, pStatus);
				pstmt.setLong(pIndex++, NumberParser.currentTimeAsLong("yyyyMMddHHmmssSSS"));
				pstmt.setString(pIndex++, this.context.getMts());

				pstmt.executeUpdate();

				pstmt.close();
				pstmt = null;

				if (option.equals("unlock")) {
					String orgStrSql = SqlQueries.getQuery(SqlQueries.LU_INSERT);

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


	/**
	 * Logs the milliseconds since start after the prefix, for example "load : 42".
	 */
	protected void logElapsed(Date start, String prefix) {
		Date end = new Date();
		long elapsed = end.getTime() - start.getTime();

		String text = prefix + " : " + Long.toString(elapsed);

		logger.info(text);
	}


	/**
	 * With a=1 and b=x&y, buildAttributes(p, "a;b", null, ",") gives " a='1', b='x&amp;y'".
	 */
	public static String buildAttributes(Properties parameters, String attrString, String every, String delim) {
		String res = "";

		// A name that is absent or null in parameters is skipped, but the delimiter is still keyed
		// to position. With only a=1 present, "a;b" and "," give " a='1',".
		String[] vals = attrString.split(";");

		String lead = every == null ? " " : every;
		String del = delim == null ? "" : delim;

		for (int i = 0; i < vals.length; i++) {

			if (parameters.containsKey(vals[i]) && parameters.getProperty(vals[i]) != null) {
				res += lead + vals[i] + "='" + escapeAttribute(parameters.getProperty(vals[i])) + "'" + (i == vals.length - 1 ? "" : del);
			}
		}

		return res;
	}


	/**
	 * Escapes the five XML special characters for use inside a quoted attribute; null stays null.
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


	/**
	 * Reads the agent switch directly, so settings and its agent section must be non-null.
	 */
	protected boolean isAgentForwardingEnabled() {
		return server.settings.agent.enabled;
	}


	/**
	 * Request codes 3 and 10 use the first file server; every other code uses the first general server.
	 */
	private AgentConfig selectAgent(int requestCode) {
		AgentConfig config = null;

		switch (requestCode) {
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


	/**
	 * Forwards a request to the configured agent and returns its decoded reply. Connecting uses a
	 * 2-second timeout and an empty host means localhost. An unknown host gives error 701, other
	 * connect failures 702, and any later failure, including a missing user, closes the socket and
	 * gives 703.
	 */
	protected String requestServer(Integer requestCode, String doc1, String doc2) {
		String result = null;
		Socket socket = null;
		try {

			AgentConfig agentCon = selectAgent(requestCode);

			String whost = agentCon.host;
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

		if (result != null || socket == null) {
			return result;
		}

		UserContext context = lookupUser(server, userName, session);

		try {

			// A null user context leaves these null, and getBytes below then throws, which ends as
			// error 703.
			String doc_def = context != null ? context.docDef : null;
			String ctkin = context != null ? context.getMts() : null;

			OutputStream outputStream = socket.getOutputStream();

			ByteArrayOutputStream buff = new ByteArrayOutputStream();

			InputStream inputStream = socket.getInputStream();

			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

			// request: a zero byte, two 128-byte fields, a 10-byte request tag, then the length-prefixed doc1 and doc2
			buff.write(0x0);

			// Each fixed field is zero-padded or truncated to its width by fixLength.
			buff.write(fixLength(doc_def.getBytes("UTF-8"), 128));

			buff.write(fixLength(ctkin.getBytes("UTF-8"), 128));

			// The tag is "L", the request code and "C"; code 11 gives "L11C", zero-padded to 10
			// bytes.
			buff.write(fixLength(("L" + requestCode + "C").getBytes("UTF-8"), 10));

			// Lengths count UTF-8 bytes, not characters. For a 3-byte doc1 and a 5-byte doc2 the
			// frame is 1+128+128+10+4+3+4+5 = 283 bytes.
			byte[] iid = doc1.getBytes("UTF-8");
			buff.write(intToBytes(iid.length));
			buff.write(iid);

			byte[] dd = doc2.getBytes("UTF-8");
			buff.write(intToBytes(dd.length));
			buff.write(dd);

			buff.flush();

			BufferedOutputStream out = new BufferedOutputStream(outputStream);
			byte[] bs = buff.toByteArray();
			out.write(bs);

			out.flush();

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			int len = 0;
			byte[] buf = new byte[2048];

			// The reply is read until end of stream, so the agent must close its side after
			// answering.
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

			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ce) {
			}

			return ErrorResponse.create(703, server, "", locale, t);
		}

		return result;
	}


	/**
	 * Copies source into a new array of exactly len bytes. A 5-byte source with len 10 gets 5
	 * trailing zeros, and a 200-byte source with len 128 keeps its first 128 bytes.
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
	private byte[] intToBytes(int value) {
		// For 283 the bytes are 00 00 01 1B, since 283 is 0x011B.
		byte[] bytes = new byte[4];

		bytes[1] = (byte) ((value >> 16) & 0xFF);
		bytes[0] = (byte) ((value >> 24) & 0xFF);

		bytes[2] = (byte) ((value >> 8) & 0xFF);
		bytes[3] = (byte) (value & 0xFF);

		return bytes;
	}

	/*
	 * Handles content commands, reading or writing contents on file system
	 * or contents database.
	 */

    public String readInstanceInfo(String instId) {
        // Updates the access record for the user's instance and returns the decoded instance data
        // file. It looks first in temp/<userId>_<instId> and then in temp/schedule/ under appRoot.
        // A missing file gives "", and errors are logged with a null result.
        String retxml = null;
        UserContext user = null;
        Connection conn = null;
        PreparedStatement tmpstmt = null;
        StringBuilder sb;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bis = null;

        try{
            user = lookupUser(server, userName, session);
            long iid[] = MetaObject.parseHexId(instId);
            sb = new StringBuilder();
            File datafile = null;
            String strLine;
            String sql ="UPDATE igcinstl SET laccdate=?, lacctime=?, ilstatus=1, laccs=laccs+1 WHERE iuid=? AND iid=? AND mts=? ";

            //get time for previous day as last access time
            Calendar dayCal = Calendar.getInstance();
            dayCal.add(Calendar.DAY_OF_MONTH, -1);
            Date lastDate = dayCal.getTime();
            // Date and time are stored as ints in yyyyMMdd and HHmmss form, both taken from the
            // moment exactly one day before now.
            int laccdate = Integer.parseInt(NumberParser.formatDate("yyyyMMdd", lastDate));
            int lacctime = Integer.parseInt(NumberParser.formatDate("HHmmss", lastDate));

            //update the last access time for the request record
            conn = server.dbManager.getConnection("IGCBASE");
            tmpstmt = conn.prepareStatement(sql);
            tmpstmt.setInt(1, laccdate);
            tmpstmt.setInt(2, lacctime);
            tmpstmt.setString(3, user.userId);
            tmpstmt.setString(4, instId);
            tmpstmt.setString(5, context.getMts());
            tmpstmt.executeUpdate();
            tmpstmt.close();
            tmpstmt = null;
            server.dbManager.releaseConnection("IGCBASE",conn);

            //first try to read instance data from ondemand instance folder
            String path = server.appRoot + "/temp/" + user.userId + "_" + instId;
            datafile= new File(path);
            // A name that canonicalizes outside the folder is dropped, so the next location is
            // tried, or nothing is read.
            if (!isWithinFolder(new File(server.appRoot + "/temp"), datafile)) {
                datafile = null;
            }
            if (datafile == null || !datafile.exists()){
                //try to read instance data from schedule result folder
                path = server.appRoot + "/temp/schedule/" + user.userId + "_" + instId ;
                datafile= new File(path);
                if (!isWithinFolder(new File(server.appRoot + "/temp/schedule"), datafile)) {
                    datafile = null;
                }
            }
            if(datafile != null && datafile.exists() && datafile.canRead()){
                //instance data
                fis = new FileInputStream(datafile);
                isr = new InputStreamReader(fis,"UTF-8");
                bis = new BufferedReader(isr);
                // Lines are joined without separators, which is harmless for one-line Base64 but
                // removes line breaks from other text.
                while((strLine=bis.readLine()) != null){
                    sb.append(strLine);
                }
            }

            if(sb.length() ==0 ) {
                logger.error( "-- no instance info on " + user.userId + ":" +iid[0]+"-"+iid[1]);
            }
            retxml = sb.toString();

            // Decode
            retxml = decodeContent(retxml);
        }
        catch (Exception exc) {
            logger.error( "Error while retrieve instance information." ,exc);
        }finally {
            try{
                if(bis!=null){
                    bis.close();
                    bis= null;
                }
                if(isr!=null){
                    isr.close();
                    isr = null;
                }
                if(fis!=null){
                    fis.close();
                    fis = null;
                }
            }catch(Exception ex){
                logger.error( "Error while release instance data file " + ex.getMessage() ,ex);
            }

            try {
                if (tmpstmt!=null) tmpstmt.close();
                tmpstmt = null;
            }catch (SQLException sex){
                logger.error("error on get instance report info",  sex);
            }

            server.dbManager.releaseConnection("IGCBASE",conn);
        }
        return retxml;
    }


    /**
     * True only when file lies strictly inside folder after canonical resolution; the folder
     * itself does not count. Unlike isWithinDirectory, resolution failures propagate as
     * IOException.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * Inserts a ticket row with a new id, the user's id, memo, creation and update time, and
     * status "I", storing session in the auid column. Expiry is set only when validinterval is
     * positive, otherwise null. The id is generated before the insert, so it is returned even if
     * the insert fails.
     */
    protected String insertTicket(Connection conn, UserContext user, String memo, int validinterval, String session) {
        String pkuid = null;
        PreparedStatement stmt = null;
        try {
            pkuid = NumberParser.newId();
            String crtdate = NumberParser.formatNow("yyyyMMddHHmmss");
            String expdate = null;
            if (validinterval > 0)
                expdate = NumberParser.expiryDate(validinterval);

            String sql = "INSERT INTO igctk (iuid, suid, memo, createdate, expiredate, updatedate, auid, pstatus, mts) "+
                         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pkuid);
            stmt.setString(2, user != null ? user.userId : null);
            stmt.setString(3, memo);
            stmt.setString(4, crtdate);
            stmt.setString(5, expdate);
            stmt.setString(6, crtdate);
            stmt.setString(7, session);
            stmt.setString(8, "I");
            stmt.setString(9, context.getMts());

            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            try {
                if (stmt!=null) stmt.close();
                stmt = null;
            }
            catch (Exception exc) {
            }
        }
        return pkuid;
    }


    /**
     * Select a theme with a given name, or the first theme if the name is not found.
     * @param themes document holding the themes
     * @param themename name of the theme, may be null or empty
     * @return the selected theme node
     */
    public static Node selectTheme(XmlDocument themes, String themename) {
        Node xNode = null;
        // The themes node must exist under /item/themes in the given document.
        List chNodes = XmlDocument.getChildElements(themes.selectNode("/item/themes"));

        // deal with empty string themename
        themename = themename!=null && themename.equals("") ? null : themename;

        if (themename!=null) {
            // First search for a specific StyleName (if provided)
            for (int i=0; i<chNodes.size(); i++) {
                // Names match case-sensitively. With no match the first theme is used, and an
                // empty list gives null.
                if (themename.equals(XmlDocument.getAttribute((Node)chNodes.get(i), "name"))) {
                    xNode = (Node)chNodes.get(i);
                    break;
                }
            }

            if (xNode==null) {
                // choose first
                if (chNodes.size()>0)  xNode = (Node)chNodes.get(0);
            }
        }
        else {
            // choose first
            if (chNodes.size()>0)  xNode = (Node)chNodes.get(0);
        }
        return xNode;
    }


    /**
     * Fill objinfo and cubeinfo (style, stylename), cubetype, cubeuid
     * Called when accessing a worksheet or dashboard
     */
    protected void applyCubeInfo(Connection conn, UserContext uc, MetaObject xNode, XmlDocument xmsg, String stylename) {
        // cmap_uid is read only from an existing objinfo, so the cmap_disp step below never runs
        // without one.
        Node objinfoNode = xmsg.selectNode("/smsg/item/objinfo");
        String cubeuid = null;
        String cubetype = null;
        String cmapuid = null;

        // try objinfo
        if (objinfoNode!=null) {
            Properties objinfoAttrs = XmlDocument.attributesToProperties(objinfoNode);
            cubeuid = objinfoAttrs.getProperty("cubeuid");
            cmapuid = objinfoAttrs.getProperty("cmap_uid");
        }

        // try find cache
        String cpaths[] = xNode.node.split("@");
        // Scanning from the end of the node path finds the nearest object of a cube-like type, and
        // the item itself is checked first. A match overrides any cubeuid read from objinfo.
        for (int ctx=cpaths.length-1; ctx>=0; ctx--) {
            if (!cpaths[ctx].equals("node") && !cpaths[ctx].equals("")) {
                MetaObject cubeobj = findObjectByKey(conn, uc, cpaths[ctx], false);
                if (cubeobj!=null && (cubeobj.metaType== 36
                        || cubeobj.metaType== 7
                        || cubeobj.metaType== 3
                        || cubeobj.metaType== 30
                        || cubeobj.metaType== 39
                )) {
                    cubeuid = cpaths[ctx];
                    cubetype = MetaObject.getTypeName(cubeobj.metaType);
                    break;
                }
            }
        }

        if (cmapuid!=null) {
            MetaObject mapobj = findObjectByKey(conn, uc, cmapuid, false);
            if (mapobj!=null)
                XmlDocument.setAttribute(objinfoNode, "cmap_disp", mapobj.contentName);
        }

        if (cubeuid!=null) {
            Node itemNode = xmsg.selectNode("/smsg/item");
            // objinfo is created only when a cube was found and the message had none.
            if (objinfoNode==null)
                objinfoNode = XmlDocument.appendElement(itemNode, "objinfo");
            XmlDocument.setAttribute(objinfoNode, "cubeuid", cubeuid);
            XmlDocument.setAttribute(objinfoNode, "cubetype", cubetype);
        }

        // use cubeinfo
        if (cubeuid!=null && !"".equals(cubeuid)) {
            MetaObject cubeobj = findObjectByKey(conn, uc, cubeuid, false);
            // read chart styles, that is last and main result

            Node itemNode = xmsg.selectNode("/smsg/item");
            Node cubeinfoNode = XmlDocument.appendElement(itemNode, "cubeinfo");
            // ReportStyle is read through loadSysConfig, so a mts without its own file uses the
            // fallback mts's styles.
            String reportoptions = loadSysConfig(conn, server, "ReportStyle", context.getMts());

            XmlDocument reportdoc = new XmlDocument(reportoptions);
            // The theme's children are copied into AppStyle, and the cube content's Styles
            // children into CubeStyle. Either section stays empty when its source is missing.
            Node stylesNode = selectTheme(reportdoc, stylename);
            Node appstyleNode = XmlDocument.appendElement(cubeinfoNode, "AppStyle");
            if (stylesNode!=null) {
                List chInfo = XmlDocument.getChildElements(stylesNode);
                for (int ix=0; ix<chInfo.size(); ix++)
                    XmlDocument.appendCopy(appstyleNode,(Node)chInfo.get(ix));
            }

            String cubeStyle = getContentItem(conn, uc, cubeobj, true, 0);
            XmlDocument cubexmsg = new XmlDocument(cubeStyle);
            Node cubeattrs = cubexmsg.selectNode("/smsg/item/Styles");
            Node cubestyleNode = XmlDocument.appendElement(cubeinfoNode, "CubeStyle");
            if (cubeattrs!=null) {
                List chInfo = XmlDocument.getChildElements(cubeattrs);
                // move attribute nodes from cxNode to infoNode
                for (int ix=0; ix<chInfo.size(); ix++) {
                    XmlDocument.appendCopy(cubestyleNode,(Node)chInfo.get(ix));
                }
            }
        }

    }


    /**
     * Lookup for objects used in a grid.
     */
    protected void fillDimensionNames(Connection conn, UserContext uc, MetaObject xnode, XmlDocument xmsg) {
        //get cube and set dimension_name and measure_name
        Node objtNode = xmsg.selectNode("/smsg/item/objinfo");
        // Fills dimension_name and measure_name on objinfo from dimension_uid and measure_uid.
        // When objinfo gives no cubeuid, the nearest object on the node path of types 7, 3, 30 or
        // 39 is used and written into a newly appended objinfo. Type 36 is not matched here,
        // unlike applyCubeInfo.
        String cubeuid = null;
        Node cubeinfoNode = null;
        if (objtNode != null) {
            cubeinfoNode = objtNode;
            Properties cubeInfoAttrs = XmlDocument.attributesToProperties(cubeinfoNode);
            cubeuid = cubeInfoAttrs.getProperty("cubeuid");
        }

        if (cubeuid==null) {
            // try find cache
            String cpaths[] = xnode.node.split("@");
            for (int ctx=cpaths.length-1; ctx>=0; ctx--) {
                if (!cpaths[ctx].equals("node") && !cpaths[ctx].equals("")) {
                    MetaObject cubeobj = findObjectByKey(conn, uc, cpaths[ctx], false);
                    if (cubeobj!=null && (cubeobj.metaType== 7
                            || cubeobj.metaType== 3
                            || cubeobj.metaType== 30
                            || cubeobj.metaType== 39
                    )) {
                        cubeuid = cpaths[ctx];
                        break;
                    }
                }
            }

            if (cubeuid!=null) {
                Node itemNode = xmsg.selectNode("/smsg/item");
                cubeinfoNode = XmlDocument.appendElement(itemNode, "objinfo");
                XmlDocument.setAttribute(cubeinfoNode, "cubeuid", cubeuid);
            }
        }

        String dimension_uid = XmlDocument.getAttribute(cubeinfoNode, "dimension_uid");
        String measure_uid = XmlDocument.getAttribute(cubeinfoNode, "measure_uid");

        // Unknown or missing ids resolve to null and leave the name attributes unset.
        MetaObject dimension = findObjectByKey(conn, uc, dimension_uid, false);
        if (dimension != null)
            XmlDocument.setAttribute(cubeinfoNode, "dimension_name", dimension.contentName);

        MetaObject measure = findObjectByKey(conn, uc, measure_uid, false);
        if (measure != null)
            XmlDocument.setAttribute(cubeinfoNode, "measure_name", measure.contentName);
    }


    /**
     * Load connection information from a connection
     * @return the data source definition, or null if none is found
     * @throws Exception
     */
    protected DataSourceDef loadConnection(Connection conn, UserContext uc, MetaObject mobj) throws Exception {
        // Only type-5 items carry a connection: their first type-9 child names it. An existing
        // pool of that name is reused. Otherwise the object at /Connections/<name> is read,
        // walking named roots and children, and parsed into a definition. null when any step finds
        // nothing.
        DataSourceDef dialect = null;
        if (mobj.metaType== 5) {
            // showHidden is passed as byParent, choosing between the pid query and the node-prefix
            // query; both return only direct children.
            List subitems = getSubContentList(conn, uc, mobj, uc.showHidden);
            MetaObject dbasMeta = null;

            for (int itemIx=0; itemIx<subitems.size(); itemIx++) {
                MetaObject cobj = (MetaObject)subitems.get(itemIx);
                if (cobj.metaType== 9) {
                    dbasMeta = cobj;
                    break;
                }
            }

            if (dbasMeta!=null) {
                dialect = server.dbManager.getDataSource(dbasMeta.contentName);

                if (dialect == null) {
                    MetaObject ntdbnodes = resolveObjectPath(conn, uc, "/Connections/" + dbasMeta.contentName, -1);
                    XmlDocument xdoc = null;

                    if (ntdbnodes!=null) {
                        // Read, cache and parse connection
                        String decoded = getContentItem(conn, uc, ntdbnodes, true, 3);
                        xdoc = new XmlDocument(decoded);

                        dialect = new ConnectionItemParser(server, xdoc).parse();
                    }
                }
            }
        }
        return dialect;
    }

    /**
     * Returns the shared cached definition for the key, or null.
     */
    public static MetaObject getCachedDef(String objecuid) {
        if (cubeObjects.containsKey(objecuid))
            return cubeObjects.get(objecuid);
        return null;
    }


    /**
     * null clears every cached definition; a key removes just that entry.
     */
    public static void evictCache(String objecuid) {
        if (objecuid == null)
            cubeObjects.clear();
        else
            cubeObjects.remove(objecuid);
    }


    /**
     * Stores or replaces a definition under the key for every instance.
     */
    public static void cacheDef(String objecuid, MetaObject def) {
        cubeObjects.put(objecuid, def);
    }


    /**
     * Register a schedule.
     * @throws Exception
     */
    public String registerSchedule(Properties props, Node contNode, XmlDocument xmsg) throws Exception {
        // An empty or missing sid registers a new schedule. A given sid must belong to the current
        // user and mts; it keeps its original creation date, and its old row is deleted before the
        // new one is inserted. If that sid has no row, the creation date stays now and the delete
        // removes nothing. Failures return an error 900 document.
        String sid = props.getProperty("sid");
        String rid = props.getProperty("rid");
        String iid = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;

        String crtdate = NumberParser.formatNow("yyyyMMddHHmmss");
        String uptdate = crtdate;

        Connection conn = null;
        String result;
        try {
            conn = server.dbManager.getConnection("IGCBASE");
            UserContext uc = lookupUser(server, userName, session);

            String pstatus = props.getProperty("pstatus");

            iid = NumberParser.newId();
            // A missing pstatus defaults to "A".
            if (pstatus == null) pstatus = "A";

            if (sid == null || sid.equals("")){
                sid = NumberParser.newId();
            }
            else{
                //get create date
                sql = "SELECT crtdate, iuid, mts_id FROM igcsc WHERE sid=?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, sid);
                rs = stmt.executeQuery();
                if(rs.next()){
                    if (!uc.userId.equals(rs.getString("iuid")) || !uc.getMts().equals(rs.getString("mts_id")))
                        throw new Exception("Schedule not found");
                    crtdate = rs.getString(1);
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                //delete schedule if update
                sql = "DELETE FROM igcsc WHERE sid=? ";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, sid);
                stmt.executeUpdate();
                stmt.close();
                stmt = null;
            }

            String sctype = props.getProperty("sctype");
            String scoption = null;
            // C1 stores "hour:minute:seconds", so 9, 30 and 0 give "9:30:0". C3 stores
            // "hour:minute:0". C2 joins range, time and recurrence fields with '|', turning
            // missing optional fields into "". Any other type stores null.
            if ("C1".equals(sctype)) {
                //run once
                scoption = props.getProperty("hour") + ":" +
                            props.getProperty("minute") + ":"+
                            props.getProperty("seconds");
            }
            else if ("C2".equals(sctype)) {
                //custom
                scoption = props.getProperty("c2_from") + "|" + props.getProperty("c2_to") + "|" +
                           props.getProperty("c2_hh") + ":" + props.getProperty("c2_mm") + ":" +
                           props.getProperty("c2_ss") + "|" +
                           (props.getProperty("wd") == null ? "" : props.getProperty("wd")) + "|" +
                           (props.getProperty("dm") == null ? "" : props.getProperty("dm")) + "|" +
                           (props.getProperty("mon") == null ? "" : props.getProperty("mon")) + "|" +
                           (props.getProperty("c2_r1") == null ? "" : props.getProperty("c2_r1")) + "|" +
                           (props.getProperty("c2_ri") == null ? "" : props.getProperty("c2_ri")) + "|" +
                           (props.getProperty("c2_rp") == null ? "" : props.getProperty("c2_rp")) + "|" +
                           (props.getProperty("c2_pt1") == null ? "" : props.getProperty("c2_pt1")) + "|" +
                           (props.getProperty("c2_pt2") == null ? "" : props.getProperty("c2_pt2"));
            }
            else if ("C3".equals(sctype)) {
                //repeat each day
                scoption = props.getProperty("hour") + ":" +
                        props.getProperty("minute") + ":0";
            }

            //insert into igcsc
            sql = "INSERT INTO igcsc (sid, rid, iuid, mts_id, scname, crtdate, uptdate, pstatus, sctype, scoption," +
                    "mid,a1, a1a, a1b, a1c) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            String mailcc = XmlDocument.getChildText(contNode, "mailcc");
            String msgbody = XmlDocument.getChildText(contNode, "message");
            // The mail message kept on the schedule row is cut to its first 200 characters; the
            // full message stays in the stored document.
            if (msgbody!=null && msgbody.length()>200)
                msgbody = msgbody.substring(0, 200);

            stmt = conn.prepareStatement(sql);

            stmt.setString(1, sid);
            stmt.setString(2, rid);
            stmt.setString(3, uc.userId);//iuid
            stmt.setString(4, uc.getMts());//mts_id
            stmt.setString(5, props.getProperty("name"));//scname
            stmt.setString(6, crtdate);
            stmt.setString(7, uptdate);
            stmt.setString(8, pstatus);
            stmt.setString(9, sctype );//sctype
            stmt.setString(10, scoption);//scoption
            stmt.setString(11, iid); // mid
            stmt.setString(12, props.getProperty("a_1"));
            stmt.setString(13, props.getProperty("a_1a"));
            stmt.setString(14, mailcc);
            stmt.setString(15, msgbody);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            //save schedule data to table igcscp
            sql="INSERT INTO igcscp( mid, sid,  seq, uptdate, content, pstatus) VALUES (?,?, ?, ?, ?, ?)";
            stmt = conn.prepareStatement( sql);
            String strb64 = encodeBase64Text(XmlDocument.serialize(xmsg.document));
            int sublen = 1000;

            int i = 0;
            int seq =0;
            int strlen = strb64.length();
            // store the encoded content in chunks of sublen characters
            while (strlen  > 0) {
                String substr =null;
                if (strlen>sublen){
                    substr = strb64.substring(i*sublen+0,sublen+i*sublen);
                }else{
                    substr = strb64.substring(i*sublen+0,strb64.length());
                }

                seq = i;
                stmt.setString(1, iid);
                stmt.setString(2, sid);
                stmt.setInt(3, seq);
                stmt.setString(4, uptdate);
                stmt.setString(5, substr);
                stmt.setInt(6,1);
                stmt.executeUpdate();
                i ++;
                strlen = strlen - sublen;
            }
            stmt.close();
            stmt = null;


            StringBuilder sb = new StringBuilder();
            sb.append("<smsg>");
            sb.append("<schedule sid='" + sid +"'");
            sb.append(" userid='"+uc.userId + "'");
            sb.append(" objuid='" + rid +"'");
            sb.append(" name='" + props.getProperty("name") + "'");
            sb.append(" crtdate='" + crtdate + "'");
            sb.append(" uptdate='" + uptdate + "'");
            sb.append(" pstatus='" + pstatus + "'");
            sb.append("/>");
            sb.append("</smsg>");

            result = sb.toString();
        }
        catch (Exception exc) {
            logger.error( "error on scheduler, register schedule",  exc);
            result = ErrorResponse.create(900, server,exc.getMessage(), locale, exc);
        }
        finally {
            try{
                if(rs!=null){
                    rs.close();
                    rs= null;
                }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(Exception ex){}
            server.dbManager.releaseConnection("IGCBASE",conn);
        }
        // Runs after the finally block on every path, including when registration failed.
        startScheduleProcess(sid);
        return result;
    }


    /**
     * Starts a scheduler thread for the sid only when the server mode is 1. Any failure there is
     * logged and not passed on.
     */
    private void startScheduleProcess(String sid){
        try{
            if (server.dbConfig.getServerMode()== 1){
                //make schedule
                com.velradex.rpc.SchedulerThread sche = new com.velradex.rpc.SchedulerThread(server, server.appRoot);
                sche.start(sid);
            }
        }catch(Exception ex){
            logger.error( "error on start process of schedule (" + sid + ")", ex);
        }
    }
}

package com.velradex.content;

import com.velradex.metaobject.CubeMonitor;
import com.velradex.metaobject.MetaObject;
import com.velradex.server.EmailSender;
import com.velradex.server.SqlQueries;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService
{
	private static final Logger logger = LoggerFactory.getLogger(ContentService.class);
	
	protected InetAddress clientAddress;
	public int cubeId;
	public String cubeGroup;
	public String cubeAlias;
	public String userName;
	public String locale;
	protected CubeMonitor cubeObject = null;
	protected boolean readOnly = false;
	public String language = null;
	public String themeName = null;
	public String cachedPath = null;
	public UserContext context = null;
	protected CellStyle cache = null;
	public HttpSession session = null;

	protected boolean forceRefresh = false;

	protected int pageSize = 0;

	private static Map<String, MetaObject> cubeObjects = new HashMap<String, MetaObject>();

	private static Map<String, String> mtsNameCache = new HashMap<String, String>();

	public igcServer server;

	public igcServer getServer()
	{
		return server;
	}

	public ContentService(igcServer s, String u, Integer id, String a, String d,
			boolean ro, boolean skipUserLookup, HttpSession session, boolean forceRefresh)
	{
		this.server = s;
		this.cache = new CellStyle(Integer.toString(id.intValue()));
		this.userName = u;
		this.cubeId = id;
		this.cubeGroup = a;
		this.cubeAlias = d;
		this.session = session;
		this.forceRefresh = forceRefresh;

		this.readOnly = ro;

		if (!skipUserLookup)
		{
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

		if ((this.server != null) && (this.server.dbPool != null))
		{
			// pageSize stays 0 when no connection pool is available.
			this.pageSize = this.server.dbPool.getPageSize("IGCBASE");
		}

		// The server default locale is used when the user lookup was skipped or found no user.
		if (s != null)
			this.locale = (this.locale != null ? this.locale : s.defaultLocale);
	}

	public void removeFromCache(String objuid)
	{
		this.cache.remove(objuid);
	}

	public void updateCubeInfo(Integer id, String a, String d)
	{
		this.cubeId = id;
		this.cubeGroup = a;
		this.cubeAlias = d;
		UserContext context = lookupUser(this.server, this.userName, this.session);
		if (context != null)
			this.locale = context.locale;
	}

	public void sendScheduleResultEmail(String jobGuid, String scheduleGuid,
			String userMessage, String email, String userGuid, String viewGuid)
	{
		Connection dbConn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		UserContext ctx = lookupUser(server, userName, session);
		try
		{
			dbConn = server.dbPool.getConnection("IGCBASE");

			String content = loadMailTemplate(dbConn, ctx, null);
			XmlDocument tpd = null;
			try
			{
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

			// The bookmark ends with the recipient, so every mail carries its own SCHEDULE_LINK.
			// Fields are joined with '|'.
			String bookmark = "schedule_result|" + jobGuid + "|" + scheduleGuid + "|" + userMessage + "|";

			if ((tpd != null) && (!tpd.hasError))
			{
				Node tn = tpd.selectNode("/email/schedule_notification/title");
				Node cn = tpd.selectNode("/email/schedule_notification/message");
				// Mail is sent only when the template has a non-empty title and a message node.
				// Otherwise nothing is sent and no error is logged.
				if ((tn != null) && (!XmlDocument.getText(tn).equals("")))
					subject = XmlDocument.getText(tn);
				if (cn != null)
				{
					msgType = XmlDocument.getAttribute(cn, "type");
					message = XmlDocument.getText(cn);
				}
			}

			if ((subject != null) && (message != null))
			{
				ctx.loadProfile(dbConn);
				// The email argument is replaced by the address in the user's profile.
				email = ctx.email;
				vars.put("SCHEDULE_LINK", NumberParser.toLinkParam(NumberParser.encodeBookmark(bookmark + email)));
				EmailSender.send(server, ctx, ctx.mailFrom, email, subject, message, msgType, vars);
				if ((userGuid != null) && (!userGuid.equals("")))
				{
					// Extra recipients are separated by ';' and empty entries are skipped. vars is
					// reused, so SCHEDULE_LINK is overwritten before each send.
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
			// Failures are logged, not thrown. The finally block always returns the connection to
			// the pool.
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

			this.server.dbPool.releaseConnection("IGCBASE", dbConn);
		}
	}

	public String loadMailTemplate(Connection dbConn, UserContext ctx,
			String mailTemplate)
	{
		String templateDef = null;

		// Returns null when the template file is missing or unreadable.
		File templateFile = new File(server.homePath + "/config/mail_templates/mail.user.xml");
		if ((templateFile.exists()) && (templateFile.canRead()))
			templateDef = FileUtil.readText(templateFile);

		return templateDef;
	}

	/**
	 * Lookup order is active users, then cached users, then a load. All lookups use the
	 * lower-cased name. Only non-anonymous users loaded here are added to activeUsers, and only
	 * they get the session attached. Returns null when server or userName is null.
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
				ctx = UserContext.load(server, user);
				if ((ctx != null) && (!ctx.anonymous))
					server.activeUsers.put(userName, ctx);
			}
			if ((ctx != null) && (!ctx.anonymous))
			{
				ctx.session = session;
			}
		}
		return ctx;
	}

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
			// A null encoding falls back to the platform default charset.
			if (encoding != null)
			{
				out.write(xml.getBytes(encoding));
			}
			else
				out.write(xml.getBytes());
			out.flush();
			// Closing the deflater writes the final compressed block. Calling toByteArray before
			// this would return a truncated stream.
			out.close();
			byte[] obj = baos.toByteArray();
			// The length goes out before the body, so the reader can tell where this compressed
			// block ends on a shared stream.
			rw.write(NumberParser.toBytes(obj.length));
			rw.write(obj);
			rw.flush();
		}
		catch (Exception ce)
		{
			logger.error("Error while processing compressed string", ce);
		}
	}

	public String lookupUserId(Connection dbConn, String itemOwner)
	{
		String result = "-";

		// The cache is static and shared. A miss stores "-", and so does a failed query, so
		// neither is retried until the entry is removed.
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
				ps = dbConn.prepareStatement(SqlQueries.get(1));
				ps.setString(1, itemOwner);
				// The domain comes from this instance's context, which must be set, so the
				// constructor must not have skipped the user lookup.
				ps.setString(2, context.getDomainId());
				rs = ps.executeQuery();
				if (rs.next())
					result = rs.getString("userid");
			}
			catch (Exception ignore)
			{
				logger.error("error on get userid", ignore);
			}
			igcServer.userIdCache.put(itemOwner, result);
		}

		return result;
	}

	public String formatError(int code, String output, Exception cause)
	{
		return formatError(code, output, cause, 0, 0);
	}

	public String formatError(int code, String output, Exception cause,
			int lineNo, int colNo)
	{
		String content = "";

		content = ErrorResponse.create(code, server, output, this.locale, cause, lineNo, colNo);

		// With maskErrors set, the caller gets the generic code 0x9999. The log line below also
		// receives the masked text, because it comes after the replacement.
		if ((server != null) && (server.settings != null)
				&& (server.settings.maskErrors))
		{
			content = "<smsg errorcode='0x9999' errormsg=''></smsg>";
		}

		logger.error(content);

		return content;
	}

	protected String convertCharset(String data, String sourceEncoding,
			String targetEncoding)
	{
		// Null data gives "". Missing or blank encodings, or a failed conversion, return the input
		// unchanged.
		String resultData = data == null ? "" : data;
		try
		{
			if ((data != null) && (sourceEncoding != null)
					&& (sourceEncoding.length() > 0) && (targetEncoding != null)
					&& (targetEncoding.length() > 0))
			{
				logger.info(">> charset conversion " + data + " : " + sourceEncoding + " : " + targetEncoding);
				// The bytes are encoded with targetEncoding and decoded with sourceEncoding, the
				// reverse of decodeString.
				resultData = new String(data.getBytes(targetEncoding), sourceEncoding);
			}
		}
		catch (Exception e)
		{
			logger.error("getDBCharSet exception ", e);
		}
		return resultData;
	}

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

	public MetaObject findCrossCubeObject(MetaObject ref, String cubeName,
			String cubeGroup, int nodeType)
	{
		MetaObject view = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection dbConn = null;
		UserContext ctx = lookupUser(server, userName, session);
		try
		{
			String prefix = "";
			boolean cached_obj = false;

			// The cache key is domain, group (or "") and the node path prefix. The cube name is
			// not part of it, so entries for the same group and path are shared across cube names.
			String key = ctx.getDomainId() + "_" + (cubeGroup == null ? "" : cubeGroup) + "_" + ref.nodePath + "%";
			view = getCachedDef(key);

			dbConn = server.dbPool.getConnection("IGCBASE");

			if (view == null)
			{
				String query = SqlQueries.get(2, cubeGroup);
				int cnt = 1;
				ps = dbConn.prepareStatement(query);
				// Bind order must match the placeholders of query 2: domain, path prefix, then
				// group if given, else cube name, then node type.
				ps.setString(cnt++, ctx.getDomainId());
				ps.setString(cnt++, ref.nodePath + "%");

				if ((cubeGroup != null) && (!cubeGroup.equals("")))
					ps.setString(cnt++, cubeGroup);
				else
					ps.setString(cnt++, cubeName);

				ps.setInt(cnt++, nodeType);
				rs = ps.executeQuery();
				if (rs.next())
				{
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
			// Admins and LocalAdmins skip the permission query. A user with no stored rights gets
			// putAuth(false, false, false) before the row is applied.
			if ((view != null) && (ctx != null) && (!ctx.isAdmin())
					&& (!ctx.hasRole("LocalAdmin")))
			{
				auth = view.getAuth(ctx);
				int cnt = 1;
				String authQuery = "SELECT DISTINCT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , " + SqlQueries.get(8) + " FROM (" + SqlQueries.get(7) + " ) tb10";
				if (auth == null)
					auth = view.putAuth(ctx, false, false, false);

				ps = dbConn.prepareStatement(authQuery);
				ps.setString(cnt++, view.uid);
				ps.setString(cnt++, ctx.userId);
				ps.setString(cnt++, context.getDomainId());
				rs = ps.executeQuery();
				if (rs.next())
				{
					// Only the exact value "T" grants a right. Null or any other value denies it.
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

			// Returns null both when the object is not found and when it is marked not visible.
			// Only the log line tells the two cases apart.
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

			server.dbPool.releaseConnection("IGCBASE", dbConn);
		}

		return view;
	}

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

			String key = context.getDomainId() + "_eid:" + eid;
			view = getCachedDef(key);

			if (view == null)
			{
				int cnt = 1;
				ps = dbConn.prepareStatement(SqlQueries.get(9));
				ps.setString(cnt++, eid);
				ps.setString(cnt++, context.getDomainId());
				rs = ps.executeQuery();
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

			String query = SqlQueries.get(10, upwards ? "down"
					: "up");
			int cnt = 1;
			ps = dbConn.prepareStatement(query);
			ps.setString(cnt++, ref.uid);
			ps.setString(cnt++, context.getDomainId());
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

	protected MetaObject findFirstAvailable(Connection dbConn,
			UserContext ctx, String keyList, String path)
	{
		MetaObject result = null;
		if (keyList != null)
		{
			// Keys are tried in order and the first key whose children contain a type-5 match for
			// the path wins. Empty keys are skipped.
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
							result = findObjectByName(dbConn, path, ((MetaObject) childList.get(j)).uid, 5);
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

			// The id is normalized before building the key, so different spellings of the same id
			// hit one cache entry.
			String nid = MetaObject.normalizeHexId(id);
			String key = context.getDomainId() + "_" + nid;
			view = getCachedDef(key);

			if (view == null)
			{
				int cnt = 1;
				ps = dbConn.prepareStatement(SqlQueries.get(11));
				ps.setString(cnt++, nid);
				ps.setString(cnt++, context.getDomainId());
				rs = ps.executeQuery();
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

			// Rights are loaded only when asked for, and only for users who are neither admin nor
			// LocalAdmin.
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

	public MetaObject resolveObjectPath(Connection dbConn,
			UserContext ctx,
			String path, int type)
			throws Exception
	{
		MetaObject result = null;

		// Path must not be null. An empty path returns null, and any path not starting with '/' is
		// treated as an object key.
		if (!path.equals(""))
		{
			if (path.charAt(0) == '/')
			{
				StringTokenizer pathList = new StringTokenizer(path, "/");
				// For a path starting with '/', split yields a leading empty string and drops
				// trailing empties, so "/a/b" gives 3 parts and count 2. Only the last segment
				// (nid == count - 1) is searched with the requested type; earlier segments use -1.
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
							pathObject = getRootObject(this.context, nodeName);
						}
						else
						{
							pathObject = findByParentAndName(this.context, pathObject.uid, nodeName);
						}

						if (pathObject == null)
						{
							break;
						}
					}
					else if ((nid == 0) && (type == 5))
					{
						// With type 5, the first segment names an item. If no item has that name,
						// one is created, so resolving a path can insert a row.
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
						targetObject = findObjectByName(dbConn, nodeName,
								targetObject.uid, 10);
						if (targetObject == null)
							break;
					}
					else if ((nid == 0) && (targetObject == null))
					{
						targetObject = findObjectByName(dbConn, nodeName, null,
								nid == count - 1 ? type : -1);
					}
					else
					{
						targetObject = findObjectByName(dbConn, nodeName, targetObject.uid,
								nid == count - 1 ? type : -1);
						if (targetObject == null)
							break;
					}
					nid++;
				}

				// A segment that is not found breaks the loop and leaves a null object, so a
				// partly matched path returns null, not the deepest match.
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
	 * Creates an empty item of type 9, owned by the current user, and returns its new guid.
	 */
	private String buildItemResponse(Connection dbConn, String itemName) throws Exception
	{
		String listGuid = NumberParser.createGuid();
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

	public static String encodeCompressed(String xml)
	{
		String result = "";
		try
		{
			// "UTF8" is the Java alias of UTF-8.
			String charSet = "UTF8";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream out = new DeflaterOutputStream(baos);
			out.write(xml.getBytes(charSet));
			out.flush();
			out.close();
			byte[] obj = baos.toByteArray();
			obj = Base64.encodeBase64(obj);
			// Trimming and removing CR/LF keeps the Base64 text on one line. On any failure the
			// result is "".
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
}

/*
 * Represents one content item from the igcms table: its ids, type code, name, "@"-joined ancestor
 * node string, revisions and per-user permissions. Rows enter through the constructors or
 * loadFromResultSet. loadAuth fills a permission cache keyed by UserContext.getKey(). buildPath
 * turns the ancestor ids into a "/"-joined name path, using and filling the static
 * igcServer.itemNameCache before it queries the database. toXmlElement joins these into an item
 * element, calling buildPath itself and reading only the cached permissions, so loadAuth or a row
 * loader must have cached the user's entry first. Static helpers map type codes to names and
 * categories, and convert between int pairs and "xxxxxxxx-xxxxxxxx" hex id strings.
 */
package com.velradex.metaobject;

import com.velradex.util.NumberParser;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaObject
{
	private static final Logger LOG = LoggerFactory.getLogger(MetaObject.class);
	public String parentId;
	public String uid;
	public String securityId;
	public String metaId;
	public int metaType;
	/**
	 * Per-user permissions keyed by UserContext.getKey(). The row loaders, loadAuth and putAuth
	 * write it. getAuth and toXmlElement read it and fall back to all-false permissions when the
	 * key is absent.
	 */
	private Map<String,Permissions> authCache = new HashMap<String,Permissions>();
	public String contentName;
	/**
	 * Defaults to "" so the description attribute is never built from null; the loaders replace it
	 * only when the column is non-null.
	 */
	public String description = "";
	/**
	 * Ancestor ids joined by "@", as split by withParentPath and buildPath, which skip empty and
	 * "NODE" segments.
	 */
	public String node;
	public long updateDate;
	public String memo;
	public String pending;
	public Properties properties;
	/**
	 * escapeName puts this in place of "/" inside names, so "/" can serve as the separator in node
	 * paths.
	 */
	public static final String SLASH_ESCAPE = "&#x2044;";
	/**
	 * Written as the fatype attribute only when it is non-null and non-empty.
	 */
	private String faType;
	public MetaObject parent = null;

	/**
	 * -1 marks a revision not read from a row; the row loaders overwrite it from the revise and
	 * mrevise columns.
	 */
	public int revision = -1;
	public int metaRevision = -1;
	public int rank = -1;
	public int resolved = 1;
	public String objInfo = null;

	/**
	 * Cached result of buildPath or withParentPath. buildPath returns it unchanged when it is set,
	 * and refresh clears it.
	 */
	private NodePath path = null;

	// ----------- metatype definition --------------

	public static HashMap<String,Integer> typeCodeByName;
	/**
	 * Filled together with typeCodeByName by initTypeMaps on first use; getTypeName and
	 * getTypeCode trigger that.
	 */
	public static HashMap<Integer,String> typeNameByCode;


	/**
	 * Codes match the values read from the mctype column. The sequence has gaps; for example, no
	 * constant is defined for 25 or for 27 to 29.
	 */
	public static final int TYPE_WORKSPACE = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_QUERY_TABLE = 2;
	public static final int TYPE_DATA_CUBE = 3;
	public static final int TYPE_FRAME = 4;
	public static final int TYPE_TABLE = 5;
	public static final int TYPE_DATA_MODEL = 6;
	public static final int TYPE_CUBE = 7;
	public static final int TYPE_METRICS = 8;
	public static final int TYPE_POOL = 9;
	public static final int TYPE_SCHEMA = 10;
	public static final int TYPE_METRIC = 11;
	public static final int TYPE_REPORT = 12;
	public static final int TYPE_MESSAGE = 13;
	public static final int TYPE_DASHBOARD = 14;
	public static final int TYPE_CUBE_MODEL = 15;
	public static final int TYPE_FILTER = 16;
	public static final int TYPE_MEASURE = 17;
	public static final int TYPE_UDG = 18;
	public static final int TYPE_MENU = 19;
	public static final int TYPE_RESULT = 20;
	public static final int TYPE_TEMPLATE = 21;
	public static final int TYPE_CUSTOM_METRIC = 22;
	public static final int TYPE_FORMULA_MEASURE = 23;
	public static final int TYPE_COMPOSITE_REPORT = 24;
	public static final int TYPE_UI_PAGE = 26;
	public static final int TYPE_MCUBE = 30;
	public static final int TYPE_CHART_MEASURE = 31;
	public static final int TYPE_TAB_DIMENSION = 32;
	public static final int TYPE_NOSQL = 35;
	public static final int TYPE_SQL_CUBE = 36;
	public static final int TYPE_USER_DB = 38;
	public static final int TYPE_MDB_CUBE = 39;
	public static final int TYPE_PRIVATE_CONTENT = 50;
	public static final int TYPE_HELP = 52;
	public static final int TYPE_SNIPPET = 55;
	public static final int TYPE_MULTI_METRIC = 56;
	public static final int TYPE_MULTI_MEASURE = 60;
	public static final int TYPE_LOCAL_DATA = 61;
	public static final int TYPE_MEASURE_GROUP = 62;
	public static final int TYPE_MEASURE_GROUP_DIMENSION = 65;
	public static final int TYPE_RSCRIPT = 66;
	public static final int TYPE_SCHEMA_VIEW = 70;
	public static final int TYPE_DATE_METRIC = 71;
	public static final int TYPE_GROUP_FIELD = 72;
	public static final int TYPE_INLINE_VIEW = 80;
	public static final int TYPE_BIG_DATA = 81;
	public static final int TYPE_JAVA_PACKAGE = 82;
	public static final int TYPE_JAVA_CLASS = 83;
	public static final int TYPE_EXPORT = 84;
	public static final int TYPE_CODE_MAP = 85;
	public static final int TYPE_CLASS_MODULE = 86;
	public static final int TYPE_RESOURCE = 87;
	public static final int TYPE_MONGO_DATA = 88;
	public static final int TYPE_BAYES_NET = 90;
	public static final int TYPE_HIERARCHY = 98;
	public static final int TYPE_USER_GROUP = 99;

	// ----------- constructors ---------------------

	public MetaObject( String source ) {}

	/**
	 * Builds an item from explicit values without a database row. The name passes through
	 * escapeName, updateDate starts at 0, and no permissions or path are cached.
	 */
	public MetaObject( String source, String parent_uid, String uid, int type, String name,
							 String description, String node, String memo, 
							 String sid, String mid, int revision, int mrevise, String objinfo )
	{
		this.parentId       = parent_uid;
		this.uid            = uid;
		this.securityId     = sid;
		this.metaId         = mid;
		this.metaType       = type;
		this.description    = description;
		this.contentName    = MetaObject.escapeName(name);
		this.node           = node;
		this.memo           = memo;
		this.updateDate     = 0L;
		this.pending        = null;
		this.revision       = revision;
		this.metaRevision   = mrevise;
		this.objInfo        = objinfo;
	}

	/**
	 * Delegates to loadFromResultSet with no parent, so no path is precomputed.
	 */
	public MetaObject(UserContext userContext, String source, ResultSet rs, boolean parseall)
	{
		loadFromResultSet(userContext, source, rs, parseall, null);
	}
	
	public MetaObject(UserContext userContext, String source, ResultSet rs, boolean parseall, MetaObject parent)
	{
		loadFromResultSet(userContext, source, rs, parseall, parent);
	}

	/**
	 * Copies the current row of rs into the fields and caches this user's permissions from the
	 * writable and c_manage columns. When the parent already holds a resolved path, it also
	 * derives this object's path from it. rs must be positioned on a row. Failures are logged, not
	 * thrown, so fields read before a failure keep their values.
	 */
	public void loadFromResultSet(UserContext userContext, String source, ResultSet rs, boolean parseall, MetaObject parent)
	{
		try
		{
			if (parseall)
			{
				// contentName holds the escapeName form: XML-escaped, with "/" replaced.
				// description keeps "" when the column is null.
				metaType = rs.getInt("mctype");
				parentId = rs.getString("pid");
				uid = rs.getString("iuid");
				securityId = rs.getString("sid");
				metaId = rs.getString("mid");

				contentName = rs.getString("cname");
				contentName = MetaObject.escapeName(contentName);
				node = rs.getString("node");
				memo = rs.getString("memo");
				if (rs.getString("description") != null)
					description = rs.getString("description");	
				updateDate = rs.getLong("mdate");
				revision = rs.getInt("revise");
				metaRevision = rs.getInt("mrevise");
				objInfo = rs.getString("objinfo");
			}
			else
			{
				metaType = rs.getInt("mctype");
				parentId = rs.getString("pid");
				uid = rs.getString("iuid");
				securityId = rs.getString("sid");
				metaId = rs.getString("mid");

				contentName = rs.getString("cname");
				contentName = MetaObject.escapeName(contentName);
				node = rs.getString("node");
				memo = rs.getString("memo");

				updateDate = rs.getLong("mdate");

				if (rs.getString("description") != null)
					description = rs.getString("description");	
				
				revision = rs.getInt("revise");
				metaRevision = rs.getInt("mrevise");
				objInfo = rs.getString("objinfo");
			}

			try
			{
				// Read in a separate try so a row without the writable or c_manage columns still
				// loads. In that case nothing is cached and loadAuth queries later. A row that has
				// both columns counts as visible.
				boolean writable = "T".equals(rs.getString("writable"));
				boolean manage   = "T".equals(rs.getString("c_manage"));
				Permissions auth = new Permissions(true, writable, manage);
				authCache.put(userContext.getKey(), auth);
			}
			catch (Exception ex2)
			{
				LOG.error("Error to get field", ex2);
			}
		}
		catch (Exception ex)
		{
			LOG.error("error on init meta object", ex);
		}

		// Runs even if reading the row failed. Only a parent whose path string is resolved is
		// used; otherwise path stays null and buildPath resolves it on demand.
		if (parent != null && parent.getPath() != null && parent.getPath().path != null)
		{
			this.path = withParentPath(parent.getPath());
		}
	}

	/**
	 * Reads a reduced set of columns. contentName is stored as read, without escapeName, and
	 * description, updateDate and path keep their defaults. A missing writable or c_manage column
	 * is ignored silently.
	 */
	public MetaObject(UserContext userContext, String source, ResultSet rs)
	{
		try
		{
				metaType = rs.getInt("mctype");
				parentId = rs.getString("pid");
				uid = rs.getString("iuid");
				securityId = rs.getString("sid");
				metaId = rs.getString("mid");

				contentName = rs.getString("cname");
				node = rs.getString("node");
				memo = rs.getString("memo");
				
				revision = rs.getInt("revise");
				metaRevision = rs.getInt("mrevise");

				objInfo = rs.getString("objinfo");				

			try
			{
				boolean writable = "T".equals(rs.getString("writable"));
				boolean manage   = "T".equals(rs.getString("c_manage"));
				Permissions auth = new Permissions(true, writable, manage);
				authCache.put(userContext.getKey(), auth);
			}
			catch (Exception ex2)
			{
			}
		}
		catch (Exception ex)
		{
			LOG.error("error on meta object constructor", ex);
		}
	}

	public NodePath getPath() 
	{
		return path;
	}

	public void setFaType( String faType )
	{
		this.faType = faType;
	}

	/**
	 * Builds this object's path from the parent's path plus its own name, using only
	 * igcServer.itemNameCache. The node value is a list of ancestor ids joined by "@"; empty and
	 * "NODE" segments are skipped. If any ancestor is not cached, the result is null.
	 */
	private NodePath withParentPath(NodePath parentPath)
	{
		// Stays non-null only while every visited ancestor is found in the cache; meanwhile it
		// carries containerNode.
		NodePath path = new NodePath();

		// Example: node "NODE@A@B" gives ["NODE","A","B"]. The loop below visits indices 0 and 1
		// only, so "NODE" is skipped, A must be cached, and the last segment B is never checked.
		String[] nodes = node.split("@");

		// Slot i-1 receives the name of segment i, so the first segment is expected to be empty or
		// "NODE" and is never stored.
		String[] nodenames = new String[nodes.length-1];

		// get folder names from cache
		for (int i=0; i<nodes.length-1; i++)
		{
			if (nodes[i].equals("") || nodes[i].equals("NODE"))
				continue;
			
			// Cache keys are normalized ids, so each segment is padded with normalizeHexId before
			// the lookup.
			if (igcServer.itemNameCache != null && igcServer.itemNameCache.containsKey(normalizeHexId(nodes[i])))
			{
				CacheEntry entry = igcServer.itemNameCache.get(normalizeHexId(nodes[i]));
				nodenames[i-1] = entry.name;
				// An ancestor whose type has a category above 0 becomes the container; with
				// several, the last one visited wins.
				if (getTypeCategory(entry.type) > 0)
					path.containerNode = entry;
			}
			else
			{
				// One uncached ancestor is enough to give up. The caller then keeps path null, and
				// buildPath can resolve it later with a query.
				path = null;
				break;
			}
		}

		// Only the parent's path and this name form the result; the lookups above serve to confirm
		// that the ancestors are cached. Example: parent path "/WS/F" and name "R" give "/WS/F/R".
		if (path != null)
			path.path = parentPath.path + "/" + this.contentName;

		return path;
	}

	/**
	 * Ensures authCache holds this user's permissions, and always returns true. A cached entry is
	 * kept as is, and admins get full rights without a query. LocalAdmin is checked through its
	 * own duties plus every duty whose node starts with dutyNode; other users are checked only
	 * through their own duties. Any matching row makes the object visible, and writable or manage
	 * is T when any matching grant has T.
	 */
	public boolean loadAuth( Connection conn, igcServer igcs, UserContext userContext )
	{
		String sql = null;
		List<String> params = new ArrayList<String>();
		String key = userContext.getKey();
		// This also returns an all-false entry stored after a failed query, so only refresh or
		// putAuth replaces such an entry.
		if (authCache.containsKey(key)) return true;

		boolean writable = false;
		boolean manage = false;
		boolean visible = false;

		if (userContext.isAdmin())
		{
			writable = true;
			manage = true;
			visible = true;
		}
		else if (userContext.hasRole("LocalAdmin"))
		{
			// Parameters bind in order: object uid, user id, the object uid again, then dutyNode
			// plus "%", so the LIKE matches every duty node that begins with dutyNode. The outer
			// GROUP BY folds rows from both halves of the UNION into one row per object.
			sql = "SELECT iuid, CASE WHEN SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) > 0 THEN 'T' ELSE 'F' END AS writable, "
				 + " CASE WHEN SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS c_manage, "
				 + "sid, mid, revise, mrevise, objinfo "
				 + " FROM ("
				 + "SELECT igcms.iuid AS iuid, igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage, igcms.sid, igcms.mid, igcms.revise AS revise, igcms.mrevise AS mrevise, igcms.objinfo AS objinfo FROM igcms "
				 + "INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
				 + " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
				 + " WHERE igcms.iuid=? AND igcms.pstatus IN (1, 8) AND igcuserduty.iuid=?"
				 + " UNION "
				 + "SELECT igcms.iuid AS iuid, igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo FROM igcms "
				 + "INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
				 + "INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid "
				 + " WHERE igcms.iuid=? AND igcms.pstatus IN (1, 8) AND igcduty.node LIKE ?"
				 + ") TB1 GROUP BY iuid, sid, mid, revise, mrevise, objinfo";
			params.add(this.uid);
			params.add(String.valueOf(userContext.userId));
			params.add(this.uid);
			params.add(userContext.dutyNode + "%");
		}
		else
		{
			// Grants come only from duties the user holds directly. The SUM over CASE turns
			// several grants into a single T when any one of them has T.
			sql = "SELECT igcms.iuid AS iuid, "
						+ "CASE WHEN SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS writable, "
						+ "CASE WHEN SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS c_manage, "
						+ "igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise "
						+ "FROM igcms "
						+ "INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
						+ "INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
						+ "WHERE igcms.iuid=?  AND igcms.pstatus IN (1, 8) AND igcuserduty.iuid=? "
						+ " GROUP BY igcms.iuid, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo";
			params.add(this.uid);
			params.add(String.valueOf(userContext.userId));
		}
		if (sql != null)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;

			try
			{
				ps = conn.prepareStatement(sql);
				for (int i=0; i<params.size(); i++)
				{
					ps.setString(i + 1, params.get(i));
				}
				rs = ps.executeQuery();
				// Only the first row is read. Visibility means at least one grant exists for the
				// object with pstatus 1 or 8.
				if (rs.next())
				{
					writable = "T".equals(rs.getString("writable"));
					manage = "T".equals(rs.getString("c_manage"));
					visible = true;
				}
				else
				{
					writable = false;
					manage = false;
					visible = false;
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			catch (Exception ex) 
			{
				// A query failure is treated as no access and is still cached below.
				writable = false;
				manage = false;
				visible = false;
			}
			finally
			{
				try
				{
					if (rs != null) rs.close();
					rs = null;
					if (ps != null) ps.close();
					ps = null;
				}
				catch (Exception ex2) { ; }
			}
		}

		// Cached in every branch, including admin and a failed query.
		Permissions auth = new Permissions(visible, writable, manage);
		authCache.put(key, auth);
		return true;
	}
	

	/**
	 * Resolves the "/"-joined names of this object's ancestors. Ids found in itemNameCache are used
	 * directly; the rest are fetched in one query. If any name stays unresolved, path.path is
	 * null. The result is stored in this.path even then.
	 */
	public NodePath buildPath(Connection conn, igcServer igcs) 
	{
		// Starts empty; path.path stays null unless every ancestor name is found.
		NodePath path = new NodePath();
		boolean allresolved = false;

		// A workspace path is just "/" plus its name and needs no lookup. A path already set on
		// this object is returned as the same object, without any lookup.
		if (this.metaType == TYPE_WORKSPACE)
		{
			path.path = "/" + contentName;
			allresolved = true;
		}
		else if (this.path != null)
		{
			path = this.path;
			allresolved = true;
		}

		boolean fetchfailed = false;
		if (allresolved)
		{
			// add current object in cache
			if (igcServer.itemNameCache != null && !igcServer.itemNameCache.containsKey(this.uid))
			{
				// Adds this object under its uid so children can resolve it from the cache; the
				// uid is stored as is, without normalizeHexId.
				CacheEntry entry = new CacheEntry(this.uid, this.contentName, this.metaType);
				if (igcServer.itemNameCache != null)
					igcServer.itemNameCache.put(this.uid, entry);
			}
		}
		else
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			String sql = "SELECT igcms.cname, igcms.iuid, igcms.sid, igcms.mid, igcms.mctype, igcms.revise, igcms.mrevise, igcms.objinfo "
						+ " FROM igcms  WHERE ";

			// Unlike withParentPath, this loop visits every segment, including the last. Example:
			// "NODE@A@B" gives nodes ["NODE","A","B"] and nodenames of length 2; A fills slot 0
			// and B fills slot 1.
			String[] nodes = this.node.split("@");

			int _count = 0;
			String[] nodenames = new String[nodes.length-1];

			List<String> params = new ArrayList<String>();

			// get folder names from cache
			for (int i=0; i<nodes.length; i++)
			{
				if (nodes[i].equals("") || nodes[i].equals("NODE"))
					continue;
			
				if (igcServer.itemNameCache != null && igcServer.itemNameCache.containsKey(normalizeHexId(nodes[i])))
				{
					CacheEntry entry = igcServer.itemNameCache.get(normalizeHexId(nodes[i]));
					nodenames[i-1] = entry.name;
					if (getTypeCategory(entry.type) > 0)
						path.containerNode = entry;
				}
				else
				{
					// Each uncached id adds one "igcms.iuid=?" term joined by OR, with its
					// normalized id bound as the parameter in the same order.
					if (_count == 0)
					{
						sql += " (igcms.iuid=?)";
						params.add(normalizeHexId(nodes[i]));
					}
					else
					{
						sql += " OR (igcms.iuid=?)";
						params.add(normalizeHexId(nodes[i]));
					}
					_count ++;
				}
			}

			// When every ancestor is cached, no query runs and only the cached names are joined.
			if (_count > 0)
			{
				try 
				{
					int index = 1;
					ps = conn.prepareStatement(sql);
					for (int i=0; i<params.size(); i++)
					{
						ps.setString(index++, params.get(i));
					}
					rs = ps.executeQuery();
					while (rs.next())
					{
						String uid = rs.getString("iuid");
						int type = rs.getInt("mctype");
						// A returned row is matched to the first segment with the same normalized
						// id. If one id occurs at two positions, the query fills only the first
						// slot.
						for (int i=0; i<nodes.length; i++)
						{
							if (uid.equals(normalizeHexId(nodes[i])))
							{
								// Fetched names go into the shared itemNameCache under the uid as
								// returned, so later calls for the same ancestors skip the query.
								nodenames[i-1] = rs.getString("cname");
								CacheEntry entry = new CacheEntry(uid, nodenames[i-1], type);

								// add to cache....
								if (igcServer.itemNameCache != null)
									igcServer.itemNameCache.put(uid, entry);

								// Containers from the query are assigned after the cache hits, so
								// they override a container found in the cache.
								if (getTypeCategory(type) > 0)
									path.containerNode = entry;
								break;
							}
						}
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;
				}
				catch (Exception ex)
				{
					// After a failed query no path string is built, and path.path stays null.
					fetchfailed = true;
					ex.printStackTrace();
				}
				finally
				{
					try
					{
						if (rs != null) rs.close();
						rs = null;
						if (ps != null) ps.close();
						ps = null;
					}
					catch (Exception ex2) { ; }
				}
			}

			if (!fetchfailed)
			{
				// Joins the slots in order. Example: slots ["WS","F"] give "/WS/F". Any null slot,
				// such as a name the query did not return or an empty segment in the middle, makes
				// the whole path null.
				String p = "";
				for (int i=0; i<nodenames.length; i++)
				{
					if (nodenames[i] == null)
					{
						fetchfailed = true;
						break;
					}
					p += "/" + nodenames[i];
				}

				if (fetchfailed) p = null;
				if (p != null)
					path.path = p;
			}
		}

		// Stored even when unresolved. A later call that finds this.path set then returns it
		// without retrying, until refresh clears it.
		this.path = path;
		return path;
	}

	/**
	 * Drops this user's cached permissions and the cached path, then loads both again.
	 */
	public void refresh(Connection conn, igcServer igcs, UserContext userContext)
	{
		// Removing the entry first is what makes loadAuth query again. Clearing path stops
		// buildPath from returning the stored result.
		authCache.remove(userContext.getKey());
		this.path = null;
		loadAuth(conn, igcs, userContext);
		buildPath(conn, igcs);
	}

	/**
	 * Resolves the path through buildPath, which also caches it on this object, and XML-escapes it
	 * for use in an attribute.
	 */
	public String getEscapedPath(Connection conn, igcServer igcs)
	{
		return NumberParser.escapeXml(buildPath(conn, igcs).path);
	}

	/**
	 * Produces a self-closing element; toXmlElement does the work.
	 */
	public String toXml(Connection conn, UserContext userContext, ContentService ts) throws Exception
	{
		return toXmlElement(conn, userContext, ts, false);
	}

	/**
	 * Builds one item element as attribute text. It returns "" when the node path cannot be
	 * resolved, so the caller gets no element for that item. Permissions come only from authCache.
	 * With isOpen true the tag is left open, and the caller adds children and closes it.
	 */
	public String toXmlElement(Connection conn, UserContext userContext, ContentService ts, boolean isOpen) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Normalizes the field itself, not just the output.
			this.description = (this.description == null) ? "": this.description;

			String xml = "<item" + " name='" + NumberParser.escapeXml(this.contentName) + "'";

			if (userContext != null)
			{
				// lname is added only when a non-empty localization differs from the stored name.
				String localizedName = igcServer.lookupParameter(conn, ts, userContext, userContext.locale, this.contentName);
				if (localizedName != null && !localizedName.equals("") && !localizedName.equals(this.contentName))
				{
					localizedName = NumberParser.escapeXml(localizedName);
					xml += " lname='" + localizedName + "'";
				}
			}

			xml = xml + " uid='" + this.uid + "'";
			xml = xml + " pid='" + this.parentId + "'";
			xml = xml + " type='" + getTypeName(this.metaType) + "'";

			xml = xml + " sid='" + ((this.securityId == null) ? "":this.securityId) + "'";
			xml = xml + " mid='" + ((this.metaId == null) ? "":this.metaId) + "'";

			// owner and modifier are resolved from securityId and metaId through the content
			// service, one lookup each.
			xml = xml + " owner='" + ts.lookupUserId(conn, this.securityId) + "'";;
			xml = xml + " modifier='" + ts.lookupUserId(conn, this.metaId) + "'";;

			xml = xml + " description='" + NumberParser.escapeXml(this.description) + "'";
			xml = xml + " rev='" + revision + "'";
			xml = xml + " mrev='" + metaRevision + "'";

			xml = xml + " objinfo='" + ((this.objInfo == null) ? "":NumberParser.escapeXml(this.objInfo)) + "'";

			if (this.memo == null)
			{
				xml = xml + " memo=''";
			}
			else
			{
				xml = xml + " memo='" + NumberParser.escapeXml(this.memo) + "'";
			}

			xml = xml + ((this.faType == null || this.faType.equals("")) ? "":(" fatype='" + this.faType + "'"));

			// fol path
			try
			{
				// An exception while resolving is logged, and the element continues without
				// nodepath. Only a null path.path with no exception returns "".
				NodePath path = buildPath(conn, ts.server);

				if (path.path == null)
					return "";

				xml = xml + " nodepath='" + NumberParser.escapeXml(path.path) + "'";

				// pnode_type and pnode_uid describe the container ancestor chosen during path
				// building, when one has a category above 0.
				if (path.containerNode != null)
				{
					xml = xml + " pnode_type='" + getTypeName(path.containerNode.type) + "'";
					xml = xml + " pnode_uid='" + path.containerNode.uid + "'";
				}
			}
			catch (Exception ex)
			{
				LOG.error("Error while get contentpath information", ex);
			}
			finally
			{
				try
				{
					if (rs != null) rs.close();
					rs = null;
				}
				catch (Exception ex2) { ; }
			}

			// With no user context or no cache entry, both attributes are F.
			Permissions perm = (userContext == null) ? null : authCache.get(userContext.getKey());
			if (perm == null)
				perm = new Permissions(false, false, false);
			xml = xml + " writable='" + perm.getWritable() + "'";
			xml = xml + " manage='" +  perm.getManageable() + "'";

			xml = xml + " updatedate='" + this.updateDate + "'";
			// Without a user context, formatUserDate formats the date with null arguments;
			// otherwise formatDate uses the user's context.
			xml = xml + " updatedatefm='" + NumberParser.escapeXml((userContext == null) ? NumberParser.formatUserDate(null, this.updateDate, null) : NumberParser.formatDate(userContext, this.updateDate)) + "'";

			if (isOpen)
				xml = xml + ">";
			else
				xml = xml + "/>";

			return xml;
		}
		catch (Exception ex)
		{
			// Logged and rethrown, so callers see the original exception.
			LOG.error("error on metaobject", ex);
			throw ex;
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
				rs = null;
			}
			catch (Exception ex2) { ; }
		}
	}

	/**
	 * Builds both lookup maps once. It is synchronized, so a concurrent first call finds the maps
	 * already set. Names and codes are paired by array position, so an entry added to one array
	 * must go at the same index in the other. The length of the name array sets how many pairs are
	 * read.
	 */
	private static synchronized void initTypeMaps() 
	{
		if (typeCodeByName == null || typeNameByCode == null) {
		    String [] typeNames = {"Workspace","Folder","QueryTable","DataCube","Frame","Table","DataModel","Cube","Metrics","Pool","Schema","Metric","Report","Message","Dashboard","CubeModel","Filter","Measure","UDG","Menu","Result","Template",
                    "CustomMetric","FormulaMeasure","CompositeReport","UIPage","MCube", "ChartMeasure", "TabDimension", "NoSQL", "SQLCube", "UserDB", "MDBCube", "PrivateContent", "Help", "User", "MultiMetric", "MultiMeasure", "LocalData", "MeasureGroup",
		            "MeasureGroupDimension", "RScript", "RFolder", "DateMetric", "GroupField", "InlineView", "BigData", "JavaPackage", "JavaClass", "Export", "CodeMap", "ClassModule", "Resource", "MongoData", "BayesNet", "Hierarchy", "UserGroup"};
		    int [] typeCodes = {TYPE_WORKSPACE, TYPE_FOLDER, TYPE_QUERY_TABLE, TYPE_DATA_CUBE, TYPE_FRAME, TYPE_TABLE, TYPE_DATA_MODEL, TYPE_CUBE, TYPE_METRICS, TYPE_POOL, TYPE_SCHEMA, TYPE_METRIC, TYPE_REPORT, TYPE_MESSAGE,
                    TYPE_DASHBOARD, TYPE_CUBE_MODEL, TYPE_FILTER, TYPE_MEASURE, TYPE_UDG, TYPE_MENU, TYPE_RESULT, TYPE_TEMPLATE, TYPE_CUSTOM_METRIC, TYPE_FORMULA_MEASURE, TYPE_COMPOSITE_REPORT, TYPE_UI_PAGE, TYPE_MCUBE, TYPE_CHART_MEASURE,
                    TYPE_TAB_DIMENSION, TYPE_NOSQL, TYPE_SQL_CUBE, TYPE_USER_DB, TYPE_MDB_CUBE, TYPE_PRIVATE_CONTENT, TYPE_HELP, TYPE_HIERARCHY, TYPE_SNIPPET, TYPE_MULTI_METRIC, TYPE_MULTI_MEASURE, TYPE_LOCAL_DATA, TYPE_MEASURE_GROUP, TYPE_MEASURE_GROUP_DIMENSION,
					TYPE_RSCRIPT, TYPE_SCHEMA_VIEW, TYPE_DATE_METRIC, TYPE_GROUP_FIELD, TYPE_INLINE_VIEW, TYPE_BIG_DATA, TYPE_JAVA_PACKAGE, TYPE_JAVA_CLASS, TYPE_EXPORT, TYPE_CODE_MAP, 
                    TYPE_CLASS_MODULE, TYPE_RESOURCE, TYPE_MONGO_DATA, TYPE_BAYES_NET, TYPE_USER_GROUP};

		    typeCodeByName = new HashMap<String,Integer>();
		    typeNameByCode = new HashMap<Integer,String>();
		    for (int i=0; i<typeNames.length; i++) {
		        typeCodeByName.put(typeNames[i], typeCodes[i]);
		        typeNameByCode.put(typeCodes[i], typeNames[i]);
		    }
		}
	}

	/**
	 * A code with no entry gives "Unknown"; no exception is thrown.
	 */
	public static String getTypeName(int type) 
	{
		String res = "Unknown";
		initTypeMaps();
		if (typeNameByCode.containsKey(new Integer(type)))
			res = typeNameByCode.get(new Integer(type));

		return res;
	}

	/**
	 * Category 1 covers the cube types listed, 2 covers TYPE_RSCRIPT, and 3 covers the code 81;
	 * every other code gives 0. The literals 39 and 81 equal TYPE_MDB_CUBE and TYPE_BIG_DATA. Path
	 * building treats any category above 0 as a container ancestor.
	 */
	public static int getTypeCategory( int type )
	{
		int category = 0;
		switch ( type )
		{
			case TYPE_DATA_CUBE:
			case TYPE_CUBE:
			case TYPE_MCUBE:
			case TYPE_SQL_CUBE:
			case TYPE_NOSQL:
			case 39:
				category = 1;
				break;
 
			case TYPE_RSCRIPT:
				category = 2;
				break;
			case 81:
				category = 3;
				break;
 		}
		return category;
	}

	/**
	 * An unknown or null name gives 0, the same value as TYPE_WORKSPACE.
	 */
	public static int getTypeCode(String typeName) 
	{
		int res = 0;
		initTypeMaps();
		if (typeCodeByName.containsKey(typeName))
			res = typeCodeByName.get(typeName).intValue();
		return res;
	}

	/**
	 * Yields "60,66".
	 */
	public static String getFixedTypeIds()
	{
		return (TYPE_MULTI_MEASURE + "," + TYPE_RSCRIPT);
	}



	/**
	 * Yields "60,66, 0,1,5,8,9,11,19,20,98,50,99", with a space after the fixed ids.
	 */
	public static String getDefaultTypeIds()
	{
		return getFixedTypeIds() + ", " + TYPE_WORKSPACE + "," + TYPE_FOLDER + "," + TYPE_TABLE + "," + TYPE_METRICS + "," + TYPE_POOL + "," + TYPE_METRIC + "," + TYPE_MENU + "," + TYPE_RESULT + "," + TYPE_HIERARCHY + "," + TYPE_PRIVATE_CONTENT + "," + TYPE_USER_GROUP;
	}



	/**
	 * True only for the fourteen types listed. There is no break; after the assignment, control
	 * reaches the return.
	 */
	public static boolean isListableType(int type)
	{
		boolean islist = false;
		switch (type)
		{
			case TYPE_DATA_CUBE:
			case TYPE_DATA_MODEL:
			case TYPE_CUBE:
			case TYPE_MCUBE:
			case TYPE_NOSQL:
			case TYPE_SQL_CUBE:
			case TYPE_MDB_CUBE:
			case TYPE_REPORT:
			case TYPE_COMPOSITE_REPORT:	
			case TYPE_CUBE_MODEL:
			case TYPE_DASHBOARD:
			case TYPE_MEASURE_GROUP_DIMENSION:
			case TYPE_INLINE_VIEW:
			case TYPE_JAVA_PACKAGE:
				islist = true;
		}
		return islist;
	}

	// ----------------- Utilities -----------------------------

	public static String toHexId( long first, long second )
	{
		// Each part is cast to int first, so only its low 32 bits count and negatives show in
		// two's complement. Example: toHexId(10, -1) gives "0000000a-ffffffff".
		String a = Integer.toHexString((int)first);
		String b = Integer.toHexString((int)second);
		// Pads each half to 8 digits, the same form normalizeHexId produces.
		if ( a.length() < 8 )
		{
			int len = a.length();
			for (int i=0; i<8-len; i++) a = "0" + a;
		}
		if ( b.length() < 8 )
		{
			int len = b.length();
			for (int i=0; i<8-len; i++) b = "0" + b;
		}
		return ( a + "-" + b );
	}

	/**
	 * Reverses toHexId. It splits at the first "-", reads each half as hex, and maps values above
	 * Integer.MAX_VALUE back to negative ints. Example: "0000000a-ffffffff" gives [10, -1]. Null,
	 * empty or dash-less input gives [-1, -1]; a non-hex half throws NumberFormatException.
	 */
	public static long[] parseHexId( String id )
	{
		long[] id_int = new long[2];
		if ( id == null || id.equals("") ||  id.indexOf("-") <= -1 )
		{
			id_int[0] = -1;
			id_int[1] = -1;
		}
		else
		{
			int end = id.indexOf("-");
			String a = id.substring(0, end);
			String b = id.substring(end+1);
			id_int[0] = Long.parseLong(a, 16);
			if (id_int[0] > Integer.MAX_VALUE) id_int[0] -= 0x100000000L;
			id_int[1] = Long.parseLong(b, 16);
			if (id_int[1] > Integer.MAX_VALUE) id_int[1] -= 0x100000000L;
		}
		return id_int;
	}

	/**
	 * Left-pads each half with zeros to 8 characters, the form used for itemNameCache lookups.
	 * Example: "a-1" becomes "0000000a-00000001". Input without "-" is returned unchanged; longer
	 * halves and letter case are kept.
	 */
	public static String normalizeHexId(String id)
	{
		if ( id == null || id.equals("") ||  id.indexOf("-") <= -1 )
		{
			return id;
		}

		int end = id.indexOf("-");
		String a = id.substring(0, end);
		String b = id.substring(end+1);

		if ( a.length() < 8 )
		{
			int len = a.length();
			for (int i=0; i<8-len; i++) a = "0" + a;
		}

		if ( b.length() < 8 )
		{
			int len = b.length();
			for (int i=0; i<8-len; i++) b = "0" + b;
		}

		return ( a + "-" + b );
	}

	public static String escapeName( String name )
	{
		// A null name becomes "".
		String name2 = name;
		if (name == null) name2 = "";
		// Collapses repeated escaping, e.g. "&amp;amp;" to "&", so the escape below is applied
		// exactly once.
		while(name2.indexOf("&amp;") > -1)
		{
			name2 = name2.replaceAll("&amp;", "&");
		}
		// Escaping runs after the collapse, and then "/" becomes SLASH_ESCAPE. Example: "A/B"
		// gives "A&#x2044;B".
		name2 = NumberParser.escapeXml(name2);
		return name2.replaceAll("/", SLASH_ESCAPE);
	}

	/**
	 * Returns the cached entry or a fresh all-false one. The fallback is not stored, so a later
	 * loadAuth still queries.
	 */
	public Permissions getAuth( UserContext userContext )
	{
		Permissions p = (authCache.containsKey(userContext.getKey())) ? authCache.get(userContext.getKey()):null;
		if (p == null) p = new Permissions(false, false, false);
		return p;
	}

	/**
	 * Overwrites any cached entry for this user; loadAuth then returns without querying.
	 */
	public Permissions putAuth( UserContext userContext, boolean visible, boolean writable, boolean manageable )
	{
		Permissions p = new Permissions(visible, writable, manageable);
		authCache.put(userContext.getKey(), p);
		return p;
	}


	/**
	 * An inner class, so each instance needs an enclosing MetaObject. The getters return "T" or
	 * "F", the same flags read from the writable and c_manage columns.
	 */
	public class Permissions
	{
		private boolean writable;
		private boolean manageable;
		private boolean visible;

		/**
		 * Argument order is visible, writable, manageable.
		 */
		public Permissions(boolean y, boolean w, boolean m)
		{
			this.visible = y;
			this.writable = w;
			this.manageable = m;
		}

		public String getWritable()
		{
			return ((writable)?"T":"F");
		}

		public void setWritable( boolean value )
		{
			this.writable = value;
		}

		public String getManageable()
		{
			return ((manageable)?"T":"F");
		}

		public void setManageable( boolean value )
		{
			this.manageable = value;
		}

		public String getVisible()
		{
			return ((visible)?"T":"F");
		}

		public void setVisible( boolean value )
		{
			this.visible = value;
		}
	}

	/**
	 * Holds a path-building result: path is the "/"-joined name chain, or null when unresolved,
	 * and containerNode is the ancestor entry with a category above 0, if any.
	 */
	public class NodePath
	{
		public CacheEntry containerNode = null;
		public String path = null;
	}
}

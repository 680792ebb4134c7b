package com.velradex.content;

import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logged-in user: one igcusers row with its tenant (igcmts), group (igcdepts) and the duty
 * names held through igcuserduty. A context that found no active user row is anonymous.
 */
public class UserContext
{
	private static final Logger LOG = LoggerFactory.getLogger(UserContext.class);

	public igcServer server;

	// igcusers.iuid
	public String userId;
	// igcusers.userid, the name the user logs in with
	public String loginId;
	// igcusers.uname
	public String displayName;
	public String email;
	public String mailFrom;
	// the password given at login; login compares its hash with igcusers.upasswd
	public String authKey;
	public int active;
	public boolean anonymous;
	// contexts made by the server itself (patches) count as admin
	public boolean internalAccess = false;

	private String mts;
	private String mtsName;
	// while set, getMts answers this tenant instead of the user's own
	public String mtsOverride = null;

	// igcusers.gid and the node of that group; the node prefixes the duties a LocalAdmin manages
	public String groupId;
	public String dutyNode;
	// the user's group and its ancestor groups
	public List<Group> groups = new ArrayList<Group>();
	// names of the duties (igcduty.dname) the user holds
	private Set<String> roles = new HashSet<String>();

	public HttpSession httpSession;

	public String locale;
	public String language = null;
	public String themeName = null;
	public String cachedPath = null;
	public String dateFormat;
	public TimeZone timeZone;
	public Date loginTime;

	public String accessHost;
	public String accessAddr;
	public String accessTime;
	public String lastAccessTime;
	public String lastAccessHost;
	public String lastAccessAddr;

	public String docDef;
	public boolean showHidden = false;
	public String queryOption = null;
	public Map<String, String> params = new HashMap<String, String>();

	public String database;
	public boolean externalDatabase;

	public UserContext(igcServer server, String loginId, int active, String mts, String locale,
			HttpSession httpSession, boolean anonymous)
	{
		this.server = server;
		this.loginId = loginId;
		this.active = active;
		this.mts = mts;
		this.locale = locale;
		this.httpSession = httpSession;
		this.anonymous = anonymous;
	}

	/**
	 * Fills what is still unset with the server defaults: locale, date format and time zone.
	 */
	public void initialize()
	{
		if (this.locale == null && this.server != null)
			this.locale = this.server.defaultLocale;
		if (this.dateFormat == null || this.dateFormat.equals(""))
			this.dateFormat = igcServer.DATE_FORMAT;
		if (this.timeZone == null)
			this.timeZone = (igcServer.timeZoneId != null) ? TimeZone.getTimeZone(igcServer.timeZoneId) : TimeZone.getDefault();
		if (this.loginTime == null)
			this.loginTime = new Date();
	}

	public void setDatabase(String database, boolean externalDatabase)
	{
		this.database = database;
		this.externalDatabase = externalDatabase;
	}

	/**
	 * The tenant (igcmts.mtu) the user works in.
	 */
	public String getMts()
	{
		return (this.mtsOverride != null) ? this.mtsOverride : this.mts;
	}

	public String getMtsName()
	{
		return this.mtsName;
	}

	/**
	 * Key of this user's entries in per-user caches.
	 */
	public String getKey()
	{
		return this.userId;
	}

	public boolean isAdmin()
	{
		return this.internalAccess || hasRole("Admins");
	}

	public boolean isAnonymous()
	{
		return this.anonymous;
	}

	public boolean hasRole(String name)
	{
		return name != null && this.roles.contains(name);
	}

	/**
	 * Returns the active user with that login id, else an anonymous context for the name. Returns
	 * null when the database cannot be read.
	 */
	public static UserContext load(igcServer server, String name)
	{
		if (server == null || name == null)
			return null;

		UserContext ctx = new UserContext(server, name, 0, null, null, null, true);
		ctx.initialize();

		Connection conn = null;
		try
		{
			conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
			ctx.readUser(conn, name, false, null);
		}
		catch (Exception ex)
		{
			LOG.error("error on load user " + name, ex);
			ctx = null;
		}
		finally
		{
			server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
		}
		return ctx;
	}

	/**
	 * Checks the login id and password against igcusers (the hex hash of the password, compared
	 * in upper case as UserService stores it) and, when they match an active user, fills this
	 * context with that user.
	 */
	public boolean login(String loginId, String authKey)
	{
		if (loginId == null || authKey == null)
			return false;

		Connection conn = null;
		boolean done = false;
		try
		{
			conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
			done = readUser(conn, loginId, true, authKey);
			if (done)
			{
				this.authKey = authKey;
				this.loginTime = new Date();
			}
		}
		catch (Exception ex)
		{
			LOG.error("error on login " + loginId, ex);
			done = false;
		}
		finally
		{
			server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
		}
		return done;
	}

	/**
	 * Registers this context with the server under the lower-cased login id: in cachedUsers
	 * when cached is set, else in activeUsers.
	 */
	public void save(boolean cached)
	{
		if (this.server == null || this.loginId == null)
			return;

		if (cached)
			this.server.cachedUsers.put(this.loginId.toLowerCase(), this);
		else
			this.server.activeUsers.put(this.loginId.toLowerCase(), this);
	}

	/**
	 * Reads the user's name, mail address, date format and time zone again.
	 */
	public void loadProfile(Connection conn) throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement("SELECT uname, email, dfrm, dtz FROM igcusers WHERE iuid=? AND mts=?");
			ps.setString(1, this.userId);
			ps.setString(2, this.mts);
			rs = ps.executeQuery();
			if (rs.next())
			{
				readProfile(rs);
				initialize();
			}
		}
		finally
		{
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
	}

	/** The name, mail address, date format and time zone of an igcusers row. */
	private void readProfile(ResultSet rs) throws Exception
	{
		this.displayName = rs.getString("uname");
		this.email = rs.getString("email");
		this.mailFrom = this.email;
		this.dateFormat = rs.getString("dfrm");
		this.timeZone = (rs.getString("dtz") != null) ? TimeZone.getTimeZone(rs.getString("dtz")) : null;
	}

	/**
	 * Finds the active user with the login id (in this context's tenant when one is set) and
	 * fills this context from it. With checkPassword, the password must match as well.
	 */
	private boolean readUser(Connection conn, String name, boolean checkPassword, String password) throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean found = false;
		try
		{
			String sql = "SELECT iuid, userid, uname, upasswd, email, gid, active, mts, dfrm, dtz FROM igcusers WHERE LOWER(userid)=? AND active=1";
			if (this.mts != null)
				sql += " AND mts=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, name.toLowerCase());
			if (this.mts != null)
				ps.setString(2, this.mts);
			rs = ps.executeQuery();
			if (rs.next())
			{
				found = true;
				if (checkPassword)
				{
					String stored = rs.getString("upasswd");
					String hash = NumberParser.hashHex(NumberParser.toBytes(password));
					found = stored != null && stored.toUpperCase().equals(hash);
				}
			}

			if (found)
			{
				this.userId = rs.getString("iuid");
				this.loginId = rs.getString("userid");
				readProfile(rs);
				this.groupId = rs.getString("gid");
				this.active = rs.getInt("active");
				this.mts = rs.getString("mts");
				this.docDef = this.loginId;
				this.anonymous = false;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			if (!found)
				return false;

			initialize();

			// tenant name
			this.mtsName = null;
			ps = conn.prepareStatement("SELECT mtname FROM igcmts WHERE mtu=?");
			ps.setString(1, this.mts);
			rs = ps.executeQuery();
			if (rs.next())
				this.mtsName = rs.getString("mtname");
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// group node; its ids are the group and its ancestors
			this.dutyNode = null;
			this.groups = new ArrayList<Group>();
			ps = conn.prepareStatement("SELECT node FROM igcdepts WHERE gid=? AND mts=?");
			ps.setString(1, this.groupId);
			ps.setString(2, this.mts);
			rs = ps.executeQuery();
			if (rs.next())
				this.dutyNode = rs.getString("node");
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			if (this.dutyNode != null)
			{
				String[] ids = this.dutyNode.split("@");
				for (int i = 0; i < ids.length; i++)
				{
					if (!ids[i].equals("") && !ids[i].equalsIgnoreCase("NODE"))
						this.groups.add(new Group(ids[i]));
				}
			}
			else if (this.groupId != null)
				this.groups.add(new Group(this.groupId));

			// duties
			this.roles = new HashSet<String>();
			ps = conn.prepareStatement("SELECT igcduty.dname FROM igcduty INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid WHERE igcuserduty.iuid=?");
			ps.setString(1, this.userId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				if (rs.getString(1) != null)
					this.roles.add(rs.getString(1));
			}
		}
		finally
		{
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return true;
	}

	/**
	 * True when the user id is one of the ids in the licence's USER-EXCEPT list (separated by ","
	 * or ";").
	 */
	public static boolean isUserExcepted(String userExcept, String userId)
	{
		if (userExcept == null || userId == null)
			return false;

		String[] ids = userExcept.split("[,;]");
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i].trim().equalsIgnoreCase(userId))
				return true;
		}
		return false;
	}

	/**
	 * True when one of the groups is in the licence's USER-EXCEPT list.
	 */
	public static boolean isUserExcluded(String userExcept, List<Group> groups)
	{
		if (groups == null)
			return false;

		for (int i = 0; i < groups.size(); i++)
		{
			if (isUserExcepted(userExcept, groups.get(i).groupId))
				return true;
		}
		return false;
	}

	public static class Group
	{
		public String groupId;

		public Group(String groupId)
		{
			this.groupId = groupId;
		}
	}
}

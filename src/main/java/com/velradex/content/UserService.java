/*
 * Serves XML request messages for user, group, tenant, duty ("Auth"), usage, desktop and feature
 * management, reading and writing the igc* tables through one pooled connection. handleRequest
 * parses the request item in doc1, borrows an "IGCBASE" connection, picks a handler from the
 * address prefix and the action or option attribute, and returns an smsg XML string or a formatted
 * error. The connection is released in a finally block on every path. Most handlers scope their
 * SQL with this.context.getMts(), and some set mtsOverride on a context for a stretch of calls.
 * The static features list caches the menu tree parsed from config/features.json for all
 * instances.
 */
package com.velradex.content;

import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.JsonUtil;
import com.velradex.metaobject.MetaObject;
import com.velradex.metaobject.FormField;
import com.velradex.metaobject.FormOption;
import com.velradex.rpc.igcServer;
import com.velradex.server.EmailSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Relies on members it does not declare, such as server, userName, session, doc1, doc2, context,
 * dbType, locale, formatError, saveItem, readDocument, writeResource and loadMailTemplate. Every
 * private handler takes the connection that handleRequest borrowed and leaves opening and
 * releasing it to that method.
 */
public class UserService extends ContentService {
	private static final Logger log = LoggerFactory.getLogger(UserService.class);

	/**
	 * Set at the start of each handleRequest call. insertUserInformation writes into it after a
	 * self-registration to log the new user in, and updateUserList prefers it over the looked-up
	 * caller.
	 */
	private UserContext currentUser;
	/**
	 * Shared by all instances and null until loadFeatures finds a features.json with a "menus"
	 * key. It is filled under a lock on UserService.class. While the file is missing it stays
	 * null, so every later loadFeatures call tries the file again.
	 */
	public static List<FeatureMenu> features = null;

	/**
	 * Passes every argument through to ContentService and adds a constant false between readOnly
	 * and session. doc1 carries the request envelope and doc2 the payload that the handlers parse.
	 */
	public UserService (
			igcServer server,
			String userName,
			Integer requestCode,
			String doc1,
			String doc2,
			boolean readOnly,
			HttpSession session, boolean forceRefresh) {

		super(server, userName, requestCode, doc1, doc2, readOnly, false, session, forceRefresh);
	}

	/**
	 * Returns an smsg string. It is the empty "<smsg></smsg>" when no handler produces anything,
	 * when a handler returns null, or when doc1 has no /smsg/item. A handler's failure becomes a
	 * 900 error carrying the exception message.
	 */
	public String handleRequest(UserContext context) {
		this.currentUser = context;

		// get request

		XmlDocument reqXml = new XmlDocument(doc1);
		// Without a /smsg/item element none of the branches runs, but a connection is still
		// borrowed and released.
		Node item = reqXml.selectNode("/smsg/item");
		String result = "<smsg></smsg>";

		// proceed if there's a request

		Connection dbcon = null;

		try {
			// All handlers share this one connection. It must reach releaseConnection in finally
			// whatever happens, and it is also discarded when an exception escapes.
			dbcon = server.dbManager.getConnection("IGCBASE");
			// Each branch appends what it did, and the text is logged once after dispatch. On an
			// exception the catch logs the error and this text is dropped.
			String processLog = "** Processing User Management **";
			// The caller comes from the server's session lookup and may differ from the context
			// passed in. Several branches test it for null because a self-registration request can
			// arrive with no logged-in user.
			UserContext caller = ContentService.lookupUser(server, this.userName, this.session);

			if (item != null) {
				// read command
				Properties prop = XmlDocument.toProperties(item);
				// The address decides the handler. The prefix tests run in a fixed order:
				// "/userform" and "/usergroup" are tested before "/user" because both also start
				// with "/user". Moving the "/user" test earlier would send form and group requests
				// to the user branch.
				String command = prop.getProperty("address");

				// set xml doc for cube alias
				XmlDocument xml = new XmlDocument(doc2);

				// process based on command
				if (command.startsWith("/userform")) {
					// get user register form
					result = getUserRegisterForm();
					// The form description comes from the optional extra_userform.xml under
					// appRoot/config.
					processLog += " get user input format";
				}
				else if (command.startsWith("/tenants")) {

					// process tenant request

					String name = "";
					// The name is everything after the second slash. For "/tenants/acme" that
					// slash is at index 8, so name is "acme". Plain "/tenants" leaves name empty.
					if (command.indexOf("/", 1) > -1)
						name = command.substring(command.indexOf("/", 1)+1);

					// action selects get, create, or one of the four update verbs. Any other value
					// leaves the default empty reply.
					String cmd = prop.getProperty("action");
					// Stored back into the request properties because createTenant reads the new
					// tenant name from prop, not from a separate argument.
					prop.setProperty("name", name);

					// switch action
					if (cmd.equals("get")) {
						// get tenants
						result = this.getTenants(dbcon, prop.getProperty("keyword"));
					}
					else if (cmd.equals("create")){
						// create tenant
						if (caller.isAdmin())
							result = this.createTenant(dbcon, prop, caller);
						else
							result = formatError(308, "no privilege", null);
					}
					else if (cmd.equals("activate") || cmd.equals("delete") || cmd.equals("erase") || cmd.equals("rename")) {
						// update tenant
						if (caller != null && caller.isAdmin()) {
							// These four actions reply with the default empty smsg. The per-item
							// details of the change come from the doc2 payload.
							this.updateTenant(dbcon, cmd, xml);
							// Only the verb is logged, not the tenants it touched.
							processLog += " change tenant option : (" + cmd + ") ";
						}
						else
							result = formatError(308, "no privilege", null);
					}
				}
				else if (command.startsWith("/usergroup")) {
					// process group request

					String name = "";
					// The group name is taken from the address the same way as for tenants. For
					// "/usergroup/Sales" it is "Sales".
					if (command.indexOf("/", 1) > -1)
						name = command.substring(command.indexOf("/", 1)+1);

					// Unknown actions fall through to the 201 error at the end of this branch.
					String cmd = prop.getProperty("action");

					// switch action
					if (cmd.equals("get")) {
						// get group lists
						result = this.getGroupList(dbcon, prop.getProperty("pid"));
					}
					else if (cmd.equals("create")){
						// add user group
						Node groupXml = xml.selectNode("/smsg/item/usergroup");
						// The group is created only when doc2 carries /smsg/item/usergroup.
						// Without it the reply stays the empty smsg, yet the log line below is
						// still appended.
						if (groupXml != null) {

							// The parent group id. When it is null, addGroup skips the
							// duplicate-name check and builds a root node "NODE@<id>".
							String pid = prop.getProperty("pid");

							XmlDocument.toProperties(groupXml);

							// The description and the group id come from the request item's
							// properties and default to empty strings when absent.
							String desc = "";
							if (prop.getProperty("description") != null)
								desc = prop.getProperty("description");

							String groupId = prop.getProperty("groupid");
							if (groupId == null)
								groupId = "";

							// On success the reply is "<smsg><item uid='<new
							// gid>'></item></smsg>". A duplicate name under the same parent gives
							// a 900 error.
							result = this.addGroup(dbcon, name, pid, groupId, desc, caller);

						}

						// The name logged is the one from the address, which is also the name
						// given to the group.
						processLog += " create user group " + name + " : ";
					}
					else if (cmd.equals("update")){
						// update group
						String gid = prop.getProperty("gid");

						// The description and group id again come from the request item and
						// default to "". The new name is the address name.
						String desc = "";
						if (prop.getProperty("description") != null)
							desc = prop.getProperty("description");

						String groupId = prop.getProperty("groupid");
						if (groupId == null)
							groupId = "";

						// updateGroup rejects renaming built-in groups (dtype "A") and names
						// already used by a sibling.
						result = this.updateGroup(dbcon, gid, name, desc, groupId);
						processLog += " update user group " + name + " : " + gid + " : ";
					}
					else if (cmd.equals("delete")){
						// delete group
						result = this.removeGroup(dbcon, xml);
						processLog += " delete user group " + name + " : ";
					}
					else if (cmd.equals("erase")){
						// erase group
						result = this.eraseGroup(dbcon, xml);
						processLog += " erase user group " + name + " : ";
					}
					else if (cmd.equals("activate")){
						// activate group
						this.activateGroup(dbcon, xml);
						processLog += " activate user group " + name + " : ";
					}
					else if (cmd.equals("getemail")){
						// get email template
						String gid = prop.getProperty("gid");

						// Loads the mail template stored for the group gid.
						result = this.loadMailTemplate(dbcon, caller, gid);
						processLog += " get user group email " + name + " : " + gid + " : ";
					}
					else if (cmd.equals("updateemail")){
						// update email template
						String gid = prop.getProperty("gid");

						// updateEmail stores the whole doc2 payload as the group's new template.
						// Its null return becomes the empty smsg.
						result = this.updateEmail(dbcon, gid, caller);
						processLog += " update user group email " + name + " : " + gid + " : ";
					}
					else if (cmd.equals("deleteemail")){
						// remove email template
						String gid = prop.getProperty("gid");

						// Removes the template row and clears the group's mid reference.
						result = this.deleteEmail(dbcon, gid);
						processLog += " delete user group email " + name + " : ";
					}
					else if (cmd.equals("privilege")){
						// get privilege information
						String gid = prop.getProperty("gid");

						// The true flag wraps the Privilege element in smsg. An unknown gid yields
						// null and so the empty reply.
						result = this.getPrivilegeContent(dbcon, gid, true);
						processLog += " set user group privilege " + name + " : " + gid;
					}
					else if (cmd.equals("updatePrivilege")){
						// update privilege information

						String gid = prop.getProperty("gid");
						// The privilege values come from the Privilege element's attributes in
						// doc2, not from the request item.
						Node privilege = XmlDocument.selectNode(xml.document, "/smsg/Privilege");

						if (privilege != null) {
							// When that element is missing nothing is updated and the reply stays
							// the default.
							result = this.updatePrivilegeContent(dbcon, gid, XmlDocument.toProperties(privilege));
						}

						processLog += " update user group privilege " + name + " : " + gid;
					}
					else
						result = formatError(201, "One or more command parameter is missing", null);
				}
				else if (command.startsWith("/user")) {
					// process user request

					String name = "";
					// The address name, such as "jdoe" for "/user/jdoe", is used in log text and
					// passed to the workspace update.
					if (command.indexOf("/", 1) > -1)
						name = command.substring(command.indexOf("/", 1)+1);

					// A /smsg/user element in doc2 means create, update or delete of a user
					// record. Otherwise /smsg/info selects a query or a single-field change.
					Node userXml = xml.selectNode("/smsg/user");

					if (userXml != null) {
						// update user lists
						boolean isNewUser = false;
						// Stays null when the session holds no key. In that case password fields
						// are taken as sent, without decryption.
						PrivateKey privateKey = null;

						// get private key to decrypt encrypted data
						if (caller == null || (caller != null && caller.httpSession == null)) {
							// With no caller or no HTTP session the request counts as a
							// self-registration, and insertUserInformation then logs the new user
							// in on currentUser.
							isNewUser = true;
						}
						else {
							// The RSA private key kept in the session decrypts password fields
							// that the client encrypted.
							Object privKey = caller.httpSession.getAttribute("__rsaPrivateKey__");
							if (privKey != null)
								privateKey = (PrivateKey)privKey;
						}

						// currentUser is preferred, and the looked-up caller serves only when
						// handleRequest got no context.
						result = this.updateUserList(dbcon, prop, userXml, isNewUser, privateKey, (this.currentUser != null) ? this.currentUser : caller);
						processLog += " update user " + name + " : " + doc2;
					}
					else {
						// Without an info element either, no branch runs and the empty smsg is
						// returned.
						Node infoXml = xml.selectNode("/smsg/info");
						if (infoXml != null) {
							// get info
							Properties infoProp = XmlDocument.toProperties(infoXml);

							// get private key to decrypt encrypted data
							PrivateKey privateKey = (caller != null && caller.httpSession != null) ? (PrivateKey)caller.httpSession.getAttribute("__rsaPrivateKey__") : null;

							// uid is null without a caller, and only the logininfo branch uses it.
							String uid = (caller != null) ? caller.userId : null;
							String cmd = infoProp.getProperty("option");

							// With no caller the reply is just "<smsg><item /></smsg>". With one
							// it carries the ids, the display name and four license flags l1 to l4
							// taken from server.licenseProps.
							if ("logininfo".equals(cmd)) {
								// get login information
								result = "<smsg><item ";
								if (caller != null) {
									result += " uid='" + uid + "' id='" + caller.loginId + "' name='" + caller.displayName + "'";
									// get license items
									result += " l1='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("ALLOW_ADVANCED_CHART"))  + "'";
									// normalizeFlag is applied to the three flag properties.
									// EDITION_INFO for l3 is copied as stored.
									result += " l2='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("ALLOW_SCRIPTING")) + "'";
									result += " l3='" + server.licenseProps.getProperty("EDITION_INFO") + "'";
									result += " l4='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("A_BIGDATA")) + "'";
								}
								result += "/></smsg>";

								// The name logged comes from the address, not from the caller.
								processLog += " get login info user " + name + " : ";
							}
							else if (caller != null && "changepassword".equals(cmd)) {
								// update password
								result = updatePassword(dbcon, caller, infoProp, privateKey);

								// Reached only with a caller. Without one, "changepassword"
								// matches no later test and ends in the 201 error at the bottom.
								processLog += " change user password " + name + " : ";
							}
							else if ("resetpassword".equals(cmd)) {
								// reset password
								result = resetPassword(dbcon, caller, infoProp);

								// The new password is sent by mail, not returned in the reply.
								processLog += " reset user password " + name + " : ";
							}
							else if ("get".equals(cmd)) {
								// get user lists
								String gid = infoProp.getProperty("gid");
								// gid takes precedence when both are set. With neither, the reply
								// stays the empty smsg.
								String sid = infoProp.getProperty("sid");

								if (gid != null && !gid.equals("")) {
									// Group mode lists users whose node lies under the group's
									// node, so users of sub-groups are included.
									result = getUserLists(dbcon, gid, "group");
									processLog += " get user list based on group id: " + gid + " : ";
								}
								else if (sid != null && !sid.equals("")) {
									// Duty mode lists users that hold the duty sid through
									// igcuserduty.
									result = getUserLists(dbcon, sid, "duty");
									processLog += " get user list based on duty id: " + sid + " : ";
								}

							}
							else if ("detail".equals(cmd)) {
								// get user detail
								String uidInfo = infoProp.getProperty("uid");
								// tmpl is read from the request item here, while the "_gi_" branch
								// reads it from the info element.
								result = getUserDetail(dbcon, uidInfo, prop.getProperty("tmpl"));
								processLog += " get user detail " + name + " : " + uidInfo;
							}
							else if ("_gi_".equals(cmd)) {
								// get user detail and desktop information

								String userDetail = getUserDetail(dbcon, infoProp.getProperty("uid"), infoProp.getProperty("tmpl"));
								// The desktop XML is looked up by the caller's login id,
								// independent of the uid whose detail is loaded.
								String desktopInfo = getDesktopInformation(caller.loginId);

								// The detail already has its own smsg root, so the combined reply
								// nests that document inside userdetail.
								result = "<smsg><userdetail>" + userDetail + "</userdetail>";
								result += "<desktopinfo>" + desktopInfo + "</desktopinfo>";
								result += "</smsg>";
							}
							else if ("_gu_".equals(cmd)) {
								// update user preferences

								result = changeUserPreferences(dbcon, caller, infoProp.getProperty("uid"), xml);
							}
							else if ("update".equals(cmd)) {
								// update user

								String val = infoProp.getProperty("value");
								// Only the "Workspace" name is supported, and any other name gives
								// a 201 error. The value is an object path that
								// changeUserWorkspace resolves.
								if (infoProp.get("name").equals("Workspace")) {
									result = changeUserWorkspace(dbcon, caller, name, val);
								}
								else
									result = formatError(201, "Parameter name is missing", null);

								// The whole doc2 payload is logged here.
								processLog += " update user " + name + " : " + doc2;
							}
							else if ("changestatus".equals(cmd)) {
								// update user status

								String uidInfo = infoProp.getProperty("uid");
								String status = infoProp.getProperty("status");

								// Users may not change their own status. A request for the
								// caller's own uid gets a 900 error and nothing is written.
								if (uidInfo.equals(caller.userId))
									result = formatError(900, "Not allowed to update!", null);
								else
									this.changeUserStatus(dbcon, uidInfo, status);

								// The status value is logged as sent. changeUserStatus parses it
								// as an integer.
								processLog += " change user status " + name + " : " + uidInfo + " : " + status;
							}
							else
								result = formatError(201, "One or more command parameter is missing", null);
						}
					}
				}
				else if (command.startsWith("/Auth")) {
					// auth information
					prop = XmlDocument.toProperties(xml.selectNode("/smsg/info"));

					// The prop variable is replaced by the info element's properties, so option,
					// name, description and sid below come from doc2, not from the request item.
					if ("select".equals(prop.getProperty("option"))) {
						// get auth lists
						result = this.getAuthLists(dbcon, caller);
						processLog += " get auth info : ";
					}
					else if ("create".equals(prop.getProperty("option"))) {
						// create auth
						String desc = "";
						if (prop.getProperty("description") != null)
							desc = prop.getProperty("description");

						String name = prop.getProperty("name");

						// These three names are reserved for built-in duties and are refused
						// before any database check.
						if (name.equals("EveryOne") || "Admins".equals(name) || "LocalAdmin".equals(name))
							result = formatError(900, name + " is not available for use", null);
						else
							result = this.createDuty(dbcon, name, desc);

						// The reply on success is the empty smsg returned by createDuty.
						processLog += " create auth name " + name + " : ";
					}
					else if ("delete".equals(prop.getProperty("option"))) {
						// delete auth
						result = this.deleteDuty(dbcon, prop.getProperty("sid"));
						// deleteDuty refuses built-in ("A") duties and the one named LocalAdmin.
						processLog += " delete auth " + prop.getProperty("sid") + " : ";
					}
					else
						result = formatError(201, "One or more command parameter is missing", null);
				}
				else if (command.startsWith("/Usage")) {
					// usage information
					prop = XmlDocument.toProperties(xml.selectNode("/smsg/info"));

					// Only "select" is handled. Other options leave the empty reply.
					if ("select".equals(prop.getProperty("option"))) {
						// get usage lists
						result = this.getUsageLists(dbcon, caller);
						// The log text repeats the Auth wording although this branch lists usage.
						processLog += " get auth info : ";
					}
				}
				else if (command.startsWith("/Desktop")) {
					// desktop information
					result = this.updateDesktopInformation(caller.loginId, doc2);
				}
				else if (command.startsWith("/Features")) {
					// features information
					Properties infoProp = XmlDocument.toProperties(xml.selectNode("/smsg/info"));

					// "get" returns the raw features.json, base64-encoded. "content" returns the
					// per-duty feature document.
					if ("get".equals(infoProp.getProperty("option"))) {
						// get menu features
						result = getFeaturesInfo();
					}
					else if ("content".equals(infoProp.getProperty("option"))) {
						// read user features

						String sid = prop.getProperty("sid");
						// sid is read from the request item's properties, not from the info
						// element.
						result = getDutyFeatures(dbcon, caller, sid);
					}

				}
			}

			// Reached only when no handler threw.
			log.info(processLog);

		} catch (Exception e) {
			log.error("Error on user service",e);
			// The exception message becomes the error text. Handler errors that are returned
			// rather than thrown do not reach this point.
			result = this.formatError(900, e.getMessage(), e);
			// On failure the connection goes to discardConnection here and then to
			// releaseConnection in finally, the same as on success.
			server.dbManager.discardConnection("IGCBASE", dbcon);
		} finally {
			server.dbManager.releaseConnection("IGCBASE", dbcon);
		}

		// return result
		if (result == null)
			result = "<smsg></smsg>";

		// Several handlers return null on success (updatePassword, changeUserPreferences,
		// updateEmail, deleteDuty and others). The check just above turns that into the empty
		// smsg.
		return result;
	}

	/**
	 * Reads the duty row for sid. For a dutytype "A" duty it points context.mtsOverride at that
	 * duty's mts, so the feature document /SYS_Config/feature/<sid> is read, and created empty if
	 * missing, under that mts. It clears the override before returning the document text.
	 */
	private String getDutyFeatures(Connection dbcon, UserContext context, String sid) throws Exception {
		log.info("userservice: get duty features");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dutyType = null, dutyMts = null;

		// get duty information

		stmt = dbcon.prepareStatement("SELECT sid, pstatus, mts, dname, dutytype FROM igcduty WHERE sid=?");
		stmt.setString(1, sid);
		rs = stmt.executeQuery();

		// Only the first row is used. An unknown sid leaves dutyType null, so no override is set
		// and the context's own mts applies.
		if (rs.next()) {
			dutyType = rs.getString("dutytype");
			dutyMts = rs.getString("mts");
		}
		rs.close(); rs = null;
		stmt.close(); stmt = null;

		// set override mts for admin duty
		if (dutyType != null && dutyType.equals("A"))
			context.mtsOverride = dutyMts;

		// read feature resource
		String path = "/SYS_Config/feature/" + sid;
		// The document path is keyed by duty sid, the same path getUserDetail reads for each duty
		// the user holds.
		String xmlStr = this.readDocument(dbcon, context, path, true);

		// A missing or empty document is replaced by "<smsg><item></item></smsg>" and written
		// back, so the next read finds a stored document.
		if (xmlStr == null || (xmlStr != null && xmlStr.length() == 0)) {
			xmlStr = "<smsg><item></item></smsg>";
			this.writeResource(dbcon, context, path, xmlStr);
		}

		// reset override mts
		context.mtsOverride = null;

		// The override was cleared to null just above, not restored to any earlier value, so the
		// context's own mts applies to later calls.
		return xmlStr;
	}

	/**
	 * Returns the contents of appRoot/config/features.json, base64-encoded inside a CDATA item.
	 * When the file is missing or unreadable the reply is the empty "<smsg></smsg>".
	 */
	private String getFeaturesInfo() {
		log.info("userservice: get features info");
		StringBuilder buff = new StringBuilder();

		// read and return json content from feature file

		String dir = server.appRoot;
		// Adds a missing trailing slash. An appRoot of "/opt/app" gives
		// "/opt/app/config/features.json".
		if (!dir.endsWith("/"))
			dir += "/";

		String path = dir + "config/features.json";
		File file = new File(path);

		buff.append("<smsg>");
		if (file.exists() && file.canRead()) {
			String contents = FileUtil.readFile(file);
			// Base64 text uses only letters, digits, "+", "/" and "=", so it cannot contain the
			// "]]>" sequence that would end the CDATA section. getBytes uses the platform default
			// charset.
			String vv = NumberParser.encodeBase64(contents.getBytes());

			buff.append("<item><![CDATA[");
			buff.append(vv);
			buff.append("]]></item>");
		}
		buff.append("</smsg>");

		return buff.toString();
	}

	/**
	 * Finds the email of a user holding a LocalAdmin or AdminGroup duty in the nearest group on
	 * the path from the root to group gid. Returns null when the group or such a user is not
	 * found.
	 */
	private String getLocalAdminEmail (Connection dbcon, String gid) throws Exception {
		log.info("userservice: geting local admin email");
		String email = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Only the node path is used from this lookup. It lists the group's ancestors separated by
		// "@".
		PreparedStatement stmt3 = dbcon.prepareStatement("SELECT node, mid FROM igcdepts WHERE gid=? AND mts=?");
		stmt3.setString(1, gid);
		stmt3.setString(2, this.context.getMts());
		ResultSet rs3 = stmt3.executeQuery();

		if (rs3.next()) {
			// create condition

			String[] array = rs3.getString("node").split("@");
			// The query joins groups, their users, those users' duties and the duty names. The gid
			// conditions appended below restrict it to groups on the path.
			String sql = "SELECT igcdepts.gid AS gid, igcdepts.dname AS name, igcdepts.node AS node, igcusers.email AS email FROM igcdepts INNER JOIN igcusers ON igcdepts.gid=igcusers.gid INNER JOIN igcuserduty ON igcusers.iuid=igcuserduty.iuid INNER JOIN igcduty ON igcuserduty.sid=igcduty.sid WHERE igcduty.mts=? AND (igcduty.dname='LocalAdmin' OR igcduty.dname='AdminGroup') AND (";
			String node1 = null;

			// build node condition

			for (int i = 0; i < array.length; i++) {
				// Every segment except the literal "node" becomes a gid condition. For "NODE@a@b"
				// that gives three conditions, for NODE, a and b.
				if (!array[i].equals("node")) {
					String onode = array[i];
					if (node1 == null) {
						// Segments are inlined as quoted literals after escape for the current
						// dbType, since their number varies.
						node1 = "(igcdepts.gid='" + NumberParser.escape(dbType, onode) + "')";
					}
					else
						node1 += " OR (igcdepts.gid='" + NumberParser.escape(dbType, onode) + "')";
				}

			}

			// A descendant's node string extends its ancestor's, so sorting by node descending
			// puts the deepest matching group first. For "NODE@a" and "NODE@a@b", the second comes
			// first.
			sql += node1 + ") ORDER BY igcdepts.node DESC";
			stmt = dbcon.prepareStatement(sql);
			stmt.setString(1, this.context.getMts());
			rs = stmt.executeQuery();

			// The loop stops after the first row, so only the deepest group's admin email is
			// returned.
			while (rs.next()) {
				email = rs.getString("email");
				break;
			}
		}

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		rs3.close(); rs3 = null;
		stmt3.close(); stmt3 = null;

		return email;
	}

	/**
	 * Deletes the group's template row from igcms when igcdepts has a mid for it, then sets the
	 * group's mid to NULL in every case. Returns null, which handleRequest turns into the empty
	 * smsg.
	 */
	private String deleteEmail(Connection dbcon, String gid) throws Exception {
		log.info("userservice: delete email");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String mid = null;

		stmt = dbcon.prepareStatement("SELECT mid FROM igcdepts WHERE gid=? AND mid IS NOT NULL AND mts=?");
		stmt.setString(1, gid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		if (rs.next()) {
			// found

			mid = rs.getString("mid");

			// The template row is keyed by the mid value, which updateEmail also used as the saved
			// item's id.
			PreparedStatement stmtms = dbcon.prepareStatement("DELETE FROM igcms WHERE iuid=? AND mts=?");
			stmtms.setString(1, mid);
			stmtms.setString(2, this.context.getMts());
			stmtms.executeUpdate();
			stmtms.close(); stmtms = null;
		}
		rs.close(); rs = null;
		stmt.close(); stmt = null;

		// clear mail reference in igcdepts

		stmt = dbcon.prepareStatement("UPDATE igcdepts SET mid=? WHERE gid=? AND mts=?");
		// A null string parameter binds SQL NULL, so the reference is cleared even when no
		// template row was found.
		stmt.setString(1, null);
		stmt.setString(2, gid);
		stmt.setString(3, this.context.getMts());
		stmt.executeUpdate();
		stmt.close(); stmt = null;

		return result;
	}

	/**
	 * Sets the group's privilege text and, when present, lacc and cacc. The last two are inlined
	 * after escape rather than bound. With lacc=5 and no cacc the statement is "UPDATE igcdepts
	 * SET privilege=?, lacc=5 WHERE gid=? AND mts=?".
	 */
	private String updatePrivilegeContent(Connection dbcon, String gid, Properties prop) throws Exception {
		log.info("userservice: update privilege content");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String value = prop.getProperty("privilege");
		String sql = "UPDATE igcdepts SET privilege=?";

		// An absent lacc or cacc leaves that column unchanged. The parameter positions below stay
		// 1 to 3 because those two values are inlined.
		if (prop.getProperty("lacc")!= null) {
			sql += ", lacc=" + NumberParser.escape(dbType, prop.getProperty("lacc"));
		}

		if (prop.getProperty("cacc")!= null) {
			sql += ", cacc=" + NumberParser.escape(dbType, prop.getProperty("cacc"));
		}

		sql += " WHERE gid=? AND mts=?";
		stmt = dbcon.prepareStatement(sql);
		stmt.setString(1, value);
		stmt.setString(2, gid);
		stmt.setString(3, this.context.getMts());
		stmt.executeUpdate();
		stmt.close(); stmt = null;

		return result;
	}

	/**
	 * Saves doc2 as the group's mail template. An existing mid is reused after its igcms and
	 * igcmcc rows are deleted; otherwise a new id is generated. The item is saved with type 13,
	 * named after the gid, and the group's mid is pointed at it. Returns null.
	 */
	private String updateEmail(Connection dbcon, String gid, UserContext userContext) throws Exception {
		log.info("userservice: update email");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		stmt = dbcon.prepareStatement("SELECT mid FROM igcdepts WHERE gid=? AND mid IS NOT NULL AND mts=?");
		stmt.setString(1, gid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();
		String mid = null;

		if (rs.next()) {
			// found

			mid = rs.getString("mid");

			// The old rows are removed before saveItem writes the item again under the same mid.
			PreparedStatement stmtms = dbcon.prepareStatement("DELETE FROM igcms WHERE iuid=? AND mts=?");
			stmtms.setString(1, mid);
			stmtms.setString(2, this.context.getMts());
			stmtms.executeUpdate();
			stmtms.close(); stmtms = null;

			// and its content, which the new template replaces

			stmtms = dbcon.prepareStatement("DELETE FROM igcmcc WHERE iuid=? AND mts=?");
			stmtms.setString(1, mid);
			stmtms.setString(2, this.context.getMts());
			stmtms.executeUpdate();
			stmtms.close(); stmtms = null;
		}
		else {
			// not found
			mid = NumberParser.newId();
		}

		rs.close(); rs = null;
		stmt.close(); stmt = null;

		// save

		this.saveItem(dbcon, userContext, mid, mid, 13, gid, "", this.doc2, "", 0, false, userContext.userId, userContext.userId);

		// update igcdepts

		stmt = dbcon.prepareStatement("UPDATE igcdepts SET mid=? WHERE gid=? AND mts=?");
		// Also written when mid was reused, so a group that had no template now references the id
		// just saved.
		stmt.setString(1, mid);
		stmt.setString(2, gid);
		stmt.setString(3, this.context.getMts());
		stmt.executeUpdate();
		stmt.close(); stmt = null;

		return result;
	}

	/**
	 * Writes the dtz, dfrm and a1 values from doc2's /smsg/info into the user row uid, then
	 * updates the passed context's date format and time zone in memory. Returns null.
	 */
	private String changeUserPreferences(Connection dbcon, UserContext userContext, String uid, XmlDocument xml) throws Exception {
		log.info("userservice: change user preferences");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dtz = null, dfrm = null, a1 = null;

		// get information

		Node infoXml = xml.selectNode("/smsg/info");

		dtz = XmlDocument.getNodeText(XmlDocument.getChild(infoXml, "dtz"));
		dfrm = XmlDocument.getNodeText(XmlDocument.getChild(infoXml, "dfrm"));

		// a1 is optional. When the element is absent a1 stays null and the column is set to NULL.
		Node anode = XmlDocument.getChild(infoXml, "a1");
		if (anode != null) {
			a1 = XmlDocument.getNodeText(anode);
		}

		// update db

		stmt = dbcon.prepareStatement("UPDATE igcusers SET dtz=?, dfrm=?, a1=? WHERE iuid=? AND mts=?");
		stmt.setString(1, dtz);
		stmt.setString(2, dfrm);
		stmt.setString(3, a1);
		stmt.setString(4, uid);
		stmt.setString(5, this.context.getMts());
		stmt.executeUpdate();
		stmt.close(); stmt = null;
		stmt = null;

		// update context

		userContext.dateFormat = dfrm;
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown dtz is
		// stored as sent but GMT is applied in memory.
		userContext.timeZone = TimeZone.getTimeZone(dtz);

		return result;
	}

	/**
	 * Sets the active column of user uid. Elsewhere 1 marks active and 2 marks removed
	 * (removeGroup). Returns null.
	 */
	private String changeUserStatus(Connection dbcon, String uid, String status) throws Exception {
		log.info("userservice: change user status");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// A non-numeric or missing status throws NumberFormatException, which handleRequest turns
		// into a 900 error.
		int stat = Integer.parseInt(status);

		stmt = dbcon.prepareStatement("UPDATE igcusers SET active=? WHERE iuid=? AND mts=?");
		stmt.setInt(1, stat);
		stmt.setString(2, uid);
		stmt.setString(3, this.context.getMts());
		stmt.executeUpdate();
		stmt.close(); stmt = null;

		return result;
	}

	/**
	 * Resolves val as an object path and stores the resolved object's uid as the workspace (pid)
	 * of the user in context. An empty value or an unresolved path returns a 201 error without
	 * writing anything.
	 */
	private String changeUserWorkspace(Connection dbcon, UserContext context, String name, String val) throws Exception {
		log.info("userservice: change user workspace");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		if (val == null || "".equals(val)) {
			return formatError(201, "The value is missing.", null);
		}

		// resolve meta object
		MetaObject dir = this.resolveObjectPath(dbcon, context, val, -1);

		if (dir == null)
			return formatError(201, "The workspace not exists", null);

		boolean isLocaladmin = false;

		if (!isLocaladmin && context == null) {
			return this.formatError(201, "Not authorized", null);
		}

		// save

		try {
			// An SQL failure here is caught and returned as a 900 error instead of thrown.
			// handleRequest then keeps the connection rather than discarding it.
			stmt = dbcon.prepareStatement("UPDATE igcusers SET pid=? WHERE iuid=? AND mts=?");
			stmt.setString(1, dir.uid);
			stmt.setString(2, context.userId);
			stmt.setString(3, this.context.getMts());
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			stmt = null;
		}
		catch (Exception e) {
			log.error("error on user service, change user workspace",e);
			result = this.formatError(900, e.getMessage(), e);
		}
		finally {
			stmt = null;
		}

		return result;
	}

	/**
	 * For each usergroup child of doc2's /smsg, deletes the group and its whole subtree from four
	 * tables. A group is refused when it is built-in (dtype "A"), is a root (pid null), or has any
	 * user under its node. The reply is the last refusal, or the empty smsg when all succeed.
	 */
	private String eraseGroup(Connection dbcon, XmlDocument xml) throws Exception {
		log.info("userservice: erase group");
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// get property

		Node items = xml.selectNode("/smsg");

		String node = "";
		String dname = "";
		String pid = null;
		String dtype = "";

		if (items != null && items.hasChildNodes()) {
			for (int i = 0; i < items.getChildNodes().getLength(); i++) {
				Node item = items.getChildNodes().item(i);
				// Children with other names are ignored, and every usergroup child is handled in
				// document order.
				if (item.getNodeName().equals("usergroup")) {

					// get group info

					String uid = XmlDocument.toProperties(item).getProperty("gid");

					stmt = dbcon.prepareStatement("SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?");
					stmt.setString(1, uid);
					stmt.setString(2, this.context.getMts());
					rs = stmt.executeQuery();

					node = "";
					dname = "";
					pid = null;
					dtype = "";

					// An unknown gid leaves pid null, so the check below refuses it with the
					// message " could not be removed" and an empty name.
					if (rs.next()) {
						node = rs.getString("node");
						dname = rs.getString("dname");
						pid = rs.getString("pid");
						dtype = rs.getString("dtype");

						if (dtype == null)
							dtype = "";
					}
					rs.close(); rs = null;
					stmt.close(); stmt = null;


					// A root group has a null pid and cannot be erased. Built-in groups are
					// refused by their dtype.
					if (!dtype.equals("A") && pid != null) {
						// can remove

						stmt = dbcon.prepareStatement("SELECT userid, uname FROM igcusers WHERE mts=? AND node LIKE ?");
						stmt.setString(1, this.context.getMts());
						// A child's node is its parent's node plus "@" and its gid, so this prefix
						// pattern matches the group and every descendant. Users also store the
						// group node plus their own id, so they match too.
						stmt.setString(2, node + "%");
						rs = stmt.executeQuery();
						// Only existence matters. One user anywhere in the subtree blocks the
						// erase with a 305 error.
						boolean hasUsers = rs.next();
						rs.close(); rs = null;
						stmt.close(); stmt = null;

						if (hasUsers) {
							result = this.formatError(305, "", null);
						}
						else {
							// load group lists

							ArrayList list = new ArrayList();

							stmt = dbcon.prepareStatement("SELECT gid, dname, pid, dtype FROM igcdepts WHERE mts=? AND node LIKE ?");
							stmt.setString(1, this.context.getMts());
							stmt.setString(2, node + "%");
							rs = stmt.executeQuery();

							// The gids of the group and all its descendants are collected first
							// and deleted afterwards, so the loop over this result set runs on
							// unchanged data.
							while (rs.next()) {
								String uuid = rs.getString("gid");
								String ppid = rs.getString("pid");
								String dtp = rs.getString("dtype");
								String name = rs.getString("dname");

								// Built-in descendants are logged and left in place while the rest
								// of the subtree is deleted.
								if (dtp != null && dtp.equals("A")) {
									log.error(">> Error : " + name + " remove attemption");
									continue;
								}
								else
									list.add(uuid);
							}
							rs.close(); rs = null;
							stmt.close(); stmt = null;

							// remove lists

							if (list != null && list.size() > 0) {
								// Each gid is removed from igcdepts, from igcduty (its "G" duty
								// shares the gid as sid), from igcms (its saved item uses the gid
								// as id) and from igcobjectauth, matching the rows that addGroup
								// creates.
								for (int i1 = 0; i1 < list.size(); i1++) {
									String uuid = (String)list.get(i1);

									// remove from deps

									stmt = dbcon.prepareStatement("DELETE FROM igcdepts WHERE gid=? AND mts=?");
									stmt.setString(1, uuid);
									stmt.setString(2, this.context.getMts());
									stmt.executeUpdate();
									stmt.close(); stmt = null;

									// remove from igcduty

									stmt = dbcon.prepareStatement("DELETE FROM igcduty WHERE sid=? AND dutytype='G' AND mts=?");
									stmt.setString(1, uuid);
									stmt.setString(2, this.context.getMts());
									stmt.executeUpdate();
									stmt.close(); stmt = null;

									// remove from objectms

									stmt = dbcon.prepareStatement("DELETE FROM igcms WHERE iuid=? AND mts=?");
									stmt.setString(1, uuid);
									stmt.setString(2, this.context.getMts());
									stmt.executeUpdate();
									stmt.close(); stmt = null;

									// remove from objectauth

									stmt = dbcon.prepareStatement("DELETE FROM igcobjectauth WHERE sid=? AND mts=?");
									stmt.setString(1, uuid);
									stmt.setString(2, this.context.getMts());
									stmt.executeUpdate();
									stmt.close(); stmt = null;

								}
							}
						}
					}
					else
						result = this.formatError(900, dname + " could not be removed", null);
				}
			}
		}

		// release resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Renames group uid and sets its description and dept_id. Built-in groups (dtype "A") and a
	 * name already used by a sibling are refused with 900 errors. The new name is also copied to
	 * the group's duty row and its saved item.
	 */
	private String updateGroup(Connection dbcon, String uid, String name, String desc, String groupId) throws Exception {
		log.info("userservice: update group");
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dnode = "", odname = "";
		boolean found = false;

		// check if Admin

		stmt = dbcon.prepareStatement("SELECT node, dname, pid, dtype FROM igcdepts WHERE gid=? AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		// An unknown gid leaves dnode empty and found false. The substring below then gets an end
		// index of -1 and throws, which handleRequest reports as a 900 error.
		if (rs.next()) {
			dnode = rs.getString("node");
			odname = rs.getString("dname");

			if (rs.getString("dtype").equals("A")) {
				result = this.formatError(900, odname + " name change is not allowed", null);
				found = true;
			}
		}

		// release resources

		rs.close(); rs = null;
		stmt.close(); stmt = null;
		stmt = null;

		if (!found) {

			// find if exists name under same parent node

			String upnode = dnode.substring(0, dnode.lastIndexOf("@"));

			// The pattern catches every node under the parent, including grandchildren. The loop
			// below keeps only siblings.
			stmt = dbcon.prepareStatement("SELECT node, dname FROM igcdepts WHERE mts=? AND node LIKE ? AND gid != ?");
			stmt.setString(1, this.context.getMts());
			stmt.setString(2, upnode + "@%");
			stmt.setString(3, uid);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String onode = rs.getString("node");
				String dname = rs.getString("dname");

				// A sibling's last "@" sits where this group's does. For "NODE@a@b", "NODE@a@c"
				// qualifies and "NODE@a@c@d" does not, because its last "@" is further right.
				if (onode.lastIndexOf("@") == dnode.lastIndexOf("@") && dname.equals(name)) {
					result = this.formatError(900, "Group name already exists", null);
					found = true;
					break;
				}
			}

			// release resources

			rs.close(); rs = null;
			stmt.close(); stmt = null;
			stmt = null;

			if (!found) {
				// update igcdepts

				stmt = dbcon.prepareStatement("UPDATE igcdepts SET dname=?, description=?, dept_id=? WHERE gid=? AND mts=?");
				stmt.setString(1, name);
				stmt.setString(2, desc);
				stmt.setString(3, groupId);
				stmt.setString(4, uid);
				stmt.setString(5, this.context.getMts());
				stmt.executeUpdate();

				// release resources

				if (stmt != null)
					stmt.close();

				stmt = null;

				// update igcduty

				stmt = dbcon.prepareStatement("UPDATE igcduty SET dname=?, description=? WHERE sid=? AND dutytype != 'A' AND mts=?");
				stmt.setString(1, name);
				stmt.setString(2, desc);
				stmt.setString(3, uid);
				stmt.setString(4, this.context.getMts());
				stmt.executeUpdate();

				// release resources

				if (stmt != null)
					stmt.close();

				stmt = null;

				// update igcms

				stmt = dbcon.prepareStatement("UPDATE igcms SET cname=?, description=? WHERE iuid=? AND mctype=0 AND mts=?");
				stmt.setString(1, name);
				stmt.setString(2, desc);
				stmt.setString(3, uid);
				stmt.setString(4, this.context.getMts());
				stmt.executeUpdate();

				// release resources

				if (stmt != null)
					stmt.close();

				stmt = null;
			}
		}

		// cleanup

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * For each usergroup child of doc2's /smsg, marks the group, its descendant groups and all
	 * their users as removed by setting active to 2. Rows are kept, so activateGroup can restore
	 * them. The reply is the last refusal, or the empty smsg.
	 */
	private String removeGroup(Connection dbcon, XmlDocument xml) throws Exception {
		log.info("userservice: remove group");
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String uid = null;

		// get command

		Node items = xml.selectNode("/smsg");
		if (items != null && items.hasChildNodes()) {
			for (int i = 0; i < items.getChildNodes().getLength(); i++) {
				Node item = items.getChildNodes().item(i);
				if (item.getNodeName().equals("usergroup")) {

					// check if Admin

					uid = XmlDocument.toProperties(item).getProperty("gid");

					// Looks up the group's node and type first. An unknown gid leaves node empty
					// and is answered with "The group does not exist".
					stmt = dbcon.prepareStatement("SELECT node, dname, dtype FROM igcdepts WHERE gid=? AND mts=?");
					stmt.setString(1, uid);
					stmt.setString(2, this.context.getMts());
					rs = stmt.executeQuery();

					String node = "";
					String dname = "";
					String dtype = "";

					if (rs.next()) {
						node = rs.getString("node");
						dname = rs.getString("dname");
						dtype = rs.getString("dtype");
					}
					rs.close(); rs = null;
					stmt.close(); stmt = null;

					// Built-in groups are refused before any update, and the loop goes on to the
					// next usergroup element.
					if (dtype != null && dtype.equals("A")) {
						result = this.formatError(900, dname + " remove is not allowed", null);
					}
					else if (node == null || "".equals(node)) {
						result = this.formatError(900, "The group does not exist", null);
					}
					else {
						// update groups active status to remove
						stmt = dbcon.prepareStatement("UPDATE igcdepts SET active=2 WHERE node LIKE ? AND mts=?");
						stmt.setString(1, node + "%");
						stmt.setString(2, this.context.getMts());
						stmt.executeUpdate();
						stmt.close(); stmt = null;

						// update user active status to remove

						stmt = dbcon.prepareStatement("UPDATE igcusers SET active=2 WHERE node LIKE ? AND mts=?");
						stmt.setString(1, node + "%");
						stmt.setString(2, this.context.getMts());
						stmt.executeUpdate();

						// cleanup

						stmt.close();
						stmt = null;
					}
				}
			}
		}

		// cleanup

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * For each usergroup child of doc2's /smsg, sets active to 1 on the group, its descendants and
	 * their users, undoing removeGroup. Unknown gids are skipped without an error. Always returns
	 * the empty smsg.
	 */
	private String activateGroup(Connection dbcon, XmlDocument xml) throws Exception {
		log.info("userservice: activate group");
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String node = "";

		// get command

		Node items = xml.selectNode("/smsg");
		if (items != null && items.hasChildNodes()) {
			for (int i = 0; i < items.getChildNodes().getLength(); i++) {
				Node item = items.getChildNodes().item(i);
				if (item.getNodeName().equals("usergroup")) {
					// got it

					String uid = XmlDocument.toProperties(item).getProperty("gid");

					stmt = dbcon.prepareStatement("SELECT node FROM igcdepts WHERE gid=? AND mts=?");
					stmt.setString(1, uid);
					stmt.setString(2, this.context.getMts());
					rs = stmt.executeQuery();

					node = "";
					if (rs.next()) {
						node = rs.getString(1);
					}
					rs.close(); rs = null;
					stmt.close(); stmt = null;

					// No node means the gid was not found in this mts, and the element is skipped.
					if (node == null || "".equals(node))
						continue;

					// update igcdepts

					stmt = dbcon.prepareStatement("UPDATE igcdepts SET active=1 WHERE node LIKE ? AND mts=?");
					stmt.setString(1, node + "%");
					stmt.setString(2, this.context.getMts());
					stmt.executeUpdate();

					// release resources

					if (stmt != null)
						stmt.close();

					stmt = null;

					// update igcusers

					stmt = dbcon.prepareStatement("UPDATE igcusers SET active=1 WHERE node LIKE ? AND mts=?");
					stmt.setString(1, node + "%");
					stmt.setString(2, this.context.getMts());
					stmt.executeUpdate();

					// cleanup

					stmt.close();
					stmt = null;
				}
			}
		}

		// cleanup

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Creates a tenant row in igcmts and seeds it. The seeding adds a Connections folder with
	 * EveryOne access, a RootGroup, and a copy of the caller's ReportStyle configuration. A
	 * duplicate name gets a 900 error. On success the reply is the empty smsg.
	 */
	public String createTenant(Connection dbcon, Properties prop, UserContext con) throws Exception {
		log.info("userservice: create tenant");
		String result = "<smsg></smsg>";
		String uid = NumberParser.newId();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;

		// get name...

		String name = prop.getProperty("name");

		// check if already exists

		stmt = dbcon.prepareStatement("SELECT mtu FROM igcmts WHERE mtname=?");
		stmt.setString(1, name);
		rs = stmt.executeQuery();

		if (rs.next()) {
			result = this.formatError(900, "The tenant name already exists", null);
			found = true;
		}

		// release resources

		rs.close(); rs = null;
		stmt.close(); stmt = null;
		stmt = null;

		if (!found) {
			// insert into mts

			stmt = dbcon.prepareStatement("INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES (?, ?, ?, ?, ?, ?)");
			stmt.setString(1, uid);
			stmt.setString(2, name);
			stmt.setLong(3, NumberParser.currentTimeMillis());
			stmt.setString(4, "1");
			stmt.setString(5, prop.getProperty("a1"));
			stmt.setString(6, prop.getProperty("a2"));
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			// insert default resources

			String everyOneSid = this.findSessionId(dbcon, con, "EveryOne", "A");

			rs = null;

			stmt = null;

			// create connections folder

			String connectionsUid = NumberParser.newId();

			// Read before the override is set, using con.getMts(), and wrapped in smsg before
			// being written for the new tenant.
			String defaultReportStyle = "<smsg>" + ContentService.loadSysConfig(dbcon, server, "ReportStyle", con.getMts()) + "</smsg>";

			// create default content

			this.context.mtsOverride = uid;

			// Creates the Connections folder under a fresh id, using this.context's user as owner
			// and creator.
			this.saveItem(dbcon, con, connectionsUid, connectionsUid, 1, "Connections", "", "<smsg><item></item></smsg>", "", 2, true, this.context.userId, this.context.userId);
			if (everyOneSid != null)
				this.replaceAccessRecord(dbcon, con, connectionsUid, everyOneSid, true, true);

			String rootgroupUid = NumberParser.newId();
			// A null pid makes addGroup build a root node "NODE@<id>", and a null pid also skips
			// its duplicate-name check.
			String err = this.addGroup(dbcon, "RootGroup", null, "", "", this.context);

			// save report style for the new tenant

			this.writeOptionFile(dbcon, "ReportStyle", defaultReportStyle);

			// release mts override

			this.context.mtsOverride = null;
		}

		if (rs != null)
			rs.close();

		stmt = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * For each child element of doc2's /smsg, applies cmd to the tenant whose mtu matches the
	 * element's mts attribute. activate, delete and erase set pstatus to "1", "0" and "2". rename
	 * sets the name and a1/a2 unless the name is empty or already used by another tenant. Unknown
	 * tenants are skipped, and the method returns the empty smsg.
	 */
	private String updateTenant(Connection dbcon, String cmd, XmlDocument xml) throws Exception {
		log.info("userservice: update tenant");
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Node items = xml.selectNode("/smsg");
		if (items != null && items.hasChildNodes()) {
			List itemsLst = XmlDocument.getChildElements(items);
			for (int i = 0; i < itemsLst.size(); i++) {
				// process each item

				Properties prop = XmlDocument.toProperties((Node)itemsLst.get(i));
				String mts = prop.getProperty("mts");
				String a1 = prop.getProperty("a1");
				String a2 = prop.getProperty("a2");

				// Holds the same mts value. It serves as the mtu to exclude when looking for a
				// name clash.
				String group_mts = prop.getProperty("mts");

				// update mtu...

				stmt = dbcon.prepareStatement("SELECT mtu, mtname FROM igcmts WHERE mtu=?");
				stmt.setString(1, mts);
				rs = stmt.executeQuery();

				boolean isExists = false;

				if (rs.next()) {
					isExists = true;
				}

				rs.close(); rs = null;
				stmt.close(); stmt = null;
				stmt = null;

				boolean found = false;

				// The clash test runs only for rename. It looks for the requested name on any
				// other tenant.
				if (isExists && cmd.equals("rename")) {
					stmt = dbcon.prepareStatement("SELECT mtu, mtname FROM igcmts WHERE mtname=? AND mtu <> ?");
					stmt.setString(1, prop.getProperty("name"));
					stmt.setString(2, group_mts);
					rs = stmt.executeQuery();

					if (rs.next()) {
						found = true;
					}

					// release resources

					rs.close(); rs = null;
					stmt.close(); stmt = null;
					stmt = null;
				}

				if (isExists) {
					if (cmd.equals("activate")) {

						// update igcmts

						stmt = dbcon.prepareStatement("UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?");
						stmt.setString(1, "1");
						stmt.setLong(2, NumberParser.currentTimeMillis());
						stmt.setString(3, mts);
					}
					else if (cmd.equals("delete")){
						// update igcmts

						stmt = dbcon.prepareStatement("UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?");
						stmt.setString(1, "0");
						stmt.setLong(2, NumberParser.currentTimeMillis());
						stmt.setString(3, mts);
					}
					else if (cmd.equals("erase")){
						// update igcmts

						stmt = dbcon.prepareStatement("UPDATE igcmts SET pstatus=?, mdate=? WHERE mtu=?");
						stmt.setString(1, "2");
						stmt.setLong(2, NumberParser.currentTimeMillis());
						stmt.setString(3, mts);
					}
					else if (cmd.equals("rename")) {
						// An empty name or a clash leaves stmt null, so the rename is skipped
						// without an error.
						if (prop.getProperty("name") == null || "".equals(prop.getProperty("name")) || found) {
							stmt = null;
						}
						else {
							// update igcmts

							stmt = dbcon.prepareStatement("UPDATE igcmts SET mtname=?, mdate=?, a1=?, a2=? WHERE mtu=?");
							stmt.setString(1, prop.getProperty("name"));
							stmt.setLong(2, NumberParser.currentTimeMillis());
							stmt.setString(3, a1);
							stmt.setString(4, a2);
							stmt.setString(5, mts);
						}
					}

					// Any statement prepared above is executed once here and closed, so each
					// element needs at most one update.
					if (stmt != null) {
						stmt.executeUpdate();
						stmt.close();
						stmt = null;
					}
				}
			}
		}

		// release resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Inserts a group under parent pid, or a root group when pid is null. The steps add its
	 * igcdepts row (active 1, dtype "C"), a "G" duty with the same id, a saved item of type 0
	 * marked "GROUP", and an igcobjectauth row granting write and manage rights on itself. Returns
	 * the new gid in an item, or a 900 error for a duplicate name under the same parent.
	 */
	private String addGroup(Connection dbcon, String name, String pid, String groupId, String desc, UserContext context) throws Exception {
		log.info("userservice: adding group");
		String result = "<smsg></smsg>";
		String uid = NumberParser.newId();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;

		// check if already exists

		if (pid != null) {
			// Names must be unique only among children of the same parent in this mts. Root groups
			// are not checked.
			stmt = dbcon.prepareStatement("SELECT gid FROM igcdepts WHERE dname=? AND pid=? AND mts=?");
			stmt.setString(1, name);
			stmt.setString(2, pid);
			stmt.setString(3, this.context.getMts());
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = this.formatError(900, "The group name already exists", null);
				found = true;
			}

			// release resources

			rs.close(); rs = null;
			stmt.close(); stmt = null;
			stmt = null;
		}

		// found...

		if (!found) {
			// get parent node

			String parentNode = "";
			String nodeId = "";

			if (pid != null) {
				stmt = dbcon.prepareStatement("SELECT node FROM igcdepts WHERE gid=? AND mts=?");
				stmt.setString(1, pid);
				stmt.setString(2, this.context.getMts());
				rs = stmt.executeQuery();

				parentNode = "";
				if (rs.next()) {
					// An unknown parent leaves parentNode empty, so the node becomes "@<id>".
					parentNode = rs.getString(1);
				}
				rs.close(); rs = null;
				stmt.close(); stmt = null;
				stmt = null;

				// The node path extends the parent's. With parent node "NODE@p1" and new id "g7"
				// it is "NODE@p1@g7", which the subtree LIKE queries elsewhere depend on.
				nodeId = parentNode + "@" + uid;
			}
			else {
				// set root group node

				nodeId = "NODE" + "@" + uid;
			}

			// insert into groups

			stmt = dbcon.prepareStatement("INSERT INTO igcdepts (gid, dname, active, mdate, pid, node, description, dtype, mts, dept_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setString(1, uid);
			stmt.setString(2, name);
			stmt.setInt(3, 1);
			stmt.setLong(4, NumberParser.currentTimeMillis());
			stmt.setString(5, pid);
			stmt.setString(6, nodeId);
			stmt.setString(7, desc);
			stmt.setString(8, "C");
			stmt.setString(9, this.context.getMts());
			stmt.setString(10, groupId);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			stmt = null;

			// save in duty

			stmt = dbcon.prepareStatement("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, description, node, mts) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setString(1, uid);
			stmt.setString(2, name);
			stmt.setInt(3, 1);
			stmt.setString(4, "G");
			stmt.setLong(5, NumberParser.currentTimeMillis());
			stmt.setString(6, desc);
			stmt.setString(7, nodeId);
			stmt.setString(8, this.context.getMts());
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			stmt = null;

			// save

			this.saveItem(dbcon, context, uid, uid, 0, name, desc, "<smsg></smsg>", "GROUP", 0, false, context.userId, context.userId);

			// insert value into igcobjectauth

			stmt = dbcon.prepareStatement("INSERT INTO igcobjectauth (sid, iuid, writable, c_manage, mts) VALUES (?, ?, ?, ?, ?)");
			stmt.setString(1, uid);
			stmt.setString(2, uid);
			stmt.setString(3, "T");
			stmt.setString(4, "T");
			stmt.setString(5, this.context.getMts());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			// return result

			result = "<smsg><item uid='" + uid + "'></item></smsg>";
		}

		// release resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Changes the caller's password. The caller's login id must exist in igcusers, and the sent
	 * old password must hash to the stored value. Both values are decrypted with the session key
	 * when one is present, and the new hash is then written. Returns null on success or a 900
	 * error.
	 */
	private String updatePassword(Connection dbcon, UserContext userContext, Properties prop, PrivateKey privateKey) throws Exception {
		log.info("userservice: update password");
		Properties curProp = new Properties();
		String result = null;

		// curProp is filled by userExists but not read afterwards. Only the existence result
		// matters.
		if (userExists(dbcon, userContext.loginId, curProp, false)) {
			// update password

			PreparedStatement stmt = null;
			ResultSet rs = null;

			stmt = dbcon.prepareStatement("SELECT upasswd FROM igcusers WHERE iuid=? AND mts=?");

			String oldPassword = prop.getProperty("oldpassword");

			if (privateKey != null)
				oldPassword = NumberParser.decrypt(privateKey, oldPassword);

			// The old password is hashed the same way as stored passwords, so the hashes can be
			// compared directly.
			String oldPasswordHash = NumberParser.hashHex(NumberParser.toBytes(oldPassword));

			stmt.setString(1, userContext.userId);
			stmt.setString(2, this.context.getMts());
			rs = stmt.executeQuery();

			if (rs.next()) {
				String uPassword = rs.getString("upasswd");
				// Only the stored value is upper-cased, so a match needs hashHex to produce
				// upper-case hex.
				if (!uPassword.toUpperCase().equals(oldPasswordHash))
					result = this.formatError(900, "Old password is not same with your password", null);

			}
			else
				result = this.formatError(900, "User not found", null);

			// release resources

			stmt.close();
			stmt = null;

			// The update runs only when the row was found and the old password matched, because
			// any error has set result.
			if (result == null) {
				// new password

				stmt = dbcon.prepareStatement("UPDATE igcusers SET upasswd=? WHERE iuid=? AND mts=?");
				String newPassword = prop.getProperty("password");

				if (privateKey != null)
					newPassword = NumberParser.decrypt(privateKey, newPassword);

				stmt.setString(1, NumberParser.hashHex(NumberParser.toBytes(newPassword)));
				stmt.setString(2, userContext.userId);
				stmt.setString(3, this.context.getMts());
				stmt.executeUpdate();

				// release resources

				stmt.close();
				stmt = null;
			}

			// release resources

			if (rs != null)
				rs.close();

			rs = null;

			if (stmt != null)
				stmt.close();

			stmt = null;

		}
		else
			result = this.formatError(900, "User not found in service module!", null);

		return result;
	}

	/**
	 * Sends user sid a new generated password using the reset_password title and message from the
	 * mail template of the user's group. The hash is stored only when both parts exist. A user
	 * without an email gets a 900 error, and a template lacking either part leaves the password
	 * unchanged with the empty reply.
	 */
	private String resetPassword(Connection dbcon, UserContext context, Properties prop) throws Exception {
		log.info("userservice: reset password");
		int errorCode = -1;
		String result = "<smsg></smsg>";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String uid = prop.getProperty("sid");

		stmt = dbcon.prepareStatement("SELECT uname, email, gid FROM igcusers WHERE iuid=? AND mts=?");

		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		if (rs.next()) {

			// check if email available

			String email = rs.getString(2);

			// A null or empty email is refused before any template is loaded.
			if (email == null || email.length() == 0 || "".equals(email)) {
				result = this.formatError(900, "User email is not valid!", null);
			}
			else {
				// available

				// load email

				String content = this.loadMailTemplate(dbcon, context, rs.getString("gid"));

				// create xmldocument

				XmlDocument xml = null;
				// A template that does not parse is logged, and no mail is sent and no password
				// changed.
				try {
					xml = new XmlDocument(content);
				}catch (Exception e){
					log.error("error on user service, reading email content",e);
				}

				// get new password

				long[] idParts = MetaObject.parseHexId(NumberParser.newId());
				// The new password is built from the two parts of a freshly generated id.
				String pass = MetaObject.toHexId(idParts[0], idParts[1]);

				// create email

				String title = null, message = null, emailContentType = null;
				Map replCodes = new HashMap();
				// PASSWORD is the replacement code that EmailSender fills into the template with
				// the generated value.
				replCodes.put("PASSWORD", pass);

				if (xml != null && !xml.hasError) {
					// find title

					Node titleNode = xml.selectNode("/email/reset_password/title");
					Node messageNode = xml.selectNode("/email/reset_password/message");

					if (titleNode != null && !XmlDocument.getNodeText(titleNode).equals(""))
						title = XmlDocument.getNodeText(titleNode);

					// get message

					if (messageNode != null) {
						emailContentType = XmlDocument.getAttribute(messageNode, "type");
						message = XmlDocument.getNodeText(messageNode);
					}
				}

				// The new hash is written just before sending. If sending throws, the password is
				// already changed and the exception reaches handleRequest.
				if (title != null && message != null) {
					// store the new password as insertUserInformation does, then send email

					PreparedStatement pstmt = dbcon.prepareStatement("UPDATE igcusers SET upasswd=? WHERE iuid=? AND mts=?");
					pstmt.setString(1, NumberParser.hashHex(NumberParser.toBytes(pass)));
					pstmt.setString(2, uid);
					pstmt.setString(3, this.context.getMts());
					pstmt.executeUpdate();
					pstmt.close();

					EmailSender.send(this.server, context, "admin", email, title, message, emailContentType, replCodes);
				}
			}
		}
		else {
			result = this.formatError(900, "Not valid user!", null);
		}

		// release resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		if (errorCode > -1)
			result = this.formatError(errorCode, null, null);

		return result;

	}

	/**
	 * Returns the group's privilege text and its lacc and cacc numbers as a Privilege element,
	 * wrapped in smsg when wrapResult is true. Returns null for an unknown gid.
	 */
	private String getPrivilegeContent(Connection dbcon, String uid, boolean wrapResult) throws Exception {
		log.info("userservice: get privilege content");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmta = null;
		ResultSet rsa = null;

		String sql = "SELECT privilege, lacc, cacc FROM igcdepts WHERE gid=? AND mts=?";
		stmt = dbcon.prepareStatement(sql);
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		if (rs.next()) {
			// get privilege

			String value = rs.getString("privilege") == null ? "" : rs.getString("privilege");

			if (wrapResult)
				result = "<smsg>";

			// getInt returns 0 for SQL NULL, so unset limits appear as "0". The privilege text is
			// inserted into the attribute as stored.
			result += "<Privilege privilege='" + value + "' gid='" + uid + "' lacc='" + Integer.toString(rs.getInt("lacc")) + "' cacc='" + Integer.toString(rs.getInt("cacc")) + "'/>";

			if (wrapResult)
				result += "</smsg>";
		}

		// release resources

		if (rsa != null)
			rsa.close();

		rsa = null;

		if (stmta != null)
			stmta.close();

		stmta = null;

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Handles a /smsg/user payload. The login id is the last address segment, "jdoe" for
	 * "/user/jdoe". updatemode "delete" removes the user row and returns null. Otherwise a payload
	 * without sid creates a user, subject to login-id uniqueness and license limits, and a payload
	 * with sid rewrites an existing user.
	 */
	private String updateUserList (Connection dbcon, Properties prop, Node userXml, boolean isNewUser, PrivateKey privateKey, UserContext context) throws Exception {
		log.info("userservice: update user list");

		String command = prop.getProperty("address");
		String uuid = command.substring(command.lastIndexOf('/')+1);
		String error = null;

		// The login id "admin" cannot be deleted and gets error 301.
		if ("delete".equals(prop.getProperty("updatemode"))) {
			// delete record

			if (uuid.equals("admin"))
				return this.formatError(301, null, null);

			Properties curProps = XmlDocument.toProperties(userXml);

			// deleteUserInformation always returns null, so a delete replies with the empty smsg.
			if (this.deleteUserInformation(dbcon, curProps, false) == null)
				return null;
		}
		else {
			// update user information
			boolean found = false;

			Properties curProps = XmlDocument.toProperties(userXml);
			// No sid means a new user. A login id already present gives error 305.
			if (curProps.getProperty("sid") == null || "".equals(curProps.getProperty("sid"))) {
				// not found by uid

				// check if already exists by userid

				if (this.userExists(dbcon, uuid, curProps, false))
					return this.formatError(305, null, null);
			}
			else {
				// When a new password is sent the stored hash is not needed. Without one the
				// stored hash is copied into curProps as "oldpassword" for the reinsert. If the
				// login id is not found, null is returned and nothing is written.
				if (curProps.getProperty("password") != null && !"".equals(curProps.getProperty("password"))) {
					// by user id

					if (!this.userExists(dbcon, uuid, curProps, false))
						return null;
				}
				else {
					// by password

					if (!this.userExists(dbcon, uuid, curProps, true))
						return null;
				}

				// found

				found = true;
			}

			// An existing user is deleted and reinserted under the same sid by
			// updateUserInformation.
			if (found == true)
				error = this.updateUserInformation(dbcon, curProps, userXml, isNewUser, privateKey, context);
			else {
				// check license

				boolean allowAdd = true;
				// The license must define CLIENT-USER-LIMIT as an integer. A missing or
				// non-numeric value throws, and handleRequest reports it.
				int limit = Integer.parseInt(server.licenseProps.getProperty("CLIENT-USER-LIMIT"));
				String edition = (String)this.server.licenseProps.getProperty("EDITION_INFO");

				// A positive limit caps the count, and editions L1 and L2 are capped at 5. With
				// limit 10 and 10 users, creation is refused with the limit message. With limit 0,
				// edition L1 and 5 users, it is refused with the 5-user message.
				if (edition.equals("L1") || edition.equals("L2") || limit > 0) {
					int count = this.countRegUsers(dbcon);
					if (limit > 0 && count >= limit) {
						allowAdd = false;
						error = ErrorResponse.create(800, this.server, "Only allowed to create " + limit + " user", this.locale, null);
					}
					else if ((edition.equals("L1") || edition.equals("L2")) && count >= 5) {
						allowAdd = false;
						error = ErrorResponse.create(800, this.server, "Only allowed to create 5 user", this.locale, null);
					}

				}

				if (allowAdd)
					error = this.insertUserInformation(dbcon, curProps, userXml, isNewUser, privateKey, context);
			}
		}

		return error;

	}

	/**
	 * Rewrites a user by deleting its igcusers and igcuserduty rows and inserting them again. The
	 * user's own duty row is kept. Returns null on success, because insertUserInformation then
	 * returns the uid item, which is not an error.
	 */
	private String updateUserInformation (Connection dbcon, Properties curProps, Node userXml, boolean isNewUser, PrivateKey privateKey, UserContext context) throws Exception {
		log.info("userservice: update user information");
		String error = null;

		error = this.deleteUserInformation(dbcon, curProps, true);
		if (error != null)
			return error;

		if (this.insertUserInformation(dbcon, curProps, userXml, isNewUser, privateKey, context) == null)
			error = this.formatError(900, null, null);

		return error;

	}

	/**
	 * Deletes the user row and its duty assignments. When forUpdate is false it also deletes the
	 * duty whose sid is the user id, which insertUserInformation created for new users. Always
	 * returns null.
	 */
	private String deleteUserInformation (Connection dbcon, Properties prop, boolean forUpdate) throws Exception {
		log.info("userservice: delete user information");
		String error = null;
		PreparedStatement stmt = null;

		String uid = prop.getProperty("sid");

		stmt = dbcon.prepareStatement("DELETE FROM igcusers WHERE iuid=? AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		stmt.executeUpdate();
		stmt.close();
		stmt = null;

		// delete from igcuserduty

		stmt = dbcon.prepareStatement("DELETE FROM igcuserduty WHERE iuid=? AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		stmt.executeUpdate();
		stmt.close();
		stmt = null;

		if (!forUpdate) {
			stmt = dbcon.prepareStatement("DELETE FROM igcduty WHERE sid=? AND mts=?");
			stmt.setString(1, uid);
			stmt.setString(2, this.context.getMts());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
		}

		if (stmt != null)
			stmt.close();

		stmt = null;

		return error;

	}

	/**
	 * Inserts the igcusers row and, for new users, the user's own duty, duty assignments, private
	 * item and access row. For rewrites it restores duty assignments from the payload. It also
	 * stores extra form fields, sends the register or update mail from the group's template, and
	 * returns "<smsg><item uid='<id>'/></smsg>" or a 900 error when the group's user cap is
	 * reached.
	 */
	private String insertUserInformation (Connection dbcon, Properties prop, Node userXml, boolean isNewUser, PrivateKey privateKey, UserContext context) throws Exception {
		log.info("userservice: insert user information");
		String error = null;
		PreparedStatement stmt = null, istmt = null;
		ResultSet rs = null;

		String pass = null;
		String pwd = null;
		// A sent password is decrypted when a session key exists and then hashed. Otherwise
		// "oldpassword", already a stored hash put there by userExists, is written unchanged.
		if (prop.getProperty("password") != null && !"".equals(prop.getProperty("password"))) {
			pass = prop.getProperty("password");
			if (privateKey != null)
				pass = NumberParser.decrypt(privateKey, pass);

			pwd = NumberParser.hashHex(NumberParser.toBytes(pass));
		}
		else {
			// use old password

			pwd = prop.getProperty("oldpassword");

		}

		int cacc = 0;
		String uid = "";
		String node = "";
		boolean sysUser = false;
		boolean noError = true;

		if (prop.getProperty("sid") == null || "".equals(prop.getProperty("sid"))) {
			// create new
			uid = NumberParser.newId();
			// sysUser marks a new user. It alone triggers the cap check, the creation of the self
			// duty and private item, and the register mail.
			sysUser = true;
		}
		else
			uid = prop.getProperty("sid");

		String gid = prop.getProperty("gid");

		// check if group not exceeded user limit number

		stmt = dbcon.prepareStatement("SELECT node, cacc FROM igcdepts WHERE gid=? AND mts=?");
		stmt.setString(1, gid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		if (rs.next()) {
			node = rs.getString("node");
			// JDBC column labels are matched case-insensitively, so "CACC" reads the cacc column
			// selected above.
			cacc = rs.getInt("CACC");
		}

		// release resources

		rs.close(); rs = null;
		stmt.close(); stmt = null;
		stmt = null;

		// check value

		if (cacc > 0 && sysUser) {
			stmt = dbcon.prepareStatement("SELECT COUNT(userid) FROM igcusers WHERE gid=? AND mts=?");
			stmt.setString(1, gid);
			stmt.setString(2, this.context.getMts());
			rs = stmt.executeQuery();

			if (rs.next()) {
				int iCount = rs.getInt(1);

				if (iCount >= cacc) {
					noError = false;
					error = this.formatError(900, "The maximum available user on group", null);
				}
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
		}

		if (noError) {
			// find workspace id

			String wid = null;

			// Without a wid the user's own id is the workspace, the same id used for the private
			// item saved below.
			if (prop.getProperty("wid") == null || "".equals(prop.getProperty("wid"))) {
				// by default

				wid = uid;
			}
			else {
				wid = prop.getProperty("wid");
			}

			// Default "1" for new users. Rewrites carry the stored value from userExists.
			if (!prop.containsKey("active")) {
				prop.put("active", "1");
			}

			// update igcusers

			String sql = "INSERT INTO igcusers (iuid, active, userid, pid, uname, upasswd, mdate, email, gid, node, mts, a1)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ";
			istmt = dbcon.prepareStatement(sql);
			// parseInt throws for a non-numeric active value. -1 is turned into 1, as the comment
			// below says.
			int ival = Integer.parseInt(prop.getProperty("active"));

			// remove the pending flag

			ival = ival == -1 ? 1 : ival;

			istmt.setString(1, uid);
			istmt.setInt(2, ival);
			istmt.setString(3, prop.getProperty("id"));
			istmt.setString(4, wid);
			istmt.setString(5, prop.getProperty("name"));
			istmt.setString(6, pwd);
			istmt.setLong(7, NumberParser.currentTimeMillis());
			istmt.setString(8, prop.getProperty("email"));
			String nGID = prop.getProperty("gid");
			istmt.setString(9, nGID);
			// The user's node is the group node plus the user id. For group "NODE@g1" and user
			// "u9" it is "NODE@g1@u9", so subtree queries on the group also match its users.
			node += "@" + uid;
			istmt.setString(10, node);
			istmt.setString(11, this.context.getMts());
			istmt.setString(12, prop.getProperty("a1"));

			// insert

			istmt.executeUpdate();
			istmt.close();
			istmt = null;

			// Only for self-registration with a current user: the new id and login id are put on
			// currentUser, session tokens are keyed by its mts, and the user is logged in and
			// saved.
			if (isNewUser && this.currentUser != null) {
				// update current user object

				this.currentUser.userId = uid;
				this.currentUser.loginId = this.userName;
				this.currentUser.loginTime = new Date();

				if (this.currentUser.httpSession != null) {
					this.currentUser.httpSession.setAttribute("__token_" + this.currentUser.getMts(), this.userName);
					this.currentUser.httpSession.setAttribute("__token_uid_" + this.currentUser.getMts(), this.currentUser.userId);
				}

				this.currentUser.login(this.currentUser.loginId, this.currentUser.authKey);
				this.currentUser.save(false);
			}

			// load form properties

            List fields = this.readRegistrationForm();
            if (fields != null && fields.size() > 0) {
                try {
                    String val = "UPDATE igcusers SET";
                    for (int i=0; i < fields.size(); i++) {
                        FormField field = (FormField)fields.get(i);
                        String vv = prop.getProperty(field.fieldName);

                        if (vv == null)
                            vv = "";

                        if (i == 0) {
                            val += " " + field.fieldName + "='" + NumberParser.escape(dbType, vv) + "'";
                        }
                        else {
                            val += ", " + field.fieldName + "='" + NumberParser.escape(dbType, vv) + "'";
                        }
                    }
                    val += " WHERE iuid=? AND mts=?";

                    istmt = dbcon.prepareStatement(val);
                    istmt.setString(1, uid);
                    istmt.setString(2, this.context.getMts());
                    istmt.executeUpdate();
                }
                catch (Exception e) {
                    log.error("error on user service, update user information",e);
                }
                finally {
                    if (istmt != null) {
                        istmt.close();
                        istmt = null;
                    }
                }
            }

			// read email and load admin names email of for the selected user
			// group and send email

			String content = this.loadMailTemplate(dbcon, context, nGID);
			// The admin address fills the ADMIN_EMAIL code in the mail. It is null when no
			// LocalAdmin or AdminGroup user is found on the group's path.
			String localAdminEmail = this.getLocalAdminEmail(dbcon, nGID);
			String username = prop.getProperty("name"), userid = prop.getProperty("id");

			// create xmldocument

			XmlDocument xml = null;
			try {
				if (content != null)
					xml = new XmlDocument(content);
			}catch (Exception e){
				log.error("error on user service, reading email content",e);
			}

			// email content

			String title = null, message = null, emailContentType = null;
			String email = prop.getProperty("email");
			Map replCodes = new HashMap();

			if (sysUser) {
				// The user's own duty has the user id as sid, the login id as name and type "U",
				// which deleteUserInformation removes when the user is deleted.
				istmt = dbcon.prepareStatement("INSERT INTO igcduty (sid, dname, pstatus, dutytype, node, mts) VALUES (?, ?, ?, ?, ?, ?)");

				istmt.setString(1, uid);
				istmt.setString(2, prop.getProperty("id"));
				istmt.setInt(3, 1);
				istmt.setString(4, "U");
				istmt.setString(5, node);
				istmt.setString(6, this.context.getMts());
				istmt.executeUpdate();
				istmt.close();
				istmt = null;

				// find EveryOne duty

				stmt = dbcon.prepareStatement("SELECT sid FROM igcduty WHERE dname='EveryOne' AND dutytype='A'");
				rs = stmt.executeQuery();
				String everyOneUID = null;

				if (rs.next()) {
					everyOneUID = rs.getString("sid");
				}
				rs.close(); rs = null;
				stmt.close(); stmt = null;

				// allow user to perform self task

				istmt = dbcon.prepareStatement("INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?, ?, ?)");
				istmt.setString(1, uid);
				istmt.setString(2, uid);
				istmt.setString(3, this.context.getMts());
				istmt.executeUpdate();

				// add access rights to own group

				istmt.setString(1, uid);
				// Each new user gets assignments to its own duty, its group's duty (the group id),
				// EveryOne when found, and every sid listed in the payload's auth children.
				istmt.setString(2, nGID);
				istmt.executeUpdate();

				// add access rights to everyone

				if (everyOneUID != null) {
					istmt.setString(1, uid);
					istmt.setString(2, everyOneUID);
					istmt.executeUpdate();
				}

				// process duty lists

				if (userXml != null) {
					List childLst = XmlDocument.getChildElements(userXml);
					Node dxml = null;

					for (int i = 0; i < childLst.size(); i++) {
						dxml = (Node)childLst.get(i);

						// check if invalid duty

						if (!XmlDocument.getNodeName(dxml).equals("auth"))
							continue;

						String sid = XmlDocument.getAttribute(dxml, "sid");

						// Children not named "auth" and auth elements without a sid are skipped.
						if (sid == null || sid.equals(""))
							continue;

						istmt.setString(2, sid);
						istmt.executeUpdate();
					}
				}

				// release resources

				istmt.close();
				istmt = null;
				stmt = null;

				// save in information repository

				this.saveItem(dbcon, context, uid, uid, 0, "[" + prop.getProperty("name") + "]", "", "<smsg></smsg>", "PRIVATE", 0, false, uid, context.userId);

				// insert values in igcobjectauth

				stmt = dbcon.prepareStatement("INSERT INTO igcobjectauth(sid, iuid, writable, c_manage, mts) VALUES (?, ?, ?, ?, ?)");
				stmt.setString(1, uid);
				stmt.setString(2, uid);
				stmt.setString(3, "T");
				stmt.setString(4, "T");
				stmt.setString(5, this.context.getMts());
				stmt.executeUpdate();
				stmt.close();
				stmt = null;

				// get title and email content

				if (xml != null && !xml.hasError) {
					// find title

					Node titleNode = xml.selectNode("/email/user_register/title");
					Node messageNode = xml.selectNode("/email/user_register/message");

					// The new-user mail uses the user_register title and message. PASSWORD carries
					// the clear password, or null when none was sent.
					title = XmlDocument.getNodeText(titleNode);

					// get message

					message = XmlDocument.getNodeText(messageNode);
					emailContentType = XmlDocument.getAttribute(messageNode, "type");

					// replace all codes

					replCodes.put("USERID", userid);
					replCodes.put("USERNAME", username);
					replCodes.put("PASSWORD", pass);

					if (localAdminEmail != null)
						replCodes.put("ADMIN_EMAIL", localAdminEmail);
				}
			}
			else {
				stmt = dbcon.prepareStatement("SELECT sid FROM igcduty WHERE dname='EveryOne' AND dutytype='A'");
				rs = stmt.executeQuery();
				String everyOneUID = null;

				if (rs.next()) {
					everyOneUID = rs.getString("sid");
				}
				rs.close(); rs = null;
				stmt.close(); stmt = null;

				// add rest of other rights

				if (userXml.hasChildNodes()) {

					List nodeList = XmlDocument.getChildElements(userXml);
					istmt = dbcon.prepareStatement("INSERT INTO igcuserduty (iuid, sid, mts) VALUES (?, ?, ?)");
					istmt.setString(1, uid);
					String rsid = null;
					boolean haveUser = false;
					boolean haveEvery = false;

					// Unlike the new-user path, every child element's sid is inserted whatever the
					// element's name.
					for (int i = 0; i < nodeList.size(); i++) {
						rsid = XmlDocument.toProperties((Node)nodeList.get(i)).getProperty("sid");
						istmt.setString(2, rsid);
						istmt.setString(3, this.context.getMts());
						istmt.executeUpdate();

						if (rsid.equals(uid)) {
							haveUser = true;
						}
						else if (rsid.equals(everyOneUID)) {
							haveEvery = true;
						}
					}

					// Self and EveryOne assignments are added when the payload did not list them.
					if (!haveUser) {
						istmt.setString(2, uid);
						istmt.executeUpdate();
					}

					if (!haveEvery) {
						istmt.setString(2, everyOneUID);
						istmt.executeUpdate();
					}

					// release resources

					istmt.close();
					istmt = null;
					stmt = null;
				}

				// get title and email content

				try {
					if (xml != null && !xml.hasError) {
						// find title

						Node titleNode = xml.selectNode("/email/user_update/title");
						Node messageNode = xml.selectNode("/email/user_update/message");

						title = XmlDocument.getNodeText(titleNode);

						// get message

						message = XmlDocument.getNodeText(messageNode);
						emailContentType = XmlDocument.getAttribute(messageNode, "type");

						// replace all codes

						replCodes.put("USERID", userid);
						replCodes.put("USERNAME", username);
						replCodes.put("PASSWORD", pass);

						if (localAdminEmail != null) {
							replCodes.put("ADMIN_EMAIL", localAdminEmail);
							message = message.replaceAll("\\{ADMIN_EMAIL\\}", localAdminEmail);
						}

						if (localAdminEmail != null)
							replCodes.put("ADMIN_EMAIL", localAdminEmail);

						// The marker is "{:PASSWORDCHANGE}". With a new password it is removed and
						// the full text kept. Without one the message is cut at the marker, so
						// "Hi{:PASSWORDCHANGE}New: {PASSWORD}" becomes "Hi".
						if (pass != null) {
							message = message.replaceAll("\\{:PASSWORDCHANGE\\}", "");
						}
						else {
							// cut the message at the password change marker
							if (message.indexOf("{:PASSWORDCHANGE}") > -1)
								message = message.substring(0, message.indexOf("{:PASSWORDCHANGE}"));
						}
					}
				}
				catch (Exception e) {
					log.error("error on user service, send email",e);
				}
			}

			try {
				// Mail goes out only when both title and message were found. Send failures are
				// logged, and the inserted user is kept.
				if (title != null && message != null) {
					EmailSender.send(this.server, context, "admin", email, title, message, emailContentType, replCodes);
				}
			}
			catch (Exception e) {
				log.error("error on user service, insert user information sql",e);
			}

			// A cap error set earlier keeps its value. Otherwise the reply carries the user id.
			if (error == null)
				error = "<smsg><item uid='" + uid + "'/></smsg>";

		}

		// cleanup

		if (rs != null) {
			rs.close();
		}

		rs = null;

		if (stmt != null) {
			stmt.close();
		}

		stmt = null;

		return error;
	}

	/**
	 * Looks a user up by login id (the userid column) in this mts. When found, it copies active
	 * and the group id ("ogid") into prop, and the stored hash as "oldpassword" when getPassword
	 * is set and a hash exists.
	 */
	private boolean userExists(Connection dbcon, String uid, Properties prop, boolean getPassword) throws Exception {
		log.info("userservice: check user exists");
		boolean found = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		stmt = dbcon.prepareStatement("SELECT iuid, gid, userid, uname, email, active, upasswd FROM igcusers WHERE userid=?  AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs	= stmt.executeQuery();

		if (rs.next()) {
			found = true;

			if (prop != null) {
				if (getPassword && rs.getString("upasswd") != null)
					prop.setProperty("oldpassword", rs.getString("upasswd"));

				// Properties rejects null values, so a NULL active or gid column throws here.
				prop.setProperty("active", rs.getString("active"));
				prop.setProperty("ogid", rs.getString("gid"));
			}
		}
		rs.close(); rs = null;
		stmt.close(); stmt = null;
		stmt = null;

		return found;
	}


	/**
	 * Appends group uid and its subtree as nested item elements. The top call (sub_group false)
	 * writes and closes the group's own item. Recursive calls write only the children, since the
	 * caller already opened the child's item. For root R with child A and grandchild B the output
	 * is <item uid=R><item gid=A><item gid=B></item></item></item>.
	 */
	private void appendGroupList (String uid, Connection dbcon, StringBuilder buff, boolean sub_group) throws Exception {
		log.info("userservice: append group list");
		PreparedStatement stmt = null;
		ResultSet rs = null;

		stmt = dbcon.prepareStatement("SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts WHERE gid=? AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		// An unknown gid appends nothing at any depth. Each level runs one query per group, so
		// deep trees cost one query pair per group.
		if (rs.next()) {
			if (!sub_group) {
				String desc = rs.getString("description") == null ? "" : rs.getString("description");
				String deptId = rs.getString("dept_id") == null ? "" : rs.getString("dept_id");

				buff.append("<item");
				buff.append(" uid='" + uid + "'");
				buff.append(" name='" + rs.getString("dname") + "'");
				buff.append(" type='groups'");
				buff.append(" gid='" + uid + "'");
				buff.append(" updatedate='" + rs.getLong("mdate") + "'");
				buff.append(" description='" + desc + "'");
				buff.append(" groupid='" + deptId + "'");
				buff.append(" active='" + rs.getInt("active") + "'");
				buff.append(">");
			}

			// release resources

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			stmt = null;

			// get sub groups

			String sql = "SELECT gid, dname, active, mdate, description, dept_id FROM igcdepts";
			sql += " WHERE pid=? AND mts=?";
			// Children appear in mdate order, oldest first.
			stmt = dbcon.prepareStatement(sql + " ORDER BY mdate");
			stmt.setString(1, uid);
			stmt.setString(2, this.context.getMts());
			rs = stmt.executeQuery();

			while (rs.next()) {
				String uuid = rs.getString("gid");
				String desc = rs.getString("description") == null ? "" : rs.getString("description");
				String deptId = rs.getString("dept_id");
				if (deptId == null)
					deptId = "";

				buff.append("<item");
				buff.append(" gid='" + uuid + "'");
				buff.append(" name='" + rs.getString("dname") + "'");
				buff.append(" updatedate='" + rs.getLong("mdate") + "'");
				buff.append(" active='" + rs.getInt("active") + "'");
				buff.append(" description='" + desc + "'");
				buff.append(" groupid='" + deptId + "'");
				buff.append(">");

				// get sub groups

				this.appendGroupList(uuid, dbcon, buff, true);

				// close group item

				buff.append("</item>");
			}

			// release resources

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			stmt = null;

			if (!sub_group)
				buff.append("</item>");
		}
	}

	/**
	 * Lists tenants from igcmts in mdate order, with no mts restriction. An optional keyword is
	 * matched case-insensitively against the name.
	 */
	private String getTenants (Connection dbcon, String keyword) throws Exception {
		log.info("userservice: get tenants");
		StringBuilder buff = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		buff = new StringBuilder();
		buff.append("<smsg><item name='tenant'>");

		String sql = "SELECT mtu, mtname, mdate, pstatus, a1, a2 FROM igcmts ";
		if (keyword != null && keyword.length() > 0) {
			sql += " WHERE LOWER(mtname) LIKE ?";
		}
		stmt = dbcon.prepareStatement(sql + " ORDER BY mdate");

		if (keyword != null && keyword.length() > 0) {
			keyword = keyword.toLowerCase();
			// A keyword without "%" is wrapped in wildcards, so "Acme" becomes "%acme%". "ac%" is
			// used as given and matches names starting with "ac".
			if (keyword.indexOf("%") < 0) {
				keyword = "%" + keyword + "%";
			}

			stmt.setString(1, keyword);
		}

		rs = stmt.executeQuery();
		String a1 = "", a2 = "";

		while(rs.next()) {

			// Null a1 and a2 columns appear as empty attributes.
			a1 = rs.getString("a1");
			if (a1 == null)
				a1 = "";

			a2 = rs.getString("a2");
			if (a2 == null)
				a2 = "";

			buff.append("<tenant uid='" + rs.getString("mtu") + "'");
			buff.append(" name='" + rs.getString("mtname") + "'");
			buff.append(" pstatus='" + rs.getString("pstatus") + "'");
			buff.append(" a1='" + a1 + "'");
			buff.append(" a2='" + a2 + "'");
			buff.append("/>");
		}

		// release resources

		rs.close();
		rs = null;
		stmt.close();
		stmt = null;
		stmt = null;
		buff.append("</item></smsg>");
		String buffStr = buff.toString();
		buff = null;

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return buffStr;
	}

	/**
	 * Returns the group tree under uid or, when uid is empty, under the first group in this mts
	 * with no parent. With no root group at all the reply is "<smsg></smsg>".
	 */
	private String getGroupList (Connection dbcon, String uid) throws Exception {
		log.info("userservice: get group list");
		StringBuilder buff = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		buff = new StringBuilder();
		buff.append("<smsg>");

		// check if parent id exists

		if (uid != null && !"".equals(uid)) {
			// create group list based on root

			this.appendGroupList(uid, dbcon, buff, false);
			uid = null;
		}
		else {
			// get root nodes record

			stmt = dbcon.prepareStatement("SELECT gid FROM igcdepts WHERE pid IS NULL AND mts=?");
			stmt.setString(1, this.context.getMts());
			rs = stmt.executeQuery();

			uid = "";
			if (rs.next()) {
				uid = rs.getString("gid");
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			stmt = null;

			this.appendGroupList(uid, dbcon, buff, false);
		}

		buff.append("</smsg>");
		String buffStr = buff.toString();
		buff = null;

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return buffStr;
	}

	/**
	 * Returns the desktop XML for loginId from appRoot/desktop/<loginId>.xml, falling back to
	 * default.xml there. Lines are joined without newlines and blank lines are dropped. Returns ""
	 * when neither file exists.
	 */
	private String getDesktopInformation(String loginId) throws Exception {
		log.info("userservice: get desktop information");
		String xmlStr = "";
		FileInputStream fis = null;
		InputStreamReader in = null;
		BufferedReader read = null;

		String path = this.server.appRoot + "/desktop/" + loginId + ".xml";
		File file = new File(path);
		if (!file.exists()) {
			path = this.server.appRoot + "/desktop/default.xml";
			file = new File(path);
		}

		if (file.exists()) {
			fis = new FileInputStream(file);
			in = new InputStreamReader(fis, "UTF-8");
			read = new BufferedReader(in);
			String line = null;

			while ((line = read.readLine()) != null) {
				if (!line.equals(""))
					xmlStr += line;
			}
		}

		if (read != null)
			read.close();

		read = null;

		if (in != null)
			in.close();

		in = null;

		if (fis != null)
			fis.close();

		fis = null;

		return xmlStr;
	}

	/**
	 * Overwrites appRoot/desktop/<loginId>.xml with desktopXml in UTF-8. An existing file that is
	 * not writable gives error 999 and is left unchanged. Returns null on success.
	 */
	private String updateDesktopInformation(String loginId, String desktopXml) throws Exception {
		log.info("userservice: update desktop information");
		String err = null;
		String path = this.server.appRoot + "/desktop/" + loginId + ".xml";
		FileOutputStream fos = null;
		OutputStreamWriter out = null;
		String encoding = "UTF-8";
		BufferedWriter write = null;

		File file = new File(path);
		if (!file.canWrite() && file.exists()) {
			err = ErrorResponse.create(999, this.server, null, this.locale, null);
		}
		else {
			fos = new FileOutputStream(file, false);
			out = new OutputStreamWriter(fos, encoding);

			write = new BufferedWriter(out);
			write.write(desktopXml);

			// The writer is flushed so its buffered text reaches the file stream before that
			// stream is closed below.
			if (write != null)
				write.flush();
		}

		write = null;

		if (fos != null)
			fos.close();

		fos = null;

		return err;
	}

	/**
	 * Returns the shared flat feature list, parsing config/features.json on first use. The lock
	 * makes only one thread parse while others wait.
	 */
	private List<FeatureMenu> loadFeatures() {
		log.info("userservice: loading features");

		synchronized (UserService.class) {
			if (features == null) {
				String dir = server.appRoot;
				if (!dir.endsWith("/"))
					dir += "/";

				// read json file

				String path = dir + "config/features.json";
				File file = new File(path);

				if (file.exists() && file.canRead()) {
					// read json
					JSONObject obj = JsonUtil.readJson(file);

					// The list is assigned before readFeatures fills it, and the caller's return
					// and readers see it through the same static field.
					if (obj != null && obj.containsKey("menus")) {
						features = new ArrayList<>();

						// read features

						this.readFeatures(obj, "");
					}
				}
			}

			return features;
		}

	}

	/**
	 * Flattens the menus tree depth-first, adding each menu before its sub menus. clsPath joins
	 * the cls values of ancestors with "-". A menu "rpt" with sub menu "chart" gives the paths
	 * "rpt" and "rpt-chart".
	 */
	private void readFeatures(JSONObject obj, String parentPath) {
		log.info("userservice: reading features");

		if (obj != null && obj.containsKey("menus")) {
			// has menus item

			JSONArray menuAry = obj.getJSONArray("menus");

			for (int i = 0; i < menuAry.size(); i++) {
				JSONObject menuObj = menuAry.getJSONObject(i);
				String name = menuObj.getString("name");
				String clsName = menuObj.getString("cls");

				FeatureMenu menuItem = new FeatureMenu(name, clsName, parentPath + (!parentPath.equals("") ? "-" : "") + clsName);
				features.add(menuItem);

				// read sub menu

				if (menuObj.containsKey("menus"))
					this.readFeatures(menuObj, menuItem.clsPath);
			}
		}
	}

	/**
	 * Builds the user detail document for uid, or for the caller when uid is empty. It holds the
	 * user attributes with license flags and form fields, then <d> duties, <f> features with hide
	 * flags, <pf> font files, <tmpl> template XML and <themes> report theme names. It also sets
	 * the caller's date format and time zone.
	 */
	private String getUserDetail (Connection dbcon, String uid, String tmpl) throws Exception {
		log.info("userservice: getting user detail");

		try {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			UserContext caller = ContentService.lookupUser(server, this.userName, this.session);
			if ((uid == null || "".equals(uid)) && caller != null) {
				uid = caller.userId;
			}

			// load information

			String mtsInfo = null;
			// The tenant's a2 value is read for the caller's mts, not for the mts of the user
			// being viewed.
			String sql = "SELECT igcmts.a2 FROM igcmts WHERE mtu=?";

			stmt = dbcon.prepareStatement(sql);
			stmt.setString(1, caller.getMts());
			rs = stmt.executeQuery();

			if (rs.next())
				mtsInfo = rs.getString("a2");

			rs.close(); rs = null;
			stmt.close(); stmt = null;
			stmt = null;

			StringBuilder buff = new StringBuilder();

			buff.append("<smsg><item");
			sql = "SELECT igcusers.iuid AS iuid, igcusers.gid AS gid, igcusers.userid AS userid, igcusers.uname AS username, igcusers.email AS email, igcusers.active AS active, igcdepts.dname AS deptname, igcusers.mdate AS mdate, igcusers.pid AS pid, igcusers.dfrm AS dfrm, igcusers.dtz AS dtz ";
			sql += ", igcmts.mtu AS mtu, igcmts.mtname AS mtname, igcusers.a1 ";
			sql += " FROM igcusers INNER JOIN igcmts ON igcmts.mtu=igcusers.mts ";
			sql += " LEFT OUTER JOIN igcdepts ON igcdepts.gid=igcusers.gid ";

			// The user is selected by iuid alone. The inner join with igcmts drops users whose mts
			// has no tenant row.
			sql += " WHERE igcusers.iuid=? ";
			stmt = dbcon.prepareStatement(sql);

			stmt.setString(1, uid);
			rs = stmt.executeQuery();

			String a1 = "default";
			String xmlStr = null;

			if (rs.next()) {
				String iuid = rs.getString("iuid");
				String gid = rs.getString("gid");
				String wid = rs.getString("pid");
				String mts = rs.getString("mtu");
				String mtsName = rs.getString("mtname");

				// get a1

				a1 = rs.getString("a1");
				// The template name defaults to "default", and a non-empty tmpl argument overrides
				// both the stored value and the default.
				if (a1 == null || "".equals(a1)) {
					a1 = "default";
				}

				if (tmpl != null && !tmpl.equals(""))
					a1 = tmpl;

				String dfrm = rs.getString("dfrm") != null ? rs.getString("dfrm") : igcServer.DATE_FORMAT;
				// When the format contains a quote not directly followed by another, a quote is
				// inserted before it. "yyyy'T'HH" becomes "yyyy''T'HH". Only the first quote is
				// checked.
				int pos = dfrm.indexOf("'");

				if (pos > -1 && dfrm.length() > pos+1) {
					if (dfrm.charAt(pos+1) != '\'')
						dfrm = dfrm.substring(0, pos) + "'" + dfrm.substring(pos);
				}

				// set in context

				caller.dateFormat = dfrm;

				String dfrmFM = NumberParser.escapeXml(dfrm);
				String dtz = rs.getString("dtz") != null ? rs.getString("dtz") : igcServer.timeZoneId;
				caller.timeZone = TimeZone.getTimeZone(dtz);

				buff.append(" sid='" + iuid + "'");
				buff.append(" gid='" + gid + "'");
				// xmlAttr escapes the value and writes "null" for a missing one.
				buff.append(" id='" + xmlAttr(rs.getString("userid")) + "'");
				buff.append(" name='" + xmlAttr(rs.getString("username")) + "'");
				buff.append(" mts='" + mts + "'");
				buff.append(" mts_name='" + xmlAttr(mtsName) + "'");
				buff.append(" a1='" + a1 + "'");
				buff.append(" a2='" + (mtsInfo == null ? "" : mtsInfo) + "'");
				buff.append(" updatedate='" + rs.getLong("mdate") + "'");
				buff.append(" updatedatefm='" + NumberParser.escapeXml(NumberParser.formatDate(caller, rs.getLong("mdate"))) + "'");
				buff.append(" email='" + xmlAttr(rs.getString("email")) + "'");
				buff.append(" active='" + rs.getInt("active") + "'");
				buff.append(" groupname='" + xmlAttr(rs.getString("deptname")) + "'");
				buff.append(" wid='" + wid + "'");
				// add license info
				buff.append(" l1='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("ALLOW_ADVANCED_CHART")) + "'");
				buff.append(" l2='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("ALLOW_SCRIPTING")) + "'");
				buff.append(" l3='" + server.licenseProps.getProperty("EDITION_INFO") + "'");
				buff.append(" l4='" + NumberParser.normalizeFlag(server.licenseProps.getProperty("A_BIGDATA")) + "'");
				// date format
				buff.append(" dfrm='" + dfrmFM + "'");
				buff.append(" dtz='" + dtz + "'");

				rs.close(); rs = null;
				stmt.close(); stmt = null;
				stmt = null;

				// combine from other properties

				List formFields = this.readRegistrationForm();
				// Form field names are used as column names in one SELECT. A failure is logged,
				// and the detail is returned without these attributes.
				if (formFields != null && formFields.size() > 0) {
					String vv = null;
					PreparedStatement fstmt = null;
					ResultSet frs = null;

					try {
						sql = "SELECT ";
						for (int i=0; i < formFields.size(); i++) {
							FormField field = (FormField)formFields.get(i);

							if (i == 0) {
								sql += field.fieldName;
							}
							else {
								sql += ", " + field.fieldName;
							}
						}
						sql += " FROM igcusers WHERE iuid=?";

						fstmt = dbcon.prepareStatement(sql);
						fstmt.setString(1, uid);
						frs = fstmt.executeQuery();

						if (frs.next()) {
							for (int i=0; i < formFields.size(); i++) {
								FormField field = (FormField)formFields.get(i);

								vv = frs.getString(field.fieldName);

								if (vv == null)
									vv = "";

								buff.append(" " + field.fieldName + "='" + vv + "'");
							}
						}
					}
					catch (Exception e) {
						// log error

						log.error("error on user service, while get aux user info",e);
					}
					finally {
						if (frs != null) {
							frs.close();
							frs = null;
						}

						if (fstmt != null) {
							fstmt.close();
							fstmt = null;
						}
					}
				}

				// close user attributes

				buff.append(">");

				// append duty lists

				stmt = dbcon.prepareStatement("SELECT DISTINCT igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, igcduty.mts AS duty_mts FROM igcduty INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid WHERE igcuserduty.iuid=? AND (igcduty.mts=? OR igcduty.dutytype='A')");
				stmt.setString(1, uid);
				stmt.setString(2, mts);
				rs = stmt.executeQuery();

				List dutyLst = new ArrayList();
				Object duty = null;

				buff.append("<d>");

				while (rs.next()) {
					String duty_sid = rs.getString("sid");
					// Type and mts are kept so each duty's feature document can be read under the
					// right mts below.
					duty = new DutyRef(duty_sid);
					((DutyRef)duty).dutyType = rs.getString("dutytype");
					((DutyRef)duty).dutyMts = rs.getString("duty_mts");
					dutyLst.add(duty);

					buff.append("<d ");
					buff.append(" sid='" + duty_sid + "'");
					buff.append(" name='" + rs.getString("dname") + "'");
					buff.append(" dutytype='" + rs.getString("dutytype") + "'");
					buff.append(" status='" + rs.getString("pstatus") + "'");
					buff.append("/>");
				}
				rs.close(); rs = null;
				stmt.close(); stmt = null;
				stmt = null;
				buff.append("</d>");

				// get features

				buff.append("<f>");

				// load features from resources
				List features = this.loadFeatures();

				// create hash set

				Set hs = new HashSet();

				// load feature for each duty

				for (int i=0; i < dutyLst.size(); i++) {
					// get feature
					String saveMts = caller.mtsOverride;

					if (((DutyRef)dutyLst.get(i)).dutyType.equals("A"))
						caller.mtsOverride = ((DutyRef)dutyLst.get(i)).dutyMts;

					xmlStr = readDocument(dbcon, caller, "/SYS_Config/feature/" + ((DutyRef)dutyLst.get(i)).sid, true);

					if (xmlStr != null && xmlStr.length() > 0) {
						// collect feature paths marked as shown

						XmlDocument xmlDoc = new XmlDocument(xmlStr);

						Node root = xmlDoc.selectNode("/smsg/item/features");
						if (root != null) {
							List items = XmlDocument.getChildElements(root);

							for (int i1=0; i1 < items.size(); i1++) {
								String path = XmlDocument.getAttribute((Node)items.get(i1), "clspath");

								// A feature path counts as shown when any duty marks it show="T".
								// The set merges all duties.
								if (XmlDocument.getAttribute((Node)items.get(i1), "show").equals("T")) {
									// only shows items that has true value
									if (!hs.contains(path))
										hs.add(path);
								}
							}
						}
					}

					// reset mts override

					caller.mtsOverride = saveMts;
				}

				// enumerate
				for (int i=0; i < features.size(); i++) {
					// append features information to return

					FeatureMenu feature = (FeatureMenu)features.get(i);

					// Every known feature is listed, and hide is "F" only for paths some duty
					// shows.
					buff.append("<f cls='" + feature.className + "' clspath='" + feature.clsPath + "' hide='" + ((!hs.contains(feature.clsPath)) ? "T" : "F") + "'/>");
				}

				buff.append("</f>");

				// load px fonts

				List fonts = FileUtil.listFiles(this.server.appRoot + "/font", "ttf");
				buff.append("<pf>");
				for (int i=0; i < fonts.size(); i++) {
					buff.append("<p><![CDATA[" + (String)fonts.get(i) + "]]></p>");
				}
				buff.append("</pf>");

			}
			else {
				buff.append(">");
			}

			if (rs != null)
				rs.close();

			rs = null;

			if (stmt != null)
				stmt.close();

			stmt = null;

			// get tmpl file

			buff.append("<tmpl>");
			String tmplFile = a1 + ".xml";

			String xmlPath = this.server.appRoot + "/config/templates/" +  tmplFile;
			File tmplFileObj = new File(xmlPath);
			// The template file must resolve inside config/templates. A name such as "../x"
			// resolves elsewhere and is skipped, leaving <tmpl></tmpl>.
			String tmplDirPath = new File(this.server.appRoot + "/config/templates").getCanonicalPath() + File.separator;

			if (tmplFileObj.getCanonicalPath().startsWith(tmplDirPath) && tmplFileObj.canRead() && tmplFileObj.exists()) {
				xmlStr = FileUtil.readFile(tmplFileObj);

				if (xmlStr == null)
					xmlStr = "";

				buff.append(xmlStr);
				xmlStr = null;
			}

			buff.append("</tmpl>");

			// close

			buff.append("<themes>");

			// Only the name of each Styles child of /item/themes in the caller's ReportStyle
			// configuration is returned.
			xmlStr = ContentService.loadSysConfig(dbcon, this.server, "ReportStyle", caller.getMts());

			XmlDocument xdoc = new XmlDocument(xmlStr);

			if (!xdoc.hasError) {
				Node stylesItem = xdoc.selectNode("/item/themes");

				if (stylesItem != null) {
					List themeLst = XmlDocument.getChildElements(stylesItem, "Styles");
					for (int i=0; i < themeLst.size(); i++) {
						String name = XmlDocument.getAttribute((Node)themeLst.get(i), "name");
						buff.append("<theme name='" + name + "'>");
						buff.append("</theme>");
					}
				}
			}

			buff.append("</themes>");

			// close and return

			buff.append("</item></smsg>");

			xmlStr = buff.toString();

			if (rs != null)
				rs.close();

			rs = null;

			if (stmt != null)
				stmt.close();

			stmt = null;

			return xmlStr;
		}
		catch (Exception e) {
			log.error("error on get user detail",e);

			// throw error

			throw e;
		}

	}

	private static String xmlAttr(String value) {
		// Escapes value with escapeXml and returns the literal "null" for null.
		return value == null ? "null" : NumberParser.escapeXml(value);
	}

	/**
	 * Deletes duty uid with its access rows and user assignments in this mts. Built-in ("A")
	 * duties and the duty named LocalAdmin are refused, and an unknown sid gets a 900 error.
	 * Returns null on success.
	 */
	private String deleteDuty (Connection dbcon, String uid) throws Exception {
		log.info("userservice: removing auth");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// check if valid duty

		stmt = dbcon.prepareStatement("SELECT dname, dutytype FROM igcduty WHERE sid=? AND mts=?");
		stmt.setString(1, uid);
		stmt.setString(2, this.context.getMts());
		rs = stmt.executeQuery();

		if (rs.next()) {
			// found, remove

			String dname = rs.getString("dname");
			String status = rs.getString("dutytype");

			rs.close(); rs = null;
			stmt.close(); stmt = null;

			if (status.equals("A")) {
				result = this.formatError(900, dname + " cannot be deleted", null);
			}
			else if (dname.equals("LocalAdmin")) {
				result = this.formatError(900, dname + " cannot be deleted", null);
			}
			else {

				// remove from access rights

				stmt = dbcon.prepareStatement("DELETE FROM igcobjectauth WHERE sid=? AND mts=?");
				stmt.setString(1, uid);
				stmt.setString(2, this.context.getMts());
				stmt.executeUpdate();
				stmt.close();
				stmt = null;

				// remove from igcuserduty

				stmt = dbcon.prepareStatement("DELETE FROM igcuserduty WHERE sid=? AND mts=?");
				stmt.setString(1, uid);
				stmt.setString(2, this.context.getMts());
				stmt.executeUpdate();
				stmt.close();
				stmt = null;

				// remove from igcduty

				stmt = dbcon.prepareStatement("DELETE FROM igcduty WHERE sid=? AND mts=?");
				stmt.setString(1, uid);
				stmt.setString(2, this.context.getMts());
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		else {
			result = this.formatError(900, "The duty name does not exists", null);
		}

		// free resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Creates a custom ("C") duty. Its node is "" for admins and the caller's duty node otherwise,
	 * and the name must be unique within that node and mts. Returns the empty smsg, or a 900
	 * error.
	 */
	private String createDuty (Connection dbcon, String name, String desc) throws Exception {
		log.info("userservice: creating auth");
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The local context, looked up for the caller, shadows the inherited field. The mts still
		// comes from this.context.
		UserContext context = ContentService.lookupUser(server, this.userName, this.session);
		boolean addDuty = true;

		// check if duty already exists

		stmt = dbcon.prepareStatement("SELECT sid FROM igcduty WHERE dname=? AND dutytype='C' AND node=? AND mts=?");
		stmt.setString(1, name);
		stmt.setString(2, context.isAdmin() ? "" : context.dutyNode);
		stmt.setString(3, this.context.getMts());
		rs = stmt.executeQuery();
		if (rs.next()) {
			result = this.formatError(900, "The duty name already exists", null);
			addDuty = false;
		}

		// release resources

		rs.close(); rs = null;
		stmt.close(); stmt = null;
		stmt = null;

		if (addDuty) {
			stmt = dbcon.prepareStatement("INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, description, node, mts) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

			// generate id

			String newId = NumberParser.newId();

			// inherit node from parent

			String pnode = "";
			if (!context.isAdmin())
				pnode = context.dutyNode;

			stmt.setString(1, newId);
			stmt.setString(2, name);
			stmt.setInt(3, 1);
			stmt.setString(4, "C");
			stmt.setLong(5, NumberParser.currentTimeMillis());
			stmt.setString(6, desc);
			stmt.setString(7, pnode);
			stmt.setString(8, this.context.getMts());
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			stmt = null;

			result = "<smsg></smsg>";
		}

		// free resources

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return result;
	}

	/**
	 * Lists igcctl entries visible to the caller. Admins see all rows with no mts condition.
	 * LocalAdmin holders see rows under their duty node plus rows assigned to them outside it.
	 * Others see only rows assigned to them. Type codes A, G, C and U become PreDefined, Group,
	 * Custom and User, and any other code gives an empty type.
	 */
	private String getUsageLists (Connection dbcon, UserContext context) throws Exception {
		log.info("userservice: get usage lists");
		StringBuilder buff = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		buff = new StringBuilder();
		buff.append("<smsg><item");
		buff.append(" uid='/UsageList'");
		buff.append(" name='UsageList'");
		buff.append(" type='Usage'>");

		String sql = "";
		String columnList = "igcctl.sid AS sid, igcctl.dname AS dname, igcctl.pstatus AS pstatus, igcctl.usagetype AS usagetype";

		if (context.isAdmin()) {
			// list all usage lists

			stmt = dbcon.prepareStatement("SELECT " + columnList + " FROM igcctl ORDER BY igcctl.dname, igcctl.usagetype ASC");
		}
		else if (context.hasRole("LocalAdmin")) {
			// The UNION removes rows found by both halves, and the NOT LIKE keeps the assigned
			// half to rows outside the node.
			sql = "SELECT sid, dname, pstatus, usagetype FROM (SELECT " + columnList + " FROM igcctl WHERE node LIKE ? ";
			sql += "UNION SELECT " + columnList + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? AND igcctl.node NOT LIKE ?) TB1 ";

			stmt = dbcon.prepareStatement(sql + "ORDER BY dname, usagetype ASC");
			stmt.setString(1, context.dutyNode + "%");
			stmt.setString(2, context.userId);
			stmt.setString(3, context.dutyNode + "%");
		}
		else {
			// by default
			// list user usages

			sql = "SELECT " + columnList + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? ";
			stmt = dbcon.prepareStatement(sql + "ORDER BY igcctl.dname, igcctl.usagetype ASC");
			stmt.setString(1, context.userId);
		}

		rs = stmt.executeQuery();

		while (rs.next()) {
			String usageType = rs.getString("usagetype");
			String type = "";

			if (usageType.equals("A"))
				type = "PreDefined";
			else if (usageType.equals("G"))
				type = "Group";
			else if (usageType.equals("C"))
				type = "Custom";
			else if (usageType.equals("U"))
				type = "User";

			buff.append("<usage ");
			buff.append(" sid='" + rs.getString("sid") + "'");
			buff.append(" name='" + rs.getString("dname") + "'");
			buff.append(" usagetype='" + usageType + "'");
			buff.append(" status='" + rs.getString("pstatus") + "'");
			buff.append(" type='" + type + "'");
			buff.append("/>");
		}

		// release resources

		rs.close();
		rs = null;
		stmt.close();
		stmt = null;
		stmt = null;

		buff.append("</item></smsg>");

		sql = buff.toString();
		buff = null;

		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return sql;
	}

	/**
	 * Lists duties visible to the caller with the same type labels as usage lists. Admins see this
	 * mts plus all built-in duties. LocalAdmin holders see the same except the built-in Admins
	 * duty. Others see their own assignments in this mts.
	 */
	private String getAuthLists (Connection dbcon, UserContext context) throws Exception {
		log.info("userservice: get auth lists");
		StringBuilder buff = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		buff = new StringBuilder();
		buff.append("<smsg><item");
		buff.append(" uid='/AuthList'");
		buff.append(" name='AuthList'");
		buff.append(" type='Auth'>");

		String sql = "";
		String columnList = "igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype";

		if (context.isAdmin()) {
			// list all duty lists

			stmt = dbcon.prepareStatement("SELECT " + columnList + " FROM igcduty WHERE (igcduty.mts=? OR igcduty.dutytype='A') ORDER BY igcduty.dutytype, igcduty.dname ASC");
			stmt.setString(1, this.context.getMts());
		}
		else if (context.hasRole("LocalAdmin")) {
			sql = "SELECT DISTINCT sid, dname, pstatus, dutytype FROM (SELECT " + columnList + " FROM igcduty WHERE (igcduty.mts=?) OR (igcduty.dutytype='A' AND igcduty.dname <> 'Admins')) TB1 ";

			stmt = dbcon.prepareStatement(sql + "ORDER BY dutytype, dname ASC");
			stmt.setString(1, this.context.getMts());
		}
		else {
			// by default
			// list user duties

			sql = "SELECT " + columnList + " FROM igcduty INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid WHERE igcduty.mts=? AND igcuserduty.iuid=? ";
			stmt = dbcon.prepareStatement(sql + "ORDER BY igcduty.dutytype, igcduty.dname ASC");
			stmt.setString(1, this.context.getMts());
			stmt.setString(2, context.userId);
		}

		rs = stmt.executeQuery();

		while (rs.next()) {
			String dutyType = rs.getString("dutytype");
			String type = "";

			if (dutyType.equals("A"))
				type = "PreDefined";
			else if (dutyType.equals("G"))
				type = "Group";
			else if (dutyType.equals("C"))
				type = "Custom";
			else if (dutyType.equals("U"))
				type = "User";

			buff.append("<auth ");
			buff.append(" sid='" + rs.getString("sid") + "'");
			buff.append(" name='" + rs.getString("dname") + "'");
			buff.append(" dutytype='" + dutyType + "'");
			buff.append(" status='" + rs.getString("pstatus") + "'");
			buff.append(" type='" + type + "'");
			buff.append("/>");
		}

		// release resources

		rs.close();
		rs = null;
		stmt.close();
		stmt = null;
		stmt = null;

		buff.append("</item></smsg>");

		sql = buff.toString();
		buff = null;


		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return sql;
	}

	/**
	 * Lists users whose igcuserduty holds duty keyword (type "duty") or whose node lies under
	 * group keyword (type "group"), ordered by login id. With an empty keyword no WHERE clause is
	 * added.
	 */
	private String getUserLists (Connection dbcon, String keyword, String type) throws Exception {
		log.info("userservice: get user lists");
		StringBuilder buff = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		buff = new StringBuilder();
		buff.append("<smsg><item");
		buff.append(" uid='/users'");
		buff.append(" name='users'");
		buff.append(" type='users'>");

		// get users

		String sql = "SELECT igcusers.iuid AS iuid, igcusers.gid AS gid, igcusers.userid AS userid, igcusers.uname AS username, igcusers.email AS email, igcusers.active AS active, igcdepts.dname AS deptname, igcusers.mdate AS mdate ";
		sql += " FROM igcusers LEFT OUTER JOIN igcdepts ON igcdepts.gid=igcusers.gid ";

		if (type.equals("duty") && keyword != null && !keyword.equals("")) {
			// join duty table
			sql += " INNER JOIN igcuserduty ON igcuserduty.iuid=igcusers.iuid ";
			// The duty id and mts are inlined after escape for the current dbType.
			sql += " WHERE igcuserduty.sid = '" + NumberParser.escape(dbType, keyword) + "' AND igcusers.mts='" + NumberParser.escape(dbType, this.context.getMts()) + "'";
		}
		else if (keyword != null && !keyword.equals("") && type.equals("group")) {
			stmt = dbcon.prepareStatement("SELECT node FROM igcdepts WHERE gid=? AND igcdepts.mts=?");
			stmt.setString(1, keyword);
			stmt.setString(2, this.context.getMts());
			rs = stmt.executeQuery();
			String node = "";

			if (rs.next()) {
				node = rs.getString(1);
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			stmt = null;
			// An unknown group leaves node empty, so the pattern "%" matches every user in this
			// mts.
			sql += " WHERE igcusers.node LIKE '" + NumberParser.escape(dbType, node) + "%' AND igcusers.mts='" + NumberParser.escape(dbType, this.context.getMts()) + "'";
		}

		stmt = dbcon.prepareStatement(sql + " ORDER BY igcusers.userid");
		rs = stmt.executeQuery();

		while (rs.next()) {
			String uuid = rs.getString("iuid");
			String gid = rs.getString("gid");

			buff.append("<user");
			buff.append(" sid='" + uuid + "'");
			buff.append(" gid='" + gid + "'");
			buff.append(" id='" + xmlAttr(rs.getString("userid")) + "'");
			buff.append(" name='" + xmlAttr(rs.getString("username")) + "'");
			// mdate is read as a string here, while getUserDetail reads it as a long.
			buff.append(" updatedate='" + rs.getString("mdate") + "'");
			buff.append(" email='" + xmlAttr(rs.getString("email")) + "'");
			buff.append(" active='" + rs.getInt("active") + "'");
			buff.append(" groupname='" + xmlAttr(rs.getString("deptname")) + "'");
			buff.append("/>");
		}

		// release resources

		rs.close();
		rs = null;
		stmt.close();
		stmt = null;
		stmt = null;

		buff.append("</item></smsg>");

		sql = buff.toString();
		buff = null;


		if (rs != null)
			rs.close();

		rs = null;

		if (stmt != null)
			stmt.close();

		stmt = null;

		return sql;
	}

	/**
	 * Parses appRoot/config/extra_userform.xml and turns each direct child named "item" into a
	 * FormField. Returns null when the file is missing or cannot be parsed. Each fieldName must be
	 * an igcusers column, because insertUserInformation and getUserDetail use it as one.
	 */
	private List<FormField> readRegistrationForm() {
		log.info("userservice: read registration form");

		String path = this.server.appRoot + "/config/extra_userform.xml";
        File file = new File(path);
        Document xdoc = null;

        if (!file.exists())
            return null;

        try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// do not resolve external entities of the form file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			xdoc = factory.newDocumentBuilder().parse(file);
        	xdoc.getDocumentElement().normalize();

	        Node itemsNode = xdoc.getDocumentElement();

	        ArrayList items = new ArrayList();

	        for (int i=0; i < itemsNode.getChildNodes().getLength(); i++) {
	            Node child = itemsNode.getChildNodes().item(i);
	            if (child.getNodeName().equals("item")) {
	                FormField field = new FormField(child);

	                // add to lists
	                items.add(field);
	            }
	        }

        	return items;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Describes the extra registration fields, each item with its name, display name, column,
	 * optional flag, type and option values. With no form file the reply is an empty
	 * UserRegisterForm item.
	 */
	private String getUserRegisterForm() {
		log.info("userservice: get user reg form input");
		StringBuilder buff = null;
		String result = null;

		try {
			buff = new StringBuilder();
			buff.append("<smsg><item");
			buff.append(" uid='/UserRegisterForm'");
			buff.append(" name='UserRegisterForm'");
			buff.append(" type='form'>");

			List formFields = this.readRegistrationForm();

			if (formFields != null && formFields.size() > 0) {
				for (int i=0; i < formFields.size(); i++) {
					FormField field = (FormField)formFields.get(i);
					buff.append("<item name='" + field.name + "'");
					buff.append(" displayname='" + field.displayName + "'");
					buff.append(" fieldname='" + field.fieldName + "'");
					buff.append(" optional='");
					if (field.optional)
						buff.append("T");
					else
						buff.append("F");
					buff.append("'");
					buff.append(" type='" + field.type + "'");
					buff.append(">");

					if (field.options != null && field.options.size() > 0) {
						for (int i1=0; i1 < field.options.size(); i1++) {
							FormOption option = field.options.get(i1);

							buff.append("<value code='" + option.code + "'");
							buff.append(" value='" + option.value + "'");
							buff.append("/>");
						}
					}

					buff.append("</item>");
				}
			}

			buff.append("</item></smsg>");
			result = buff.toString();
		}
		catch (Exception e) {
			log.error("error on user service, get user input form",e);
			result = this.formatError(900, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * A feature menu entry. The node constructor reads cls, clspath and the show/hide flags from
	 * attributes, and readFeatures uses the name-based constructor with a computed path.
	 */
	public class FeatureMenu {
		public String name = null;
		public String className = null;
		public String clsPath = null;
		public boolean show = false;
		public boolean hide = false;

		public FeatureMenu(Node node) {
			this.className = XmlDocument.getAttribute(node, "cls");
			this.clsPath = XmlDocument.getAttribute(node, "clspath");
			this.show = XmlDocument.getAttribute(node, "show").equals("T");
			this.hide = XmlDocument.getAttribute(node, "hide").equals("T");
		}

		public FeatureMenu (String name, String cls, String path) {
			this.name = name;
			this.className = cls;
			this.clsPath = path;
		}
	}

	/**
	 * Holds a duty's sid, type and mts so getUserDetail can pick the mts under which to read that
	 * duty's feature document.
	 */
	public class DutyRef {
		public String sid;
		public String dutyType;
		public String dutyMts;

		public DutyRef(String uid) {
			this.sid = uid;
		}
	}
}

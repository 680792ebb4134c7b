/*
 * Writes content items to the IGCBASE store. writeContent reads an item descriptor from doc1 and a
 * payload from doc2, then chooses among four paths: a SYS_Config resource write, an update of the
 * item at an absolute path, the creation of a new item, or a relative-path operation selected by
 * an info option. The private helpers handle measure-group and column rebuilding, folder creation,
 * date-metric reconciliation, renaming and copying. All of them run on the one connection that
 * writeContent opens and releases. Updates are serialized per item uid through the shared
 * igcServer.itemsInEdit map, which holds an entry only while a request is editing that item.
 */
package com.velradex.content2;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.CacheEntry;
import com.velradex.metaobject.MeasureGroup;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Inherits from ContentService the server, context, session, locale, doc1 and doc2 fields and the
 * item helpers used here, such as saveItem, resolveObjectPath, findObjectByKey and updateStatus.
 */
public class ContentWriter extends ContentService {

	private static final Logger LOG = LoggerFactory.getLogger(ContentWriter.class);

	/**
	 * Passes every argument through to ContentService unchanged, and inserts a fixed false between
	 * readOnly and session.
	 */
	public ContentWriter(igcServer server, String user, Integer requestCode, String doc1, String doc2, boolean readOnly, HttpSession session, boolean forceRefresh) {
		super(server, user, requestCode, doc1, doc2, readOnly, false, session, forceRefresh);
	}

	/**
	 * mode 0 saves the payload; any other mode skips the saves, and mode 1 also passes true
	 * instead of false to updateStatus. The result is an XML string: either an smsg item element,
	 * or the text produced by ErrorResponse.create or formatError. It is null when doc1 has no
	 * /smsg/item, or when an update target cannot be resolved.
	 */
	public String writeContent( int mode ) {
		// The descriptor node's attributes supply address, uid, pid, name, type and the T/F flags.
		// If the node is absent, the whole body is skipped and the method returns null.
		Node node = new XmlDocument(doc1).selectNode( "/smsg/item" );
		String response = null;
		// caption is read only in the relative-path branch, where it supplies the /smsg/info
		// option.
		XmlDocument caption = new XmlDocument(doc2);
		Connection conn = null;
		// theKey and keyOwner together decide what finally does with the edit lock. keyOwner
		// becomes 1 only when another request already holds the lock, so that this call does not
		// remove it.
		String theKey = null;
		int keyOwner = 0;

		try {
			conn = server.dbManager.getConnection("IGCBASE");

			// Step markers are appended to logInfo along the way, and the whole string is logged
			// once after the work is done.
			String logInfo = "";
			
			UserContext userInfo = ContentService.lookupUser(server, this.userName, session);
	
			if (node != null) {
				Properties p = XmlDocument.toProperties(node);
				String path = p.getProperty("address");
				// Each flag is 1 only for the exact string "T". is_create copies writeStatus at
				// this point and keeps that value even if writeStatus later becomes 2 for a
				// SYS_Config workspace.
				int writeStatus = "T".equals(p.getProperty("autosave")) ? 1 : 0;
				int createPath = "T".equals(p.getProperty("createstructure")) ? 1 : 0;
				int is_locale = "T".equals(p.getProperty("is_locale")) ? 1 : 0;
				int is_create = writeStatus == 1 ? 1 : 0;
				boolean can_overwrite = "T".equals(p.getProperty("overwrite")) ? true : false;
				// When present, reserved_uid replaces the generated id of a newly created item.
				String usageStatus = p.getProperty("reserved_uid");
				
				// When address is missing or empty, uid is used as the path.
				if (path == null || "".equals(path))
					path = p.getProperty("uid");
	
				// For type "feature" the path is moved under the config tree. For example, uid "x"
				// becomes "/SYS_Config/feature/x", which the next test sends to writeResource.
				if (path!=null && p.containsKey("type")) {
					if (p.getProperty("type").equals("feature") ) {
						path = "/SYS_Config/feature/" + path;
					}
				}
	
				// If both address and uid are missing, path is null here, and the exception that
				// follows is turned into a 900 response by the catch block.
				if ( path.startsWith("/SYS_Config")) {
					// A null result from writeResource counts as success and is answered with an
					// empty smsg element.
					response = writeResource(conn, context, path, doc2);
					if ( response == null)
						response = "<smsg></smsg>";
				} else {
					// Paths starting with '/' are updated or created below. Any other path,
					// including an empty one, goes to the option/private/Result branch.
					if (path.length() > 0 && path.charAt(0) == '/') {
	
						// Takes the last path segment; for example, "/A/B/Report" gives "Report".
						String name2 = path.substring(path.lastIndexOf("/") + 1);
	
						String name3 = p.getProperty("name");
	
						String theType = p.getProperty("type");
	
						// When the name attribute is missing, or differs from the last segment,
						// the item already at path is updated. When it matches, a new item is
						// created. For example, address "/A/B/Report" with name "Report" creates;
						// with name "" it updates.
						if(name3 == null || "".equals(name3) || !name2.equals(name3)){
							// If nothing resolves at path, no branch below runs, and response
							// stays null.
							MetaObject item = resolveObjectPath(conn, userInfo, path, -1);
	
							if (item != null) { 
								// Users whose groups match the USER-EXCEPT license property get
								// error 118 and no write.
								if(UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"),userInfo.groups)){
									response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
								}else{
	
									logInfo += item.contentName + " ";
									// An empty name keeps the item's current name when it is
									// saved.
									if (name3 == null || "".equals(name3))
										name3 = item.contentName;
	
									theKey = item.uid;
	
									// A non-null result means another request is editing this uid.
									// The call answers 130 and sets keyOwner so that the lock it
									// does not own is left alone.
									if (igcServer.itemsInEdit.putIfAbsent(theKey, true) != null) {
										response = ErrorResponse.create(130, server, null, this.locale, null);
										keyOwner = 1;
									} else {
										igcServer.itemsInEdit.put(theKey, true);
	
										// This runs only when autosave is not "T". updateStatus
										// receives true for mode 1 and false otherwise, before any
										// save.
										if (is_create == 0) {
											if(mode == 1){
												updateStatus(conn,userInfo,item,true,mode);
											}else{
												updateStatus(conn,userInfo,item,false,mode);
											}
											logInfo += " temporary remove for deletion : ";
										}
	
										// getDescription supplies the value passed as the
										// description argument to saveItem.
										String defString = getDescription(item);
	
										if (mode == 0) {
											// Items of metaType 61 or 62 are saved together with a
											// linked item whose uid comes from the payload's
											// objinfo: dimension_uid for 61 and measure_uid for
											// 62. The linked item is saved first, and the item
											// itself only when that save returns null. If the
											// linked item is not found, nothing is saved.
											if( item.metaType != 61 && item.metaType != 62){
												response = saveItem(conn, userInfo, item.uid, item.parentId, item.metaType, name3, defString, doc2, "", writeStatus, false, item.securityId, userInfo.userId);
											}else{
												XmlDocument xmlDoc = new XmlDocument(doc2);
												Node node1 = xmlDoc.selectNode("/smsg/item/objinfo");
												String dimension_uid = XmlDocument.getAttribute(node1, "dimension_uid");
												String measure_uid = XmlDocument.getAttribute(node1, "measure_uid");
												MetaObject mobList = null;
												if(item.metaType == 61)
													mobList = findObjectByKey(conn,userInfo,dimension_uid,false);
												else if(item.metaType == 62)
													mobList = findObjectByKey(conn,userInfo,measure_uid,false);
	
												if(mobList != null){
													response = saveItem(conn, userInfo, mobList.uid, mobList.parentId, mobList.metaType, name3, defString, doc2, "", writeStatus, false, mobList.securityId, userInfo.userId);
													if(response == null){
														response = saveItem(conn, userInfo, item.uid, item.parentId, item.metaType, name3, defString, doc2, "", writeStatus, false, item.securityId, userInfo.userId);
													}
												}
											}
	
											logInfo += " update content : ";
	
										}
	
										// A null saveItem result means success, answered with the
										// item's uid and XML-escaped name.
										if ( response == null ) {
											logInfo += " update has no results : ";
											response = "<smsg><item uid='" + item.uid + "' name='" + NumberParser.escapeXml(item.contentName) + "'/></smsg>";
										}
									}
								}
	
							}
						}else{
							// Creation happens only in mode 0. In other modes this branch leaves
							// response null.
							if (mode == 0) {
								Object insertMemo = null;
								String parentPath = null;
								boolean cancelWrite = false;
								logInfo += " insert new content : ";
	
								// Without pid, the parent is derived from the path. For example,
								// "/A/B/Report" gives p_address "/A/B" and parentPath "/A". For
								// "/Report", p_address is "" and parentPath stays null.
								String p_address = p.getProperty("pid");
								if ( p_address == null || "".equals(p.getProperty("pid").toString()) ) {
									p_address = path.substring(0, path.lastIndexOf("/"));
									if ( ! p_address.equals("") )
										parentPath = p_address.substring(0, p_address.lastIndexOf("/"));
								} else
									p_address = p.getProperty("pid").toString();
	
								MetaObject pItem = resolveObjectPath(conn, userInfo, p_address, -1);
								// With createstructure "T", only one missing level is created: the
								// last segment of p_address, under the grandparent. If the
								// grandparent is also missing, pItem stays null and the 300 error
								// below applies.
								if ( pItem == null && parentPath != null && createPath == 1 ) {
									MetaObject pItem2 = resolveObjectPath(conn, userInfo, parentPath, -1);
									if(UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"),userInfo.groups)){
										response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
										cancelWrite = true;
									}else if ( pItem2 != null ) {
	
										String parent_folder = p_address.substring(p_address.lastIndexOf("/") + 1);
	
										String cube_uid = "";
										String defString = "<smsg><item name='" + parent_folder + "' type='Folder'/></smsg>";
	
										// Saves a metaType 1 item with a fresh id and a Folder
										// definition under the grandparent, then resolves
										// p_address again so that pItem points at the new folder.
										response = this.saveItem(conn, userInfo, NumberParser.newId(), pItem2.uid, 1, parent_folder, cube_uid, defString, "", 0, true, userInfo.userId, userInfo.userId);
	
										if (isErrorResponse(response))
											cancelWrite = true;
	
										pItem = resolveObjectPath(conn, userInfo, p_address, -1);
									}
								}
	
								// An empty p_address means a root-level item and is allowed
								// without a parent. Any other unresolved parent gives error 300.
								if( ! cancelWrite && pItem == null && ! p_address.equals("")){
									response = formatError(300, null, null);
									logInfo += " error with 300 code : ";
								}else if ( ! cancelWrite ) {
									// Unless overwrite is "T", an item already resolving at the
									// same path blocks creation with error 302.
									if (can_overwrite == false && resolveObjectPath(conn, userInfo, path, -1) != null ) {
										response = formatError(302, null, null);
										cancelWrite = true;
										logInfo += " error with 302 code : ";
									}
	
									if ( ! cancelWrite ) {
										int metaType = MetaObject.getTypeCode(theType);
										Object pState = null;
	
										String metaId = "";
	
										if(usageStatus != null && !"".equals(usageStatus)){
											metaId = usageStatus;
										}else{
											metaId = NumberParser.newId();
										}
	
										String description = "";
										if ( p.getProperty("description") != null )
											description = p.getProperty("description");
	
										String memo = p.getProperty("memo");
										if ( memo == null )
											memo = "";
	
										// checkLic is 1 when creation may proceed, 2 when the
										// edition's item limit is reached, and 3 for a USER-EXCEPT
										// user.
										int checkLic = 1;
										int limit = -1;
										int exists = -1;
	
										// Editions L1 and L2 cap the count of items per metaType.
										// For example, metaType 15 has limit 4; with 4 items
										// existing, exists >= limit gives checkLic 2 and error
										// 800, which reports both numbers.
										String theEdition = server.licenseProps.getProperty("EDITION_INFO");
										if( theEdition.equals("L1") || theEdition.equals("L2") ){
	
											switch ( metaType ) {
												case 0:
													limit = 10;
													break;
												case 3:
													limit = 20;
													break;
												case 12:
													limit = 200;
													break;
												case 15:
													limit = 4;
													break;
												case 24:
													limit = 20;
													break;
												default:
													limit = -1;
											}
	
											// For types without a cap, limit stays -1, no count
											// query runs, and exists keeps -1.
											if ( limit > 0 ) {
												exists = this.countMetaItems(conn, metaType);
	
												if ( exists >= limit ) {
													checkLic = 2;
													logInfo += " error with license : ";
												}
	
											}
	
										}
	
										// Exclusion is checked only after the count check passes,
										// so a user who is both excluded and over the limit
										// receives 800, not 118.
										if ( checkLic == 1 && UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"), userInfo.groups) )
											checkLic = 3;
	
										if ( checkLic == 1 ) {
	
											String errorMsg = null;
											Object publicationDate = null;
	
											// A root Workspace uses metaId as both its uid and its
											// parent. The name SYS_Config raises writeStatus to 2
											// for this save only.
											if ( pItem == null && p_address.equals("") && theType.equals("Workspace") ) {
	
												if ( name3 != null && name3.equals("SYS_Config") )
													writeStatus = 2;
												errorMsg = this.saveItem(conn, userInfo, metaId, metaId, metaType, name3, description, doc2, memo, writeStatus, false, userInfo.userId, userInfo.userId);
	
											} else if ( pItem == null && theType.equals("Folder") ) {
	
												errorMsg = this.saveItem(conn, userInfo, metaId, metaId, metaType, name3, description, doc2, memo, writeStatus, true, userInfo.userId, userInfo.userId);
	
											} else if ( theType.equals("MeasureGroup") ) {
	
												// The cube uid comes from the ancestor that
												// findAncestorByType returns for the parent. doc2 is
												// replaced by a generated objinfo that links a fresh
												// dimension id with metaId as the measure id. The
												// metaType 62 item named by dimname is saved first,
												// and the measure group itself only if that save
												// returns null.
												MetaObject mgroup = this.findAncestorByType(conn, userInfo, pItem, this.locale, true);
												String cube_uid = mgroup.uid;
												String measure_uid = metaId;
												String dimension_uid = NumberParser.newId();
												doc2 = "<smsg><item><objinfo cubeuid='" + cube_uid + "' dimension_uid='" + dimension_uid + "' measure_uid='" + measure_uid + "'></objinfo><MeasureItems></MeasureItems></item></smsg>";
												String dname = p.getProperty("dimname");
												errorMsg = this.saveItem(conn, userInfo, dimension_uid, pItem.uid, 62, dname, description, doc2, memo, writeStatus, true, userInfo.userId, userInfo.userId);
	
												if ( errorMsg == null )
													errorMsg = this.saveItem(conn, userInfo, metaId, pItem.uid, metaType, name3, description, doc2, memo, writeStatus, true, userInfo.userId, userInfo.userId);
	
											} else {
												errorMsg = this.saveItem(conn, userInfo, metaId, pItem.uid, metaType, name3, description, doc2, memo, writeStatus, true, userInfo.userId, userInfo.userId);
	
											}
	
											if (isErrorResponse(errorMsg)) {
												response = errorMsg;
											} else {
												// The saved item is read back to build its nodepath.
												// When source_uid names an item of the same
												// metaType, and that type is 7 or 36, copyItem with
												// forceCopy true writes the source's content into
												// the new item.
												MetaObject mob = this.findObjectByKey( conn, userInfo, metaId, true);
												String nodepath = "";
												if ( mob != null ) {
													nodepath = this.buildFullPath(conn, userInfo, mob);
													String source = p.getProperty("source_uid");
	
													if ( source != null && ! source.equals("") ) {
														MetaObject sourceItem = findObjectByKey(conn, userInfo, source, true);
														if ( sourceItem != null && sourceItem.metaType == mob.metaType ) {
															boolean doUpdate = false;
															switch ( sourceItem.metaType ) {
																case 7:
																case 36:
																	doUpdate = true;
															}
	
															if ( doUpdate == true )
																this.copyItem(conn, sourceItem, mob, userInfo, true);
														}
													}
	
												}
												response = "<smsg><item uid='" + metaId + "' nodepath='" + nodepath + "' name='" + NumberParser.escapeXml(name3) + "'/></smsg>";
											}
	
											logInfo += " write content successfully : ";
	
										} else if ( checkLic == 3 ) {
											response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
											logInfo += " error with 118 code : ";
										} else {
											response = ErrorResponse.create(800, server, "Item create is not allowed with exceeded license range. (Limit on items: " + Integer.toString(limit) + " | Exists on server: " + Integer.toString(exists) + ")", this.locale, null);
											logInfo += " error with 800 code : ";
										}
	
									}
								}
							}
						}
					}else{
						// Relative paths are driven by the /smsg/info option in doc2: newid and
						// updatecolumnuid finish at once, while copy and rename act on the
						// resolved item further down.
						Node info = caption.selectNode("/smsg/info");
						String option = null;
						boolean done = false;
						if ( info != null )
							option = XmlDocument.toProperties(info).getProperty("option");
	
						MetaObject item = null;
						if ( "newid".equals(option) ) {
							// Generates an id and passes it through parseHexId and toHexId, which
							// split it into two longs and format it again. Nothing is written to
							// the database.
							long[] idParts = MetaObject.parseHexId(NumberParser.newId());
							String newUid = MetaObject.toHexId(idParts[0], idParts[1]);
							response = "<smsg><item uid='" + newUid + "'/></smsg>";
							done = true;
						} else if ( "updatecolumnuid".equals(option) ) {
							// Resolves the path and rebuilds that item's columns and measure
							// groups from the info node; the generated XML becomes the response.
							item = resolveObjectPath(conn, userInfo, path, -1);
							response = syncMeasureGroups(conn, item, info, userInfo);
							done = true;
						}
	
						String p_address = p.getProperty("pid");
						String memo = p.getProperty("memo");
	
						if ( ! done ) {
							if ( "T".equals(p.getProperty("private")) ) {
								// private items are keyed by session id and path
								String nodeKey = "NODE@" + p.getProperty("sid") + "@" + path;
								// An unsaved metaType 50 object is built when no item carries this
								// memo key. Its parent is the sid, and it is stored only by the
								// mode 0 save further down.
								item = getByMemo(userInfo, nodeKey);
								memo = nodeKey;
								if ( item == null ) {
									p_address = p.getProperty("sid");
									String metaId = NumberParser.newId();
									String parentId = p_address;
									item = new MetaObject(this.locale);
									item.contentName = path;
									item.uid = metaId;
									item.parentId = parentId;
									item.memo = nodeKey;
									item.metaType = 50;
								}
							} else
								item = resolveObjectPath(conn, userInfo, path, -1);
	
							String theType = p.getProperty("type");
							// When nothing resolves, a relative pid plus type "Result" yields an
							// unsaved metaType 20 item whose uid is the path itself.
							if ( item == null && p_address != null && p_address.length() > 0 && p_address.charAt(0) != '/' && "Result".equals(theType) ) {
								item = new MetaObject(this.locale);
								item.contentName = "Result";
								item.uid = path;
								item.parentId = p_address;
								item.metaType = 20;
							}
						}
	
						if ( ! done && item != null ) {
							logInfo += item.contentName + " : ";
							// The memo from the descriptor, or the private node key, takes
							// precedence; otherwise the item's stored memo is kept.
							if ( memo == null )
								memo = item.memo;
	
							if ( info != null && option != null ) {
								// A copy under the item named by pid ends processing whether or
								// not that parent resolves. The default response then names the
								// original item.
								if ( "copy".equals(option) ) {
									if(UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"),userInfo.groups)){
										response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
									}else{
										MetaObject newParent = resolveObjectPath(conn, userInfo, p_address, -1);
										if ( newParent != null )
											copyItem(conn, item, newParent, userInfo, false);
									}
									done = true;
								} else if ( "rename".equals(option) ) {
									if(UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"),userInfo.groups)){
										done = true;
										response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
									}else{
										updateItemFields(conn, item, p, userInfo);
										logInfo += " temporary remove for clean up : ";
										done = true;
									}
								}
							}
	
							if ( ! done ) {
								// theKey is set before the exclusion check, so finally removes
								// this uid's lock entry even when the call ends with 118.
								theKey = item.uid;
								if(UserContext.isUserExcluded(server.licenseProps.getProperty("USER-EXCEPT"),userInfo.groups)){
									response = ErrorResponse.create(118, server, "Item create is not allowed with exceeded license user. (User have no write permission)", this.locale, null);
								} else if (igcServer.itemsInEdit.putIfAbsent(theKey, true) != null) {
									response = ErrorResponse.create(130, server, null, this.locale, null);
									keyOwner = 1;
									logInfo += " error with content already locked : ";
								} else {
									igcServer.itemsInEdit.put(theKey, true);
	
									// A non-empty name attribute that differs from the current
									// name renames the item in memory for the save below.
									if ( p.getProperty("name") != null && ! p.getProperty("name").equals("") && ! item.contentName.equals(p.getProperty("name")) )
										item.contentName = p.getProperty("name");
	
									String defString = getDescription(item);
	
									// When autosave is not "T", updateStatus runs first, and the
									// cached entry keyed by the context's mts, an underscore and
									// the uid is evicted.
									if (writeStatus == 0) {
										if(mode == 1){
											updateStatus(conn,userInfo,item,true,mode);
										}else{
											updateStatus(conn,userInfo,item,false,mode);
										}
										ContentService.evictCache(context.getMts() + "_" + item.uid);
										logInfo += " temporary remove for clean up : ";
									}
	
									if (mode == 0) {
										if( item.metaType != 61 && item.metaType != 62){
											// is_create, which equals the autosave flag, is passed
											// where the absolute-path branch passes writeStatus.
											response = saveItem(conn, userInfo, item.uid, item.parentId, item.metaType, item.contentName, defString, doc2, memo, is_create, false, item.securityId, userInfo.userId);
										}else{
											Node objinfo = new XmlDocument(doc2).selectNode("/smsg/item/objinfo");
											String dimension_uid = XmlDocument.getAttribute(objinfo, "dimension_uid");
											String measure_uid = XmlDocument.getAttribute(objinfo, "measure_uid");
											MetaObject linked = null;
											if(item.metaType == 61)
												linked = findObjectByKey(conn,userInfo,dimension_uid,false);
											else if(item.metaType == 62)
												linked = findObjectByKey(conn,userInfo,measure_uid,false);
	
											if(linked != null){
												// Both saves in this pair pass an empty memo, and
												// each item keeps its own contentName.
												response = saveItem(conn, userInfo, linked.uid, linked.parentId, linked.metaType, linked.contentName, defString, doc2, "", is_create, false, linked.securityId, userInfo.userId);
												if(response == null){
													response = saveItem(conn, userInfo, item.uid, item.parentId, item.metaType, item.contentName, defString, doc2, "", is_create, false, item.securityId, userInfo.userId);
												}
											}
										}
	
										logInfo += " save content successful : ";
									}
								}
							}
	
							if ( response == null || "".equals(response) )
								response = "<smsg><item uid='" + item.uid + "' name='" + NumberParser.escapeXml(item.contentName) + "'/></smsg>";
						} else if ( ! done ) {
							response = formatError(300, null, null);
							logInfo += " save content error with 300 code : ";
						}
					}
				}
	
				// The dictionary cache is cleared whenever is_locale is "T", whatever the outcome
				// of the write.
				if (is_locale == 1) {
					igcServer.clearDictionaryCache();
				}
			}

			LOG.info( logInfo );

		} catch (Exception e) {
			LOG.error( "Error on content writing", e );

			// Any exception becomes a 900 response carrying its message. The connection goes to
			// discardConnection here and then to releaseConnection in finally.
			response = formatError(900, e.getMessage(), e);

			server.dbManager.discardConnection("IGCBASE", conn);
		} finally {
			// The lock entry is removed only when this call set theKey and did not find the lock
			// already taken.
			if ( theKey != null && keyOwner == 0 )
				igcServer.itemsInEdit.remove(theKey);
			server.dbManager.releaseConnection("IGCBASE", conn);
		}
		return response;
	}

	/**
	 * Sync new/updated dimension columns with MeasureGroups
	 *
	 * @param connection
	 * @param pItem
	 * @param node
	 * @param userInfo
	 * @return
	 * @throws Exception
	 */
	private String syncMeasureGroups( Connection connection, MetaObject pItem, Node node, UserContext userInfo ) throws Exception {

		ResultSet rsSet = null;
		PreparedStatement pst = null;
		
		StringBuffer patternBfr = new StringBuffer();
		// Selects the active items of metaType 11, 17 or 70 in this mts whose node contains
		// pItem.node. Each one passes through updateStatus(false, 0) and is kept in updatedCubes
		// by uid, so that a column whose uid matches one keeps that item's parent.
		patternBfr.append( "SELECT iuid, mctype FROM igcms " );
		patternBfr.append( "WHERE mts=? AND node LIKE ? AND mctype IN (11, 17, 70) AND pstatus=1" );
		pst = connection.prepareStatement(patternBfr.toString());
		
		int startIndex=1;
		pst.setString(startIndex++, context.getMts());
		// The '%' on both sides makes the LIKE a substring match on the node value.
		pst.setString(startIndex++, "%" + pItem.node + "%");
		rsSet = pst.executeQuery();
		
		HashMap updatedCubes = new HashMap();
		while ( rsSet.next() ) {
			String cube_uid = rsSet.getString("iuid");
			MetaObject aiAnalytic = findObjectByKey( connection, userInfo, cube_uid, false );

			updateStatus( connection, userInfo, aiAnalytic, false, 0 );

			updatedCubes.put(aiAnalytic.uid, aiAnalytic);
		}
		
		// 1. get existing measure groups...
		HashMap existing = new HashMap();
		for ( int k = 0; k < node.getChildNodes().getLength(); k++ ) {
			if ( node.getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE &&
			     node.getChildNodes().item(k).getNodeName().equals("GroupMeasures")) {
				Node groups = node.getChildNodes().item(k);
				
				for ( int j = 0; j < groups.getChildNodes().getLength(); j++ ) {
					if ( groups.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE ) {
						
						MeasureGroup group = new MeasureGroup( XmlDocument.toProperties(groups.getChildNodes().item(j)) );
						// Groups are keyed by groupName. When a name repeats, the first definition
						// wins and later ones are ignored.
						if ( ! existing.containsKey( group.groupName ) )
							existing.put( group.groupName, group );
					}
				}
			}
		}
		
		// 2. get existing columns and add as children to MeasureGroups
		if ( existing.size() > 0 ) {
			List json_fields = XmlDocument.getChildElements(node);
			for ( int k = 0; k < json_fields.size(); k++ ) {
				String nodeName = XmlDocument.getNodeName((Node) json_fields.get(k));
				if ( nodeName.equals("column") ) {
					Properties prop = XmlDocument.toProperties( (Node) json_fields.get(k) );
					// Only columns whose groupmeasure names a known group are attached. Columns
					// naming other groups still get saved in step 4, but without a measuregroup
					// attribute.
					if ( prop.getProperty("groupmeasure") != null && existing.containsKey(prop.getProperty("groupmeasure")) ) {
						((MeasureGroup) existing.get(prop.getProperty("groupmeasure"))).columns.add( prop );
					}
				}
			}
		}
		
		// 3. add dimensions if new measure group exists...
		Iterator i = existing.keySet().iterator();
		while ( i.hasNext() ) {
			String keyi = (String) i.next();
			MeasureGroup group = ((MeasureGroup) existing.get(keyi));
			// Groups without columns get no dimension, no measure and no output entry.
			if ( group.columns.size() > 0 ) {
				String cube_uid = pItem.uid;

				MetaObject measure = null;
				if ( group.measureUid == null )
					group.measureUid = NumberParser.newId();
				else {
					measure = findObjectByKey( connection, userInfo, group.measureUid, true );
					
					// An existing measure's stored content is merged into the group by applyXml.
					// If no content comes back, measure is set to null, so the measure is saved
					// under the cube with an empty description.
					String content = getContentItem(connection, userInfo, measure, false, 3);
					if ( content != null )
						group.applyXml(content);
					else
						measure = null;
				}
	
				MetaObject dim = null;
				if ( group.dimensionUid == null )
					group.dimensionUid = NumberParser.newId();
				else
					dim = findObjectByKey( connection, userInfo, group.dimensionUid, false );
	
				Object description = null;
				String cube_uid2 = pItem.uid;
				String parent_uid = group.dimensionUid;
				// A dimension that does not exist yet is named after its group; for example, group
				// "Sales" gives "Sales_Dimension".
				String cname = ( dim != null ) ? dim.contentName : group.groupName + "_Dimension";
	
				// One XML body lists every attached column as a Measure element, and both the
				// dimension save (metaType 62) and the measure save (metaType 61) use it.
				String xmlData = "<smsg><item name='" + cname + "'>";
				xmlData += "<objinfo dimension_uid='" + group.dimensionUid + "' measure_uid='" + group.measureUid + "' cube_uid='" + pItem.uid +"'/>";
				xmlData += "<MeasureItems>";
				for( int m = 0; m < group.columns.size(); m++ )
					xmlData += "<Measure uid='" + group.columns.get(m).getProperty("uid") + "' name='" + group.columns.get(m).getProperty("name") + "'/>";
				xmlData += "</MeasureItems>";
				xmlData += "</item></smsg>";

				// An existing dimension keeps its parent, description and securityId and passes
				// through updateStatus before being saved again. A new one goes under the cube.
				if( dim != null )
					updateStatus( connection, userInfo, dim, false, 0 );

				this.saveItem(connection, userInfo, parent_uid, ( dim !=null ) ? dim.parentId : cube_uid, 62, cname, ( dim != null ) ? dim.description : "", xmlData, cube_uid2, 0, false, ( dim !=null ) ? dim.securityId : userInfo.userId, userInfo.userId);
	
				String measure_uid = group.measureUid;
				group.cube = measure;
	
				String p_address = ( measure != null ) ? measure.parentId : cube_uid;
				String contentName = ( measure != null ) ? measure.description : "";
	
				if ( measure != null )
					updateStatus( connection, userInfo, measure, false, 0 );
	
				this.saveItem(connection, userInfo, measure_uid, p_address, 61, group.groupName, contentName, xmlData, cube_uid2, 0, false, userInfo.userId, userInfo.userId );
			}
		}
		
		// 4. construct xml data
		String data = "<smsg>";
		List json_fields = XmlDocument.getChildElements(node);
		for ( int k = 0; k < json_fields.size(); k++ ) {
			String nodeName = XmlDocument.getNodeName((Node) json_fields.get(k));
			if ( nodeName.equals("column") ) {
				Properties prop = XmlDocument.toProperties( (Node) json_fields.get(k) );
	
				String cube_uid = pItem.uid;
				String memo = "";
	
				String col_name = prop.getProperty("name");
				String col_sortorder = prop.getProperty("sortorder");
				String col_sorttype = prop.getProperty("sorttype");
				String col_itemstyle = prop.getProperty("itemstyle");
				String col_removeblank = prop.getProperty("removeblank");
				String col_measuregroup = prop.getProperty("groupmeasure");
				String col_isdatetype = prop.getProperty("isdatetype");
				String col_dateformat = prop.getProperty("dateformat");
				String col_datecustom = prop.getProperty("datecustom");
				String col_dateitems = prop.getProperty("dateitems");
				String col_fieldname = prop.getProperty("fieldname");
				String col_datatype = prop.getProperty("datatype");
				String col_nodename = prop.getProperty("nodename");
				String col_aggregate = prop.getProperty("aggregate");
	
				if ( col_datatype != null && col_datatype.equals("folder") )
					continue;
	
				int metaType = MetaObject.getTypeCode(prop.getProperty("type"));
				String p_address = pItem.uid;
	
				// A slash in the name places the column in folders. For example, "Q1/Sales/Amount"
				// ensures folders "Q1" and "Sales" under the cube and names the column "Amount".
				if ( col_name.indexOf("/") > -1 ) {
					String path = col_name.substring(0, col_name.lastIndexOf("/"));
					col_name = col_name.substring(col_name.lastIndexOf("/") + 1);
					p_address = this.ensureFolderPath( connection, p_address, path, userInfo);
				}
	
				String metaId = null;
	
				Object pState = null;
				// A missing or empty uid gets a fresh id. A uid that matches an item from the
				// opening query reuses that item's parentId instead of the cube or folder.
				if ( prop.getProperty("uid") == null || prop.getProperty("uid").equals("") ) {
					metaId = NumberParser.newId();
				}else{
					metaId = prop.getProperty("uid");
					if(updatedCubes.containsKey(metaId)){
						MetaObject ai_object = (MetaObject) updatedCubes.get(metaId);
						p_address = ai_object.parentId;
					}
				}
	
				// The aggregate defaults to SUM and is otherwise upper-cased. For example, "avg"
				// gives an Expression of type AVG with the text AVG([Amount]).
				String  dataExpression = "";
				if ( col_aggregate == null || col_aggregate.equals("") )
					dataExpression = "SUM";
				else
					dataExpression = col_aggregate.toUpperCase();
	
				String cri = "<smsg><item><objinfo cubeuid='" + pItem.uid + "' fieldid='" + prop.getProperty("fieldid") + "'";
				cri += ( col_sortorder != null && ! col_sortorder.equals("") ) ? " sortorder='" + col_sortorder + "'" : "";
				cri += ( col_sorttype != null && ! col_sorttype.equals("") ) ? " sorttype='" + col_sorttype + "'" : "";
				cri += ( col_itemstyle != null && ! "".equals(col_itemstyle) ) ? " itemstyle='" + col_itemstyle + "'" : "";
				cri += ( col_removeblank != null && "T".equals(col_removeblank) ) ? " removeblank='T'" : " removeblank='F'";
				// The measuregroup attribute carries the group's measureUid, which step 3 has
				// already filled in for groups with columns.
				cri += ( col_measuregroup != null && ! col_measuregroup.equals("") && existing.containsKey(col_measuregroup) ) ? " measuregroup='" + ((MeasureGroup) existing.get(col_measuregroup)).measureUid + "'" : "";
				cri += ( col_isdatetype != null && "T".equals(col_isdatetype) ) ? " isdatetype='T'" : " isdatetype='F'";
				cri += ( col_dateformat != null ) ? " dateformat='" + col_dateformat + "'" : "";
				cri += ( col_fieldname != null ) ? " fieldname='" + col_fieldname + "'" : "";
				cri += ( col_nodename != null ) ? " nodename='" + col_nodename + "'" : "";
				cri += "/>";
				cri += "<Fields><item nodepath='' memo='NUMBER' name='" + col_name + "' type='Measure' uid='" + metaId + "'/></Fields>";
				cri += "<Expression type='" + dataExpression + "'><![CDATA[" + dataExpression + "([" + col_name + "])]]></Expression>";
				cri += "<Grouping groupformat='#,###' grouplabel='%MIN - %MAX' groupmax='-1' groupmaxlabel='Over %MAX' groupmin='-1' groupminlabel='Under %MIN' stepinterval='10' usegrouping='F'/>";
				cri += "</item></smsg>";
	
				this.saveItem(connection, userInfo, metaId, p_address, metaType, col_name, memo, cri, cube_uid, 0, false, userInfo.userId, userInfo.userId);
	
				// The column is read back after saving, so its full path can be reported and date
				// metrics can be attached under it.
				MetaObject oTable = findObjectByKey(connection, userInfo, metaId, false);
				String fpath = buildFullPath(connection, userInfo, oTable);
				
				// Date-type columns have their date metric children reconciled with the
				// semicolon-separated dateitems list.
				if(col_isdatetype != null && col_isdatetype.equals("T")){
					this.updateDateMetrics(connection, oTable, col_dateformat, col_dateitems, col_datecustom, userInfo);
				}
	
				data += "<column uid='" + metaId + "' fieldid='" + prop.getProperty("fieldid") + "' nodepath='" + fpath + "'/>";
			}
		}
	
		// 5. construct output
		i = existing.keySet().iterator();
		while ( i.hasNext() ) {
			String keyi = (String) i.next();
			MeasureGroup group = ((MeasureGroup) existing.get(keyi));
			if ( group.columns.size() > 0 )
				data += "<measuregroup uid='" + group.measureUid + "' dimension_uid='" + group.dimensionUid + "' name='" + group.groupName + "'/>";
		}
		data += "</smsg>";
		if ( rsSet != null )
			rsSet.close();

		rsSet = null;
		if ( pst != null )
			pst.close();

		pst = null;
		return data;
	}

	// Creates the missing folders of path below parentUid and returns the uid of the last one
	private String ensureFolderPath( Connection conn, String parentUid, String path, UserContext userInfo ) throws Exception {

		// For example, path "Q1/Sales" under uid P looks up "Q1" below P and then "Sales" below
		// the uid of "Q1". Each missing segment is saved as a metaType 1 folder with a fresh id,
		// and the next lookup continues from that id.
		String lastUid = parentUid;

		String[] pathElements = path.split("/");
		for (int k = 0; k < pathElements.length; k++) {
			String nodeName = pathElements[k];

			MetaObject item = findMetaObjectByPath(conn, userInfo, lastUid, nodeName);
			if (item == null) {

				int metaType = 1;
				String metaId = NumberParser.newId();

				saveItem(conn, userInfo, metaId, lastUid, metaType, nodeName, "", "<smsg><item name='" + nodeName + "' type='Folder'></item></smsg>", "", 0, false, userInfo.userId, userInfo.userId);
				lastUid = metaId;
			} else {
				lastUid = item.uid;
			}
		}

		return lastUid;
	}

	/**
	 * Reconciles the active metaType 22 items whose node contains oTable.node with the divisions
	 * in itemsList. Each existing item whose datedivision matches a list entry is rewritten. Each
	 * list entry without a match gets a new item under oTable. Existing items that do not match,
	 * or have no datedivision, go to updateStatus with true. For example, list "YEAR;MONTH"
	 * against existing YEAR and WEEK rewrites YEAR, passes WEEK to updateStatus and creates MONTH.
	 */
	private void updateDateMetrics( Connection conn, MetaObject oTable, String format, String itemsList, String userDef, UserContext userInfo ) throws Exception {
		Object patternBfr = null;
		ResultSet rsSet = null;
		
		PreparedStatement pstProv = conn.prepareStatement("SELECT iuid, mctype FROM igcms WHERE mts=? AND node LIKE ? AND mctype IN (22) AND pstatus=1");
		pstProv.setString(1, context.getMts());
		pstProv.setString(2, "%"+oTable.node+"%");
		rsSet = pstProv.executeQuery();
		
		ArrayList array = new ArrayList();
		while ( rsSet.next() ) {
			MetaObject mob = findObjectByKey(conn, userInfo, rsSet.getString("iuid"), false);
			array.add(mob);
		}
		
		// Load the CustomMetricInfo of the existing date metrics
		for ( int i = 0; i < array.size(); i++ ) {
			// The stored content is parsed with /item as its root. Items without a
			// CustomMetricInfo element keep null properties and end up in the updateStatus list.
			String xml = getContentItem( conn, userInfo, (MetaObject) array.get(i), false, 3 );
			
			XmlDocument doc = new XmlDocument( xml );
			Node node1 = doc.selectNode( "/item/CustomMetricInfo" );
			if ( node1 != null)
				((MetaObject) array.get(i)).properties = XmlDocument.toProperties( node1 );
		}
		
		/**
		 * item divide
		 */
		String[] items = null;
		if ( itemsList != null && ! itemsList.equals("") )
			items = itemsList.split(";");
		
		// removed starts as a copy of the requested divisions and shrinks as they are matched, so
		// whatever remains is created below. added collects the existing items that go to
		// updateStatus with true.
		ArrayList removed = new ArrayList();
		ArrayList added = new ArrayList();
		if ( items != null && items.length > 0 ) {
			/**
			 * find removed items
			 */
			for ( int i = 0; i < items.length; i++ )
				removed.add(items[i]);

			String fpath = buildFullPath(conn, userInfo, oTable);
			/**
			 * update items
			 */
			for ( int i = 0; i < array.size(); i++ ) {
				boolean found = false;
				if ( ((MetaObject) array.get(i)).properties != null && ((MetaObject) array.get(i)).properties.getProperty("datedivision") != null ) {
					String division = ((MetaObject) array.get(i)).properties.getProperty("datedivision");
					for ( int k = 0; k < removed.size(); k++ ) {
						if ( division.equals((String) removed.get(k)) ) {
							found = true;
							// Removing the entry when it matches means that a second existing item
							// with the same division does not match again. Likewise, a division
							// listed twice leads to one rewrite and one creation.
							removed.remove(k);
							break;
						}
					}
					
					if ( found == true ) {
						MetaObject mob = (MetaObject) array.get(i);
						
						updateStatus( conn, userInfo, mob, false, 0 );
						String defString = buildDateMetricXml(oTable, fpath, mob.contentName, mob.uid, division, format, userDef);
						saveItem( conn, userInfo, mob.uid, mob.parentId, mob.metaType, mob.contentName, mob.description, defString, mob.memo, 0, false, mob.securityId, userInfo.userId);
					} else {
						added.add((MetaObject) array.get(i));
					}
				} else {
					added.add((MetaObject) array.get(i));
				}
			}
			
			/**
			 * add
			 */
			for ( int i = 0; i < removed.size(); i++ ) {
				String metaId = NumberParser.newId();
				String defString = buildDateMetricXml(oTable, fpath, (String) removed.get(i), metaId, (String) removed.get(i), format, userDef);
				saveItem( conn, userInfo, metaId, oTable.uid, 22, (String) removed.get(i), "", defString, "", 0, false, userInfo.userId, userInfo.userId);
			}
		} else {
			/**
			 * delete all
			 */
			for ( int i = 0; i < array.size(); i++ )
				added.add((MetaObject) array.get(i));
		}
		
		for ( int i = 0; i < added.size(); i++ ) {
			MetaObject mobj = (MetaObject) added.get(i);
			updateStatus(conn, userInfo, mobj, true, 0);
		}
		
		if ( rsSet != null )
			rsSet.close();

		if ( pstProv != null )
			pstProv.close();

		pstProv = null;
		rsSet = null;
	}

	/**
	 * Builds a CustomMetric definition whose Fields entry refers to oTable by full path, name,
	 * type name and uid, and whose CustomMetricInfo holds the division, the date format and
	 * userDef (empty when null) as customdatetype.
	 */
	private String buildDateMetricXml( MetaObject oTable, String fpath, String cname, String uid, String division, String format, String userDef ) {
		StringBuilder metric = new StringBuilder();
		metric.append("<smsg>");
		metric.append("<item memo='' name='").append( cname );
		metric.append("' type='CustomMetric' uid='").append( uid );
		metric.append("'>");
		metric.append("<Fields>");
		metric.append("<item nodepath='").append( fpath );
		metric.append("' name='").append( oTable.contentName );
		metric.append("' type='").append( MetaObject.getTypeName(oTable.metaType) );
		metric.append("' uid='").append( oTable.uid );
		metric.append("'/></Fields>");
		metric.append("<CustomMetricInfo datedivision='").append( division );
		metric.append("' dateformat='").append( format );
		metric.append("' predefinetype='DATE' customdatetype='").append( (( userDef != null ) ? userDef : "") );
		metric.append("' type='PREDEFINED_FIELD'>");
		metric.append("<OtherGroupValue/>");
		metric.append("</CustomMetricInfo>");
		metric.append("<Expression /></item></smsg>");
		return metric.toString();
	}

	/**
	 * @param conn
	 * @param item
	 * @param p
	 * @param userInfo
	 * @return
	 * @throws Exception
	 */
	private String updateItemFields(Connection conn, MetaObject item, Properties p, UserContext userInfo) throws Exception {
		PreparedStatement pst = null;
		ResultSet rset = null;
		int j = 1;
		String resultado = null;
		String description = "";
		// A missing description is stored as an empty string rather than left unchanged.
		if(p.getProperty("description") != null){
			description = p.getProperty("description");
		}

		String lng = null;

		lng = server.defaultLocale;
		lng = ((lng == null || ("".equals(lng))) ? "en_US" : lng);

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE igcms SET");
		sb.append(" cname=?, description=?");

		// memo is changed only when the property is present, and the placeholder index j follows
		// from that. With memo, uid is parameter 4 and mts is 5 and 6; without it, uid is 3.
		if(p.getProperty("memo") != null){
			sb.append(", memo=?");
		}

		sb.append(" WHERE iuid=? AND mts=? AND igcms.mts=?");

		pst = conn.prepareStatement(sb.toString());
		pst.setString(j++, MetaObject.escapeName(p.getProperty("name")));
		pst.setString(j++, description);
		if(p.getProperty("memo") != null){
			pst.setString(j++, p.getProperty("memo"));
		}
		pst.setString(j++, item.uid);
		pst.setString(j++,context.getMts());
		pst.setString(j++,context.getMts());
		pst.executeUpdate();

		pst.close();
		pst = null;

		

		pst = null;

		String name2 = p.getProperty("name");
		// For metaType 10, every child element of each sub-item's /smsg/item gets contentfullpath
		// "/parent/newName/subItem/elementName". For example, parent "Root", new name "Sales",
		// sub-item "Daily" and element "Amount" give "/Root/Sales/Daily/Amount".
		if(item.metaType == 10){
			List subContent = getSubContentList(conn,userInfo,item,false);
			MetaObject path = findObjectByKey(conn,userInfo,item.parentId,false);
			if(path != null){
				for(int i=0; i < subContent.size(); i++){
					boolean update = false;
					MetaObject MO = (MetaObject) subContent.get(i);
					String content = getContentItem(conn, userInfo, MO, true, 3);
					XmlDocument xml = new XmlDocument(content);
					Node item2 = xml.selectNode("/smsg/item");
					List fieldNodes = XmlDocument.getChildElements(item2);
					for(int j1 = 0; j1 < fieldNodes.size(); j1++){
						Node node = (Node) fieldNodes.get(j1);
						String contentfullpath = "/"+path.contentName+"/"+name2+"/"+MO.contentName+"/"+XmlDocument.getAttribute(node, "name");
						XmlDocument.setAttribute(node, "contentfullpath", contentfullpath);
						update = true;
					}
					// A sub-item is saved again only if it had at least one child element to
					// update.
					if(update == true){
						content = XmlDocument.serialize(xml.document);
						this.saveItem(conn, userInfo, MO.uid, MO.parentId, MO.metaType, MO.contentName, MO.description, content, MO.memo,0,false,MO.securityId,MO.metaId);
					}
				}
			}
		}
		
		item.contentName = name2;
		// evictCache receives null here, unlike the uid-specific key used in writeContent. The
		// item name cache is then refreshed with the new name.
		ContentService.evictCache(null);
		if(igcServer.itemNameCache != null){
			String key = item.uid;
			igcServer.itemNameCache.put(key, new CacheEntry(key, name2, item.metaType));
		}

		if (rset != null)
			rset.close();

		rset = null;

		if (pst != null) {
			pst.close();
		}

		pst = null;
		return resultado;
	}

	/**
	 * copia elemento para dejar
	 * 
	 * nuevos valores
	 * 
	 * @param conn
	 * @param item
	 * @param newParent
	 * @param userInfo
	 * @param forceCopy
	 * @return
	 * @throws Exception
	 */
	private String copyItem(Connection conn, MetaObject item, MetaObject newParent, UserContext userInfo, boolean forceCopy)
			throws Exception {
		String resultado = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String p_address = null;
		String cName2 = item.contentName;
		String metatype2 = null;
		Object state = null;
		int canPublish = 0;

		if (forceCopy == false) { // pick a free name under the new parent

			StringBuilder quBfr = new StringBuilder();
			quBfr.append(  "SELECT igcms.cname");
			quBfr.append( " FROM igcms " );


			quBfr.append( " WHERE pid=?" );
			quBfr.append( " AND igcms.mts=?" );
			quBfr.append( " AND (cname LIKE ?" );
			quBfr.append( ") AND pstatus=1 ORDER BY cname");


			stmt = conn.prepareStatement(quBfr.toString());
			stmt.setString(1, newParent.uid);
			stmt.setString(2, context.getMts());
			stmt.setString(3, cName2 + "%");
			rset = stmt.executeQuery();

			int addSuffix = 0;

			ArrayList list = new ArrayList();
			while ( rset.next() ) {
				list.add(rset.getString("cname"));
			}

			if ( rset != null )
				rset.close();

			rset = null;
			if ( stmt != null )
				stmt.close();

			stmt = null;

			// An exact name match starts the suffix at 1, and each "(n)" raises it to at least
			// n+1. For example, existing "Sales" and "Sales(2)" give "Sales(3)", while only
			// "Sales(1)" gives "Sales(2)". Other suffixes are ignored.
			for ( int i = 0; i < list.size(); i++ ) {
				String value = ((String) list.get(i)).replace(cName2, "");
				if ( value.equals("") )
					addSuffix++;
				else if ( value.length() > 1 && value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')' ) {
					String version = value.substring(1, value.lastIndexOf(')'));
					if ( isNumeric(version) )
						addSuffix = Math.max(addSuffix, Integer.parseInt(version) + 1);
				}
			}

			if ( addSuffix > 0 )
				cName2 = cName2 + "(" + addSuffix + ")";
		}

		// The content is read with mode 0 and saved as it is read.
		String defString = getContentItem(conn, userInfo, item, false, 0);

		String metaid = NumberParser.newId();

		p_address = newParent.uid;

		if (forceCopy == true) {
			metaid = newParent.uid;
			p_address = newParent.parentId;
			cName2 = newParent.contentName;
			int priv_flag = 0;

			this.saveItem(conn, userInfo, metaid, p_address, newParent.metaType, cName2, newParent.description, defString, newParent.memo, priv_flag, true, userInfo.userId, userInfo.userId);
		} else
			this.saveItem(conn, userInfo, metaid, p_address, item.metaType, cName2, item.description, defString, item.memo, 0, true, userInfo.userId, userInfo.userId);

		boolean cacheFP = false;
		String nomCache = null;
		// caso especiales
		switch (item.metaType) {
			case 1:
				cacheFP = true;
				break;
			case 7:
			case 36:
				cacheFP = true;
				nomCache = metaid;
				break;
		}

		if (cacheFP == true) {
			resultado = buildPathWithCache(conn, item, metaid, userInfo, nomCache);
		}

		if (rset != null)
			rset.close();

		rset = null;

		if (stmt != null) {
			stmt.close();
		}

		stmt = null;

		return resultado;
	}

	/**
	 * oTable2 is the source item and oTable is the uid of the new parent. All child uids are read,
	 * and the statement is closed before any child is copied or recursed into, so each level holds
	 * no open result set during recursion. response starts as null and is replaced only by a
	 * nested call's result.
	 */
	private String buildPathWithCache(Connection connection, MetaObject oTable2, String oTable, UserContext userInfo, String cacheParam) throws Exception {
		String response = null;
		Object patternBfr = null;
		ResultSet rsSet = null;
		
		// Children are active items with this mts whose pid is the source uid, visited in mctype
		// order.
		PreparedStatement pstProv = connection.prepareStatement("SELECT iuid, mctype FROM igcms WHERE mts=? AND pid=? AND pstatus=1 ORDER BY mctype");
		int j=1;
		pstProv.setString(j++, context.getMts());
		pstProv.setString(j++, oTable2.uid);
		rsSet = pstProv.executeQuery();

		ArrayList array = new ArrayList();
		int           j2 = 0;
		while ( rsSet.next() ) {
			array.add(rsSet.getString("iuid"));
		}
		
		if ( rsSet != null )
			rsSet.close();

		rsSet = null;
		if ( pstProv != null )
			pstProv.close();

		pstProv = null;
		
		for (int k = 0; k < array.size(); k++) {
			// Children that cannot be loaded, or that have null or empty content, are skipped
			// rather than copied empty.
			MetaObject child = findObjectByKey(connection, userInfo, (String) array.get(k), false);
			if (child == null)
				continue;
			
			String iuid = NumberParser.newId();
			String content = getContentItem(connection, userInfo, child, false, 0);
			if (content == null || "".equals(content))
				continue;
	
			String eqCache = null;
			// The mode 0 content is wrapped in smsg before it is parsed and saved.
			content = "<smsg>" + content + "</smsg>";
	
			if ((cacheParam != null && !(cacheParam.equals(""))) ) {
				boolean changeContent = false;
	
				XmlDocument doc = new XmlDocument(content);
				Node item = null;
				// Only metaType 11 children are rewritten, and only when they contain an objinfo
				// element. Their cubeuid is set to cacheParam.
				switch (child.metaType) {
					case 11:
						item = doc.selectNode("/smsg/item/objinfo");
						if (item != null) {
							XmlDocument.setAttribute(item, "cubeuid", cacheParam);
							changeContent = true;
						}
						break;
				}
	
				if (changeContent == true) {
					content = XmlDocument.serialize(doc.document);
				}
			}
	
			this.saveItem(connection, userInfo, iuid, oTable, child.metaType, child.contentName, child.description, content, child.memo, 0, true, userInfo.userId, userInfo.userId);
	
			// Folder children (metaType 1) are copied depth-first under their new uid, and the
			// same cacheParam is passed down.
			if (child.metaType == 1) {
				response = buildPathWithCache(connection, child, iuid, userInfo, cacheParam);
				if(response != null){
					break;
				}
			}
		}
		
		if ( rsSet != null )
			rsSet.close();

		rsSet = null;
		if ( pstProv != null )
			pstProv.close();

		pstProv = null;
		
		return response;
	}

	/**
	 * is numeric
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNumeric(String str) {
		int tval = 0;
		try {
			tval = Integer.parseInt(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}

package com.velradex.content;

import com.velradex.rpc.igcServer;
import com.velradex.metaobject.MetaObject;
import com.velradex.server.SqlQueries;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService {
	private static final Logger logger = LoggerFactory.getLogger(ContentService.class);
	
	public igcServer server;
    public UserContext context = null;
    public HttpSession session = null;
	public String userName;
	public String locale;
	
	
	/**
	 * Stores the content as numbered chunks of its Base64 text, one row per chunk. If the content
	 * parses with an /smsg/item node, only that node's text is stored; otherwise the whole string
	 * is. Errors are only logged and never reach the caller.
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
			String query = SqlQueries.getQuery(54);

			prepStmt = con.prepareStatement(query);

			// length is what is still unwritten, so the last chunk takes the remainder. For
			// example, 2500 encoded characters give chunks 0-999, 1000-1999 and 2000-2499 with
			// index 0, 1 and 2. Exactly 1000 gives one chunk, and empty content writes no rows.
			while (length > 0) {
				if (length > rate) {
					rateStr = base64_content.substring(0 + index * rate, rate + index * rate);
				} else {
					rateStr = base64_content.substring(0 + index * rate, base64_content.length());
				}

				int param = 1;

				// Binding order must match the placeholders of query 54. The chunk index is stored
				// so the text can be joined back in order.
				prepStmt.setString(param++, user.uid);
				prepStmt.setString(param++, user.name);
				prepStmt.setString(param++, nid);
				prepStmt.setString(param++, title);
				prepStmt.setString(param++, modid);
				prepStmt.setInt(param++, moduleType);
				prepStmt.setString(param++, rateStr);
				prepStmt.setInt(param++, code);
				prepStmt.setInt(param++, index);
				prepStmt.setLong(param++, NumberParser.getTimestamp());
				prepStmt.setString(param++, parent);
				prepStmt.setString(param++, membership);
				prepStmt.setString(param++, this.context.getTenantId());

				// This method does not undo rows already inserted for earlier chunks when a later
				// insert fails.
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
	 * Same chunking as writeContent, but against query 55 with the mail fields. Here a new
	 * statement is prepared and closed for every chunk.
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

				String query = SqlQueries.getQuery(55);
				int param = 1;

				prepStmt = con.prepareStatement(query);
				// Binding order must match the placeholders of query 55.
				prepStmt.setString(param++, user.uid);
				prepStmt.setString(param++, user.name);
				prepStmt.setString(param++, nid);
				prepStmt.setString(param++, from);
				prepStmt.setString(param++, to);
				prepStmt.setString(param++, modid);
				prepStmt.setInt(param++, moduleType);
				prepStmt.setString(param++, rateStr);
				prepStmt.setInt(param++, code);
				prepStmt.setInt(param++, index);
				prepStmt.setLong(param++, NumberParser.getTimestamp());
				prepStmt.setString(param++, attachments);
				prepStmt.setString(param++, ccList);
				prepStmt.setString(param++, attachSize);
				prepStmt.setString(param++, bccList);
				prepStmt.setInt(param++, isread);
				prepStmt.setString(param++, isReplied);
				prepStmt.setString(param++, this.context.getTenantId());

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

	private String getIuidByPid(String pid) {
		ResultSet rs = null;
		PreparedStatement prepStmt = null;
		String iuidValue = null;
		Connection con = null;
		String query;

		try {
			query = SqlQueries.getQuery(18);
			con = this.server.dbManager.getConnection("IGCBASE");

			int param = 1;
			prepStmt = con.prepareStatement(query);
			prepStmt.setString(param++, pid);
			prepStmt.setInt(param++, 9);
			prepStmt.setString(param++, this.context.getTenantId());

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
	 * Returns the first matching row, or null when nothing matches or the query fails.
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
			// hasPid is 0 only when pid is null and type is 0, 1, 66 or negative. In that case no
			// pid clause is added and no pid value is bound.
			int hasPid = (pid == null && type == 0) ? 0 : ((pid == null && (type == 1 || type == 66 || type < 0)) ? 0 : 1);
            
            int mState = 0;
            if (!(user.isAdmin() || user.hasRole("LocalAdmin"))) {
            	mState = 2;
            	query = (SqlQueries.getQuery(20) + " AND igcms.mts=? ");
            
            	// A negative type means any of 0, 1 or 66 and binds no type value. Any type of 0
            	// or more is bound as a parameter.
            	if (type > -1) {
            		query = (query + " AND igcms.mctype=?");
            	} else {
            		query = (query + " AND igcms.mctype IN (0, 1, 66)");
            	}
            	
            	if (hasPid == 1) {
                    query = (query + " AND igcms.pid=? ");
            	}

            	// Appended last so that every filter above falls inside the grouped subquery
            	// before it is closed as TB01.
            	query += (" GROUP BY " + SqlQueries.getQuery(5) + ") TB01");
            } else {
            	query = (SqlQueries.getQuery(19) + " AND igcms.mts=? ");
            	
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
            // uid or tenant, then type if type > -1, then pid if hasPid is 1.
            prepStmt = con.prepareStatement(query);
            
            if (mState == 0) { // admins and local admins
                prepStmt.setString(param++, path);
                prepStmt.setString(param++, this.context.getTenantId());
                
                if (type > -1) {
                    prepStmt.setInt(param++, type);
                }

                if (hasPid == 1) {
                    prepStmt.setString(param++, pid);
                }
            } else if (mState == 1) {
            	prepStmt.setString(param++, path);
            	prepStmt.setString(param++, user.uid);
            	prepStmt.setString(param++, this.context.getTenantId());

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}

            	prepStmt.setString(param++, (user.pathPrefix + "%"));
            	prepStmt.setString(param++, path);

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}
            } else if (mState == 2) { // other users
            	prepStmt.setString(param++, path);
            	prepStmt.setString(param++, user.uid);

            	if (type > -1) {
            		prepStmt.setInt(param++, type);
            	}

            	if (hasPid == 1) {
            		prepStmt.setString(param++, pid);
            	}
			}

            rs = prepStmt.executeQuery();

            if (rs.next()) {
                // resolved stays 0, so false is always passed here.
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
	 * query is a slash-separated chain of child names under the object found by path. For example,
	 * "a/b/c" resolves a under the root, then b under a, then c under b. query must not be null.
	 */
	protected MetaObject findMetaObjectByPath(Connection con, UserContext user, String path, String query) {
		MetaObject metaTmp, metaLast;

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

					// Any level that cannot be found ends the walk with null.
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
	 * isPublic 1 matches only pstatus 1; any other value also accepts 2 and 3. With several
	 * matches, the lowest pstatus wins because of the ORDER BY and only the first row is read.
	 */
	protected MetaObject findSubObject(Connection con, UserContext user, MetaObject parent, String path, int isPublic) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		MetaObject metatmp = null;

		try {
			String query = "";
			int param = 1;
			query = SqlQueries.getQuery(21) + " WHERE igcms.pid=? AND pstatus" + (isPublic == 1 ? "=1" : " IN (1, 2, 3)") + " AND  igcms.mts=? AND " + SqlQueries.getQuery(22) + " =?";

			// Children of a type 10 parent are limited to mctype 5.
			if (parent.metaType == 10) {
				query = query + " AND igcms.mctype=? ";
			}

			query += (" ORDER BY pstatus ASC");

			prepStmt = con.prepareStatement(query);
			prepStmt.setString(param++, parent.uid);
			prepStmt.setString(param++, this.context.getTenantId());
			prepStmt.setString(param++, path);

			if (parent.metaType == 10) {
				prepStmt.setInt(param++, 5);
			}

			rs = prepStmt.executeQuery();

			if (rs.next()) {
				metatmp = new MetaObject(user, this.locale, rs);
				// The matched status is kept in resolved; restoreObject binds it back as the
				// status to match.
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
	 * Runs on its own pooled connection rather than a caller's. Errors are only logged.
	 */
	protected void restoreObject(UserContext user, MetaObject parent, int type) {
		PreparedStatement prepStmt = null;
		Connection con = null;
		try {
			String query = "";
			query = SqlQueries.getQuery(46);
			int param = 1;

			con = this.server.dbManager.getConnection("IGCBASE");

			prepStmt = con.prepareStatement(query);

			prepStmt.setInt(param++, type);
			prepStmt.setString(param++, user.uid);
			prepStmt.setString(param++, parent.uid);
			prepStmt.setInt(param++, parent.resolved);
			prepStmt.setString(param++, this.context.getTenantId());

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

	protected String getSubStructure(Connection con, UserContext user, MetaObject obj) {
		return buildSubStructure(con, user, obj, null);
	}

	/**
	 * Builds the item element for obj followed by the XML of each of its direct children with
	 * pstatus 1. A null parentName adds no name filter. The result is null if anything fails.
	 */
	protected String buildSubStructure(Connection con, UserContext user, MetaObject obj, String parentName) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;

		String tmpStr = null;

		try {
			String subStructure = this.getItemAttributes(con, user, obj);

			StringBuilder data = new StringBuilder();
			appendItemXml(user, data, obj, subStructure);

			String queryFilter = "";
			String query = SqlQueries.getQuery(21) + " WHERE igcms.pid=? AND pstatus=1 AND igcms.mts=? ";

			// For a type 9 object, children are limited to mctype 10. For a type 10 object,
			// children are limited to mctype 5 or 72.
			if (obj.metaType == 9) {
				query = query + " AND mctype=?";
			} else if (obj.metaType == 10) {
				query = query + " AND mctype IN (?, ?)";
			}

			if (parentName != null) {
				// Case-insensitive substring match on the name. For example, "ab" becomes the
				// pattern %AB%.
				query = query + " AND UPPER(" + SqlQueries.getQuery(22) + ") LIKE ?";
			}

			int temp = 1;

			prepStmt = con.prepareStatement(query);
			prepStmt.setString(temp++, obj.uid);
			prepStmt.setString(temp++, this.context.getTenantId());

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
			}

			rs = prepStmt.executeQuery();
			
			List<MetaObject> arraylist = new ArrayList<MetaObject>();

			// Root objects can have pid equal to their own iuid, so obj itself is skipped here.
			while (rs.next()) {
				MetaObject obj_tmp = new MetaObject(user, locale, rs);
				if (!obj_tmp.uid.equals(obj.uid)) {
					arraylist.add(obj_tmp);
				}
			}

			// Every row is read and the statement closed before toXml runs, so its own queries on
			// con never overlap this open result set.
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (prepStmt != null) {
				prepStmt.close();
				prepStmt = null;
			}

			for (int i = 0; i < arraylist.size(); i++) {
				MetaObject obj_tmp = (MetaObject) arraylist.get(i);
				data.append(obj_tmp.toXml(con, user, this));
			}

			// Appended after all children so they nest inside this item.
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
	 * Lists tables (mctype 5) whose objinfo contains allow_insert=T. A null or empty key lists all
	 * of them. The result is null if the query fails and empty if nothing matches.
	 */
	protected List<MetaObject> findInsertableTables(Connection con, UserContext user, String key) {
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
        MetaObject tmpObj = null;

        String stmt = "";
        List<MetaObject> result = null;

		try {
			String objectUid = null;

			// Once a key is given, the iuid filter always applies. If the key is not a type 11
			// object, or its response has no Field node or no tableuid, the filter is bound to the
			// empty string rather than dropped.
			if (key != null && key.length() > 0) {
				objectUid = "";
				tmpObj = this.findObjectByKey(con, user, key, false);

				if (tmpObj != null && tmpObj.metaType == 11) {
					String responseXml = this.updateStatus(con, user, tmpObj, true, 3);
					XmlDocument xmlResp = new XmlDocument(responseXml);
					Node tmpNode = xmlResp.selectNode("/smsg/item/Metric/FieldInfo/Field");

					if (tmpNode != null) {
						objectUid = XmlDocument.getAttributeValue(tmpNode, "tableuid");
					}
				}
			}

			stmt = SqlQueries.getQuery(21) + " WHERE pstatus=1 AND igcms.mts=? ";

			stmt = stmt + " AND mctype=?";

			if (objectUid != null) {
				stmt = stmt + " AND igcms.iuid=? ";
			}

			stmt += " AND igcms.objinfo like '%allow_insert=T%'";

            int param = 1;
			prepStmt = con.prepareStatement(stmt);
			prepStmt.setString(param++, this.context.getTenantId());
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
	 * Looks up a top-level object by name in the tenant: pid equal to iuid or null, with pstatus 1
	 * or 8.
	 */
	private MetaObject getRootObject(UserContext user, String objUid) {
		MetaObject obj = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
            // Cache key is locale_objUid_tenant, for example "en_ORDERS_t1", so each locale and
            // tenant caches its own copy.
            String connString = this.locale + "_" + objUid + "_" + this.context.getTenantId();
            obj = getCachedDef(connString);

            if (obj == null) {
                String objStmt = SqlQueries.getQuery(21)
                        + " WHERE (igcms.pid=igcms.iuid OR igcms.pid IS NULL) AND "
                        + SqlQueries.getQuery(22)
                        + "=? AND (pstatus=1 OR pstatus=8) AND igcms.mts=?";
                int param = 1;
                // A connection is taken only on a cache miss.
                con = server.dbManager.getConnection("IGCBASE");

                prepStmt = con.prepareStatement(objStmt);
                prepStmt.setString(param++, objUid);
                prepStmt.setString(param++, this.context.getTenantId());

                rs = prepStmt.executeQuery();

                if (rs.next()) {
                    obj = new MetaObject(user, this.locale, rs);
                    // Only found objects are cached, so a missing name queries the database on
                    // every call.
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
}

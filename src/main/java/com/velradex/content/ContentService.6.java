package com.velradex.content;

import com.velradex.rpc.igcServer;
import com.velradex.metaobject.MetaObject;
import com.velradex.server.SqlQueries;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ContentService
{

   private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

   public igcServer server;
   public String locale;
   public String label = null;
   public UserContext context = null;

   public List<MetaObject> getSubContentList (Connection conn, UserContext user, MetaObject parent, boolean byParent) {
      PreparedStatement ps = null;
      ResultSet r = null;
      List<MetaObject> retList = new ArrayList<MetaObject>();

      try
      {
         int type = 1;
         String sqlCmd = SqlQueries.getQuery(23) + " WHERE pstatus=1 AND igcms.mts=? ";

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

         // The node-prefix query returns the whole subtree. Keeping only rows whose parent is
         // parent.uid makes both modes return direct children only.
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
    * Writes child items of parent into sb as XML and adds every fetched row to list, when list is
    * given. Each nested call takes its own IGCBASE connection while the caller still holds one, so
    * deep trees hold several connections at once.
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

         if (fields != null && "T".equals(fields.getProperty("excludeprivate")))
            excludePrivate = true;

         if (fields != null && "T".equals(fields.getProperty("folderonly")))
            folderOnly = true;

         // A non-empty itemtype switches from direct children to the whole subtree by node prefix,
         // limited to that type. folderonly and excludeprivate then narrow whichever filter was
         // chosen.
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

            // The parameters must be bound in clause order: pid, or node prefix then type code,
            // then mts, then the user's iuid.
            ps = conn.prepareStatement(
                "SELECT iuid, pid, mctype, cname, mdate, " +
                "node, memo, description, sid, mid, revise, mrevise, pstatus, " +
                "objinfo , " + SqlQueries.getQuery(8) +
                " FROM (" +
                SqlQueries.getQuery(24) +
                " WHERE " + sqlCmd +
                " AND igcms.pstatus=1 AND igcms.mts=? AND igcuserduty.iuid=?" +
                " AND igcms.trid IS NULL " + " GROUP BY " +
                SqlQueries.getQuery(5) + ") TB01");

            if (!filtered)
               ps.setString(type1++, parent.uid);
            else
            {
               ps.setString(type1++, parent.node+"%");
               ps.setInt(type1++, MetaObject.getTypeCode(fields.getProperty("itemtype")));
            }
            ps.setString(type1++, this.context.getMts());
            ps.setString(type1++, user.userIuid);
         }
         else
         {
            sqlCmd = SqlQueries.getQuery(23) +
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
            // Every row goes into list, including a row for parent itself, which a node-prefix
            // query also returns. The XML step below skips that row.
            MetaObject child = new MetaObject(user, this.locale, rs, true, parent);

            if (list != null) {
               list.add(child);
            }
            String itemXml = null;

            if (!child.uid.equals(parent.uid))
            {
               // With a type filter, only matching types are written. Nesting under them continues
               // for matching types whatever recursiveDepth is.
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
                     // toXmlElement leaves the element open so that children can be written inside
                     // it. The append of "</item>" after the nested call closes it.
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
                     // toXml still runs for report-pending children, but their XML is not written.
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
    * Reads appRoot/sysconfig/<mts name>/<optionName>.xml. For example, appRoot "/app" and
    * optionName "a/b" give "/app/sysconfig/<mts name>/a/b.xml". A missing or empty file retries
    * once with the fixed fallback mts. A file that exists but does not parse returns null without
    * a retry.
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

          // Starts at 2 to skip the empty segment before the leading "/" and the "SYS_Config"
          // segment.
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
              if ( !xDoc.error )
                  optionContent = XmlDocument.serialize(xDoc.doc);
          } else if (!mts.equals("0122483f-0155fb46")) {
              optionContent = loadSysConfig(conn, server, optionName, "0122483f-0155fb46");
          }

      } catch (Exception ex) {
          logger.error("error on read option content", ex);
      }
      return optionContent;
  }   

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

          ps = conn.prepareStatement(SqlQueries.getQuery(37));
          ps.setString(1, optionName);
          ps.setString(2, mts);
          rs = ps.executeQuery();
          StringBuilder optionXmlSb = new StringBuilder();
          // One option's content can span several rows, which are joined in the order returned.
          while (rs.next()) {
              optionXmlSb.append(rs.getString("content"));
          }
          rs.close();
          rs = null;

          optionXml = optionXmlSb.toString();
          if (optionXml.equals("")) {
              // Parameter 1 stays bound to optionName, so only the mts changes for the fallback
              // lookup.
              ps.setString(2, "0122483f-0155fb46");
              rs = ps.executeQuery();
              optionXmlSb = new StringBuilder();
              while (rs.next()) {
                  optionXmlSb.append(rs.getString("content"));
              }
              optionXml = optionXmlSb.toString();
          }

          final String decodeXml = ContentService.decodeContent(optionXml);
          // Content that does not parse gives an empty item element rather than null. Null is
          // returned only on an exception.
          if ( new XmlDocument(decodeXml).error )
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
   * Null or empty input is not an error. Unparseable input is an error. Otherwise only a non-empty
   * errorcode on a root smsg counts as an error.
   */
  public static boolean isErrorResponse(String responseContent) {
    boolean errFound = false;
    if (responseContent !=null && ! responseContent.equals("")) {
    	XmlDocument xSmsg = new XmlDocument(responseContent);
        if (xSmsg.error)
      	  errFound = true;
        else {
      	  Node mNode = xSmsg.selectNode("/smsg");
          if (mNode !=null) {
        	  	final String errorCode = XmlDocument.getAttr(mNode, "errorcode");
        	 
        	  	if (errorCode != null && !"".equals(errorCode) )
        	  		errFound = true;
          }    	  
        }
    }
    return errFound;
  }

  /**
   * Returns the item element with its stored content inside, wrapped in smsg when asked. Returns
   * null when the path cannot be built or on any exception.
   */
  public String getContentItem(Connection conn, UserContext user, MetaObject item,
      boolean smsgWrapper, int mode) {

      String retval = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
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

          if ((mode != 3) && (MetaObject.isListableType(item.metaType))) {
              addFavorite(conn, item, "H");
          }

          String contentTblTxt = "igcmcc";
          if (item.metaType == 60) { // dataset items are read from the repository
              contentTblTxt = "igcmce";

              String tempPath = server.appRoot + "/repository/dataset";

              // Dataset files are named type_mts_uid.dat, for example "60_<mts>_<uid>.dat". The
              // "60_all_<uid>.dat" form is used when no per-mts file exists.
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
              // when appSettings is enabled. Everything else, or an empty file result, falls back
              // to the database.
              if ((server != null) && (server.dbConfig != null) && 
                  (server.dbConfig.appSettings.enabled) && (item.rank == -1)) {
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
                                                        server.dbConfig.appSettings, 
                                                        context.getMts(), item);
                  }
              }

              String clobContent = null;
              if ((fileContent == null) || (fileContent.equals(""))) {
                  String cmd;
                  // The rank query takes rank as an extra second parameter. This shifts mts and
                  // type by one position compared with the other query.
                  if (item.rank > -1) {
                     cmd = SqlQueries.getQuery(38, contentTblTxt);
                  } else {
                     cmd = SqlQueries.getQuery(39, contentTblTxt);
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
                  // decodeContent is applied only to database content. File content is used as
                  // read, apart from stripping the declaration.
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
          if (contentXml != null) {
              xDoc = new XmlDocument(contentXml);
          }
          if ((xDoc != null) && (!(xDoc.error))) {
              // The merge runs only when the item has objectInfo and the content has
              // /item/objinfo. Non-empty ObjectInfo attributes move onto objinfo, and the
              // ObjectInfo element is removed.
              if ((item.objectInfo != null) && (!item.objectInfo.equals(""))) {
                  final Node sNode = xDoc.selectNode("/item/objinfo");
                  if (sNode != null) {
                      final Node iNode = xDoc.selectNode("/item/ObjectInfo");
                      if (iNode != null) {
                          final Properties fields = XmlDocument.getAttributes(iNode);
                          final Iterator<?> it = fields.keySet().iterator();
                          while (it.hasNext()) {
                              final String fldTxt = it.next().toString();
                              final String fldValTxt = fields.getProperty(fldTxt);
                              if ((fldValTxt != null) && (!fldValTxt.equals("")))
                                  XmlDocument.setAttribute(sNode, fldTxt, fldValTxt);
                          }
                          XmlDocument.removeNode(iNode);
                          contentXml = XmlDocument.toText(xDoc.doc);
                      }
                      // Pairs from item.objectInfo are applied afterwards, so they override
                      // ObjectInfo values. Entries without "=", or starting with "=", are skipped.
                      // For example, "a=1|b=x=y" sets a="1" and b="x=y".
                      final String[] semColonFlds = item.objectInfo.split("\\|");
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

			if (item.metaType == 5) {
				if (xDoc.doc.hasChildNodes()) {
					final String savedNodeTxt = XmlDocument.getAttr(xDoc.doc, "nodepath");

					// When the saved nodepath differs from the current path, each Field's nodepath
					// is rebuilt as the current path plus "/" plus the field name.
					if (!savedNodeTxt.equals(nodePath)) {
						for (int i = 0; i < xDoc.doc.getChildNodes().getLength(); i++) {
							Node fieldElement = xDoc.doc.getChildNodes().item(i);
							if (fieldElement.getNodeName().equals("Field")) {
								String fieldTxt = XmlDocument.getAttr(fieldElement, "name");
								XmlDocument.setAttribute(fieldElement, "nodepath", nodePath + "/" + fieldTxt);

							}
						}
					}
					contentXml = XmlDocument.toText(xDoc.doc);
				}
			} else if (item.metaType == 38) {
				if (xDoc.doc.hasChildNodes()) {
					Node dsNode = null;
					dsNode = xDoc.selectNode("/item/connection/username");

					if (dsNode != null) {
						String usernameTxt = XmlDocument.getText(dsNode);
						// stored values marked {ENC} are decrypted before they are returned
						if (usernameTxt != null && usernameTxt.startsWith("{ENC}")) {
							// substring(5) drops the five-character "{ENC}" marker before
							// decrypting.
							usernameTxt = NumberParser.decrypt(usernameTxt.substring(5));
							XmlDocument.setText(dsNode, usernameTxt, false);
							contentXml = XmlDocument.toText(xDoc.doc);
						}
					}
				}
			}
              // The stored document's inner XML goes inside the element opened by toXmlElement,
              // which is closed below.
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
  
    protected String getSmsgContent(Connection conn, UserContext user, MetaObject item, boolean borrow) {
        String xml = null;

        try {
            String actualPath = this.buildPathWithCache(conn, user, item, item.uid, (Map) null);
            StringBuilder sb = new StringBuilder();
            // An empty built path is shown as the root "/".
            if (actualPath.equals("")) {
                actualPath = "/";
            }
            sb.append("<smsg>");
            appendItemXml(user, sb, item, actualPath);
            String itemXml = findCubeMetrics(conn, user, item, item, actualPath, borrow);
            sb.append(itemXml);
            // Closes the item element opened by appendItemXml and the smsg wrapper.
            sb.append("</item></smsg>");
            xml = sb.toString();
        } catch (Exception ex) {
            logger.error("Error while get content " + ex.getMessage(), ex);
        }
        return xml;
    }

    /**
     * Collects rows of type 11 under item's node prefix, adding type 17 when borrowing or when the
     * cube is type 30. Each row's XML is followed by a newline. Any failure is logged and returns
     * an empty string.
     */
    private String findCubeMetrics(Connection conn, UserContext user, MetaObject cube, MetaObject item, String nodePath, boolean borrow) {
        String retVal = "";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            StringBuilder sb = new StringBuilder();

            String sqlCmd = SqlQueries.getQuery(23) + " WHERE igcms.node LIKE ? AND igcms.pstatus=1 AND igcms.mts=? "
                    + "AND (igcms.mctype=11";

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

}

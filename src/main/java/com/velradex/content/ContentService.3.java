package com.velradex.content;

import com.velradex.metaobject.AccessEntry;
import com.velradex.metaobject.CacheEntry;
import com.velradex.metaobject.DiskMirrorConfig;
import com.velradex.metaobject.MetaObject;
import com.velradex.content2.RelationTask;
import com.velradex.server.SqlQueries;
import com.velradex.rpc.igcServer;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

// Saves and renames content items, mirrors them to disk and keeps the RSN log.
public class ContentService {

    private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

    public String userName;
    public igcServer server;
    protected boolean forceRefresh = false;
    public UserContext context = null;
    public HttpSession session = null;

    public String saveItem(Connection connection, UserContext userContext, String uid, String parentId, int metaType, String contentName, String description, String msgBody, String memo, int entryType, boolean stampAccess, String alias, String sid, String userId) throws Exception {

        PreparedStatement statement = null;
        ResultSet revisionSet = null;
        String result = null;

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
        statement = connection.prepareStatement(SqlQueries.getQuery(15));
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
        long currentTime = NumberParser.currentTime();
        int chunkIndex = 0;

        int chunkSize = 1000;


        String nodePath = "";
        String itemId = uid;

        if (!uid.equals(parentId) && parentId != null) {

            statement = connection.prepareStatement(SqlQueries.getQuery(16));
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
        if (metaType != 60) {

            XmlDocument xmlDocument = new XmlDocument(msgBody);

            Properties properties;
            String key;
            Node objInfoNode = xmlDocument.selectNode("/smsg/item/objinfo");
            if (objInfoNode != null) {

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
                    if (key == null || !key.startsWith("{ENC}")) {
                        if (key != null) {

                            encrypted = true;
                            XmlDocument.setNodeText(userNameNode, "{ENC}" + NumberParser.encryptValue(key), false);
                        }
                    } else {

                        NumberParser.decryptValue(key.substring(5));
                    }
                }
                Node passwordNode = xmlDocument.selectNode("/smsg/item/connection/passwd");
                if (passwordNode != null) {
                    key = XmlDocument.getNodeText(passwordNode);
                    if (key == null || !key.startsWith("{ENC}")) {
                        if (key != null) {

                            encrypted = true;
                            XmlDocument.setNodeText(passwordNode, "{ENC}" + NumberParser.encryptValue(key), false);
                        }
                    } else {

                        NumberParser.decryptValue(key.substring(5));
                    }
                }
                if (encrypted == true) {
                    msgBody = XmlDocument.documentToString(XmlDocument.documentToString(xmlDocument.document));
                }
            }
        }

        if (!exists) {
            exists = false;
            revise = 0;
            String query = SqlQueries.getQuery(51);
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
            String query2 = SqlQueries.getQuery(52);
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
        Node itemNode = contentDocument.selectNode("/smsg/item");
        if (itemNode != null) {
            itemXml = XmlDocument.nodeToXml(itemNode);
        } else {

            itemXml = msgBody;
        }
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
            while (true) {
                if (length <= 0) {
                    break;
                }
                insertStatement.setString(1, uid);
                int seq = chunkIndex;
                chunkIndex++;


                insertStatement.setInt(1 + 1, seq);
                insertStatement.setString(1 + 1 + 1, length > chunkSize ? encoded.substring(0 + (seq * chunkSize), chunkSize + (seq * chunkSize)) : encoded.substring(0 + (seq * chunkSize), encoded.length()));
                insertStatement.setLong(1 + 1 + 1 + 1, NumberParser.currentTime());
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
        if (entryType == 0 && userContext != null) {
            if (stampAccess) {
                // copy the parent's access entries to the item
                statement = connection.prepareStatement(SqlQueries.getQuery(17));
                statement.setString(1, parentId);
                statement.setString(2, this.context.getMts());


                resultSet = statement.executeQuery();
                ArrayList accessList = new ArrayList();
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
                PreparedStatement accessStatement = connection.prepareStatement(SqlQueries.getQuery(47));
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
                String accessQuery = SqlQueries.getQuery(47);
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
            if (metaType == 38) {
                this.server.dbManager.invalidate(escapedName);
            } else if (metaType == 7 && igcServer.reportCache.containsKey(this.context.getMts() + "_" + itemId)) {
                igcServer.reportCache.remove(this.context.getMts() + "_" + itemId);
            } else if (metaType == 50 && igcServer.systemConfigs != null && igcServer.systemConfigs.containsKey(this.context.getMts())) {
                igcServer.systemConfigs.remove(this.context.getMts());
            }
            if (metaType != 50) {

                evictCache(null);
            }

            try {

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

    protected void updateNode(Connection connection, UserContext userContext, MetaObject item, String name, String description) throws Exception {

        PreparedStatement statement = null;
        List children = null;
        MetaObject parent = null;
        String defaultLocale = this.server.pendingName;
        if (defaultLocale == null || "".equals(defaultLocale)) {
            defaultLocale = "en_US";
        }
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
                    List nodeList = XmlDocument.toNodeList(itemNode);
                    int j = 0;

                    // rebuild the full path of every entry below the renamed node
                    while (j < nodeList.size()) {
                        Node node = (Node) nodeList.get(j);
                        XmlDocument.setAttribute(node, "contentfullpath", "/" + parent.contentName + "/" + itemName + "/" + child.contentName + "/" + XmlDocument.getAttributeValue(node, "name"));

                        changed = true;
                        j++;
                    }
                    if (changed == true) {
                        String updatedXml = XmlDocument.documentToString(childDocument.document);
                        storeItem(connection, userContext, child.uid, child.parentId, child.metaType, child.contentName, child.description, updatedXml, child.memo, 0, false, child.securityId, child.metaId);
                    }

                    i++;
                }
            }
        }
        evictCache(null);
        if (igcServer.tableCache != null) {
            igcServer.tableCache.put(item.uid, new CacheEntry(item.uid, name, item.metaType));
        }
    }

    protected String readFileContent(Connection connection, UserContext userContext, DiskMirrorConfig diskMirrorConfig, String mts, MetaObject item) {
        String result = null;
        String relativePath = null;

        String basePath = diskMirrorConfig.rootPath;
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
            String[] parts = item.nodePath.split("@");
            for (int i = 1; i < parts.length; i++) {

                relativePath = i == 1 ? "/" : relativePath + "/" + parts[i];
            }
        } else {

            relativePath = getSubStructure(connection, userContext, item);
        }
        if (diskMirrorConfig.fileExtension.length() > 0) {
            relativePath = relativePath + "." + diskMirrorConfig.fileExtension;
        }
        String fullPath = mtsPath + relativePath;

        File file = new File(fullPath);
        if (isWithinDirectory(new File(basePath), file) && file.exists() && file.canRead()) {

            result = FileUtil.readFile(file);
        }
        return result;
    }

    protected void writeFileContent(Connection connection, UserContext userContext, DiskMirrorConfig diskMirrorConfig, String mts, String uid, String name, String nodePath, String content) {

        try {


            String basePath = diskMirrorConfig.rootPath;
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

                    relativePath = i == 1 ? "/" : relativePath + "/" + parts[i];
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

    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected String saveRsn(Connection connection, UserContext userContext, int mode, String content) {

        PreparedStatement statement = null;
        String result = null;

        try {
            String id = NumberParser.newId();
            long currentTime = NumberParser.currentTime();

            int index = 1;
            statement = connection.prepareStatement(SqlQueries.getQuery(53));
            statement.setString(index++, id);
            statement.setString(index++, userContext.userId);
            statement.setString(index++, userContext.loginName);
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

    protected String readRsnLog(Connection connection, UserContext userContext, int scope) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        String result = null;
        sb.append("<smsg>");
        try {
            String query = SqlQueries.getQuery(34) + " WHERE igctlog.pstatus=1 AND igctlog.mts=?";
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
}

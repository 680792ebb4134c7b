package com.velradex.content2;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;
import com.velradex.server.SqlQueries;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Records in igcrelation which items a saved item refers to. A reference is an attribute of the
 * item's XML whose name ends with "uid" (cubeuid, tableuid, dimension_uid, ...) and whose value
 * is the id of another existing item of the tenant. Each reference of item U to item R is kept as
 * two rows, one per direction of the "relations" request (SqlQueries RELATION_MS):
 * (iuid=U, rid=R, uid=NULL) lists U among the items below R ("down", by rid), and
 * (iuid=R, rid=NULL, uid=U) lists R among the items above U ("up", by uid).
 */
public class RelationTask extends ContentService {

    private static final Pattern ITEM_ID = Pattern.compile("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,8}");

    public RelationTask(igcServer server, String user, Integer requestCode, String doc1, String doc2, boolean readOnly, HttpSession session, boolean forceRefresh) {
        // execute reads only its arguments, so the user is not looked up again
        super(server, user, requestCode, doc1, doc2, readOnly, true, session, forceRefresh);
    }

    /**
     * Records the references of item uid found in its content document.
     *
     * @param replace drop the relations recorded for the item before
     * @return the number of items referred to
     */
    public int execute(Connection connection, XmlDocument document, UserContext userContext, String uid, boolean replace) throws Exception {
        String mts = userContext.getMts();
        Set<String> references = new LinkedHashSet<String>();
        collectReferences(document == null ? null : document.selectNode("/smsg/item"), MetaObject.normalizeHexId(uid), references);

        PreparedStatement statement = null;
        PreparedStatement insertStatement = null;
        ResultSet resultSet = null;
        int count = 0;
        try {
            if (replace) {
                statement = connection.prepareStatement("DELETE FROM igcrelation WHERE mts=? AND ((iuid=? AND rid IS NOT NULL) OR uid=?)");
                statement.setString(1, mts);
                statement.setString(2, uid);
                statement.setString(3, uid);
                statement.executeUpdate();
                statement.close();
                statement = null;
            }
            if (references.isEmpty()) {
                return count;
            }
            long mdate = NumberParser.currentTimeMillis();
            statement = connection.prepareStatement(SqlQueries.getQuery(SqlQueries.NODE_BY_IUID));
            insertStatement = connection.prepareStatement("INSERT INTO igcrelation (iuid, rid, uid, mdate, mts) VALUES (?, ?, ?, ?, ?)");
            for (Iterator<String> it = references.iterator(); it.hasNext(); ) {
                String reference = it.next();
                statement.setString(1, reference);
                statement.setString(2, mts);
                resultSet = statement.executeQuery();
                boolean exists = resultSet.next();
                resultSet.close();
                resultSet = null;
                if (exists) {
                    insertRelation(insertStatement, uid, reference, null, mdate, mts);
                    insertRelation(insertStatement, reference, null, uid, mdate, mts);
                    count++;
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (insertStatement != null) {
                insertStatement.close();
            }
        }
        return count;
    }

    private static void insertRelation(PreparedStatement insertStatement, String iuid, String rid, String uid, long mdate, String mts) throws Exception {
        insertStatement.setString(1, iuid);
        insertStatement.setString(2, rid);
        insertStatement.setString(3, uid);
        insertStatement.setLong(4, mdate);
        insertStatement.setString(5, mts);
        insertStatement.executeUpdate();
    }

    private static void collectReferences(Node node, String ownId, Set<String> references) {
        if (node == null) {
            return;
        }
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                String value = attribute.getNodeValue();
                if (attribute.getNodeName().toLowerCase().endsWith("uid") && value != null && ITEM_ID.matcher(value.trim()).matches()) {
                    String id = MetaObject.normalizeHexId(value.trim());
                    if (!id.equals(ownId)) {
                        references.add(id);
                    }
                }
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collectReferences(child, ownId, references);
            }
        }
    }
}

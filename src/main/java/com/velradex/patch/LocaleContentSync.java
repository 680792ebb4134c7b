/*
 * Merges versioned .ocnt locale files from the locales folder under a base path into the XML
 * system message of every mtu listed in igcmts, and writes changed messages back. syncLocales
 * drives the run: loadLocales builds locales and localesByName, and igcserver rows with pname OCNT
 * mark files that were applied earlier. Each message is wrapped in a ThemeMerger, and pending
 * LocaleFile documents are merged into it in ascending version order. The names of the applied
 * files are then inserted as new OCNT rows.
 */
package com.velradex.patch;

import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.rpc.igcServer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Synchronize supplied report and message locale content into
 * existing xml system messages. Write out system messages
 * when locale change is applied.
 *
 */
public class LocaleContentSync extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(LocaleContentSync.class);

    /**
     * Always ends with a slash, so loadLocales can append the folder name directly.
     */
    private String basePath = null;
    /**
     * Sorted by version before use; stays null when the locales folder cannot be read, and then
     * syncLocales does nothing.
     */
    private List<LocaleFile> locales = null;
    /**
     * Holds the same LocaleFile objects keyed by name, so marking an entry applied here also marks
     * it in locales.
     */
    private Map<String, LocaleFile> localesByName = null;
    /**
     * Used both as the lookup key for message content and, in ThemeMerger, as the report type that
     * must equal ReportStyle for any merge.
     */
    private String productName = null;
    /**
     * Created once in the constructor and appended to by each syncLocales call.
     */
    private List<String> mtuNames;

    public LocaleContentSync(igcServer server, String path, String product) {
        super(server);
        this.basePath = path;
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        this.mtuNames = new ArrayList<String>();
        this.productName = product;
    }

    /**
     * Apply supplied locales and store into system messages.
     */
    public void syncLocales(Connection conn, int dbtype) {
        // Locales are reloaded on every call, so files added since the last run are picked up.
        loadLocales();
        if (locales != null && locales.size() > 0) {
            // ensure they are sorted correctly
            Collections.sort(locales, new LocaleOrderComparator());
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {

                // All message names are read up front; each one is then looked up separately
                // through loadContent.
                pstmt = conn.prepareStatement("SELECT mtu FROM igcmts");
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String mts = rs.getString("mtu");
                    mtuNames.add(mts);
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;

                // get list of locale files that have already been applied
                pstmt = conn.prepareStatement("SELECT pname, content, mdate FROM igcserver WHERE pname=?");
                // Each OCNT row's content holds the name of a locale file applied earlier, as
                // written by the insert below, e.g. reportstyle_12 for reportstyle_12.ocnt.
                pstmt.setString(1, "OCNT");
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String appliedFile = rs.getString("content");
                    // mark any files already applied in our list so we different between the already applied and new.
                    if (localesByName.containsKey(appliedFile)) {
                        // mark as applied so we do not apply twice.
                        localesByName.get(appliedFile).setApplied(true);
                    }
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;

                // loop over all system messages for the configured product
                boolean allAppliedOk = true;
                // One insert statement serves all OCNT records. It is closed after the first
                // usable message, and recordLocale is cleared at the same point, so records are
                // written only while handling that message.
                pstmt = conn.prepareStatement("INSERT INTO igcserver(pname, content, mdate) values (?, ?, ?)");
                boolean recordLocale = true;
                for (int ix = 0; ix < mtuNames.size(); ix++) {
                    String mtuName = mtuNames.get(ix);
                    // Reset for each message, so a failure on one message does not block the next.
                    allAppliedOk = true;
                    // Content that fails to parse leaves the merger unusable, and that message is
                    // skipped.
                    ThemeMerger messageTheme = loadContent(conn, mtuName);
                    if (messageTheme.usable) {
                        List<String> appliedNames = new ArrayList<String>();
                        for (int jx = 0; jx < locales.size(); jx++) {
                            // Files marked from OCNT rows are skipped for every message; the
                            // applied flag is never set inside this loop, so each message gets the
                            // same pending files.
                            if (locales.get(jx).isApplied()) {
                                continue;
                            }
                            // apply locale changes
                            boolean applied = applyLocale(conn, messageTheme, locales.get(jx));
                            if (applied) {
                                // remember applied locale, recorded once the message is stored
                                appliedNames.add(locales.get(jx).name);
                            } else {
                                // This message is not stored. Locales after the failed one are
                                // not tried for this message.
                                allAppliedOk = false;
                                // stop at the first locale that could not be applied
                                break;
                            }
                        }
                        // A message is written only when every pending locale merged. With no
                        // pending locales, changed stays false and nothing is stored.
                        if (allAppliedOk == true && messageTheme.changed) {
                            // store message back
                            storeMessage(conn, "<smsg>" + messageTheme.toXml() + "</smsg>", productName, mtuName);
                            // record applied locales
                            if (recordLocale) {
                                // Example: if pending reportstyle_3 and reportstyle_5 both merge
                                // into the first usable message, two OCNT rows are inserted, each
                                // with the current time as mdate.
                                for (String appliedName : appliedNames) {
                                    pstmt.setString(1, "OCNT");
                                    pstmt.setString(2, appliedName);
                                    pstmt.setLong(3, NumberParser.currentTimeMillis());
                                    pstmt.executeUpdate();
                                }
                            }
                        }
                        if (pstmt != null) {
                            pstmt.close();
                        }
                        pstmt = null;
                        // From here on no OCNT rows are inserted, whether or not the first usable
                        // message recorded any.
                        recordLocale = false;
                    }
                }

            } catch (Exception e) {
                // Any failure ends the whole run; messages already stored stay stored, and the
                // finally block closes whatever is still open.
                e.printStackTrace();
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
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Load the supplied ocnt files from the locales folder.
     */
    private void loadLocales() {
        String locale = "locales";
        String localePath = basePath + locale;
        File localesDir = new File(localePath);
        // If the folder is missing or unreadable, locales and localesByName keep their previous
        // values.
        if (localesDir != null && localesDir.canRead()) {
            // get a list of ocnt files
            locales = new ArrayList<LocaleFile>();
            localesByName = new HashMap<String, LocaleFile>();
            File children[] = localesDir.listFiles();
            for (File file : children) {
                if (!file.isDirectory()) {
                    File localeFile = file;
                    // Only readable files ending in .ocnt are taken, so the dot that parseFileName
                    // searches for always exists.
                    if (localeFile.canRead() && localeFile.getName().endsWith(".ocnt")) {
                        LocaleFile item = new LocaleFile(localeFile, productName);
                        // A file is kept only if its name matches product_version and its XML
                        // parsed.
                        if (item.isValid() && !localesByName.containsKey(item.getName())) {
                            locales.add(item);
                            localesByName.put(item.getName(), item);
                        }
                    }
                }
            }
        }
    }

    /**
     * The connection is not used; merging works only on the in-memory documents.
     */
    private boolean applyLocale(Connection conn, ThemeMerger messageTheme, LocaleFile localeFile) {
        return messageTheme.mergeThemes(localeFile);
    }

    private ThemeMerger loadContent(Connection conn, String pname) throws Exception {
        String pvalue = null;
        // The message's stored XML is fetched with the fourth argument false, and ThemeMerger then
        // parses it.
        pvalue = lookupValue(conn, productName, pname, false);
        return new ThemeMerger(pvalue, productName);
    }

    public class LocaleOrderComparator implements Comparator<LocaleFile> {

        @Override
        public int compare(LocaleFile f1, LocaleFile f2) {
            // Ascending version order, so reportstyle_2 merges before reportstyle_10 even though
            // it sorts after it as text.
            return f1.version - f2.version;
        }

    }

    public class LocaleFile {
        private File file;
        public String name;
        private boolean valid = false;
        /**
         * Stays -1 unless the name parses, and isValid rejects any negative value.
         */
        private int version = -1;
        private boolean applied = false;
        private String product = null;
        /**
         * mergeThemes reads /smsg/item/themes from this document.
         */
        public XmlDocument document = null;

        public LocaleFile(File f, String type) {
            this.file = f;
            this.product = type;

            // parse file name to verify
            parseFileName();
        }

        /**
         * Parse the name to ensure we are dealing with a valid file
         */
        private void parseFileName() {
            // expected form: <product>_<version>.ocnt
            String fname = file.getName();

            // Example: reportstyle_12.ocnt with product ReportStyle gives name reportstyle_12 and
            // parts reportstyle and 12, so the file is valid with version 12; reportstyle_v_2 has
            // three parts and is rejected.
            String pname = fname.substring(0, fname.lastIndexOf("."));
            name = pname;
            String parts[] = pname.split("_");
            // The product is lowercased but compared case-sensitively, so the file prefix must be
            // all lowercase.
            String etype = product.toLowerCase();
            if (parts.length == 2 && parts[0].equals(etype)) {
                valid = true;
                version = NumberParser.parseInt(parts[1]);
                // load xml content into document object
                loadDocument();
            }
        }

        /**
         * Load the xml file into a document object
         */
        public void loadDocument() {
            // Reached only for a well-formed name; an XML parse error clears valid again.
            String content = FileUtil.readFile(getFile());
            this.document = new XmlDocument(content);
            if (document.hasError) {
                // not really valid usable XML file.
                valid = false;
            }

        }

        public boolean isValid() {
            return valid && version > -1;
        }

        public String getName() {
            return name;
        }

        public File getFile() {
            return file;
        }

        public void setApplied(boolean b) {
            this.applied = b;
        }

        public boolean isApplied() {
            return applied;
        }
    }

    public class ThemeMerger {
        private XmlDocument document = null;
        public boolean changed = false;
        private String reportType = null;
        public boolean usable = false;

        /**
         * The type is the product name; usable is false when the content fails to parse.
         */
        public ThemeMerger(String content, String type) {
            document = new XmlDocument(content);
            if (document.hasError) {
                usable = false;
            } else {
                usable = true;
            }
            this.reportType = type;
        }

        /**
         * Merge the styles of a ReportStyle locale into the message themes.
         */
        public boolean mergeThemes(LocaleFile item) {
            boolean b = false;
            // Any product other than exactly ReportStyle returns false, so no locale applies and
            // no message is stored for it.
            if (reportType.equals("ReportStyle")) {
                if (item.isValid()) {
                    Node themes = document.selectNode("/item/themes");
                    Node newThemes = item.document.selectNode("/smsg/item/themes");
                    // A missing themes node on either side also returns false, which stops
                    // syncLocales from applying later locales to this message.
                    if (themes != null && newThemes != null) {
                        List<Node> currentStyles = XmlDocument.getChildElements(themes, "Styles");
                        // When current styles share a name, the map keeps the last Styles node, so
                        // only that node is removed.
                        Map<String, Node> currentStylesByName = new HashMap<String, Node>();
                        for (int ix = 0; ix < currentStyles.size(); ix++) {
                            String name = XmlDocument.getAttribute(currentStyles.get(ix), "name");
                            currentStylesByName.put(name, currentStyles.get(ix));
                        }
                        List<Node> newStyles = XmlDocument.getChildElements(newThemes, "Styles");
                        for (int ix = 0; ix < newStyles.size(); ix++) {
                            String stylename = XmlDocument.getAttribute(newStyles.get(ix), "name");
                            // Example: with current styles a and base_theme, and locale styles
                            // base_theme and b, the old base_theme is removed and its copy is
                            // appended and moved to position 0, then b is appended, giving
                            // base_theme, a, b.
                            if (currentStylesByName.containsKey(stylename)) {
                                // delete current (Note name matching is not case insensitive)
                                Node newkid = currentStylesByName.get(stylename);
                                XmlDocument.removeNode(newkid);
                            }
                            // add new styles to themes
                            Node n = XmlDocument.appendCopy(themes, newStyles.get(ix));
                            if (stylename.equals("base_theme")) {
                                // put on top
                                XmlDocument.moveTo(n, 0);
                            }
                        }
                        // Set even when the locale has no Styles elements, as long as both themes
                        // nodes exist.
                        changed = true;
                        b = true;
                    }
                }
            }
            return b;
        }

        /**
         * Serializes the root node only; syncLocales adds the surrounding smsg element before
         * storing.
         */
        public String toXml() {
            // get root
            return XmlDocument.serialize(document.rootNode);
        }
    }
}

/*
 * Applies ".rcs" locale patch files from the "locales" folder under a base directory to XML locale
 * documents stored in the database, and records each applied file so it is not applied twice.
 * syncLocales drives the run in order. scanLocaleFiles builds the file list, and rows in igcserver
 * mark the files already applied. The rest are loaded in ascending version order through
 * loadLocaleFile, which gets one cached LocaleBundle per locale via loadBundle and applies each
 * line to it. Every modified bundle is then serialized and written back to its source path. The
 * bundle map and list are created once per instance and kept across calls, while each scan
 * rebuilds the file list.
 */
package com.velradex.patch;

import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.MetaObject;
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

public class LocaleLoader extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(LocaleLoader.class);
	private String baseDir = null;
	private List<LocaleFile> localeFiles = null;
	private Map<String, LocaleFile> localeFilesByName = null;
	private Map<String, LocaleBundle> bundlesByName = null; // contains loaded bundles for modifying
	private List<LocaleBundle> bundles = null; // contains loaded bundles
	
	public LocaleLoader(igcServer server, String baseDir) {
		super(server);
		this.baseDir = baseDir;
		// The trailing slash lets scanLocaleFiles append "locales" directly, so "/opt/app" and
		// "/opt/app/" both give "/opt/app/locales".
		if (!this.baseDir.endsWith("/")) {
			this.baseDir += "/";
		}
		
		this.bundlesByName = new HashMap<String, LocaleBundle>();
		this.bundles = new ArrayList<LocaleBundle>();
	}
	
	public void syncLocales(Connection connection, int dbType) {
		this.scanLocaleFiles();
		// localeFiles stays null when the locales directory cannot be read, and is empty when it
		// holds no valid file; in either case nothing is queried or written.
		if ((this.localeFiles == null) || (this.localeFiles.size() <= 0)) {
			return;
		}
		
		// Sorting first makes lower versions apply first, so within one run an "A" entry repeated
		// across files for the same locale ends with the highest version's text.
		Collections.sort(this.localeFiles, new VersionComparator());
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// 1. mark processed files
			ps = connection.prepareStatement("SELECT pname, content, mdate FROM igcserver WHERE pname=?");
			ps.setString(1, "LOCALE");
			rs = ps.executeQuery();
			while(rs.next()) {
				String baseName = rs.getString("content");
				if (this.localeFilesByName.containsKey(baseName)) {
					LocaleFile processedFile = this.localeFilesByName.get(baseName);
					processedFile.setChecked(true);
				}
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			
			// 2. process pending locales
			ps = connection.prepareStatement("INSERT INTO igcserver(pname, content, mdate) values (?, ?, ?)");
			for(int i = 0; i < this.localeFiles.size(); i++) {
				if (!this.localeFiles.get(i).isChecked()) {
					boolean fileOk;
					try {
						fileOk = loadLocaleFile(connection, this.localeFiles.get(i));
					} catch (Exception loadError) {
						log.error("Failed to load locale file " + this.localeFiles.get(i).getBaseName(), loadError);
						fileOk = false;
					}
					if (fileOk) {
						ps.setString(1, "LOCALE");
						ps.setString(2, this.localeFiles.get(i).getBaseName());
						ps.setLong(3, NumberParser.currentTimeMillis());
						ps.executeUpdate();
					} else {
						// After a failed file, no later file is loaded; the bundles changed by the
						// files recorded before it are written back, the failed file is tried again
						// next time.
						break;
					}
				}
			}
			ps.close();
			ps = null;
			
			// 3. write modified bundles back
			for (int i = 0; i < this.bundles.size(); i++) {
				LocaleBundle bundle = this.bundles.get(i);
				if (bundle.modified) {
					String modifiedContent = bundle.serialize();
					// 3.1 update the database
					this.writeResource(connection, bundle.getSourcePath(), modifiedContent);
				}
			}
		}
		catch(Exception e) {
			// Any database or write failure ends the whole sync here without rethrowing, after the
			// finally block closes what is still open.
			e.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
				if (ps != null) {
					ps.close();
				}
				ps = null;
			}
			catch(Exception e1) {}
		}
	}
	
	/**
	 * Only readable regular files ending in ".rcs" whose names parse as valid LocaleFile names are
	 * kept, each under its base name.
	 */
	private void scanLocaleFiles() {
		String localeDir = this.baseDir + "locales";
		File localeDirFile = new File(localeDir);
		if ((localeDirFile == null) || !localeDirFile.canRead()) {
			return;
		}
		
		this.localeFiles = new ArrayList<LocaleFile>();
		this.localeFilesByName = new HashMap<String, LocaleFile>();
		
		for(File locale : localeDirFile.listFiles()) {
			if (!locale.isDirectory()) {
				if (!locale.canRead()) {
					continue;
				}
				
				if (!locale.getName().endsWith(".rcs")) {
					continue;
				}
				
				LocaleFile localeFile = new LocaleFile(locale);
				if (!localeFile.isValid()) {
					continue;
				}
				
				if (this.localeFilesByName.containsKey(localeFile.getBaseName())) {
					continue;
				}
				
				this.localeFiles.add(localeFile);
				this.localeFilesByName.put(localeFile.getBaseName(), localeFile);
			}
		}
	}
	
	/**
	 * Marks the file checked before reading, so it is not retried in this run. Returns false only
	 * when no stored document exists for the file's locale, and that stops syncLocales from
	 * applying later files. Lines are split on "\n", and blank lines and lines starting with ";"
	 * are skipped.
	 */
	private boolean loadLocaleFile(Connection connection, LocaleFile locale) throws Exception {
		locale.setChecked(true);
		
		String content = FileUtil.readFile(locale.getFile());
		String[] lines = content.split("\n");
		content = null;
		LocaleBundle bundle = null;
		bundle = this.bundlesByName.get(locale.getLocale());
		if (bundle == null) {
			bundle = this.loadBundle(connection, locale.getLocale());
		}
		if (bundle == null) {
			return false;
		}
		
		for(int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if ((line == null) || line.equals("") || line.startsWith(";")) {
				continue;
			}
			
			// A line such as "A;btn.ok;OK" splits into the three fields applyEntry needs.
			// String.split drops trailing empty fields, so "A;btn.ok;" yields two fields and is
			// ignored, and so is any text that itself contains ";".
			bundle.applyEntry(line.split(";"), locale);
		}
		
		return true;
	}
	
	/**
	 * The document lives at "/SYS_Config/locale/" plus the locale, for example
	 * "/SYS_Config/locale/en_US". Only a non-empty document produces a bundle, which is then
	 * cached by locale and listed for write-back in syncLocales.
	 */
	private LocaleBundle loadBundle(Connection connection, String locale) throws Exception {
		String sysDocumentName = "/SYS_Config/locale/" + locale;
		LocaleBundle ret = null;
		String sysDocument = this.readDocument(connection, sysDocumentName);
		if ((sysDocument != null) && (sysDocument.length() > 0)) {
			ret = new LocaleBundle(locale, sysDocument);
			ret.setOwner((MetaObject)null);
			ret.setSourcePath(sysDocumentName);
			
			this.bundlesByName.put(locale, ret);
			this.bundles.add(ret);
		}
		
		return ret;
	}
	
	/**
	 * One candidate patch file. Its base name is the key recorded in igcserver, its locale selects
	 * the bundle, and its version orders loading. checked is set from an earlier-run record or
	 * when loadLocaleFile starts on the file.
	 */
	public class LocaleFile {
		private File file = null;
		public String baseName = null;
		private boolean valid = false;
		private String locale = null;
		private int version = -1;
		private boolean checked = false;
		
		public LocaleFile(File file) {
			this.file = file;
			this.parseFileName();
		}
		
		// expects names of the form locale_<lang>_<country>_<version>
		private void parseFileName() {
			String filename = this.file.getName();
			String baseName = filename.substring(0, filename.lastIndexOf("."));
			this.baseName = baseName;
			// "locale_en_US_3.rcs" gives base name "locale_en_US_3", parts "locale", "en", "US",
			// "3", locale "en_US" and version 3; any other part count or first part leaves the
			// file invalid.
			String[] folds = baseName.split("_");
			
			if ((folds.length == 4) && folds[0].equals("locale")) {
				this.valid = true;
				this.locale = folds[1] + "_" + folds[2];
				this.version = NumberParser.parseInt(folds[3]);
			}
		}
		
		public boolean isValid() {
			// A file is usable only when its name parsed and its version is not negative.
			return ((this.valid == true) && (this.version > -1));
		}
		
		public String getBaseName() {
			return this.baseName;
		}
		
		public File getFile() {
			return this.file;
		}
		
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		public boolean isChecked() {
			return this.checked;
		}
		
		public String getLocale() {
			return this.locale;
		}
	}
	
	/**
	 * Orders files by ascending version: versions 2 and 5 compare as 2 - 5 = -3, so 2 goes first.
	 * isValid admits only non-negative versions, so the subtraction cannot overflow.
	 */
	public class VersionComparator implements Comparator<LocaleFile> {
		@Override
		public int compare(LocaleFile f1, LocaleFile f2) {
			return f1.version - f2.version;
		}
	}
	
	/**
	 * Wraps one locale's XML document and indexes the children of /smsg/item by their "name"
	 * attribute, so applyEntry can find an item by key. modified tells syncLocales whether the
	 * document must be written back.
	 */
	public class LocaleBundle {
		public String bundleName;
		private XmlDocument xml = null;
		private Map<String, Node> nodesByName = new HashMap<String, Node>();
		private Node itemsRoot = null;
		public boolean modified = false;
		private MetaObject owner = null;
		private String sourcePath = null;
		
		public LocaleBundle(String bundleName, String sysDocument) {
			this.bundleName = bundleName;
			this.xml = new XmlDocument(sysDocument);
			this.itemsRoot = this.xml.selectNode("/smsg/item");
			if (this.itemsRoot != null) {
				List<Node> items = XmlDocument.getChildElements(this.itemsRoot);
				// If two items share a name, the later one replaces the earlier in the map.
				for(int i = 0; i < items.size(); i++) {
					String name = XmlDocument.getAttribute(items.get(i), "name");
					this.nodesByName.put(name, items.get(i));
				}
			}
		}
		
		/**
		 * Field 0 is the operation, field 1 the item name and field 2 its text. Lines with any
		 * other field count, and operations other than "A" or "M", change nothing.
		 */
		public void applyEntry(String[] data, LocaleFile locale) {
			if (data.length != 3) {
				return;
			}
			
			Node itemNode = this.nodesByName.get(data[1]);
			// A: overwrite the item if it exists, otherwise append a new one
			if (data[0].equals("A")) {
				if (itemNode == null) {
					itemNode = XmlDocument.appendElement(itemsRoot, "li");
					XmlDocument.setAttribute(itemNode, "name", data[1]);
				}
				
				// The group attribute records, by base name, which file last set the item.
				XmlDocument.setAttribute(itemNode, "group", locale.baseName);
				XmlDocument.setNodeText(itemNode, data[2], true);
				this.modified = true;
			} else if (data[0].equals("M")) {
				// M: add the item only if it does not exist yet
				if (itemNode == null) {
					itemNode = XmlDocument.appendElement(itemsRoot, "li");
					XmlDocument.setAttribute(itemNode, "name", data[1]);
					XmlDocument.setAttribute(itemNode, "group", locale.baseName);
					XmlDocument.setNodeText(itemNode, data[2], true);
					this.modified = true;
				}
			}
		}

		public String serialize() {
			return XmlDocument.serialize(this.xml.document);
		}

		public void setOwner(MetaObject owner) {
			this.owner = owner;
		}

		public MetaObject getOwner() {
			return this.owner;
		}
	
		public void setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		public String getSourcePath() {
			return this.sourcePath;
		}
	}
}

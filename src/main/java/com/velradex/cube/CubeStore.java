/*
 * Keeps one cube on disk and answers pivot queries over it. The definition and an operation log
 * are transactional resources under dataRoot/cube/<resourceName>; each dimension has two LevelDB
 * stores, and up to ten row files data_0.i to data_9.i sit under the cube's mdat folder.
 * createCube or reloadDataPaths must set the paths before any dimension is opened, since
 * registerDimension opens its stores under dataPath. loadRows writes row files and saves the
 * definition, which loadDefinition reads back. runQuery resolves report items against the schema,
 * turns filters into allowed field ids and then either scans the row files, grouping and
 * aggregating, or lists one dimension's fields.
 */
package com.velradex.cube;

import com.velradex.engine.report.query.TreeFilter;
import com.velradex.engine.report.query.HierarchyLevel;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.CubeMonitor;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.CacheInfo;
import com.velradex.pivot.RowValue;
import com.velradex.pivot.FilterSet;
import com.velradex.pivot.ReportItem;
import com.velradex.report.pivot.PivotRequest;
import com.velradex.rpc.igcServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.util.CommonsLoggingLogger;
import org.apache.commons.transaction.util.LoggerFacade;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.Snapshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/*
CUBE FILE STRUCTURE

<dataRoot>/cube/<resourceName>/def				: cube definition resource
<dataRoot>/cube/<resourceName>/log				: cube operation log resource
<dataRoot>/cube/<cubeName>/mdat/data_[n].i		: row data files
<dataRoot>/cube/<cubeName>/mdat/nm_[id] (leveldb)	: dimension name db
<dataRoot>/cube/<cubeName>/mdat/ix_[id] (leveldb)	: dimension index db

*/
public class CubeStore {
	private static final Logger logger = LoggerFactory.getLogger(CubeStore.class);  
	
	/**
	 * Shared by every CubeStore. Each cube's folder is dataRoot + "/cube/" + cubeName, and
	 * newResourceManager returns null while this is unset.
	 */
	public static String dataRoot = null;
	private static final Log log = LogFactory.getLog(CubeStore.class.getName());
	/**
	 * Adapts the commons-logging log to the logger interface that FileResourceManager takes.
	 */
	private static final LoggerFacade logFacade = new CommonsLoggingLogger(log);
	/**
	 * cubeName names the folder that holds the row files and stores; resourceName names the def
	 * and log resources in the transactional store.
	 */
	public String cubeName = null;
	public String resourceName = null;

	/**
	 * The schema that loadRows adds columns to, that item lookups in buildNodes and
	 * resolveDimensionRef search, and that the CubeRow objects in runQuery are built on.
	 */
	private CubeSchema schema = null;
	private String definitionXml = null;

	/**
	 * The output buffer size used when loadRows writes a row file.
	 */
	public static final int BUFFER_SIZE = 8192;
	public static final int MEGABYTE = 1024 * 1024;

	/**
	 * Both maps are keyed by dimension id and filled by registerDimension. closeAll and destroy
	 * walk registeredIds and look each id up in stores, so every registered id needs a store
	 * entry.
	 */
	public Map<Integer, Boolean> registeredIds = null;
	public Map<Integer, DimensionStore> stores = null;

	/**
	 * Set by createCube or reloadDataPaths. dataPath holds the row files and the nm_/ix_ dimension
	 * stores; destroy removes all three folders.
	 */
	private String defPath = null;
	private String dataPath = null;
	private String rulesPath = null;

	/**
	 * cacheSize and writeBufferSize go into the LevelDB options that createCube builds; the values
	 * are in bytes.
	 */
	public static int cacheSize = 30 * MEGABYTE;
	public static int blockSize = 1 * MEGABYTE;
	public static int writeBufferSize = 5 * MEGABYTE;
	public static int maxBufferSize = 50 * MEGABYTE;

	/**
	 * Closed and cleared by closeAll and releaseSnapshots.
	 */
	private List<SnapshotHandle> snapshots = null;

	/**
	 * Non-measure dimensions in the order they were opened. measureDimension is kept apart and
	 * never added to this list, so findDimensionByName does not find it.
	 */
	public List<Dimension> dimensions = null;
	public Dimension measureDimension = null;

	/**
	 * The next dimension id to hand out; measure and other dimensions share this counter.
	 * saveDefinition writes it as the "$n;" line, loadDefinition restores it, and loadRows sizes
	 * each row key from it.
	 */
	public int nextDimId = 0;
	/**
	 * Passed on to CubeRow and to the NumericValue factories for every value built here.
	 */
	private boolean readOnly = false;

	/**
	 * Stores the arguments and creates empty collections. No file is touched until createCube,
	 * reloadDataPaths or openDimension runs.
	 */
	public CubeStore(String cubeName, String resourceName, CubeSchema schema, String xmlDefinition, boolean readOnly) {
		this.schema = schema;
		this.cubeName = cubeName;
		this.resourceName = resourceName;
		this.definitionXml = xmlDefinition;
		snapshots = new ArrayList<SnapshotHandle>();
		stores = new HashMap<Integer, DimensionStore>();
		registeredIds = new HashMap<Integer, Boolean>();
		dimensions = new ArrayList<Dimension>();

		this.readOnly = readOnly;
	}

	/**
	 * Returns the dimension for name, reusing one already in dimensions or creating one with the
	 * next id. For a measure, the name lookup is discarded and the single measureDimension is
	 * returned, created on the first call only. Calling openDimension("Measure", true) twice gives
	 * the same object and uses up just one id.
	 */
	public Dimension openDimension(String name, boolean isMeasure) {
		Dimension d = null;

		for (int i = 0; i < dimensions.size(); i++) {
			if (dimensions.get(i).name.equals(name)) {
				d = dimensions.get(i);
				
				break;
			}
		}

		if (isMeasure) {
			if (measureDimension == null) {
				measureDimension = new Dimension(this, name, nextDimId++, isMeasure);
			}

			d = measureDimension;
		} else {
			if (d == null) {
				d = new Dimension(this, name, nextDimId++, isMeasure);
				dimensions.add(d);
			}
		}

		// Runs for reused dimensions too, so each call binds the dimension again to the stores
		// kept under its id.
		registerDimension(d);

		return d;
	}

	/**
	 * A fresh manager rooted at dataRoot/cube with work files in dataRoot/tmp, so resource ids
	 * such as "/" + resourceName + "/def" resolve under the cube root. Each caller starts and
	 * stops its own manager.
	 */
	private FileResourceManager newResourceManager() {
		if (dataRoot == null) {
			return null;
		} else {
			return new FileResourceManager(dataRoot + "/cube/", dataRoot + "/tmp/", false, logFacade, true);
		}
	}

	/**
	 * Creates the def and log resources and appends an operation 10 record, all in one
	 * transaction. It also creates the mdat folder directly on disk, outside the transaction.
	 * After the commit it opens the measure dimension so that its stores exist. Failures are
	 * logged and not thrown, so a caller cannot tell whether the cube was created.
	 */
	public void createCube() {
		FileResourceManager rm = null;

		Options options = new Options();
		Options indexOptions = new Options();

		try {
			rm = newResourceManager();
			rm.start();

			Object txId = rm.generatedUniqueTxId();
			rm.startTransaction(txId);

			rm.createResource(txId, "/" + resourceName + "/def");

			options.createIfMissing(true);
			options.cacheSize(cacheSize);
			options.compressionType(CompressionType.SNAPPY);
			options.writeBufferSize(writeBufferSize);

			indexOptions.createIfMissing(true);

			// These are the same paths that reloadDataPaths sets for an existing cube.
			String cubeRootPath = dataRoot + "/cube/" + cubeName;
			defPath = cubeRootPath + "/mdef";
			dataPath = cubeRootPath + "/mdat";
			rulesPath = cubeRootPath + "/mrules";

			File f;
			f = new File(dataPath);

			// The folder must exist before any dimension is opened, since LevelDB creates nm_<id>
			// and ix_<id> inside it.
			if (!f.exists()) {
				f.mkdirs();
			}

			rm.createResource(txId, "/" + resourceName + "/log");

			appendLog(rm, txId, 10, cubeName + ":" + resourceName);

			rm.commitTransaction(txId);

			// This runs only after dataPath is set and the transaction is committed, so the
			// measure's stores land in the new mdat folder.
			if (measureDimension == null) {
				measureDimension = openDimension("Measure", true);
			}
		} catch (Exception ex) {
			logger.error("create cubefile failed", ex);
		} finally {
			// The manager is stopped even when the transaction failed.
			try {
				if (rm != null) {
					rm.stop(0);
				}

				rm = null;
			} catch (Exception e) {
				logger.error("error on create cubefile", e);
			}
		}
	}

	/**
	 * Recomputes the folder paths for a cube that already exists, without touching any file. For a
	 * reopened cube this must run before loadDefinition or openDimension, because the stores open
	 * under dataPath.
	 */
	public void reloadDataPaths() {
		try {
			String cubeRootPath = dataRoot + "/cube/" + cubeName;
			defPath = cubeRootPath + "/mdef";
			dataPath = cubeRootPath + "/mdat";
			rulesPath = cubeRootPath + "/mrules";
		} catch (Exception ex) {
			logger.error("opening data db failed", ex);
		}
	}

	/**
	 * Searches through stores, so once the measure dimension is registered it is found here too.
	 * Returns null for an id that was never registered.
	 */
	public Dimension findDimensionById(int id) {
		Dimension d = null;

		if (registeredIds.containsKey(id)) {
			d = stores.get(id).dimension;
		}

		return d;
	}

	/**
	 * Returns the first non-measure dimension with this exact name, or null.
	 */
	public Dimension findDimensionByName(String name) {
		Dimension d = null;

		for (int i = 0; i < dimensions.size(); i++) {
			if (dimensions.get(i).name.equals(name)) {
				d = dimensions.get(i);
				
				break;
			}
		}

		return d;
	}

	/**
	 * Binds d to the two LevelDB stores for its id, opening them on first use. A registered id, or
	 * an id that already has a store, is simply rebound. A new id gets nm_<id> and ix_<id> under
	 * dataPath, created if missing and uncompressed. Failures are logged, not thrown.
	 */
	public void registerDimension(Dimension d) {
		try {
			if (registeredIds.containsKey(d.id)) {
				DimensionStore ds = stores.get(d.id);
				d.bindStores(ds.nameDb, ds.indexDb);
			} else {
				// The id and its store are recorded before the databases open. If the open fails,
				// later calls for this id rebind to the store's null databases.
				registeredIds.put(d.id, true);

				if (!stores.containsKey(d.id)) {
					DimensionStore ds = new DimensionStore(d, null, null);
					stores.put(d.id, ds);

					Options options = new Options();
					options.createIfMissing(true);
					options.compressionType(CompressionType.NONE);

					ds.namePath = dataPath + "/nm_" + d.id;
					ds.indexPath = dataPath + "/ix_" + d.id;

					ds.setDbs(JniDBFactory.factory.open(new File(ds.namePath), options), JniDBFactory.factory.open(new File(ds.indexPath), options));
					d.bindStores(ds.nameDb, ds.indexDb);
				} else {
					DimensionStore ds = stores.get(d.id);
					d.bindStores(ds.nameDb, ds.indexDb);
				}
			}
		} catch (Exception ex) {
			logger.error("register dimension space failed", ex);
		}
	}

	/**
	 * Overwrites the def resource inside one transaction. It writes the "$<nextDimId>;" line, then
	 * the measure dimension's definition, then each non-null schema entry's definition, and it
	 * appends an operation 11 log record in the same transaction. measureDimension must already be
	 * open; otherwise the write fails and the failure is only logged. loadDefinition reads this
	 * layout back.
	 */
	public void saveDefinition(CubeSchema schema) {
		FileResourceManager rm = null;
		OutputStream out = null;

		try {
			rm = newResourceManager();
			rm.start();

			Object txId = rm.generatedUniqueTxId();
			rm.startTransaction(txId);
			rm.createResource(txId, "/" + resourceName + "/def");

			out = rm.writeResource(txId, "/" + resourceName + "/def", false);

			out.write(("$" + nextDimId + ";\n").getBytes("UTF-8"));
			out.write(measureDimension.toDefinition().getBytes("UTF-8"));

			for (int i = 0; i < schema.size(); i++) {
				if (schema.get(i) != null) {
					out.write(schema.get(i).toDefinition().getBytes("UTF-8"));
				}
			}

			// The stream is closed before the commit so that the written definition is complete
			// when the transaction commits.
			out.close();
			out = null;

			appendLog(rm, txId, 11, cubeName + ":" + resourceName);

			rm.commitTransaction(txId);
		} catch (Exception ex) {
			logger.error("error on commit cube", ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				out = null;

				if (rm != null) {
					rm.stop(0);
				}
				rm = null;
			} catch (Exception e) {
				logger.error("error on commit cube_shutdown", e);
			}
		}
	}

	public void touchSchema(CubeSchema schema, boolean clearDirtyCache) {
	}

	/**
	 * Closes and deletes both stores of every registered dimension, clears the maps and deletes
	 * row files 0 to 9. It then destroys the mdef, mdat and mrules folders as LevelDB directories.
	 * The def and log resources are left in place. Unlike the other file operations here, it
	 * throws on failure.
	 */
	public void destroy() throws Exception {
		for (int id : registeredIds.keySet()) {
			stores.get(id).destroyFiles();
		}

		stores.clear();
		registeredIds.clear();

		Options options = new Options();

		// The row files are no db files, so they are deleted here.
		for (int fileid = 0; fileid < 10; fileid++) {
			new File(dataPath + "/data_" + fileid + ".i").delete();
		}

		JniDBFactory.factory.destroy(new File(defPath), options);
		JniDBFactory.factory.destroy(new File(dataPath), options);
		JniDBFactory.factory.destroy(new File(rulesPath), options);
	}

	/**
	 * Rebuilds the dimensions from the def text. Empty lines and lines starting with '#' are
	 * ignored. A "$n;" line sets nextDimId, and a "[D]" line starts a dimension. Every other line
	 * adds a field to the current dimension, and a field line that comes before any header is
	 * ignored. For a reopened cube, measureDimension and the paths must be set first. Errors end
	 * the load early and are logged.
	 */
	public void loadDefinition() {
		FileResourceManager rm=null;
		InputStream in=null;
		BufferedInputStream bin=null;
		BufferedReader din=null;
		
		try {
			rm=newResourceManager();
			rm.start();
			
			in=rm.readResource("/" + resourceName + "/def");
			
			bin=new BufferedInputStream(in);
			din=new BufferedReader(new InputStreamReader(bin, "UTF-8"));
			
			Dimension d=null;
			int lineCount=0;
			
			// The def is UTF-8 text, read line by line to its end.
			String line;
			while((line=din.readLine())!=null) {
				
				if (line!=null && line.length()>0 && line.charAt(0)!='#') {
					// For example, "$7;" sets nextDimId to 7.
					if (line.charAt(0)=='$') {
						nextDimId=Integer.parseInt(line.substring(1).split(";")[0]);							
					} else {
						if (line.charAt(0)=='[' && line.charAt(1)=='D' && line.charAt(2)==']') {
							// For the header [D]"Region";2;F;5, parts[0] with its first and last
							// characters dropped gives the name Region. The id is 2, "F" marks a
							// non-measure dimension and 5 is the next field id; when that last
							// part is missing, 0 is used. Any third part other than "F" marks the
							// measure.
							String[] parts=(line.substring(3)).split(";");
							
							boolean isMeasure=!(parts[2].equals("F"));
							int nextId=(parts.length>3 && !parts[3].equals("")) ? Integer.parseInt(parts[3]) : 0;
							// A measure header does not register anything; it refers to the
							// already-open measureDimension.
							if (isMeasure) {
								d=measureDimension;
							} else {
								int id=Integer.parseInt(parts[1]);
								// An id that is already registered reuses its Dimension, so
								// loading twice does not create a duplicate.
								if (registeredIds.containsKey(id)) {
									d=stores.get(id).dimension;
								} else {
									d=new Dimension(this,parts[0].substring(1,parts[0].length()-1),id,isMeasure);
									dimensions.add(d);
								}
								
								registerDimension(d);
							}
							
							d.nextId=nextId;
						} else {
							if (d!=null) {
								// A field line is value;id;[custom];[type]. For example, North;4;;
								// calls addField("North", 4, 0, -1): missing optional parts give 0
								// and -1.
								String[] parts=line.split(";");
								
								int nActCustom=(parts.length>2 && !"".equals(parts[2]) ? Integer.parseInt(parts[2]) : 0);  
								int nNormalizedType=(parts.length>3 && !"".equals(parts[3]) ? Integer.parseInt(parts[3]) : -1);  

								DimensionField f=d.addField(parts[0],Integer.parseInt(parts[1]),nActCustom,nNormalizedType);
								
								// Keeps the dimension's nextId above every loaded field id, so
								// fields added later by loadRows get new ids. With nextId 3 and a
								// field id 4, nextId becomes 5.
								if (d.nextId<=f.id) d.nextId=f.id+1;
							}
						}

					}
				}
				
				lineCount++;
			}
			
			logger.info(">> line processed : " + lineCount);
		} catch (Exception ex) {
			logger.error("error on read cube data", ex);
		} finally {
			// Streams and the manager are closed in reverse order of opening; errors while closing
			// are ignored.
			try {
				if (din!=null) din.close();
				din=null;
				
				if (bin!=null) bin.close();
				bin=null;
				
				if (in!=null) in.close();
				in=null;
				
				if (rm!=null) rm.stop(0);
				rm=null;
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Loads the cube from its source table: runs sql on the database dbName of server.dbManager
	 * and writes the result with loadRows. Returns the number of rows written.
	 */
	public int loadTable(igcServer server, String dbName, String sql) throws Exception {
		Connection conn=server.dbManager.getConnection(dbName);
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		try {
			stmt=conn.prepareStatement(sql);
			rs=stmt.executeQuery();
			
			return loadRows(rs);
		} finally {
			// The nested finally returns the connection to dbManager even if closing the result
			// set or the statement throws.
			try {
				if (rs!=null) rs.close();
				if (stmt!=null) stmt.close();
			} finally {
				server.dbManager.releaseConnection(dbName, conn);
			}
		}
	}

	/**
	 * Writes the rows of rs into the next free row file data_<n>.i (n from 0 to 9) in the layout
	 * runQuery reads, then saves the definition. Each column is a dimension named by its label
	 * (opened, or reused by name, and put into the schema) whose fields are the column's distinct
	 * texts; date and time columns are stored as epoch seconds, and SQL NULL as no value. Each row
	 * gives one record without a stored value: its key is the row id, the block number n,
	 * CubeRow.VALUE_NONE, -1 for the measure dimension, then the field id of the row in each
	 * dimension by dimension id (-1 for none), and its data is empty. The cube must be created
	 * (createCube) or reopened (reloadDataPaths, the measure dimension, loadDefinition) first.
	 * Returns the number of rows written.
	 */
	public int loadRows(ResultSet rs) throws Exception {
		ResultSetMetaData meta=rs.getMetaData();
		int columnCount=meta.getColumnCount();
		
		Dimension[] columns=new Dimension[columnCount];
		int[] types=new int[columnCount];
		
		for (int i=0; i<columnCount; i++) {
			// Columns are matched to dimensions by label, so reloading the same query adds its
			// values to the existing dimensions.
			columns[i]=openDimension(meta.getColumnLabel(i+1), false);
			types[i]=meta.getColumnType(i+1);
			
			schema.add(columns[i]);
		}
		
		schema.add(measureDimension);
		
		int blockNo=0;
		
		// Picks the lowest index whose file is missing. With data_0.i and data_1.i present, the
		// block is 2. runQuery stops at the first missing index, so files written after a gap are
		// not scanned.
		while (blockNo<10 && new File(dataPath+"/data_"+blockNo+".i").exists()) {
			blockNo++;
		}
		
		if (blockNo==10) {
			throw new IOException("cube " + cubeName + " has no free row file");
		}
		
		// Dimension ids are below nextDimId, so every dimension has its entry at 3 + id.
		int keySize=3+nextDimId;
		int rowId=0;
		
		DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataPath+"/data_"+blockNo+".i"), BUFFER_SIZE));
		
		try {
			while (rs.next()) {
				// With the measure at id 0 and three columns at ids 1 to 3, nextDimId is 4 and the
				// key holds 7 ints: rowId, blockNo, VALUE_NONE, -1, and then the three field ids.
				// nextDimId is read after the columns were opened, so it covers their new ids.
				int[] key=new int[keySize];
				// The -1 fill leaves the measure slot and SQL NULL columns as "no value", which
				// fieldIndex also returns for positions beyond the key.
				Arrays.fill(key, -1);
				
				key[0]=rowId;
				key[1]=blockNo;
				key[2]=CubeRow.VALUE_NONE;
				
				for (int i=0; i<columnCount; i++) {
					String value=columnText(rs, i+1, types[i]);
					
					if (value!=null) {
						Dimension d=columns[i];
						// Distinct texts get ids from the dimension's nextId in order of first
						// appearance. If nextId starts at 0, "North" gets 0 and "South" gets 1,
						// and a later "North" reuses 0. The SQL type is passed as the field's type
						// argument.
						DimensionField f=d.findField(value);
						
						if (f==null) {
							f=d.addField(value, d.nextId++, 0, types[i]);
						}
						
						key[3+d.id]=f.id;
					}
				}
				
				byte[] keyBytes=CubeRow.encode(key);
				
				// Each record is an int key length, the key bytes, then an int data length of 0.
				// runQuery parses exactly this layout.
				out.writeInt(keyBytes.length);
				out.write(keyBytes);
				out.writeInt(0);
				
				rowId++;
			}
		} finally {
			// The file is closed even if the load fails. Rows written until then stay in
			// data_<n>.i, and that block number counts as used.
			out.close();
		}
		
		// Saved after the rows so that the new fields, their nextId values and nextDimId persist.
		saveDefinition(schema);
		
		return rowId;
	}
	
	/**
	 * The column's text, epoch seconds for dates and times, or null for SQL NULL.
	 */
	private static String columnText(ResultSet rs, int column, int type) throws Exception {
		if (type==Types.DATE || type==Types.TIME || type==Types.TIMESTAMP || type==Types.TIME_WITH_TIMEZONE || type==Types.TIMESTAMP_WITH_TIMEZONE) {
			Timestamp t=rs.getTimestamp(column);
			
			// Milliseconds are truncated: a Timestamp of 1700000000123 ms is stored as
			// "1700000000".
			return (t!=null) ? Long.toString(t.getTime()/1000L) : null;
		}
		
		return rs.getString(column);
	}
	
	/**
	 * Walks a TreeFilter level by level. It resolves each level's items and then, for the level's
	 * first item, allows every field of its dimension whose value the level contains. Dimensions
	 * with id 0 or no dimension are skipped. Only the first child is followed. All results land in
	 * dimensionFilters; the caller in runQuery ignores the returned list.
	 */
	private List<DimensionFilter> collectTreeFilters(Connection connection, UserContext userContext, ContentService contentService, Map<Integer,Map<Integer,Boolean>> dimensionFilters, Map<String,MetricDef> metrics, TreeFilter r) {
		List<DimensionFilter> items=new ArrayList<DimensionFilter>();
		
		for (int i=0; i<r.levels.size(); i++) {
			HierarchyLevel hl=r.levels.get(i);
			
			for (int j=0; j<hl.items.size(); j++) {
				resolveDimensionRef(connection, userContext, contentService, metrics, hl.items.get(j));
			}
		
			if (hl.items.size()>0) {
				ReportItem hi=hl.items.get(0);
				
				if (hi.cubeDimension!=null && hi.cubeDimension.id>0) {				
					List<DimensionField> fields=hi.cubeDimension.listFields(0, 0); 
					
					Map<Integer,Boolean> fieldFilters=null;
					// A dimension's map is shared across every filter source, so allowed ids
					// accumulate: any one of them passes within a dimension, while runQuery
					// requires a pass in every filtered dimension.
					if (dimensionFilters.containsKey(hi.cubeDimension.id)) {
						fieldFilters=dimensionFilters.get(hi.cubeDimension.id);
					} else {
						fieldFilters=new HashMap<Integer,Boolean>();
						dimensionFilters.put(hi.cubeDimension.id, fieldFilters);	
					}
					
					for (int k=0; k<fields.size(); k++) {
						DimensionField f=fields.get(k);
						if (hl.contains(f.value)) fieldFilters.put(f.id, true);
					}
				}
			}
		}
		
		if (r.children.size()>0) {
			List<DimensionFilter> subItems=collectTreeFilters(connection, userContext, contentService, dimensionFilters, metrics,r.children.get(0));
			for (int si=0; si<subItems.size(); si++) {
				items.add(subItems.get(si));
			}
		}
		
		return items;
	}
	
	/**
	 * Adds to dimensionFilters the ids of the fields that entry f accepts. An item with its own
	 * dimension of id above 0 is matched directly. Item type 22 uses its first field item's
	 * dimension. Item type 70 converts its values to epoch seconds and lets that dimension apply
	 * the filter.
	 */
	private DimensionFilter collectFilterValues(Map<Integer,Map<Integer,Boolean>> dimensionFilters, FilterSet.FilterEntry f) {
		DimensionFilter filter=null;
		
		if (f.item.cubeDimension!=null && f.item.cubeDimension.id>0) {
			List<DimensionField> fields=f.item.cubeDimension.listFields(0, 0); 
			
			Map<Integer,Boolean> fieldFilters=null;
			if (dimensionFilters.containsKey(f.item.cubeDimension.id)) {
				fieldFilters=dimensionFilters.get(f.item.cubeDimension.id);
			} else {
				fieldFilters=new HashMap<Integer,Boolean>();
				dimensionFilters.put(f.item.cubeDimension.id, fieldFilters);	
			}
			
			for (int i=0; i<fields.size(); i++) {
				DimensionField field=fields.get(i);
				
				if (f.matches(field.value)) {
					fieldFilters.put(field.id, true);
				}
			}
		} else {
			if (f.item.itemType==22 && f.item.fieldItems.size()>0) {
				Dimension d=f.item.fieldItems.get(0).cubeDimension;
				
				if (d!=null) {
					List<DimensionField> fields=d.listFields(0, 0); 

					Map<Integer,Boolean> fieldFilters=null;
					if (dimensionFilters.containsKey(d.id)) {
						fieldFilters=dimensionFilters.get(d.id);
					} else {
						fieldFilters=new HashMap<Integer,Boolean>();
						dimensionFilters.put(d.id, fieldFilters);	
					}
						
					for (int i=0; i<fields.size(); i++) {
						DimensionField field=fields.get(i);
						
						if (f.matches(field.value)) {
							fieldFilters.put(field.id, true);
						}
					}
				}
		 	} else {
		 		if (f.item.itemType==70 && f.item.fieldItems.size()>0) {
					// The pattern expects 14 digits, with kk giving the hour as 1 to 24, parsed in
					// the JVM's default time zone.
					SimpleDateFormat sdzf=new SimpleDateFormat("yyyyMMddkkmmss");
					
					//convert date filter values to epoch seconds
					for (int tmpidx = 0; tmpidx < f.values.size(); tmpidx++) {
						// Values are rewritten inside the request's own entry, so a second pass
						// over it would meet epoch strings that fail to parse. A failed parse
						// leaves its value unchanged and is logged.
						String valueString=f.values.get(tmpidx).value;
						
						try { 
							String epoch=Long.toString((sdzf.parse(valueString).getTime())/1000L);
							
							f.values.get(tmpidx).value=epoch;
						} catch (Exception date_ex) {
							logger.error("error on update aux filter value in file cube",date_ex);
						}
					}					
					
		 			Dimension d=f.item.fieldItems.get(0).cubeDimension;

		 			if (d!=null) {
						Map<Integer,Boolean> fieldFilters=null;
						if (dimensionFilters.containsKey(d.id)) {
							fieldFilters=dimensionFilters.get(d.id);
						} else {
							fieldFilters=new HashMap<Integer,Boolean>();
							dimensionFilters.put(d.id, fieldFilters);	
						}
						 	
						d.applyFilter(f,fieldFilters);
		 			}
		 		}
		 	}
		}
		
		return filter;
	}

	/**
	 * Fills cacheInfo with the pivot rows for request. The steps are: load the report XML by
	 * contentKey, read its metric definitions, build specs for row, column and measure items,
	 * collect filters, then scan the row files or list a single dimension. offset and limit count
	 * groups in the scan and fields in the direct listing. Errors are logged, not thrown, so rows
	 * may be left partly filled.
	 */
	public void runQuery(Connection connection, UserContext userContext, ContentService contentService, CubeSchema schema, String contentKey, PivotRequest request, CacheInfo cacheInfo, String uqid,int offset,int limit) {
		try {
 			//load document infos
			List<CubeItemSpec> items=new ArrayList<CubeItemSpec>(); 
			
			String content=contentService.getContentItem(connection, userContext, contentService.findObjectByKey(connection, userContext, contentKey, false), true, 3);
			
			XmlDocument xmlDoc=new XmlDocument(content);

			CubeMonitor monitor=null;
			// The monitor comes from igcServer.queryCache by uqid; it receives progress reports 3
			// and 4 and can cancel the scan.
			if (uqid!=null && igcServer.queryCache.containsKey(uqid)) {
				monitor=igcServer.queryCache.get(uqid);	
			}
			
			//load metrics
			Node metricNode=xmlDoc.selectNode("/smsg/item/MetricItems");
			Map<String, MetricDef> metrics=new HashMap<String,MetricDef>();
			if (metricNode!=null) {
				List<Node> metricNodes=XmlDocument.getChildElements(metricNode);
				for (int i=0; i<metricNodes.size(); i++) {
					Properties props=XmlDocument.toProperties(metricNodes.get(i));
					
					// Metrics are keyed by the normalized mcuid. A missing sequence or uniquekey
					// becomes -1, and a missing type makes the equals call throw, which ends the
					// query.
					MetricDef metric=new MetricDef(props.getProperty("name"));
					metric.mcUid=MetaObject.normalizeHexId(props.getProperty("mcuid")); 
					metric.fieldName=props.getProperty("fieldname");
					metric.isMeasure=(props.getProperty("type").equals("Measure") ? true : false);
					
					metric.sequence=(props.getProperty("sequence")!=null && !"".equals(props.getProperty("sequence")) ? Integer.parseInt(props.getProperty("sequence")) : -1);
					metric.uniqueKey=(props.getProperty("uniquekey")!=null && !"".equals(props.getProperty("uniquekey")) ? Integer.parseInt(props.getProperty("uniquekey")) : -1);
					
					metrics.put(metric.mcUid, metric);
				}
			}

			//add dimension items to schema
			boolean crossTabFlag=false;
			List<CubeItemSpec> crossTabItems=new ArrayList<CubeItemSpec>();  
			List<CubeItemSpec> rowItems=buildNodes(connection, userContext, contentService, metrics, request.rowItems, false);
			
			for (int i=0; i<rowItems.size(); i++) {
				// Any row or column item of type 62 sets crossTabFlag, which keeps records of
				// unrequested measures in the scan.
				if (rowItems.get(i).item.itemType==62) {
					crossTabItems.add(rowItems.get(i));
					crossTabFlag=true;
				}
				
				items.add(rowItems.get(i));
			}
			
			List<CubeItemSpec> colItems=buildNodes(connection, userContext, contentService, metrics, request.columnItems, false);
			
			for (int i=0; i<colItems.size(); i++) {
				if (colItems.get(i).item.itemType==62) {
					crossTabItems.add(colItems.get(i));
					crossTabFlag=true;
				}
				
				items.add(colItems.get(i));
			}
			
			List<CubeItemSpec> measureItems=buildNodes(connection, userContext, contentService, metrics, request.measureItems, true);
		
			//add or skip to measure items in schema
			for (int i=0; i<measureItems.size(); i++) {
				CubeItemSpec format=measureItems.get(i);
				boolean hasParent=false;
				
				// A measure item of type 23 or 61 that has children is replaced in items by those
				// children.
				if ((format.item.itemType==23 && format.children.size()>0) || (format.item.itemType==61 && format.children.size()>0)) hasParent=true;
				
				if (hasParent) {
					for (int j=0; j<format.children.size(); j++) {
						items.add(format.children.get(j));
					}					
				} else {
					items.add(measureItems.get(i));
				}
			}
	
			//collect criterias
			Map<Integer,Map<Integer,Boolean>> dimensionFilters=new HashMap<Integer,Map<Integer,Boolean>>();
			List<DimensionFilter> filters=new ArrayList<DimensionFilter>();
			
			if (request.filters!=null && request.filters.entries.size()>0) {
				for (String filterKey : request.filters.entries.keySet()) {
					FilterSet.FilterEntry f=request.filters.entries.get(filterKey);
					
					// An entry is used only when changeUid returns true for it.
					if (f.item.changeUid(connection, userContext, contentService, contentKey)) {
						resolveDimensionRef(connection, userContext, contentService, metrics, f.item);
						
						DimensionFilter filter=collectFilterValues(dimensionFilters,f);
						if (filter!=null) filters.add(filter);
					}
				}
			}
			
			//collect criterias in columns
			if (request.columnRoot!=null && request.columnRoot.children.size()>0) {
				collectTreeFilters(connection, userContext, contentService, dimensionFilters, metrics, request.columnRoot.children.get(0));
			}
			
			//collect dimensionid filters
			List<Integer> dimensionIds=new ArrayList<Integer>();
			// Every dimension listed here must allow a row's field, or the scan drops the row.
			for (Integer id : dimensionFilters.keySet()) {
				dimensionIds.add(id);
			}
				
			//modify items { set field references}
			List<CubeItemSpec> workItems=new ArrayList<CubeItemSpec>();
			List<CubeItemSpec> measureRefs=new ArrayList<CubeItemSpec>();
			Map<Integer,Boolean> measureDimensions=new HashMap<Integer,Boolean>();
			
			// The scan reads cacheInfo.items by position: entries 0 to freeItemCount-1 are the
			// work items, and measure k sits at freeItemCount+k. Items must therefore reach
			// cacheInfo with all work items before the measures, and cacheInfo must start empty.
			for (int i=0; i<items.size(); i++) {
				ReportItem item=items.get(i).item;
				
				item.selectedIndexes=new ArrayList<Integer>();
				item.fieldName=item.uid;
				item.numeric=false;
				item.sequence=items.get(i).sequence();
				item.cubeDimension=items.get(i).dimension();
				item.fieldRef=items.get(i).field();
				
				if (items.get(i).isMeasure()) {
					if (item.fieldRef!=null) {
						// Collects the measure field ids that were asked for; a type 61 measure
						// without its own field contributes its children's fields.
						measureDimensions.put(item.fieldRef.id, true);
					} else {
						if (items.get(i).item.itemType==61) {
							for (int j=0; j<items.get(i).children.size(); j++) {
								DimensionField f=items.get(i).children.get(j).field();
								
								if (f!=null) {
									measureDimensions.put(f.id, true);
								}
							}

						}
					}
					
					measureRefs.add(items.get(i));
				} else {
					workItems.add(items.get(i));
				}
				
				cacheInfo.add(item);
			}

 			//load data from data file
			Date startZ=new Date();
			logElapsed(startZ,"***** MCube analysis start ");
			
			List<List<RowValue>> rows=cacheInfo.getRows();
			Map<String,List<RowValue>> rowCache=new HashMap<String,List<RowValue>>();
			
			int freeItemCount=workItems.size();
			String myDataPath=dataPath;
			
			if (monitor!=null) {
				monitor.report(connection, contentService.getServer(), 3, userContext);
			}
			
			int processCount=0;

			//a single work item without measures lists the values of its dimension directly
			boolean normalFeature=true;

			// A single work item with no measures is listed straight from its dimension's fields,
			// with no file scan.
			if (workItems.size()==1 && measureRefs.size()==0) {
				normalFeature=false;
			}
		
			if (normalFeature) {
				boolean stopped=false;
				// Groups met so far over all data files; offset and limit count them.
				int rowCount=0;
				// Running sums and counts for average cells, keyed by the cell object.
				Map<RowValue,NumericValue[]> averages=new HashMap<RowValue,NumericValue[]>();
				
				// Each query gets its own temp db folder, named by uqid (or a random name without
				// one), under appRoot/mcube/temp.
				File dirtyTempDir=resolveTempDir(contentService.getServer().appRoot+"/mcube/temp", (uqid!=null) ? uqid : UUID.randomUUID().toString());
				dirtyTempDir.getParentFile().mkdirs();
				
				Options options = new Options();
				options.createIfMissing(true);
				options.compressionType(CompressionType.NONE);
				
				// Holds distinct-count markers for this query only; the finally below closes it
				// and destroys its folder.
				DB dirtyDb=JniDBFactory.factory.open(dirtyTempDir, options);
				try {
				
				// Files are read in index order, and the first missing or unreadable index ends
				// the scan.
				for (int fileid=0; fileid<10; fileid++) {
					File file=new File(myDataPath+"/data_"+fileid+".i");
						
					if (file.exists() && file.canRead()) {
						RandomAccessFile randomAccessFile=new RandomAccessFile(file, "r");
						FileChannel channel=randomAccessFile.getChannel();
						try {

						// Records can straddle reads. When one is incomplete, its bytes from the
						// record start to the buffer end are saved in cutted. The next read is
						// then joined after them into a new buffer, and parsing restarts there.
						// For example, 10 leftover bytes plus the next read of N bytes give a
						// buffer of 10+N that starts at the record.
						ByteBuffer buffer = ByteBuffer.allocate(1024000);
						
						byte[] cutted=null;
						
						while(channel.read(buffer)>0) {
							buffer.flip();
							
							while (buffer.hasRemaining()) {
 								int  bufferPos=buffer.position();
								int  bufferLimit=buffer.remaining();
								int  bufferRemaining=bufferLimit;
								
								if (cutted!=null) {
									ByteBuffer modifiedBuffer=ByteBuffer.wrap(new byte[cutted.length+bufferRemaining]);
									modifiedBuffer.put(cutted);
									
									byte[] cuttedMore=new byte[bufferRemaining];
									
									buffer.get(cuttedMore);
									modifiedBuffer.put(cuttedMore);
									
									buffer=modifiedBuffer;
									buffer.rewind();
									cutted=null;
									
									continue;
								}
								
	   							if (bufferRemaining<4) {
	   								cutted=new byte[bufferRemaining];
	   							
	   								buffer.position(bufferPos);
	   								buffer.get(cutted);

	   								continue;
	   							}
	   							
								int rowKeySize=buffer.getInt();
								bufferRemaining=bufferRemaining-4;
								
	   							if (bufferRemaining<rowKeySize) {
	   								// bufferLimit was taken at the record start, so the saved
	   								// bytes include the length int already read.
	   								cutted=new byte[bufferLimit];
	   								buffer.position(bufferPos);
	   								buffer.get(cutted);

	   								continue;
	   							}

	   							byte[] rowKey=new byte[rowKeySize];
								buffer.get(rowKey);

								bufferRemaining=bufferRemaining-rowKeySize;
								
	   							if (bufferRemaining<4) {
	   								cutted=new byte[bufferLimit];
	   								buffer.position(bufferPos);
	   								buffer.get(cutted);

	   								continue;
	   							}

								int rowSize=buffer.getInt();
								bufferRemaining=bufferRemaining-4;

	   							if (bufferRemaining<rowSize) {
	   								cutted=new byte[bufferLimit];
	   								buffer.position(bufferPos);
	   								buffer.get(cutted);

	   								continue;
	   							}

								byte[] rowData=new byte[rowSize];
								buffer.get(rowData);

								// rowInfo[0..2] holds the row id, the block and the value type;
								// position 3+id holds dimension id's field. dimId is the field of
								// dimension id 0, which identifies the measure when the measure
								// was the first dimension opened.
								int[] rowInfo=CubeRow.decode(rowKey);
								int headSize=3;
 
 								int dimId=(rowInfo.length>headSize) ? rowInfo[headSize] : -1;
 								
 								boolean passFlag=false;
 								
 								CubeRow row=null;
 								DimensionField field=null;
								String keyStr=null;
								List<RowValue> cells=null;
								
 								// A record is skipped when it has no dimension entries, or when
 								// measures were asked for, its measure field is not among them and
 								// no cross-tab item is present.
 								if (rowInfo.length<=headSize || (measureDimensions.size()>0 && !measureDimensions.containsKey(dimId) && !crossTabFlag)) {
 									//empty row or unrequested measure
 									passFlag=true;
 								} else {
 									//add to fields
 									row=new CubeRow(this.schema, rowInfo[2], readOnly);
 									
 									row.rowId=rowInfo[0];
 									row.blockNo=rowInfo[1];
 									
									row.loadValues(rowData);

									cells=new ArrayList<RowValue>();
									
									//filter by field
									for (int z=0; z<dimensionIds.size(); z++) {
										// For example, with dimensionFilters {2: {5, 7}}, a row
										// whose dimension 2 entry is 6 is skipped. A missing entry
										// reads -1 and fails unless -1 was allowed.
										int testDimId=(int)(dimensionIds.get(z));
										int testFieldId=fieldIndex(rowInfo, headSize+testDimId);
										
										if (!dimensionFilters.get(testDimId).containsKey(testFieldId)) {
											passFlag=true;
											
											break;
										} 
									}
									
									if (!passFlag) {
										if (filters.size()>0) {
											for (int z=0; z<filters.size(); z++) {
												int testFieldId=fieldIndex(rowInfo, headSize+filters.get(z).dimensionId);
													
												// A filter keyed to this row's field tests the row
												// value; a filter with a negative key tests the
												// field id itself.
												if (filters.get(z).key==testFieldId) {
													passFlag=filters.get(z).excludes(-1,row.value);
												} else if (filters.get(z).key<0) {
													passFlag=filters.get(z).excludes(testFieldId, new NumericValue(readOnly,-1));
												}
												
												if (passFlag) break;
											}
										}	
									}
								}
								
								// Skipped records are counted and checked for cancellation here.
								// The continue also skips the increment further down, so each
								// record is counted once.
								if (passFlag) {
									processCount++;
									
									if (monitor!=null && monitor.cancelled)  {
										rows.clear();
										stopped=true;
										
										break; 
									} else if (processCount % 100000==0) {
										logElapsed(startZ," - cube processed : " + processCount);
									}
									
									continue; 
								} else {
									//fill dimension values according to <field>							
									for (int columnIndex=0; columnIndex<freeItemCount; columnIndex++) {
										ReportItem item=cacheInfo.items.get(columnIndex);
	
										field=null;
										
										RowValue cell=new RowValue(item);
										cell.index=fieldIndex(rowInfo, headSize+item.sequence);
										
										if (keyStr==null) {
											keyStr=Integer.toString(cell.index);
										} else {
											keyStr=keyStr+":"+Integer.toString(cell.index);
										}
										
										cells.add(cell);
	
										field=null;
									}
									
									if (passFlag) {
										continue; 
									}							
									
									// A group that already exists takes this record's measures
									// into its cached cells, so the group's row in rows is updated
									// too.
									if (rowCache.containsKey(keyStr)) {
										List<RowValue> refRow=rowCache.get(keyStr);
										
										//aggregate measure values
										for (int k=0; k<measureRefs.size(); k++){
											ReportItem item=cacheInfo.items.get(k+freeItemCount);
											
											RowValue cell=refRow.get(k+freeItemCount);

											// A measure stored in the rows takes the value of the
											// records that carry its field, added up.
											if (measureRefs.get(k).isDerived()) {
												if (measureRefs.get(k).matchesField(dimId)) {
													cell.number=NumericValue.add(cell.number, row.value);
													cell.text=cell.number.toString();
												}
												
												continue;
											}

											// Each expression field present in the row is folded
											// in by the item's function.
											for (int fi=0; fi<item.expressionFields.size(); fi++) {
												field=null;
												
												int findex=fieldIndex(rowInfo, item.expressionFields.get(fi).sequence+headSize);
												
												field=null;
												if (findex>-1) {
													aggregate(item, cell, findex, keyStr, dirtyDb, averages);
												}
											}
										}
									} else {
										// Once offset+limit groups exist, new groups are
										// dropped, while rows of groups already cached still
										// aggregate.
										if (limit>0 && rowCount>=offset+limit) {
											continue; 
										}
										
										for (int k=0; k<measureRefs.size(); k++){
											ReportItem item=cacheInfo.items.get(k+freeItemCount);
											
											RowValue cell=new RowValue(item);
	
											cell.text=null;
											
											if (measureRefs.get(k).isDerived()) {
												if (measureRefs.get(k).matchesField(dimId)) {
													cell.number=row.value;
													cell.text=row.value.toString();
												}
											} else {
												for (int fi=0; fi<item.expressionFields.size(); fi++) {
													field=null;
													
													int findex=fieldIndex(rowInfo, item.expressionFields.get(fi).sequence+headSize);
													
													field=null;
													if (findex>-1) {
														aggregate(item, cell, findex, keyStr, dirtyDb, averages);
													}
												}
											}
											
											cells.add(cell);
										}
										
										rowCache.put(keyStr,cells);
										
										// The first offset groups are cached and aggregated but
										// never added to rows. With offset 10 and limit 5, groups
										// 0 to 9 stay out, groups 10 to 14 are added and later new
										// groups are dropped. Groups are numbered in order of
										// first appearance across the files.
										if (offset<=0 || rowCount>=offset) {
											rows.add(cells);
										}

										rowCount++;
									}
								}

	   							processCount++;
								
								// Cancellation is checked for every record, and a cancelled
								// query ends with rows emptied.
								if (monitor!=null && monitor.cancelled)  {
									rows.clear();
									stopped=true;
									
									break; 
								} else if (processCount % 100000==0) {
									logElapsed(startZ," - cube processed : " + processCount);
								}
							}	
							
							// The buffer is emptied before the next read, including a joined
							// buffer that replaced the original.
							buffer.clear();
							
							if (stopped) break;
						}
	
						} finally {
						// The channel and file are closed even if parsing throws. Bytes still in
						// cutted when a file ends are not parsed.
						channel.close();
						randomAccessFile.close();
						}
							

						if (stopped) break;
					} else {
						break;
					}
				}
				
				// During the scan a work cell holds only the field id in index; here the id is
				// replaced by the field's text. An id with no field gives "", and -1 leaves the
				// text unset.
				int fixColumnCount=Math.min(((rows.size()>0) ? rows.get(0).size(): 0),freeItemCount);
					
				for (int k=0; k<rows.size(); k++)  {
					List<RowValue> cells=rows.get(k);
					
					for (int i=0; i<fixColumnCount; i++) {
						ReportItem item=cacheInfo.items.get(i);
						
						if (!(cells.get(i).index>-1)) continue;
						
						DimensionField field=item.cubeDimension.getField(cells.get(i).index);
						cells.get(i).text=(field!=null) ? field.value : "";
						cells.get(i).displayText=cells.get(i).rawValue=cells.get(i).text;
					}
				}
	
				} finally {
				// Runs even when the scan fails, so the temp folder does not remain.
				dirtyDb.close();
				dirtyDb=null;
				
				options=new Options();
				JniDBFactory.factory.destroy(dirtyTempDir, options); 
				}
			} else {
				//load from DB
				CubeItemSpec specRef=workItems.get(0);
				
				Dimension d=specRef.dimension;
				
				// A page of offset and limit is taken before filtering, so the filters can leave
				// fewer than limit values.
				List<DimensionField> fields=d.listFields(offset,limit);
				boolean stopped=false;
				
				int fi=0;
				
				ReportItem item=cacheInfo.items.get(0);

				for (fi=0; fi<fields.size(); fi++) {
					//skip values excluded by dimension filters
					boolean passFlag=false;

					DimensionField f=fields.get(fi);
					Map<Integer,Boolean> validValues=null;
					
					if (dimensionFilters.containsKey(d.id)) {
						validValues=dimensionFilters.get(d.id);
						
						if (!validValues.containsKey(f.id)) {
							passFlag=true;
						}
					}
					
					if (!passFlag && filters.size()>0) {
						for (int z=0; z<filters.size(); z++) {
							if (filters.get(z).dimensionId==d.id) {
								passFlag=filters.get(z).excludes(f.id, new NumericValue(readOnly, -1));
								
								if (passFlag) break;
							}
						}
					}
					
					if (passFlag) continue;
						
					List<RowValue> cells=new ArrayList<RowValue>();
							
					RowValue cell=new RowValue(item);
					cell.text=f.value;
					cells.add(cell);
					
					rows.add(cells);
				}
			}
			
			// processCount stays 0 on the direct-listing path.
			logElapsed(startZ," - cube process finished : " + processCount + "," + rows.size());
			
			if (monitor!=null) {
				monitor.report(connection, contentService.getServer(), 4, userContext);
			}
 		} catch (Exception ex) {
 			logger.error("error on execute cube data", ex);
 		} 
	}
	
	/**
	 * Logs message followed by the milliseconds elapsed since start.
	 */
	protected void logElapsed(Date start, String message) {
		long end = new Date().getTime();
		String texts = message + " : " + Long.toString(end - start.getTime());

		logger.info(texts);
	}

	/**
	 * Adds the value of field findex of the item's dimension into the measure cell of the group
	 * keyStr, by the item's function.
	 */
	private void aggregate(ReportItem item, RowValue cell, int findex, String keyStr, DB dirtyDb, Map<RowValue,NumericValue[]> averages) {
		DimensionField field=null;

		//1: sum, 2: min, 3: max, 4: count, 5: average, 6: distinct count
		switch(item.sqlFunction) {
		// Field text that does not parse as a number is skipped by sum, min, max and average.
		// Count counts any field that exists. As a sum, values "3" and "4.5" give 7.5.
		case 1:
			field=item.cubeDimension.getField(findex);
	
			if (field!=null) {
				NumericValue numericValue=NumericValue.parse(readOnly, field.value);
	
				if (!NumericValue.isNull(numericValue)) {
					if (NumericValue.isNull(cell.number)) cell.number=NumericValue.zero(readOnly); 
			
					cell.number=NumericValue.add(numericValue, cell.number);
			
					cell.text=cell.number.toString();
				}
			}
	
			break;
		case 2:
			field=item.cubeDimension.getField(findex);
	
			if (field!=null) {
				NumericValue numericValue=NumericValue.parse(readOnly, field.value);
	
				if (!NumericValue.isNull(numericValue)) {
					if (NumericValue.isNull(cell.number)) {
						cell.number=numericValue;
					} else {
						cell.number=NumericValue.min(numericValue, cell.number);
					}

					cell.text=cell.number.toString();
				}
			}
	
			break;
		case 3:
			field=item.cubeDimension.getField(findex);
	
			if (field!=null) {
				NumericValue numericValue=NumericValue.parse(readOnly, field.value);
	
				if (!NumericValue.isNull(numericValue)) {
					if (NumericValue.isNull(cell.number)) {
						cell.number=numericValue;
					} else {
						cell.number=NumericValue.max(numericValue, cell.number);
					}

					cell.text=cell.number.toString();
				}
			}
	
			break;
		case 4:
			field=item.cubeDimension.getField(findex);
	
			if (field!=null) {
				if (NumericValue.isNull(cell.number)) cell.number=NumericValue.zero(readOnly);
		
				cell.number=NumericValue.add(cell.number, NumericValue.one(readOnly));

				cell.text=cell.number.toString();
			}
	
			break;
		case 5:
			field=item.cubeDimension.getField(findex);
	
			if (field!=null) {
				NumericValue numericValue=NumericValue.parse(readOnly, field.value);
	
				if (!NumericValue.isNull(numericValue)) {
					// The sum and the count of the cell's values are kept in averages, and the cell
					// holds their quotient.
					NumericValue[] average=averages.get(cell);
			
					if (average==null) {
						average=new NumericValue[] {NumericValue.zero(readOnly), NumericValue.zero(readOnly)};
						averages.put(cell, average);
					}
			
					average[0]=NumericValue.add(numericValue, average[0]);
					average[1]=NumericValue.add(average[1], NumericValue.one(readOnly));
			
					cell.number=NumericValue.divide(average[0], average[1]);
					cell.text=cell.number.toString();
				}
			}
	
			break;
		case 6:
			byte[] dirtyKey=null;
			// The key holds the item uid, the group key and the
			// field index, so a value adds one to the count of
			// each group the first time that group meets it.
			dirtyKey=CubeSchema.toBytes(item.uid+"_"+keyStr+"_"+findex);
	
			// For group "4:9" meeting field index 12, then 12 again, then 15, the count is 2. An
			// unknown function number leaves the cell unchanged.
			if (NumericValue.isNull(cell.number)) cell.number=NumericValue.zero(readOnly);
	
			if (dirtyDb.get(dirtyKey)==null) {
				dirtyDb.put(dirtyKey, new byte[0]);
		
				cell.number=NumericValue.add(cell.number, NumericValue.one(readOnly));

				cell.text=cell.number.toString();
			}
	
			break;
		}
	}

	/**
	 * Resolves name under baseDir using canonical paths. A name that resolves to the base itself
	 * or outside it, such as ".." or "a/../..", throws IOException, which runQuery catches and
	 * logs; "q1" gives base/q1.
	 */
	private static File resolveTempDir(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, String.valueOf(name)).getCanonicalFile();

		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("query id does not name a folder inside " + base.getPath());
		}

		return target;
	}

	private static int fieldIndex(int[] rowInfo, int pos) {
		// Rows written before a dimension was added have no entry for it, which reads as no value.
		return (pos<rowInfo.length) ? rowInfo[pos] : -1;
	}

	/**
	 * Resolves the item's expression and field items recursively, fetching each node first, then
	 * binds the item itself if its uid is a known metric. Type 17 binds the measure field whose id
	 * equals uniqueKey, with sequence 0. Other types bind the schema dimension whose id equals
	 * metric.sequence and use that id as the sequence. With no match the item is left as it was.
	 * Lookup is by uid, unlike buildNodes, which prefers mcUid.
	 */
	private void resolveDimensionRef(Connection connection, UserContext userContext, ContentService contentService, Map<String,MetricDef> metrics, ReportItem item) {
		String uid=item.uid;
		
		if (item.expressionFields!=null && item.expressionFields.size()>0) {
			for (int i=0; i<item.expressionFields.size(); i++) {
				ReportItem field=item.expressionFields.get(i);
				field.fetchItemNode(connection, userContext, contentService);

				resolveDimensionRef(connection, userContext, contentService, metrics, field);
			}
		}
			
		if (item.fieldItems!=null && item.fieldItems.size()>0) {
			for (int i=0; i<item.fieldItems.size(); i++) {
				item.fieldItems.get(i).fetchItemNode(connection, userContext, contentService);
				resolveDimensionRef(connection, userContext, contentService, metrics, item.fieldItems.get(i));
			}
		}

		MetricDef metric=null;
		if (metrics.containsKey(uid)) {
			metric=metrics.get(uid);
			
			if (item.itemType==17) {
				List<DimensionField> fields=measureDimension.listFields(0,0);
				for (int k=0; k<fields.size(); k++) {
					if (fields.get(k).id==metric.uniqueKey) {
						item.cubeDimension=measureDimension;
						item.fieldRef=fields.get(k);
						item.sequence=0;

						return;
					}
				}
			} else { 
				for (int k=0; k<schema.size(); k++) {
					if (schema.get(k)!=null && schema.get(k).id==metric.sequence) {
						item.cubeDimension=schema.get(k);
						item.fieldRef=null;
						item.sequence=item.cubeDimension.id;
						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Builds one spec per item, with children from expressionFields, otherwise fieldItems,
	 * otherwise for types 61 and 62 the item's child items. The spec is then bound the same way
	 * resolveDimensionRef binds an item, falling back to a schema dimension named uid and then to
	 * a schema field named uid as a measure field. label is always null here.
	 */
	private List<CubeItemSpec> buildNodes(Connection connection, UserContext userContext, ContentService contentService, Map<String,MetricDef> metrics, List<ReportItem> items, boolean measureFlag) throws Exception  {
		Dimension dimension=null;
		DimensionField field=null;
		String label=null;
		
		List<CubeItemSpec> nodes=new ArrayList<CubeItemSpec>();

		for (int i=0; i<items.size(); i++) {
			ReportItem r=items.get(i);
			r.fetchItemNode(connection, userContext, contentService);

			String uid=r.mcUid;
			
			if (uid==null) {
				uid=r.uid;
			}

			CubeItemSpec spec=new CubeItemSpec(r,null,null);
			spec.measureFlag=measureFlag;
			
			nodes.add(spec);
			
			label=null;
			
			if (r.expressionFields!=null && r.expressionFields.size()>0) {
				List<CubeItemSpec> subNodes=buildNodes(connection, userContext, contentService, metrics, r.expressionFields, measureFlag);
				
				if (subNodes.size()>0) {
					for (int k=0; k<subNodes.size(); k++) {
						spec.addChild(subNodes.get(k));
					}
				}
			} else {
				if (r.fieldItems!=null && r.fieldItems.size()>0) {
					List<CubeItemSpec> subNodes=buildNodes(connection, userContext, contentService, metrics, r.fieldItems, measureFlag);
					
					if (subNodes.size()>0) {
						for (int k=0; k<subNodes.size(); k++) {
							spec.addChild(subNodes.get(k));
						}
					}
				} else {
					if (r.itemType==61 || r.itemType==62) {
						List<CubeItemSpec> subNodes=buildNodes(connection, userContext, contentService, metrics, r.getChildItems(connection,userContext,contentService), measureFlag);
						
						if (subNodes.size()>0) {
							for (int k=0; k<subNodes.size(); k++) {
								CubeItemSpec itemNode=subNodes.get(k);
								spec.addChild(itemNode);
								
								ReportItem nodeItem=itemNode.item;
								
								// Copies each child spec's binding onto its report item, which
								// runQuery later reads for type 61 measures.
								nodeItem.sequence=itemNode.sequence();
								nodeItem.cubeDimension=itemNode.dimension();
								nodeItem.fieldRef=itemNode.field();
							}
						}
					}
				}
			}

			boolean result=false;
			
			MetricDef metric=null;
			if (metrics.containsKey(uid)) {
				metric=metrics.get(uid);
				
				if (r.itemType==17) {
					List<DimensionField> fields=measureDimension.listFields(0,0);
					
					for (int k=0; k<fields.size(); k++) {
						if (fields.get(k).id==metric.uniqueKey) {
							spec.dimension=measureDimension;
							field=fields.get(k);
							spec.setField(field);
							spec.setLabel(label);
							
							result=true;
							
							break;
						}
					}
				} else { 
					// Set from the metric even when no schema dimension has that id.
					r.sequence=metric.sequence;
					
					for (int k=0; k<schema.size(); k++) {
						if (schema.get(k)!=null && schema.get(k).id==metric.sequence) {
							spec.dimension=schema.get(k);
							field=null;
							spec.setField(field);
							spec.setLabel(label);
							
							r.cubeDimension=spec.dimension;
							
							result=true;
							break;
						}
					}
				}
			}
			
			if (!result) {
				dimension=schema.findByName(uid);
				
				if (dimension!=null) {
					spec.dimension=dimension;
					field=null;
					spec.setField(field);
					spec.setLabel(label);
				} else {
					field=schema.findField(uid);
					
					if (field!=null) {
						spec.dimension=measureDimension;
						
						spec.setField(field);
						spec.setLabel(label);
					}
				}
			}
		}
		
		return nodes;
	}

	/**
	 * Appends a record of the form "<ms>;<operation>;\"<message>\";" and a newline to the log,
	 * inside the caller's transaction. Failures are logged, not thrown, so the caller's commit
	 * still goes ahead.
	 */
	private void appendLog(FileResourceManager rm, Object txId, int operation, String message) {
		OutputStream out=null;
		
		try {
			String samples = Long.toString(new Date().getTime());

			String record = samples + ";" + Integer.toString(operation) + ";";
			record += "\"" + message + "\";";
			record += "\n";

			out = rm.writeResource(txId, "/" + resourceName + "/log", true);
			out.write(record.getBytes("UTF-8"));
		} catch (Exception ex) {
			logger.error("error on append logfile resource manager", ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				out = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Closes the snapshots, then both databases of every registered dimension, and clears the maps
	 * so that a later openDimension opens the stores again. dimensions keeps its entries, which
	 * stay bound to the closed databases until they are registered again.
	 */
	public void closeAll() throws Exception {
		for (int i=0; i<snapshots.size(); i++) {
			SnapshotHandle h=snapshots.get(i);
			h.closeSnapshot();
		}
			
		snapshots.clear();

		for (int id : registeredIds.keySet()) {
			stores.get(id).close();
		}

		stores.clear();
		registeredIds.clear();
	}

	/**
	 * Closes only the snapshots; the dimension stores stay open.
	 */
	public void releaseSnapshots() throws Exception {
		for (int i=0; i<snapshots.size(); i++) {
			SnapshotHandle h=snapshots.get(i);
			h.closeSnapshot();
		}
			
		snapshots.clear();
	}
	
	/**
	 * Wraps one snapshot of db, taken at construction. acquire hands the handle out only while it
	 * is free and the snapshot is still open, and release frees it again. newIterator reads as of
	 * the snapshot and replaces the stored iterator. After closeSnapshot, acquire returns null.
	 */
	public class SnapshotHandle {
		private DB db=null;
		
		public Snapshot snapshot=null;
		public DBIterator iterator=null;
		private boolean inUse=false;
			
		public SnapshotHandle(DB db) {
			this.db=db;
			this.snapshot=db.getSnapshot();
		} 
		
		public SnapshotHandle acquire() {
			if (!this.inUse && this.snapshot!=null) {
				this.inUse=true;
				return this;
			}
			
			return null;
		}
		
		public Snapshot getSnapshot() {
			return this.snapshot;
		}
		
		public DBIterator newIterator() {
			ReadOptions readOptions=new ReadOptions();
			readOptions.snapshot(this.snapshot);
			
			this.iterator=db.iterator(readOptions);
			
			return this.iterator;
		}
		 
		public void release() {
			this.inUse=false;
		}
		
		public void closeSnapshot() {
			try {
				if (this.snapshot!=null) this.snapshot.close();
				this.snapshot=null;
			} catch(Exception ex) {
				
			}
		}
	};

	/**
	 * The name and index databases of one dimension, with their folder paths. close only closes
	 * the databases. destroyFiles also deletes both folders, using the paths that
	 * registerDimension set.
	 */
	public class DimensionStore {
		public DB nameDb=null;
		public DB indexDb=null;

		public String namePath=null;
		public String indexPath=null;

		public Dimension dimension=null;

		public DimensionStore(Dimension dimension, DB nameDb, DB indexDb) {
			this.dimension=dimension;
			this.setDbs(nameDb, indexDb);

		}

		public void setDbs(DB nameDb, DB indexDb) {
			this.nameDb=nameDb;
			this.indexDb=indexDb;
		}

		public void close() throws Exception {
			if (nameDb!=null) nameDb.close();
			nameDb=null;

			if (indexDb!=null) indexDb.close();
			indexDb=null;
		}

		public void destroyFiles() throws Exception {
			if (nameDb!=null) nameDb.close();
			nameDb=null;

			if (indexDb!=null) indexDb.close();
			indexDb=null;

			Options options=new Options();

			JniDBFactory.factory.destroy(new File(namePath), options);
			JniDBFactory.factory.destroy(new File(indexPath), options);
		}
	}
}

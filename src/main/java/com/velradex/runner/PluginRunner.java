/*
 * Handles one plugin request, chosen by the "option" property read from doc1's /smsg/item node:
 * "exec" runs a compiled plugin controller, "run_sql" runs SQL through a QueryTask, "gridresult"
 * renders a saved result as a pivot grid, "rpc_run" invokes a class by name, "source" returns
 * generated Java source, and "compile" compiles one or more stored objects. handleRequest borrows
 * a single "IGCBASE" connection, passes it to every helper, and releases it in its finally block.
 * generateSource writes a ControllerBase subclass whose runMethod dispatches on procedure name.
 * expandProcedures turns @PROCEDURE ... @END blocks into Java code. Every answer is an XML string
 * rooted at <smsg>, and "run_sql" in list mode saves its raw result to a temp file that
 * "gridresult" later reads back by id.
 */
package com.velradex.runner;

import com.velradex.core.analysis.query.QueryOption;
import com.velradex.core.analysis.query.QueryTask;
import com.velradex.core.analysis.query.ResultUtil;
import com.velradex.core.analysis.report.ResultReader;
import com.velradex.core.analysis.report.ResultRow;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.core.meta.DocumentStructure;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.PivotTable;
import com.velradex.pivot.ReportItem;
import com.velradex.plugin.IController;
import com.velradex.rpc.igcServer;
import com.velradex.util.CompileResult;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.PluginCompiler;
import com.velradex.util.DelimitedTextReader;
import com.velradex.util.XmlDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Relies on state inherited from ContentService (server, userName, requestCode, doc1, doc2,
 * readOnly, session, forceRefresh, locale). Each instance serves one request.
 */
public class PluginRunner extends ContentService {

    private static final Logger log = LoggerFactory.getLogger(PluginRunner.class);
    
    /**
     * Passes every argument straight through to ContentService, adding a fixed false for the one
     * extra constructor flag.
     */
    public PluginRunner(
        igcServer server, String userName, Integer requestCode, String doc1, String doc2, 
        boolean readOnly, HttpSession session, boolean forceRefresh
    ) {
        super(server, userName, requestCode, doc1, doc2, readOnly, false, session, forceRefresh);
    }

    /**
     * Returns null when the option matches no branch, when "exec" runs locally without a jmodule,
     * or when run_sql's rmode is neither "map" nor "list". Any exception thrown in any branch is
     * logged and becomes an error response with code 900.
     */
    public String handleRequest() throws Exception {
    	String result = null;
        Connection conn = null;
        
        try {
           // Borrowed once for the whole request. The finally block releases it even when run_sql
           // returns early with an error.
           conn = this.server.dbManager.getConnection("IGCBASE");
           
           // doc1 holds the control properties (option, uid, jmodule, ...). doc2 holds the
           // payload, such as /smsg/params, /smsg/event or the column list that buildGridResult
           // reads.
           XmlDocument p_xdoc = new XmlDocument(this.doc1);
           XmlDocument l_xdoc = new XmlDocument(this.doc2);

           Properties p_prop = XmlDocument.toProperties(p_xdoc.selectNode("/smsg/item"));
           String option = p_prop.getProperty("option"); 
           String uid = p_prop.getProperty("uid");
           UserContext user = ContentService.lookupUser(this.server, this.userName, this.session);
           
           if ("exec".equals(option)) {
        	   // When the service is writable and agent forwarding is on, the original request
        	   // code and both documents go to requestServer and nothing runs locally. "rpc_run"
        	   // and "compile" use the same check.
        	   if (!this.readOnly && this.isAgentForwardingEnabled()) {
        	        result = this.requestServer(Integer.valueOf(this.requestCode), this.doc1, this.doc2);
        	   }
        	   else {
        		    String p_jmodule = p_prop.getProperty("jmodule");
        		    String p_jmethod = p_prop.getProperty("jmethod");
        		    
        			// Directory that becomes the class path root for exec, built from appRoot and
        			// user.getMts().
        			String plug_a = this.server.appRoot + "/plugins/" + user.getMts() + "/";
        			
                    if (p_jmodule != null) {
                    	MetaObject meta = this.findObjectByKey(conn, user , p_jmodule, false);
                    	
                    	// The Java package comes from the object's stored path, using the same
                    	// rule that generateSource uses to write the package line, so the loaded
                    	// class name matches the generated source.
                    	String pluginPackage = toPackageName(meta.buildPath(conn, this.server).path);
                        String xml_s = this.getContentItem(conn, user, meta, true, 3);
                        XmlDocument doc_node = new XmlDocument(xml_s);
                        Node objinfo_obj = doc_node.selectNode("/smsg/item/objinfo");
                        // A missing objinfo node or ds attribute becomes "", so the controller's
                        // "ds" entry is never null.
                        String ds_id = objinfo_obj != null?XmlDocument.getAttribute(objinfo_obj, "ds"):null;
                        if (ds_id == null) {
                            ds_id = "";
                        }
                        
                        // A new loader is built on every exec and closed in the finally below.
                        // Classes are therefore resolved afresh from plugin_dir each time, with
                        // the system loader asked first as parent.
                        ClassLoader pcl = ClassLoader.getSystemClassLoader();
                        File plugin_dir = new File(plug_a); 
                        
                        URL[] urls = {plugin_dir.toURL()};
                        URLClassLoader urlCl = new URLClassLoader(urls, pcl);    
                        try {
                        // The class name is package + "." + contentName. The class needs a public
                        // no-argument constructor, and a class that does not implement IController
                        // throws ClassCastException, which the outer catch turns into error 900.
                        IController controller = (IController)urlCl.loadClass(pluginPackage + "." + meta.contentName).newInstance();
                       
                        // setConfiguration receives the server, data source id and user under the
                        // keys "svr", "ds" and "sec" before any method runs.
                        Map<String, Object> regparams = new HashMap<String, Object>();
                        regparams.put("svr", this.server); 
                        regparams.put("ds", ds_id); 
                        regparams.put("sec", user);
                        
                        controller.setConfiguration(regparams);
                        
                        // The same map is both input and output: the controller reads its
                        // arguments from it and writes its results back into it.
                        Map<String, String> param = new HashMap<String, String>();
                        
                        Node params_obj = l_xdoc.selectNode("/smsg/params");
                        if (params_obj != null) {
                           List params_nodes = XmlDocument.getChildElements(params_obj);
                           
                           String p_pname = null;
                           String p_pvalue = null;
                           
                           // Each child of /smsg/params becomes one entry keyed by its name
                           // attribute. Null text is stored as "", and a repeated name keeps the
                           // last value.
                           for (int idx = 0; idx < params_nodes.size(); idx++) {
                               p_pname = XmlDocument.getAttribute((Node)params_nodes.get(idx), "name");
                               p_pvalue = XmlDocument.getNodeText((Node)params_nodes.get(idx));
                               
                               param.put(p_pname, (p_pvalue != null?p_pvalue:""));
                           }
                        }
                        
                        // drop an error left over from an earlier run
                        param.remove("__proc_error");
                        controller.runMethod(p_jmethod, param);
                        
                        // Generated procedures put their exception message under __proc_error. A
                        // non-null value there turns the whole answer into error 900 with that
                        // message.
                        if (param.containsKey("__proc_error") && param.get("__proc_error") != null) {
                        	result = this.formatError(900, param.get("__proc_error"), null);
                        }
                        else {
                            StringBuilder content = new StringBuilder();
                            
                            String p_out = null;
                            String p_out_type = null;
                            content.append("<smsg><item><output>");
                            
                            // Every entry is echoed, input parameters as well as outputs. HashMap
                            // iteration order decides the order of the param elements.
                            for (String key : param.keySet()) {
                            	p_out = param.get(key);
                            	p_out = (p_out == null)?"":p_out;
                            	
                            	p_out_type = "static";
                            	// Only a value that both starts with "<dataset " and ends with
                            	// "</dataset>" is inserted as raw XML. For example "<dataset
                            	// id='a'></dataset>" becomes type dataset, while "42" stays static
                            	// and is wrapped in CDATA.
                            	if (p_out.startsWith("<dataset ") && p_out.endsWith("</dataset>")) {
                            		p_out_type = "dataset";
                            	}
                            	
                            	content.append("<param name='" + key + "' type='" + p_out_type + "'>");
                            	if (p_out_type.equals("dataset")) {
                            	    content.append(p_out);	
                            	}
                            	else {
                            	    content.append("<![CDATA[" + p_out + "]]>");
                            	}
                            	
                                content.append("</param>");
                            }
                            
                            content.append("</output></item></smsg>");
                            result = content.toString();
                        }
                        
                        }
                        finally {
                            // Runs even when loading or runMethod throws. The exception then
                            // reaches the outer catch.
                            urlCl.close();
                            urlCl = null;
                        }
                    }
                }
           }
           else if ("run_sql".equals(option)) {
        	   String p_procsql = null;
        	   String p_dsource = null;
        	   String p_rmode = null;
        	   
        	   // The SQL is the node's text, dsource names the pool, and rmode picks how the
        	   // result is returned.
        	   Node proc = l_xdoc.selectNode("/smsg/event/options/execute_sql");
        	   
        	   if (proc != null) {
	  	            p_procsql = XmlDocument.getNodeText(proc);
	  	            p_dsource = XmlDocument.getAttribute(proc, "dsource");
	  	            p_rmode = XmlDocument.getAttribute(proc, "rmode");
	           }
	           else {
	        	   // This return is inside the try, so the finally block still releases the
	        	   // connection.
	        	   return this.formatError(900, "run_sql needs /smsg/event/options/execute_sql", null);
	           }
        	   
        	   StringBuilder content = new StringBuilder();
        	   content.append("<smsg>");
        	   
        	   // The SQL is wrapped in an executeinfo request with the dsource as pool name, a
        	   // fixed '@#%' delimiter and resulttype 'olap', and the SQL text sits in CDATA.
        	   content.append("<executeinfo " + 
                       "poolname='" + p_dsource + "' delimiter='@#%' " +
                       "resulttype='olap' codefield='' sortfield='' geolat='' geolng=''>");
        	   content.append("<![CDATA[");
               content.append(p_procsql);
               content.append("]]></executeinfo>");
               content.append("</smsg>");
               
        	   // Runs the wrapped request with 58 as its request code and the built document in
        	   // place of doc2. Its XML result is reused by both rmode branches.
        	   QueryTask task = new QueryTask(this.server, 
        			   this.userName, 
                       58, 
                       this.doc1, 
                       content.toString(), 
                       null, 
                       null, 
                       null, 
                       false, 
                       0, 
                       this.session, 
                       this.forceRefresh);
        	    
        	   String procResult = task.execute();

               // The builder is cleared and reused for the response.
               content.setLength(0);
               
               // In map mode, each output parameter listed under /smsg/event/params/oparams is
               // matched by name to a result header column. The values from all rows are then
               // joined with ';'.
               if (p_rmode.equals("map")) {
                   Node params = l_xdoc.selectNode("/smsg/event/params/oparams");
                   if (params != null) {
                       XmlDocument presult = new XmlDocument(procResult);
                       Node hd = presult.selectNode("/smsg/result/Header");
                       
                       // header_prop keeps the properties of each header column in document order.
                       // hds is the number of columns, and it stays 0 when there is no Header
                       // node.
                       int hds = 0;
                       List header_prop = new ArrayList();
                       
                       if (hd != null) {
                           List h_nodes = XmlDocument.getChildElements(hd);
                           hds = h_nodes.size();
                           
                           for (int i2 = 0; i2 < h_nodes.size(); i2++) {
                               header_prop.add(XmlDocument.toProperties((Node)h_nodes.get(i2)));
                           }
                       }
                       
                       List<ResultRow> row_set = ResultUtil.parseRows(procResult, 1, 2);
                       
                       presult.selectNode("/smsg/result/Header");
                       
                       List param_nodes = XmlDocument.getChildElements(params);
                       content.append("<smsg><item><output>");
                       String p_pn = null; // param name
                       String p_pv = null;
                       int header_did = -1;
                       
                       for (int i = 0; i < param_nodes.size(); i++) {
                           p_pn = XmlDocument.getAttribute((Node) param_nodes.get(i), "name");
                           header_did = -1;
                           
                           // Scans every header without breaking, so when names repeat the last
                           // matching column wins.
                           for (int j = 0; j < hds; j++) {
                              if (((Properties)header_prop.get(j)).getProperty("name").equals(p_pn)) {
                                 header_did = j;
                              }
                           }
                           
                           // An output parameter with no matching header is left out of the
                           // response.
                           if (header_did > -1) {
                               content.append("<param name='" + p_pn + "'><![CDATA[");
                               for (int r = 0; r < row_set.size(); r++) {
                                   // Header index 0 takes each row's code and any other index
                                   // takes its value. For example, with headers [id, total] and
                                   // rows (A,10),(B,20), the param "total" gives "10;20" and "id"
                                   // gives "A;B".
                                   p_pv = (header_did == 0)?row_set.get(r).code:row_set.get(r).value;    
                                   content.append(((r > 0)?";":"") + p_pv);
                               }
                               
                               content.append("]]></param>");
                           }
                       }
                       
                       content.append("</output></item></smsg>");
                   }
                   
                   // When the oparams node is missing, content is still empty and the result is
                   // "".
                   result = content.toString();
               }
               else if ("list".equals(p_rmode)) {
                   // List mode returns only a new result id. The raw query result is stored under
                   // that id for a later "gridresult" request.
                   String file_id = NumberParser.newId();
                   
                   content.append("<smsg><item resultid='" + file_id + "'>");
                   content.append("</item></smsg>");
                   result = content.toString();
                   
                   // Written after the response text is built. A write failure throws
                   // RuntimeException, and the outer catch then replaces the result with an error.
                   this.writeTempFile(conn, user, file_id, procResult);
               }
        	   
           }
           else if ("gridresult".equals(option)) {
               String p_resultid = p_prop.getProperty("resultid");
               // Reads back the file that run_sql list mode wrote for this user under the same
               // resultid, then renders it as a grid.
               String p_sql = this.readTempResult(user, p_resultid);
               String p_content = this.buildGridResult(conn, user, p_resultid, p_sql);
               
               result = "<smsg>" + 
                            "<results>" + p_content + "</results>" + 
                        "</smsg>";
           }
           else if ("rpc_run".equals(option)) {
               if (!this.readOnly && this.isAgentForwardingEnabled()) {
                    result = this.requestServer(Integer.valueOf(this.requestCode), this.doc1, this.doc2);
               }
               else {
                    String p_package = p_prop.getProperty("package");
                    String p_class = p_prop.getProperty("class");
                    String p_method = p_prop.getProperty("method");
               
                    log.info(" * loading class : " + p_package + "." + p_class);
                    // Resolved only through the system class loader, so the class must already be
                    // on the application class path, unlike exec's plugin directory. asSubclass
                    // throws ClassCastException for a class that is not an IController.
                    Class<?> controller_cls = ClassLoader.getSystemClassLoader().
                        loadClass(p_package + "." + p_class);
                    IController controller = controller_cls.asSubclass(IController.class).newInstance();
                
                    Map<String, String> param = new HashMap<String, String>();
                
                    Node params_obj = l_xdoc.selectNode("/smsg/params");
                    if (params_obj != null) {
                       List params_nodes = XmlDocument.getChildElements(params_obj);
                       
                       // Unlike exec, a parameter with null text is stored as null here. It
                       // becomes "" only when written out below.
                       for (int idx = 0; idx < params_nodes.size(); idx++) {
                           param.put(XmlDocument.getAttribute((Node)params_nodes.get(idx), "name"), XmlDocument.getNodeText((Node)params_nodes.get(idx)));
                       }
                    }
                    
                    controller.runMethod(p_method, param);
                    
                    StringBuilder content = new StringBuilder();
                    content.append("<smsg><item><output>");
                    
                    // When _result_type is "grid", the output element is left empty and no
                    // parameters are echoed.
                    if (!param.containsKey("_result_type") || !param.get("_result_type").equals("grid")) {
    					for (String key : param.keySet()) {
    						String p_out = param.get(key);
                            p_out = (p_out == null)?"":p_out;
                            content.append("<param name='" + key + "'><![CDATA[");
                            content.append(p_out);
                            content.append("]]></param>");
    					}
                    }
                    content.append("</output></item></smsg>");
                    
                    result = content.toString();
               }
           }
           else if ("source".equals(option)) {
               // Generates from doc2 as sent by the caller, not from the stored content that
               // compile uses. If uid is not found, generateSource returns "", so the source
               // element is empty.
               String xml_s = this.generateSource(conn, user, uid, l_xdoc);
               
               String cdoc = "<smsg><item>";
               
               if (xml_s != null) {  
                   cdoc += "<source><![CDATA[" + xml_s + "]]></source>";
               }
               
               result = cdoc + "</item></smsg>";
           }
           else if ("compile".equals(option)) {
               if (!this.readOnly && this.isAgentForwardingEnabled()) {
                   result = this.requestServer(Integer.valueOf(this.requestCode), this.doc1, this.doc2);
               }
               else {
            	   // Each child element of doc1's /smsg is one object to compile, named by its uid
            	   // attribute. Every object is compiled in turn and reported separately.
            	   List uidchk = XmlDocument.getChildElements(p_xdoc.selectNode("/smsg"));
            	   
            	   String p_xuid = null;
            	   String p_message = null;
            	   
            	   String cdoc = "<smsg>";
                   for (int i = 0; i < uidchk.size(); i++) {
                       p_message = null;
                       p_xuid = XmlDocument.getAttribute((Node)uidchk.get(i), "uid");
                       
                       p_message = this.compileMetaObject(conn, user, p_xuid);
                       
		               // The compile result counts as success when /smsg/result/errormessage is
		               // absent or empty. This includes the "no plug-in" message that
		               // compileMetaObject writes for an unknown uid, which is reported with
		               // status E.
		               Node err_obj = new XmlDocument(p_message).selectNode("/smsg/result/errormessage");
		               String errmessage = null;
		               
		               if (err_obj != null) {
		                   errmessage = XmlDocument.getNodeText(err_obj);
		               }
		               
		               // A success gives <item uid='u' status='S'/>. A failure gives an item with
		               // status 'E' and an errormessage child.
		               cdoc += "<item uid='"+ p_xuid + "'";
		               
		               if (errmessage == null || errmessage.equals("")) {
                           cdoc += " status='S'/>";    
		               }
		               else {
                           cdoc += " status='E'>" +
		                       "<errormessage><![CDATA[" + errmessage + "]]></errormessage>";
		               
		                   cdoc += "</item>";
		               }
                   }
               
                   result = cdoc + "</smsg>";
               }
           }
           
        }
        catch (Exception _ge) {
           log.error("error on plugin processing", _ge);
           // Builds the error from the exception's localized message in this request's locale,
           // always using code 900.
           result = ErrorResponse.create(
               900, 
               this.server, 
               _ge.getLocalizedMessage(), 
               this.locale, 
               _ge
           );
        }
        finally {
            this.server.dbManager.releaseConnection("IGCBASE", conn);
        }
        
        return result;
    }
    
    /**
     * Renders a saved query result as a pivot grid. The columns come from doc2's
     * /smsg/wgt/appl/f_columns, where each child's kname is the field name and name is the display
     * name. The rows come from the saved XML passed in as sql.
     */
    private String buildGridResult(
        Connection conn, UserContext user, String file_id, String sql
    ) throws Exception {
        String result = null;
        
        // Fixed reader settings: no accumulation, sort mode 1, both limits 0 and qa_option 1. They
        // are passed to both QueryOption and ResultReader.
        boolean f_accu = false;
        int f_sortmode = 1;
        int limit_a = 0;
        int limit_b = 0;
        
        int qa_option = 1;
        
        Node fcolumns_node = new XmlDocument(this.doc2).
           selectNode("/smsg/wgt/appl/f_columns");
        
        List requested_columns = new ArrayList();
        if (fcolumns_node != null) {
            List nodes = XmlDocument.getChildElements(fcolumns_node);
            
            for (int i = 0; i < nodes.size(); i++) {
                requested_columns.add(XmlDocument.toProperties((Node)nodes.get(i)));
            }
        }
        
        // request document
        XmlDocument request_doc = new XmlDocument(sql);
 
        // fetch result source
        Node result_source = XmlDocument.selectNode(request_doc.document, "/smsg/result");
        // The rows are looked for under /smsg/result first, then under /smsg/item/result.
        if (result_source == null) {
            result_source = XmlDocument.selectNode(request_doc.document, "/smsg/item/result");
        }
        
        Map<String, String> prms_map = new HashMap<String, String>();
           
        Node prm_node = 
            request_doc.selectNode("/smsg/multiresults/smsg/request_header/smsg/prompts");
           
        String p_prmname = null;
        String p_prmvalue = null;
           
        // Prompt values come from the nested request header inside the saved result. Prompts with
        // null text are skipped, and a repeated name keeps the last value.
        if (prm_node != null) {
           List nlist = XmlDocument.getChildElements(prm_node);

           for(int idx = 0; idx < nlist.size(); idx++) {
              p_prmname = XmlDocument.getAttribute((Node)nlist.get(idx), "name");
              p_prmvalue = XmlDocument.getNodeText((Node)nlist.get(idx));  
                     
              if (p_prmvalue != null) {
                 prms_map.put(p_prmname, p_prmvalue);
              }
           }
        }
        
        QueryOption queryOption = new QueryOption(
            user, 
            this, 
            null, 
            null, 
            qa_option, 
            null, 
            null, 
            this.locale, 
            null
        );
        // groupDepth is set to 1 before the table is built, and every field is created with the
        // same index_id of 3.
        queryOption.groupDepth = 1;
        int index_id = 3;
            
        // make fields
        for (int i = 0; i < requested_columns.size(); i++) {
            ReportItem field = new ReportItem(
                conn, user, this, null, index_id, this.locale, 0
            );
            // Every requested column becomes a ReportItem of item type 11 whose fieldName is kname
            // and whose name is the column's name attribute.
            field.itemType = 11;
            field.fieldName = ((Properties)requested_columns.get(i)).getProperty("kname");
            field.setName(((Properties)requested_columns.get(i)).getProperty("name"));
            
            // The item node is fetched only when the QueryOption's calcMode is 4.
            if (queryOption.calcMode == 4) {
               field.fetchItemNode(conn, user, this);
            }
            
            queryOption.fields.add(field);
        }
        
        // The "ReportStyle" system setting for user.getMts() is applied to the table further down.
        String rgbstyle = ContentService.loadSysConfig(
           conn, this.server, "ReportStyle", user.getMts()
        );
        
        ResultReader resultReader = new ResultReader(
            this, 
            result_source, 
            qa_option, 
            this.locale,
            f_accu, 
            f_sortmode, 
            limit_a, 
            limit_b, 
            null
        );
        // Loads the rows from result_source for the field lists that queryOption now holds. The
        // same lists are passed to table.initialize below.
        resultReader.load(
            user, 
            queryOption.fields, 
            queryOption.columnFields, 
            queryOption.valueFields, 
            queryOption.groupItems, 
            queryOption.measureItems, 
            null, 
            null, 
            this.server, 
            null
        );
            
        PivotTable table = new PivotTable(
            qa_option, 
            0, 
            queryOption.exactArithmetic, 
            queryOption.groupDepth, 
            queryOption.caption, 
            queryOption.label,
            0
        );
            
        table.initialize(
            resultReader, 
            queryOption.fields, 
            queryOption.columnFields, 
            queryOption.valueFields, 
            queryOption.extraValueFields, 
            queryOption.measureItems, 
            queryOption.activeItems, 
            queryOption.activeItems2, 
            null, 
            queryOption.arrangementMode, 
            queryOption.columnLimit, 
            queryOption.fillColumns, 
            queryOption.cacheKey, 
            queryOption.autoFill, 
            null,
            queryOption.rowOrdering, 
            null, 
            null, 
            queryOption.getLayoutOptions()
        );
            
        // The steps run in this order: prompts are set, pivot results are processed, the style is
        // applied, the layout is computed, and variables are substituted. buildResult then reads
        // the finished table.
        table.setPrompts(prms_map);
            
        table.processPivotResults(this, user, false, null);
        table.applyStyle(rgbstyle, null, null, null, queryOption, null);        
        table.computeLayout();
        table.substituteVariables();
            
        // Passes file_id as the result id, together with the reader's page info.
        result = ResultUtil.buildResult(user, 
            queryOption, table, file_id, null, null, 
            0, false, null, resultReader.pageInfo, 0, 0, null, false, null, null);
            
        return result;
    }
    
    /**
     * Builds the path appRoot/temp/<userId>_<name>, where only the last path element of file_id is
     * kept. For example "x/y/123" reads "<userId>_123", and a null id reads "<userId>_null".
     */
    private String readTempResult(UserContext user, String file_id) {
        String strResult = null;
        String file_loc = this.server.appRoot + "/temp/" + 
           user.userId + "_" + (file_id != null ? new File(file_id).getName() : file_id);
        
        File fobj = new File(file_loc);
        strResult = FileUtil.readFile(fobj);
        
        return strResult;
    }
    
    /**
     * Writes the text as UTF-8 to appRoot/temp/<userId>_<file_id>, replacing any existing file.
     * readTempResult reads that same path back.
     */
    private void writeTempFile(Connection db, UserContext user, String file_id, String sql) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        
        try {
           String file_loc = this.server.appRoot + "/temp/" + 
              user.userId + "_" + file_id;
        
           File srcFile = new File(file_loc);
           
           fos = new FileOutputStream(srcFile);
           osw = new OutputStreamWriter(fos, "UTF-8");
           bw = new BufferedWriter(osw);
           
           bw.write(sql);
           bw.flush();
           
           // The streams are closed and set to null on success, so the finally block closes them
           // only after a failure.
           if (bw != null) {
               bw.close();
           }
           
           bw = null;
              
           if (osw != null) {
               osw.close();
           }
              
           osw = null;
              
           if (fos != null){ 
               fos.close();
           }
              
           fos = null;
        }
        catch (Exception _e) {
            log.error("Error while create instance information." + _e.getMessage(), _e);
            // Any failure is logged and rethrown unchecked, so the caller's request fails instead
            // of returning a result id that has no file.
            throw new RuntimeException(_e);
        }
        finally {
           try {
              if (bw != null) {
                  bw.close();
              }
           
              bw = null;
              
              if (osw != null) {
                  osw.close();
              }
              
              osw = null;
              
              if (fos != null){ 
                  fos.close();
              }
              
              fos = null;
           }
           catch (Exception _close) { }
        }
    }
    
    /**
     * Drops the first two elements and the last element of the "/"-split path and joins the rest
     * with dots. For example "/root/com/acme/Plug" splits to ["", "root", "com", "acme", "Plug"]
     * and gives "com.acme". A path with fewer than four elements gives "".
     */
    private static String toPackageName(String p_physical_path) {
    	String result = "";
    	String[] path_data = p_physical_path.split("/");
    	
    	for (int i = 2; i < path_data.length - 1; i++) {
             result += ((i > 2)?("." + path_data[i]):path_data[i]);
    	}
    	
    	return result;
    }
    
    /**
     * Finds the object by uid, derives its package and reads its stored content. It then generates
     * source from that content and compiles it with PluginCompiler, wrapping the CompileResult XML
     * in <smsg>. An unknown uid gives an errormessage that contains the escaped uid.
     */
    private String compileMetaObject(Connection db, UserContext user, String uid) {
        String result = null;

        MetaObject meta = this.findObjectByKey(db, user , uid, false);
        
        log.info(">> search meta object ");
        
        if (meta != null) {
           log.info(">> search meta object successful");
        
           String pluginPackage = toPackageName(meta.buildPath(db, this.server).path);
           
           String xml_s = this.getContentItem(db, user, meta, true, 3);
           XmlDocument doc_node = new XmlDocument(xml_s);
           
           log.info(">> make source content");
           
           // Source is generated from the object's stored content (getContentItem), and
           // generateSource looks the object up again by uid.
           String source = this.generateSource(db, user, uid, doc_node);

           log.info(">> end of make source content");
           String b_root = PluginCompiler.preparePackageDir(this.server.appRoot, user.getMts());
           
           log.info(">> successfully prepared package directory");
           
           CompileResult cresult =
               PluginCompiler.compile(this.server, b_root, pluginPackage, meta.contentName, source);
        
           log.info(">> compilation done!");
           result = "<smsg>" + cresult.toXml() + "</smsg>";
        }
        else {
           result = "<smsg><result><errormessage>no plug-in " + NumberParser.escapeXml(uid) + "</errormessage></result></smsg>";
        }
        
        return result;
    }

    /**
     * Builds the Java source of a ControllerBase subclass named after the object's contentName, in
     * the package derived from its path. Procedures are read from doc_node through
     * DocumentStructure. Returns "" when uid is not found.
     */
    private String generateSource(
        Connection db, UserContext user, String uid, XmlDocument doc_node
    ) {
        String result = "";
        MetaObject meta = this.findObjectByKey(db, user , uid, false);
        
        if (meta != null) {
           String p_prop = meta.buildPath(db, this.server).path;

           DocumentStructure doc_structure = new DocumentStructure(doc_node);

           String code = "package ";
           String[] path_data = p_prop.split("/");

           // Same rule as toPackageName: the first two path elements and the last one are skipped.
           for (int i = 2; i < path_data.length - 1; i++) {
              code += ((i > 2)?("." + path_data[i]):path_data[i]);
           }

           code += ";\n\n";
           code += "import java.util.*;\n";
           code += "import java.sql.*;\n";
           code += "import java.text.*;\n";
           code += "import com.velradex.plugin.*;\n";
           
           code += "\n";
           
           // The document's header text is inserted verbatim between the fixed imports and the
           // class declaration.
           if (doc_structure.header != null && !doc_structure.header.equals("")) {
        	   code += doc_structure.header;
        	   code += "\n\n";
           }
           
           code += "public class " + meta.contentName +" extends ControllerBase\n";
           code += "{\n";
           
           code += "\n";
           code += "\tpublic " + meta.contentName + "() {\n";
           code += "\t\tsuper();\n";
           code += "\t}\n\n";
           
           code += "\tpublic void setConfiguration(Map<String, Object> config) {\n";
           code += "\t\tsuper.setConfiguration(config);\n";
           code += "\t}\n\n";
           
           // internal method trapper
           code += "\tpublic void runMethod(String method, Map<String, String> param) {\n";
           
           // With no procedures, the generated runMethod body is empty and does not call
           // super.runMethod.
           if (doc_structure.procedures.size() > 0) {
        	   code += "\t\tConnection __con = null;\n\n";
        	   
               code += "\t\tif(param != null) {\n";
               // The map is stored in this.param before dispatch, so the generated catch blocks
               // write __proc_error into the same map that handleRequest reads afterwards.
               code += "\t\t\tthis.param = param;\n";
               code += "\t\t}\n\n";
               
         	  // super.runMethod runs first. Then an if/else-if chain compares the method name with
         	  // each procedure name, and a name that matches nothing runs only the super call.
         	  code += "\t\tsuper.runMethod(method, param);\n\n";
         	  
         	  for (int i = 0; i < doc_structure.procedures.size(); i++) {
         		  code += ((i > 0)?"\t\telse ":"\t\t") + "if(method.equals(\"" + 
         		      doc_structure.procedures.get(i).name + "\") == true) {\n";
         		  
         		  // Only procedures with a data source open a connection through __getConnection.
         		  // The others receive __con as null.
         		  if (doc_structure.procedures.get(i).dataSource != null) {
                      code += "\t\t\t__con = this.__getConnection(\"" + 
                      doc_structure.procedures.get(i).dataSource + "\");\n";
         		  }
                  
        		  code += "\t\t\tthis." + doc_structure.procedures.get(i).name + "(__con, param);\n";
        		  code += "\t\t}\n";
         	  }
         	  
         	  // Emitted after the whole chain, so the generated code calls __release_connection__
         	  // whichever branch ran.
         	  code += "\t\tthis.__release_connection__();\n";
         	  code += "\n";
           }
           
           code += "\t}\n\n";
           
           // internal method
           for (int i = 0; i < doc_structure.procedures.size(); i++) {
        	   // Each procedure becomes a public method taking (Connection, Map). Its expanded
        	   // body runs inside a try whose locals __pstmt, __stmt and __rs are closed in the
        	   // generated finally.
        	   String methodName = doc_structure.procedures.get(i).name;
        	   String source = doc_structure.procedures.get(i).source;
         	  
        	   String xml_item = null;
          	  if (source != null) {
          	     // Only the @PROCEDURE blocks are rewritten. All other procedure text is copied
          	     // into the method body unchanged.
          	     xml_item = this.expandProcedures(source);
          	  }
          	  else {
          		  xml_item = "";
          	  }
         	  
        	   code += "\tpublic void " + methodName + "(Connection __con, Map<String, String> params) {\n";
                 
               code += "\t\tPreparedStatement __pstmt = null;\n";
               code += "\t\tStatement __stmt = null;\n";
               code += "\t\tResultSet __rs = null;\n";
               code += "\t\ttry {\n";
                 
               code += ((xml_item == null)?"":(xml_item + "\n"));
               code += "\t\t}\n";
               code += "\t\tcatch (Exception __ex) {\n";
               code += "\t\t\t__ex.printStackTrace();\n";
               // The exception message is put into the shared param map under __proc_error, so
               // exec reports it as error 900.
               code += "\t\t\tthis.param.put(\"__proc_error\", __ex.getMessage());\n";
               code += "\t\t}\n";
               code += "\t\tfinally {\n";
               code += "\t\t\ttry {\n";
               code += "\t\t\t\tif (__rs != null) {\n";
               code += "\t\t\t\t\t__rs.close();\n";
               code += "\t\t\t\t}\n";
               code += "\t\t\t\t__rs = null;\n";
               code += "\t\t\t\tif (__stmt != null) {\n";
               code += "\t\t\t\t\t__stmt.close();\n";
               code += "\t\t\t\t}\n";
               code += "\t\t\t\t__stmt = null;\n";
               code += "\t\t\t\tif (__pstmt != null) {\n";
               code += "\t\t\t\t\t__pstmt.close();\n";
               code += "\t\t\t\t}\n";
               code += "\t\t\t\t__pstmt = null;\n";
               code += "\t\t\t}\n";
               code += "\t\t\tcatch (Exception _e) {\n";
               code += "\t\t\t\t System.err.println(\">> error while relaese plugin resources \");\n";
               code += "\t\t\t}\n";
               code += "\t\t}\n\n";
               
               code += "\t}\n\n";               
           }
           
           code += "}\n";
           result = code;
        }

        return result;
    }
    
    /**
     * Each block becomes a builder of its own, named __psql_0, __psql_1 and so on, whose lines are
     * passed to __execute_procedure__. Text outside the blocks is kept as is.
     */
    private String expandProcedures(String xml_s) {
    	// replaces each @PROCEDURE ... @END block with StringBuilder code
    	// that collects its lines and runs them
    	int start_idx = xml_s.indexOf("@PROCEDURE", -1);
        int end_idx = -1;
        int proc_id = 0;
        String page_split = "\n";

        String psub = null;
        String builder_s = "";
        String builder_id = null;
        String meta_line = null;
        
        String result = xml_s;
    	
        while(start_idx > -1) {
        	end_idx = result.indexOf("@END", start_idx);
            // A @PROCEDURE with no later @END ends the expansion, and the rest of the text is left
            // unchanged.
            if (end_idx == -1) break;
                     
            int psub_start = result.indexOf(page_split, start_idx);
            // The block's content normally starts at the first line break after @PROCEDURE, so the
            // rest of the marker's own line is dropped. If @END comes before any line break, the
            // content starts right after the marker.
            if (psub_start == -1 || psub_start > end_idx) {
                psub_start = start_idx + "@PROCEDURE".length();
            }
            psub = result.substring(psub_start, end_idx);
            // Everything from @END up to the next "\n" is replaced as well, falling back to "\r"
            // and then to the end of the text.
            int rbreak = result.indexOf(page_split, end_idx);
            
            if (rbreak == -1) {
              rbreak = result.indexOf("\r", end_idx);
              if (rbreak == -1) {
                rbreak = result.length();
              }
            }
            
            builder_s = "";
            builder_id = "__psql_" + proc_id;
            
            // The block is read one line at a time, using "\n" as the token separator.
            DelimitedTextReader tr = new DelimitedTextReader(psub, page_split);
            builder_s += "\n\nStringBuilder " + builder_id + " = " + "new StringBuilder();\n\n";
            final String QUOTE = "\"";

            while(tr.hasMoreTokens() == true) {
              meta_line = tr.nextToken();
              if (meta_line.equals("") == false) {
                 // Each line becomes a Java string literal: "\r" is removed, backslashes are
                 // doubled and double quotes are escaped, so x = "y" turns into x = \"y\".
                 meta_line = meta_line.replace("\r", "").replace("\\", "\\\\").replaceAll(QUOTE, "\\\\\"");
                 // Empty lines are skipped. Each kept line is appended with a trailing "\n", so
                 // the collected SQL keeps its line breaks.
                 builder_s += builder_id + ".append(\"" + meta_line + "\\n\");\n";
              }
            }
            
            builder_s += "\n";
            builder_s += "this.__execute_procedure__(" + builder_id + ");\n";
            builder_s += "\n";
        
            result = 
          		  result.substring(0, start_idx) + builder_s + result.substring(rbreak);
         
            // The search restarts just past the previous block's start in the rewritten text.
            // proc_id then moves on so the next block gets a new builder name.
            start_idx = result.indexOf("@PROCEDURE", start_idx + 1);
            proc_id++;
        }
        
        
    	return result;
    }
    
    
}

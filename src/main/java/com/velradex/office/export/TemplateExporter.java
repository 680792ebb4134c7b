/*
 * Fills a spreadsheet template with report data and saves the result under a fresh download id.
 * exportTemplate finds the template either among uploaded temp files or in the office template
 * folder, and rejects paths that escape that folder. It then lets prepareReportData fill the
 * repeated tables, fixed tables and named placeholders, copies the template to a .tmp file and
 * hands everything to fillWorkbook. fillWorkbook opens the copy as an xls or xlsx workbook, passes
 * each existing cell to replaceCellPlaceholders, which rewrites #...# markers through
 * lookupPlaceholder, and writes the workbook into the repository folder.
 */
package com.velradex.office.export;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.platform.office.export.model.ReportTable;
import com.velradex.rpc.igcServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.LocaleUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateExporter extends TemplateBase {
	
	private static final Logger log = LoggerFactory.getLogger(TemplateExporter.class);
	
	/**
	 * Overwritten by each exportTemplate call; the same id names the .tmp copy, the repository
	 * output and the downloadurl in the reply.
	 */
	private String downloadId = null;

	public TemplateExporter(igcServer theServer_) {
		super(theServer_);
	}

	/**
	 * Fills an office template with the report data and writes the result
	 * to the repository under a newly generated download id.
	 * @param theServer_
	 * @param contentService_
	 * @param con
	 * @param uc_
	 * @param prms_
	 * @param appPath_
	 * @param srcPath
	 * @return XML info containing the download id of the exported document
	 * @throws Exception 
	 */
	public String exportTemplate(igcServer theServer_, ContentService contentService_, Connection con, UserContext uc_, Properties prms_, String appPath_, String srcPath) throws Exception
	{		
		// Stored in the inherited field because prepareReportData below is given that field, not
		// the parameter.
		contentService = contentService_;
		downloadId = NumberParser.newId();
		// The reply is built before any work, but it reaches the caller only if preparation,
		// copying and filling all finish, since every failure propagates as an exception.
		String info = "<smsg><info status='complete' downloadurl='" + downloadId + "'/></smsg>";
		
		FileInputStream inFileIS = null;
		String inPath = null;
		boolean uploadedTemplate = false;
		String tempDir = null;
		String repositoryDir = null;
		
		// tmpluid names an uploaded template under template/temp; tmplname names a bundled one
		// under template/office and also supplies the extension. When tmplname is absent, the
		// uploaded id is used to find the extension.
		String tempFileId = prms_.getProperty("tmpluid");
		String srcFile = prms_.getProperty("tmplname");
		if (srcFile == null)
			srcFile = tempFileId;
        
		if (tempFileId != null && !tempFileId.equals(""))
		{
			String templatesDir = theServer_.appRoot + (theServer_.appRoot.endsWith("/")?"":"/") + "template";
	        tempDir = theServer_.appRoot + (theServer_.appRoot.endsWith("/")?"":"/") + "template/temp";
			inPath = tempDir + "/" + tempFileId;
			// An id such as "../x" resolves outside template/temp and is rejected here before any
			// file is read.
			if (!isInsideFolder(tempDir, inPath))
				throw new IllegalArgumentException("Invalid template id: " + tempFileId);
			uploadedTemplate = true;
		} 
		else 
		{
			String templatesDir = theServer_.appRoot + (theServer_.appRoot.endsWith("/")?"":"/") + "template";
	        tempDir = theServer_.appRoot + (theServer_.appRoot.endsWith("/")?"":"/") + "template/temp";
			String officeDir = templatesDir + "/office/";
			String filePath = officeDir + srcFile;
			// The same containment check keeps names like "../../secret.xls" from leaving the
			// office folder.
			if (!isInsideFolder(officeDir, filePath))
				throw new IllegalArgumentException("Invalid template name: " + srcFile);
			inPath = filePath;
		}

		String inFileExt = ""; 
		// Only an index above zero counts, so a name with no dot, or one like ".xls" whose only
		// dot is first, gets an empty extension.
		int inFileExtIndex = srcFile.lastIndexOf(".");
		if (inFileExtIndex > 0) 
			inFileExt = srcFile.substring(inFileExtIndex + 1);
		
		// Lowercased so that "Report.XLSX" still selects the xlsx branch in fillWorkbook.
		inFileExt = inFileExt.toLowerCase();
		
		String outPath = "";
		outPath = tempDir + "/" + downloadId;
		repositoryDir = theServer_.appRoot + "/repository/";
		// fillWorkbook appends ".tmp" to this base path to find the copy, so both sides must use
		// the same name, tempDir/downloadId.
		final String outPathWithoutExtension = outPath;
		
		// prepareReportData fills all three: the list is searched in order by p(...) markers,
		// fixed tables are looked up by string key for c(...) and h(...), and the map holds named
		// placeholders.
		ArrayList<ReportTable> repeatedTables = new ArrayList<ReportTable>();
		HashMap<String,ReportTable> fixedTables = new HashMap<String,ReportTable>();
		HashMap<String,String> placeholders = new HashMap<String,String>();
	
		try
		{			
			// If preparing the report data fails, the error is logged and rethrown, so no
			// document is filled.
			prepareReportData(con, contentService, null, uc_, appPath_, repeatedTables, fixedTables, placeholders, downloadId);
		} 
		catch (Exception ex)
		{				
			log.error("error on export document, office direct", ex);
			throw ex;
		}
		
		//Creating a temporary duplicate 
		FileUtil.copyFile(inPath, outPath + ".tmp", false);
	
	    // The template itself is never written; fillWorkbook reads the .tmp copy and writes a
	    // separate file at repositoryDir + downloadId, the id returned in info.
	    this.fillWorkbook(con, uc_, contentService_, outPathWithoutExtension, inFileExt, repositoryDir + downloadId, repeatedTables, fixedTables, placeholders, uploadedTemplate);
	    
		return info;
	}
	
	/**
	 * Compares canonical paths, so ".." segments are resolved before the check. Adding the
	 * separator to base means the folder itself does not count as inside, and template/temp2/x
	 * does not pass for template/temp just by sharing a prefix. getCanonicalPath may throw
	 * IOException, which the caller lets propagate.
	 */
	static boolean isInsideFolder(String baseDir, String path) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Reads docInPath + ".tmp" and writes docOutPath. The extension picks HSSF for "xls" and XSSF
	 * for "xlsx", and both branches do the same scan. It returns true or throws.
	 */
	public boolean fillWorkbook (Connection connection, UserContext userContext, ContentService contentService, String docInPath, String fileInExt, String docOutPath, List<ReportTable> repeatedTables, Map<String,ReportTable> fixedTables, Map<String,String> placeholders, boolean uploadedTemplate) throws Exception
	{
		File docIn = new File(docInPath + ".tmp");
		File docOut = new File(docOutPath);
		
		FileInputStream docInFileInputStream = null;
		FileOutputStream docOutFileOutputStream  = null;
		
		try
		{
			docInFileInputStream = new FileInputStream(docIn);
			// The output file is created or truncated here, before the extension is checked, so
			// any extension other than xls or xlsx leaves an empty file at docOutPath.
			docOutFileOutputStream = new FileOutputStream(docOut);
		
			if(fileInExt.equals("xls")){
		        HSSFWorkbook hssfDocIn = new HSSFWorkbook(docInFileInputStream);
		        
		        // Sheet, row and cell iterators visit only rows and cells stored in the file, so
		        // blank areas are never scanned.
		        for(int n= 0; n < hssfDocIn.getNumberOfSheets(); n++)
		        {
		          HSSFSheet sheet = hssfDocIn.getSheetAt(n);
		          Iterator<Row> rowIterator = sheet.iterator();
		
		          while(rowIterator.hasNext())
		          {
		            Row row = rowIterator.next();
		            Iterator<Cell> cellIterator = row.iterator();
		            while(cellIterator.hasNext())
		            {
		              Cell cell = cellIterator.next();
		              replaceCellPlaceholders(cell, repeatedTables, fixedTables, placeholders);
		            }
		          }
		        }
		        
		        // The workbook is written once, after every sheet is processed; the streams are
		        // then closed and nulled so the finally block does not close them again.
		        hssfDocIn.write(docOutFileOutputStream);
		        hssfDocIn = null;
		        docOutFileOutputStream.flush();
		        docOutFileOutputStream.close();
		        docOutFileOutputStream = null;
		        docInFileInputStream.close();
		        docInFileInputStream = null;
			}
			else if(fileInExt.equals("xlsx"))
			{
		        XSSFWorkbook xssfDocIn = new XSSFWorkbook(docInFileInputStream);
		        
		        for(int n= 0; n < xssfDocIn.getNumberOfSheets(); n++)
		        {
		          XSSFSheet sheet = xssfDocIn.getSheetAt(n);
		          Iterator<Row> rowIterator = sheet.iterator();
		
		          while(rowIterator.hasNext())
		          {
		            Row row = rowIterator.next();
		            Iterator<Cell> cellIterator = row.iterator();
		            while(cellIterator.hasNext())
		            {
		              Cell cell = cellIterator.next();
		              replaceCellPlaceholders(cell, repeatedTables, fixedTables, placeholders);
		            }
		          }
		        }
		        
		        xssfDocIn.write(docOutFileOutputStream);
		        xssfDocIn.close();
		        xssfDocIn = null;

		        docOutFileOutputStream.flush();
		        docOutFileOutputStream.close();
		        docOutFileOutputStream = null;
		        docInFileInputStream.close();
		        docInFileInputStream = null;
			}
			
		} 
		catch (Exception ex) 
		{			
			ex.printStackTrace();		
			throw ex;
		} 
		finally
		{
			// Closes whatever an exception left open; close errors are swallowed so that the first
			// exception is the one that propagates.
			try
			{
				if (docInFileInputStream != null)
				{
					docInFileInputStream.close();
					docInFileInputStream = null;
				}
				if (docOutFileOutputStream != null)
				{
					docOutFileOutputStream.close();
					docOutFileOutputStream = null;
				}
			}
			catch (Exception ex3)
			{
			}
		}
		// Failures while reading or writing are printed here and rethrown, so this returns true
		// only when no exception occurred.
		return true;
	}
	
	/**
	 * Only string cells that contain '#' are rewritten. strValue stays null for numeric, date,
	 * formula, boolean and blank cells, so those keep their content.
	 */
	private void replaceCellPlaceholders(Cell poiCell, List<ReportTable> repeatedTables, Map<String,ReportTable> fixedTables, Map<String,String> placeholders)
	{
		String strValue = null;
		boolean replaceValue = false;
		
		switch (poiCell.getCellType()) {
		
                       case Cell.CELL_TYPE_NUMERIC: 
							if (DateUtil.isCellDateFormatted(poiCell)) 
							{
								// date cells are left unchanged
							} 
							else 
							{
								replaceValue = true;								
							} 
							break;
                       // The string case is last in the switch, so it needs no break.
                       case Cell.CELL_TYPE_STRING:
                    	   				strValue = poiCell.getRichStringCellValue().getString();
                    	   				replaceValue = true;
			}

		if(strValue!=null && !"".equals(strValue) && strValue.indexOf("#")>-1)
		{
			// The non-greedy pattern pairs hashes left to right: "From #p(a)# to #p(b)#" gives
			// matches with groups "p(a)" and "p(b)", and a lone trailing '#' stays as text.
			Matcher m = Pattern.compile("\\#(.*?)\\#").matcher(strValue);
			boolean replacementOccurred = false;
			StringBuffer buffer = new StringBuffer(strValue.length());
			
			while(m.find())
			{
				String placeholderValue = m.group(1);
				String value = lookupPlaceholder(placeholderValue, repeatedTables, fixedTables, placeholders);
				
				// If the lookup gives null or echoes the inner text, the inner text replaces the
				// match and the hashes are dropped. An unresolved marker usually gets "" from
				// lookupPlaceholder, which differs from its text, so "#abc#" becomes "" and counts
				// as a replacement.
				if(value != null && !value.equals(placeholderValue))
				{
					// quoteReplacement keeps '$' and '\' in values literal instead of treating
					// them as group references.
					m.appendReplacement(buffer, Matcher.quoteReplacement(value));
					replacementOccurred = true;
				} else {
					m.appendReplacement(buffer, Matcher.quoteReplacement(placeholderValue));
				}
			}
			m.appendTail(buffer);
	        if(replacementOccurred == true)
	        {
	        	String val = buffer.toString();
	        	
	        	if(replaceValue==true)
	        	{
	        		// A filled text that parses as a number becomes a numeric cell: "#p(total)#"
	        		// with total "12.5" stores 12.5. A NaN result stays text.
	        		double dval = NumberParser.parseDouble(val);
	        		if(!Double.isNaN(dval))
	        			poiCell.setCellValue(dval);
	        		else
	        			poiCell.setCellValue(val);
	        	} else {
	        		poiCell.setCellValue(val);
	        	}
	        }	
		}
	}

	/*
	 * Resolves a placeholder of the form op(params): "s" for system functions
	 * (curdate, curtime), "p" for named placeholders, "h" for a table header
	 * cell and "c" (default) for a table cell.
	 */
	private String lookupPlaceholder(String placeholderValue, List<ReportTable> repeatedTables, Map<String,ReportTable> fixedTables, Map<String,String> placeholders)
	{
		// Starts as "", so markers without parentheses, unknown ops or functions, and names not
		// found all yield an empty string.
		String value = "";
		
		int parStartIdx = placeholderValue.indexOf("(");
		int parEndIdx = -1;
		
		if(parStartIdx > -1)
			parEndIdx = placeholderValue.indexOf(")", parStartIdx);
		
		if(parStartIdx > -1 && parEndIdx > -1)
		{
			// The op is the first character only when something comes before '(': "(2,3)" defaults
			// to c, and "pq(x)" is read as p.
			String op = "c";
			
			if(parStartIdx > 0)
			{
				op = placeholderValue.substring(0,1);
			}
			
			// Parameters end at the first ')' after '(', so nested parentheses are cut off there.
			String params = placeholderValue.substring(parStartIdx+1,parEndIdx);
			
			if(op.equals("s"))
			{
				if(params!=null && !params.equals(""))
				{
					String[] paramsArr = params.split(",");
					for(int i=0; i < paramsArr.length; i++)
						paramsArr[i] = paramsArr[i].trim();
					
					String funcName = paramsArr[0];
					
					if(funcName.equals("curdate"))
					{
						// Without a pattern this gives yyyy-MM-dd. "s(curdate, dd.MM.yyyy, de_DE)"
						// formats with the pattern and with the locale that LocaleUtils.toLocale
						// builds from "de_DE".
						value = NumberParser.formatNow("yyyy-MM-dd");
						if(paramsArr.length > 1)
						{
							String displayPattern = paramsArr[1];
							if(!(displayPattern == null || displayPattern.equals("")))
							{
								Locale l = null;
								if(paramsArr.length > 2)
									l = LocaleUtils.toLocale(paramsArr[2]);
							
								Date dt = new Date();
								
								if(l != null)
									value = NumberParser.formatDate(displayPattern, dt, l);
								else
									value = NumberParser.formatDate(displayPattern, dt);
							}
						}
					}
					else if(funcName.equals("curtime"))
					{
						// Same handling as curdate, with HH:mm:ss as the default format.
						value = NumberParser.formatNow("HH:mm:ss");
						if(paramsArr.length > 1)
						{
							String displayPattern = paramsArr[1];
							if(!(displayPattern == null || displayPattern.equals("")))
							{
								Locale l = null;
								if(paramsArr.length > 2)
									l = LocaleUtils.toLocale(paramsArr[2]);
							
								Date dt = new Date();
								
								if(l != null)
									value = NumberParser.formatDate(displayPattern, dt, l);
								else
									value = NumberParser.formatDate(displayPattern, dt);
							}
						}
					}
				}
			} 
			else if(op.equals("p"))
			{
				if(params!=null && !params.equals(""))
				{
					String[] paramsArr = params.split(",");
					for(int i=0; i < paramsArr.length; i++)
						paramsArr[i] = paramsArr[i].trim();
					
					String placeholderName = paramsArr[0];
					String functionName = null;
					if(paramsArr.length > 1)
						functionName = paramsArr[1];
					
					boolean hasValue = false;
						
					// Named placeholders take precedence; only when the name is missing there does
					// the first repeated table in list order that holds it supply the value.
					if(!placeholders.containsKey(placeholderName))
					{
						for(int ti=0; ti<repeatedTables.size(); ti++)
						{
							ReportTable tval = repeatedTables.get(ti);
							
							if(tval.values.containsKey(placeholderName))
							{
								value = tval.values.get(placeholderName);
								hasValue = true;
								break;
							}
						}
					}
					else
					{
						value = placeholders.get(placeholderName);
						hasValue = true;
					}

					// Date conversion needs at least four parameters. "p(start, date, yyyyMMdd,
					// dd.MM.yyyy)" parses the value with the third and reformats it with the
					// fourth, and a fifth gives the locale. If parsing returns null, the raw value
					// is kept.
					if(hasValue == true && functionName != null && functionName.equals("date") && paramsArr.length > 3)
					{
						String sourceDateFormatPattern = paramsArr[2];
						String targetDateFormatPattern = paramsArr[3];
						
						if(!(sourceDateFormatPattern == null || sourceDateFormatPattern.equals("")) && !(targetDateFormatPattern == null || targetDateFormatPattern.equals("")))
						{
							Date d = NumberParser.parseDate(sourceDateFormatPattern, value);
						
							if(d != null)
							{
								Locale l = null;
								if(paramsArr.length > 4)
									l = LocaleUtils.toLocale(paramsArr[4]);
								
								if(l != null)
									value = NumberParser.formatDate(targetDateFormatPattern, d, l);
								else
									value = NumberParser.formatDate(targetDateFormatPattern, d);
							}
						}
					}
				}
			}
			else
			{
				// Cell and header references need a comma: "c(2,3)" reads fixed table "0", passing
				// 2 as y and 3 as x.
				if(params!=null && !params.equals("") && params.indexOf(",") > -1)
				{
					String[] paramsArr = params.split(",");
					for(int i=0; i < paramsArr.length; i++)
						paramsArr[i] = paramsArr[i].trim();
		
					String searchIndex = "0";
					
					if(paramsArr.length > 2)
					{
						// A third parameter chooses the fixed table key. If it parses to a
						// non-negative number it is reprinted by Integer.toString; otherwise the
						// text is used, so "c(1,0,totals)" looks up key "totals".
						final int searchIndexInt = NumberParser.parseInt(paramsArr[2]);
						if(searchIndexInt > -1)
							searchIndex = Integer.toString(searchIndexInt);
						else
							searchIndex = paramsArr[2];
					}
					
					if(paramsArr.length > 1)
					{
						final int x = NumberParser.parseInt(paramsArr[1]);
						final int y = NumberParser.parseInt(paramsArr[0]);
						
						// A negative coordinate, an unknown table key, or an op other than h or c
						// leaves the result as "".
						if(y > -1 && x > -1 && fixedTables.containsKey(searchIndex))
						{
							ReportTable tref = fixedTables.get(searchIndex);
							
							if(op.equals("h"))
							{
								ReportCell hCell = tref.getHeaderCell(y, x);
								// A null cell leaves the result as "".
								if(hCell != null)
								{
									value = hCell.text;
								}
							}
							else if(op.equals("c"))
							{
								ReportCell cCell = tref.getCell(y, x);
								if(cCell != null)
								{
									value = cCell.text;
								}
							}
						}
					}
				}
			}
		}

		return value;
	}
}

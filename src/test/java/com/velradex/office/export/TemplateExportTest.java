/*
 * Starts a test registry on the base schema with one user, alice, under tenant1, licenses it, and
 * sends export requests over its socket as alice, each carrying the same report data. A completed
 * export answers with a download URL. downloaded() checks the answer's exact form and maps the URL
 * to a file under the app root's repository folder. The xlsx test reads the filled workbook with
 * POI and then the igclexp row keyed by the file name, the Jasper test reads the exported CSV as
 * text, and the last test expects error code 900 for templates that do not exist.
 */
package com.velradex.office.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velradex.net.RequestHandler;
import com.velradex.rpc.TestRegistry;

/** Template export (request code 6) through the server's socket: office and Jasper templates. */
public class TemplateExportTest {

	private static TestRegistry reg;
	/**
	 * The port the registry listens on, set once the server is started.
	 */
	private static int port;

	/** Report data: a named value and one table of two columns and two rows with a value of its own. */
	private static final String DATA = "<reportset><param name='title'>Sales 2026</param>"
			+ "<table1 type='1'><value name='total'>300</value><column name='Region'/><column name='Amount'/>"
			+ "<data><column_0><code>N</code><text>North</text></column_0><column_1><text>100</text></column_1></data>"
			+ "<data><column_0><code>S</code><text>South</text></column_0><column_1><text>200</text></column_1></data>"
			+ "</table1></reportset>";

	@BeforeClass
	public static void startBehindLicence() throws Exception {
		reg = TestRegistry.create("/schema/igcbase.sql");
		reg.addUser("tenant1", "alice");
		reg.start(TestRegistry.licence("99991231"));
		port = reg.listen();
	}

	@AfterClass
	public static void dropRegistry() throws Exception {
		reg.drop();
	}

	private static String export(String info) throws Exception {
		// The info attributes are spliced into the request's info element, and DATA goes as the
		// request body.
		return TestRegistry.request(port, RequestHandler.REQUEST_EXPORT, "alice", "<smsg><info " + info + "/></smsg>", DATA);
	}

	private static File downloaded(String answer) {
		// Only a complete status with a non-empty, single-quoted downloadurl passes. The file name
		// is then taken from that attribute's captured value.
		assertTrue(answer, answer.matches("<smsg><info status='complete' downloadurl='[^']+'/></smsg>"));
		File file = new File(reg.appRoot, "repository/" + answer.replaceAll(".*downloadurl='([^']+)'.*", "$1"));
		assertTrue(file.getPath(), file.isFile());
		return file;
	}

	@Test
	public void xlsxTemplateIsFilledFromTheReportData() throws Exception {
		// The uid given here is the one expected in the mid column of the export record below.
		String answer = export("tmplname='report.xlsx' name='Sales' uid='0000000c-00000001'");
		File file = downloaded(answer);
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
			Sheet sheet = book.getSheetAt(0);
			// The title param fills the first cell. The second row holds the export date, checked
			// only against its pattern.
			assertEquals("Sales 2026", sheet.getRow(0).getCell(0).getStringCellValue());
			assertTrue(sheet.getRow(1).getCell(0).getStringCellValue().matches("Date: \\d{4}-\\d{2}-\\d{2}"));
			assertEquals("Region", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals("Amount", sheet.getRow(3).getCell(1).getStringCellValue());
			assertEquals("North", sheet.getRow(4).getCell(0).getStringCellValue());
			assertEquals(100.0, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
			assertEquals("South", sheet.getRow(5).getCell(0).getStringCellValue());
			assertEquals(200.0, sheet.getRow(5).getCell(1).getNumericCellValue(), 0);
			// the template's rows past the data are blanked
			assertEquals("", sheet.getRow(6).getCell(0).getStringCellValue());
			// The table's own total value lands in row 16, column 2 of the template.
			assertEquals(300.0, sheet.getRow(15).getCell(1).getNumericCellValue(), 0);
		}
		try (Connection c = reg.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT iuid, mid, lname, fext FROM igclexp WHERE luid='" + file.getName() + "'")) {
			assertTrue(rs.next());
			assertEquals("0000000b-00000001", rs.getString("iuid"));
			assertEquals("0000000c-00000001", rs.getString("mid"));
			assertEquals("Sales", rs.getString("lname"));
			assertEquals("xlsx", rs.getString("fext"));
		}
	}

	@Test
	public void jasperTemplateIsCompiledFilledAndExported() throws Exception {
		// Names the Jasper template without an extension and asks for CSV output, so the result
		// can be read as text.
		File file = downloaded(export("jasper='report' format='csv'"));
		String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("Sales 2026"));
		assertTrue(csv, csv.contains("Region,Amount"));
		assertTrue(csv, csv.contains("North,100"));
		assertTrue(csv, csv.contains("South,200"));
		assertTrue(csv, csv.contains("Total: 300"));
	}

	@Test
	public void missingTemplateIsAnsweredAsAnError() throws Exception {
		String office = export("tmplname='nosuch.xlsx'");
		// The office path is checked only for the error code. The Jasper path must also carry the
		// message "Template not found".
		assertTrue(office, office.startsWith("<smsg errorcode='900'"));
		String jasper = export("jasper='nosuch' format='pdf'");
		assertTrue(jasper, jasper.startsWith("<smsg errorcode='900'") && jasper.contains("Template not found"));
	}
}

/*
 * Reads an .xlsx file sheet by sheet with a SAX parser and streams each sheet's XML into a
 * caller-supplied SheetHandler. A first pass over the sheets gives the handler every sheet name,
 * plus the effective names from the import context when one is present. The shared strings and
 * styles are then loaded and a second pass parses the selected sheets. A ReaderWay strategy,
 * chosen by a type string, decides which sheets are parsed and when the loop stops. The package is
 * opened read-only and reverted at the end.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFReader.SheetIterator;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExcelReader {
	private static final Log log = LogFactory.getLog(ExcelReader.class);
	
	// Excel导入
	protected IndImportStart importStart;

	public ExcelReader(IndImportStart importStart) {
		this.importStart = importStart;
	}

	public void read(File file, SheetHandler sheetHandler, boolean needAllSheet) throws Exception {
		this.read(file, sheetHandler, "common", needAllSheet);
	}

	public void readByWayType(File file, SheetHandler sheetHandler, String readerWayType, boolean needAllSheet)
			throws Exception {
		this.read(file, sheetHandler, readerWayType, needAllSheet);
	}

	public void read(File file, SheetHandler sheetHandler, String readerWayType, boolean needAllSheet)
			throws Exception {
		log.info("ExcelReader_read_started.");
		log.info("ExcelReader_read_filePath=" + file.getPath());
		// 处理异常：使用POI读取excel报错，org.apache.poi.openxml4j.exceptions.InvalidFormatException: Zip bomb detected!
		// 超出了递归单个数据的比例  
		ZipSecureFile.setMinInflateRatio(-1.0D);
		// Opened read-only; the outer finally reverts it, which closes the package without saving,
		// whether reading succeeds or throws.
		OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
		try {
		XSSFReader xssfReader = new XSSFReader(pkg);
		// First pass only collects names, so the handler knows every sheet before any parsing
		// starts.
		SheetIterator sheets = (SheetIterator) xssfReader.getSheetsData();
		List<String> allSheetNames = new LinkedList();

		while (sheets.hasNext()) {
			sheets.next();
			String sheetName = sheets.getSheetName();
			allSheetNames.add(sheetName);
		}

		sheetHandler.setAllSheetNames(allSheetNames);
		if (importStart != null) {
			sheetHandler.setEffectSheetNames(importStart.getImportContext().getEffectSheetNames());
		}
		
		// The first iterator is exhausted, so a fresh one is fetched for the parsing pass.
		sheets = (SheetIterator) xssfReader.getSheetsData();
		sheetHandler.setSharedStringsTable((SharedStringsTable) xssfReader.getSharedStringsTable());
		sheetHandler.setStylesTable(xssfReader.getStylesTable());

		XMLReader reader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // This is the PRIMARY defense. If DTDs (doctypes) are disallowed, almost all XML entity attacks are prevented
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);// Xerces 1 
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);// Xerces 1
		reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		// One reader and one content handler are reused for every sheet, so the handler keeps
		// state across sheets and is told the current sheet name before each parse.
		reader.setContentHandler(sheetHandler);
		
		ReaderWay readerWay =  getReaderWay(readerWayType,sheetHandler,reader,sheets);
		while (sheets.hasNext()) {
			InputStream sheet = sheets.next();
			String sheetName = sheets.getSheetName();
			// Checked before each sheet, so an interrupt flag raised by the handler while parsing
			// one sheet stops all later sheets; the stream is closed before leaving the loop.
			if(readerWay.interrupt(sheet,sheetName)) {
				sheet.close();
				break;
			}
			try {
				if (needAllSheet) {
					readerWay.handle(sheet,sheetName);
				} else if (!sheetName.endsWith("DDM")) {
					if (importStart == null || importStart.getImportContext().getEffectSheetNames().contains(sheetName)) {
						readerWay.handle(sheet,sheetName);
					}
				}
			} catch (KDBizException e) {
				// Error code "908" is only logged and the loop moves on to the next sheet; any
				// other KDBizException propagates after the finally closes the stream.
				if (e.getErrorCode().getCode().equals("908")) {
					log.info(e.getMessage());
				} else {
					throw e;
				}
			} finally {
				sheet.close();
			}
		}
		} finally {
			pkg.revert();
		}
	}
	
	/**
	 * A blank type and any unrecognized type both give CommonReaderWay; matching ignores case, so
	 * "FAIL" selects FailReaderWay.
	 */
	private ReaderWay getReaderWay(String readerWayType,SheetHandler sheetHandler,XMLReader parser,SheetIterator sheets) {
		if (StringUtils.isBlank(readerWayType)) {
			return new CommonReaderWay(sheetHandler,parser,sheets);
		}
		// 根据读取方式不同走不同的逻辑，不同的业务覆盖
		switch (readerWayType.toLowerCase(Locale.ENGLISH)) {
			case "fail":
				return new FailReaderWay(sheetHandler,parser,sheets);
			case "sensitive":
				return new SensitiveReaderWay(sheetHandler,parser,sheets);
			default: 
				return new CommonReaderWay(sheetHandler,parser,sheets);
		}
		
	}
	
	interface ReaderWay{
		// 处理数据
		void handle(InputStream sheet,String sheetName) throws Exception;
		// 是否中断
		boolean interrupt(InputStream sheet,String sheetName);
	}
	
	static class CommonReaderWay implements ReaderWay{
		
		protected SheetHandler sheetHandler;
		
		protected XMLReader parser;
		
		protected SheetIterator sheets;
		
		public CommonReaderWay(SheetHandler sheetHandler,XMLReader parser,SheetIterator sheets) {
			this.sheetHandler = sheetHandler;
			this.parser = parser;
			this.sheets = sheets;
		}
		
		@Override
		public void handle(InputStream sheet,String sheetName) throws Exception {
			InputSource sheetSource = new InputSource(sheet);
			// The name is read from the shared iterator, which is still positioned on the sheet
			// being handled.
			sheetHandler.setCurrentSheetName(sheets.getSheetName());
			if (StringUtils.isNotBlank(sheets.getSheetName())) {
				parser.parse(sheetSource);
				sheet.close();
			}
		}
		
		@Override
		public boolean interrupt(InputStream sheet,String sheetName) {
			if (StringUtils.isNotBlank(sheets.getSheetName())) {
				return sheetHandler.isInterrupt();
			}
			return true;
		}
		
	}
	
	static class FailReaderWay extends CommonReaderWay{

		public FailReaderWay(SheetHandler sheetHandler,XMLReader parser,SheetIterator sheets) {
			super(sheetHandler,parser,sheets);
		}
		
		@Override
		public void handle(InputStream sheet,String sheetName) throws Exception {
			InputSource sheetSource = new InputSource(sheet);
			String curSheetName = sheets.getSheetName();

			if (StringUtils.isNotBlank(curSheetName)) {
				sheetHandler.setCurrentSheetName(curSheetName);

				// Cell comments are registered before parsing so the handler can look them up
				// while it processes that sheet's cells.
				Comments comments = sheets.getSheetComments();
				if (comments != null) {
					sheetHandler.addSheetComments(curSheetName, (CommentsTable) comments);
				}

				parser.parse(sheetSource);
				sheet.close();
			}
		}
		
	}
	
	static class SensitiveReaderWay extends CommonReaderWay{

		private int count = 0;
		
		public SensitiveReaderWay(SheetHandler sheetHandler,XMLReader parser,SheetIterator sheets) {
			super(sheetHandler,parser,sheets);
		}
		
		@Override
		public void handle(InputStream sheet,String sheetName) throws Exception {
			// The first sheet passed to handle is always parsed; after that, only a sheet named
			// "sensitive_fields_sheet" is. The counter rises only when handle is called, so sheets
			// skipped by the read loop do not count.
			if(count++ == 0 || StringUtils.isNotBlank(sheetName)&&StringUtils.equals(sheetName,"sensitive_fields_sheet")) {
				super.handle(sheet,sheetName);
			}
		}
	}
}

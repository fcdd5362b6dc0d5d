/*
 * Builds a downloadable import template and returns its temporary URL. For each parameter map it
 * loads an "epa_normalconf" record by id and turns it into header formats with
 * ExportWriterBuilder. It then writes one sheet named after the record's custom area name,
 * together with a hidden dropdown sheet that has the suffix "DDM". The streamed workbook is
 * written to a temp file, uploaded to the temp file cache, and the local file is removed.
 * genAreaCusName separately puts the same custom name into a caller's map, using the entity named
 * by "confEntity".
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class ExcelTemplateGenerate {
	private static final  Log log = LogFactory.getLog(ExcelTemplateGenerate.class);
	private static final String[] sources = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	private static Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]");//过滤特殊字符集

	public static void genAreaCusName(Map<String,Object> param){
		// 获取域的自定义名称
		Long confId = (Long)param.get("confid");
		String entityName = (String)param.get("confEntity");
		HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityName);
		DynamicObject conf = HELPER.queryOne(confId);
		String customName = conf.getString("areacustname");
		param.put("areacustname",customName);
	}


	public static String genTemplate(List<Map<String,Object>> param) throws Exception{
		// Keeps at most 5000 rows per sheet in memory and flushes older rows to compressed temp
		// files.
		SXSSFWorkbook wb = new SXSSFWorkbook( 5000);
		wb.setCompressTempFiles(true);

		try {
		ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(wb,null);

		// Each map needs "confid" as a Long, "entityName" as a String and "numaccuracy" as an
		// Integer; other types fail the casts.
		for(Map<String,Object> stringObjectMap : param){
			Long confId = (Long)stringObjectMap.get("confid");
			String entityName = (String)stringObjectMap.get("entityName");
			Integer numAccuracy = (Integer)stringObjectMap.get("numaccuracy");

			HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_normalconf");
			DynamicObject conf = HELPER.queryOne(confId);

			String customName = conf.getString("areacustname");
			ExportWriterBuilder builder = new ExportWriterBuilder(numAccuracy);
			List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(conf,entityName);
			writerExcel(headerWriterFormats,wb,styles,customName);
		}
		} catch (Exception e) {
			wb.dispose();
			wb.close();
			throw e;
		}

		// 保存临时文件并返回临时链接
		return saveAndUploadFile(wb);

	}

	/**
	 * Converts a 1-based column number to its letter label. For example, 1 gives "A" and 26 gives
	 * "Z". For 28, the remainder 2 gives 'B', then (28-2)/26-1=0 gives 'A', and reversing yields
	 * "AB".
	 */
	public static String getColumnLabel(int columnNo) {
		StringBuilder sb = new StringBuilder(5);

		int remainder = columnNo % 26;
		if (remainder == 0) {
			sb.append('Z');
			remainder = 26;
		}else{
			sb.append(ExcelTemplateGenerate.sources[remainder - 1]);
		}

		// Then, do the rest of iterations
		while ((columnNo = ((columnNo - remainder) / 26) - 1) > -1) {
			remainder = columnNo % 26;
			// The length of ALPHABET is 26, so we can just append the source
			sb.append(ExcelTemplateGenerate.sources[remainder]);
		}
		return sb.reverse().toString();
	}

	private static SXSSFWorkbook writerExcel(List<ExportHeaderWriterFormat> headerWriterFormats, SXSSFWorkbook wb, ExportSheetStyle styles,String sheetName){
		boolean existMergeCol = false;
		String tmpltype = "IMPT";
		String entitytype = "SE";
		// 需要添加主表的表头信息
		if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
			int headerTotalOffset = 0;
			String name = sheetName;
			name = CommonUtil.getLegalSheetName(name, tmpltype);
			SXSSFSheet sheet = wb.createSheet(name);
			SXSSFSheet dropdownSheet = wb.createSheet(name + "DDM");
			// 是否存在合并列
			for(ExportHeaderWriterFormat format : headerWriterFormats) {
				if (styles.isExistMergeCol(format.getEnityName())) {
					existMergeCol = true;
					break;
				}
			}
			for(ExportHeaderWriterFormat format : headerWriterFormats) {
				ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
				dataWriterFormat.setEnityName(format.getEnityName());
				dataWriterFormat.setMainEntity(format.isMainEntity());
				dataWriterFormat.setEntryentity(format.isEntryentity());

				if(existMergeCol) {
					format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
				}
				// The column offset is threaded through the calls: each header write starts where
				// the previous one ended and returns the next offset, beginning at 0.
				headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, dataWriterFormat, existMergeCol);
			}
			wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
			// 重新设置sheet维度
			CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
			ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
		}
		return wb;
	}

	// 生成临时文件并上传，返回临时链接
	private static String saveAndUploadFile(final SXSSFWorkbook book) throws IOException {
		final File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
		log.info("saveAndUploadFile_temp.path=" + temp.getPath());
		try {
			//生成本地文件
			try (
					OutputStream fos = new FileOutputStream(temp);
					FileInputStream fis = new FileInputStream(temp);

			) {
				// The stream to the temp file is not closed before the upload reads it; the
				// workbook is disposed and closed right after writing, and again in the finally.
				book.write(fos);
				book.dispose();
				book.close();
				//上传至临时文件服务器获取临时链接
				final LocalDate now = LocalDate.now();
				String fileName = ResManager.loadKDString("数据模板_评估表单指标导入",
						"ExcelTemplateGenerate_0", "opmc-epa-business");
				// Appends the month and day as two digits each; for example, March 7 adds
				// "_0307.xlsx".
				fileName =  fileName + "_".concat(String.format("%02d%02d", now.getMonthValue(),now.getDayOfMonth())).concat(".xlsx");
				// 清楚文件名的特殊字符
				fileName = SpecCharPattern.matcher(fileName).replaceAll("");
				log.info("saveAndUploadFile_fileName=" + fileName);
				final TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
				final String url = tfc.saveAsFullUrl(fileName, fis, 60);
				log.info("saveAndUploadFile_url=" + url);
				return url;
			}
			//临时文件自动删除
		}finally {
			try {
				if (book!=null){
					book.dispose();
					book.close();
				}
				if (temp != null) {
					// If deletion fails, the file is deleted when the JVM exits; IOExceptions from
					// cleanup are only logged, so the URL is still returned.
					if (!temp.delete()) {
						temp.deleteOnExit();
					}
				}
			} catch (IOException ioe) {
				log.error(ioe);
			}
		}
	}

}

// Stand-in for the platform's HRExportDataHelper: writes rows to an Excel file in the temp file cache; gives its URL.
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;

/**
 * Builds a single xlsx sheet with the head titles in row 0 and each data map in the row after it,
 * every value as text looked up by its head's field key, then caches the file for two hours.
 */
public final class HRExportDataHelper {

    /** Seconds that the exported file stays in the temporary file cache. */
    private static final int FILE_TIMEOUT = 7200;

    private HRExportDataHelper() {
    }

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> dataList,
            List<HRExportHeadObject> heads) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row title = sheet.createRow(0);
            for (int col = 0; col < heads.size(); col++) {
                title.createCell(col).setCellValue(heads.get(col).getName());
            }
            for (int i = 0; i < dataList.size(); i++) {
                Row row = sheet.createRow(i + 1);
                Map<String, Object> data = dataList.get(i);
                for (int col = 0; col < heads.size(); col++) {
                    Object value = data.get(heads.get(col).getFieldKey());
                    row.createCell(col).setCellValue(value == null ? "" : value.toString());
                }
            }
            book.write(out);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
    }
}

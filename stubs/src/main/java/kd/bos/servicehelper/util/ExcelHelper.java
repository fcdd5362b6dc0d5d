// Stand-in for the platform's ExcelHelper: compares POI cell types.
package kd.bos.servicehelper.util;

import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {

    public static boolean cellEqual(CellType left, CellType right) {
        return left == right;
    }
}

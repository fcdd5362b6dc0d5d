// Stand-in for the platform's FileNameUtils: the path under which an exported file is kept in the file service.
package kd.bos.util;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    /** "tenant/account/app/folder/fileName". */
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder,
            String fileName) {
        return String.join("/", tenantId, accountId, appId, folder, fileName);
    }
}

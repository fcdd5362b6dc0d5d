package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * Local copies of uploaded import files: the import reads the Excel file from a local temp file and
 * deletes it when done.
 */
public class ImportFileUtil {

    private static final Log LOG = LogFactory.getLog(ImportFileUtil.class);

    private ImportFileUtil() {
    }

    /**
     * Copies the uploaded file into a new local temp file and gives its path. serverPath is the file's
     * url (a temp-file or attachment url), or its path on the file server, which is read through its
     * attachment url. The temp file keeps the file's extension.
     *
     * @param serverPath url or file-server path of the uploaded file
     * @return the local path of the copy
     */
    public static String downloadFile(String serverPath) throws IOException {
        String url = serverPath.contains("://") ? serverPath : UrlService.getAttachmentPreviewUrl(serverPath);
        if (url.startsWith("http")) {
            // Like the other reads from the file server, an http url carries the session.
            url = EncreptSessionUtils.encryptHttpUrlSession(url);
        }
        File temp = File.createTempFile(UUID.randomUUID().toString(), getExtension(serverPath));
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            deleteLocalTempFile(temp.getPath());
            throw e;
        }
        LOG.info("ImportFileUtil.downloadFile: {} -> {}", serverPath, temp.getPath());
        return temp.getPath();
    }

    /**
     * Deletes a local temp file; a blank path or a file that is already gone is left alone.
     */
    public static void deleteLocalTempFile(String localPath) {
        if (StringUtils.isBlank(localPath)) {
            return;
        }
        try {
            Files.deleteIfExists(Paths.get(localPath));
        } catch (IOException e) {
            LOG.error(e);
        }
    }

    /**
     * ".xlsx" for ".../a.xlsx" or ".../a.xlsx?x=1"; ".tmp" when the name has no extension.
     */
    private static String getExtension(String serverPath) {
        String path = serverPath.contains("?") ? serverPath.substring(0, serverPath.indexOf('?')) : serverPath;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : ".tmp";
    }
}

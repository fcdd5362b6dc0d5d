// Stand-in for the platform's UrlService: the url of a stored file is the plain file:// url of its local copy.
package kd.bos.url;

import kd.bos.fileservice.FileService;

/**
 * Written without %-escapes, because callers format the url further (String.format).
 */
public class UrlService {

    public static String getAttachmentPreviewUrl(String path) {
        return "file://" + FileService.localFile(path).toAbsolutePath().toString().replace('\\', '/');
    }
}

// Stand-in for the platform's TempFileCache: stores a temporary file in the local file folder and gives its url.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.url.UrlService;

public class TempFileCache {

    /** The timeout is not enforced: the file stays until the folder is cleared. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String path = "/tempfile/" + UUID.randomUUID() + "/" + name;
        String stored = new FileService().upload(new FileItem(name, path, in));
        return UrlService.getAttachmentPreviewUrl(stored);
    }
}

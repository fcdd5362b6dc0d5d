// Stand-in for the platform's file service: keeps uploaded files in the local folder java.io.tmpdir/epa-files.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.service.attachment.FileItemExt;

public class FileService {

    /** The local file of a file-server path, e.g. "/t/a/x.pdf" is java.io.tmpdir/epa-files/t/a/x.pdf. */
    public static Path localFile(String path) {
        Path root = Paths.get(System.getProperty("java.io.tmpdir"), "epa-files");
        return root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
    }

    /** Stores the bytes of the item and gives back the path they can be read from. */
    public String upload(FileItem item) {
        String path = item.getPath();
        Path target = localFile(path);
        if (Files.exists(target) && item instanceof FileItemExt && ((FileItemExt) item).isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.');
            String stem = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
            String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
            for (int n = 1; Files.exists(target); n++) {
                path = stem + "(" + n + ")" + ext;
                target = localFile(path);
            }
        }
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}

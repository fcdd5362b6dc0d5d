// Stand-in for the platform's FileItemExt: a file to upload, with its source, its app and whether to keep old files.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {

    private final FileSource source;
    private String appId;
    private boolean createNewFileWhenExists;

    public FileItemExt(String fileName, String path, InputStream inStream, FileSource source) {
        super(fileName, path, inStream);
        this.source = source;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}

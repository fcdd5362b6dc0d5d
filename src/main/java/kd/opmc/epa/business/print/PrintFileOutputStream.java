/*
 * Collects printed output in memory and moves to a disk file once the counted size passes 100 MiB.
 * It then uploads the content to the attachment file service and resolves a preview URL for it.
 * Writes flow through currentOs, which starts as the byte buffer and is swapped for the file
 * stream at most once. uploadFileAndGetPreviewUrl reads back from whichever stream is current. It
 * then calls saveInputStream2FileServer, getPreviewUrl and sendGetRequest in that order.
 */
package kd.opmc.epa.business.print;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.url.UrlService;

import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 打印用输出流对象
 *  - 默认写内存, 超出一定大小后写入磁盘
 *  - 提供了转为url的方法
 *
 */
public class PrintFileOutputStream extends OutputStream {

    /**
     * Running total of bytes passed to the array writes, compared against MAX_MEM_SIZE.
     */
    private long length;
    private ByteArrayOutputStream byteOs;
    private FileOutputStream fileOs;
    private File diskFile;
    /**
     * Always either byteOs or fileOs; its type tells the rest of the class whether the data has
     * spilled to disk.
     */
    private OutputStream currentOs;

    /**
     * 1024 * 1024 * 100 is 104,857,600 bytes, which still fits in int arithmetic.
     */
    private static final long MAX_MEM_SIZE = 1024 * 1024 *100;
    private String filePath;
    private PrintContext printContext;

    private static final Log LOG = LogFactory.getLog(PrintFileOutputStream.class);

    public PrintFileOutputStream(PrintContext printContext) {
        this.printContext = printContext;
        // Computed once here as /tenant/account/yyyyMM/ and later used as the parent directory of
        // the spill file.
        this.filePath = genFilePath();
        this.byteOs = new ByteArrayOutputStream();
        currentOs = byteOs;
    }

    @Override
    public void write(int b) throws IOException {
        currentOs.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        beforeWrite(b);
        currentOs.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The size check runs before the bytes are written, so a chunk that crosses the limit is
        // written to the new disk file.
        beforeWrite(len);
        currentOs.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        currentOs.flush();
    }

    @Override
    public void close() throws IOException {
        if (byteOs != null){
            byteOs.close();
        }
        if (fileOs != null){
            fileOs.close();
        }
        if (currentOs != null) {
            currentOs.close();
        }
    }

    public PrintContext getPrintContext() {
        return printContext;
    }

    public void setPrintContext(PrintContext printContext) {
        this.printContext = printContext;
    }

    /**
     * Adds to the running total. The first time the total exceeds MAX_MEM_SIZE while still in
     * memory, everything buffered is copied to a new file under filePath and later writes go there. This happens
     * only once, because currentOs is no longer a ByteArrayOutputStream afterwards.
     */
    private void beforeWrite(byte[] b) throws IOException {
        beforeWrite(b.length);
    }

    private void beforeWrite(int len) throws IOException {
        length += len;
        // 当前如果在字节缓存流中,判断写入条件后切换
        if((currentOs instanceof ByteArrayOutputStream) && length > MAX_MEM_SIZE) {
            LOG.info("文件超过{} byte,改用磁盘流", MAX_MEM_SIZE);
            diskFile = new File(filePath, UUID.randomUUID().toString());
            // Creates the dated directory tree, which may not exist yet, before the file stream is
            // opened.
            diskFile.getParentFile().mkdirs();
            fileOs = new FileOutputStream(diskFile);
            // 拷贝数据到磁盘文件
            fileOs.write(byteOs.toByteArray());
            currentOs = fileOs;
            // 释放字节缓存上的空间
            if (byteOs != null){
                byteOs.close();
                byteOs = null;
            }
        }
    }

    /**
     * Uploads the content, from memory or after the switch to disk from the disk file, and returns
     * the preview URL with the CSRF token added as kd_cs_ticket. A failure is logged and gives
     * null.
     */
    public String uploadFileAndGetPreviewUrl(String saveFileName){
        try (InputStream content = currentOs instanceof ByteArrayOutputStream
                ? new ByteArrayInputStream(((ByteArrayOutputStream) currentOs).toByteArray()) : new FileInputStream(diskFile)) {
            String filePath = saveInputStream2FileServer(saveFileName, content);
            String attachmentPreviewUrl = getPreviewUrl(filePath);
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            LOG.info("file upload path :{}, file preview url:{}", filePath, attachmentPreviewUrl);
            // The CSRF token is appended after an ampersand as an extra query parameter on the
            // preview URL.
            return String.format("%s&kd_cs_ticket=%s", attachmentPreviewUrl, csrfTokenValue);
        } catch (Exception exception){
            LOG.error("upload file or get preview url fail ! msg: {}", exception.getMessage());
            return null;
        }
    }

    /**
     * Requests the attachment preview URL. A PDF response means that URL is already the preview.
     * Any other content type is parsed as JSON, and its url field becomes the preview URL. A null
     * response or an IOException falls back to the unresolved URL.
     */
    private String getPreviewUrl(String filePath) {
        String retPath = UrlService.getAttachmentPreviewUrl(filePath);
        try {
            HttpResponse response = sendGetRequest(retPath);
            if(response == null) {
                LOG.error("send request err");
                return retPath;
            }
            String contentType = response.getFirstHeader("Content-Type").getValue();
            if(contentType.startsWith("application/pdf")) {
                return retPath;
            } else {
                // 解析json
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                retPath = JSONObject.fromObject(result).getString("url");
                LOG.info("get file real preview url. url:{}", retPath);
                return retPath;
            }
        } catch (IOException e) {
            LOG.error("get file preview url err . file path:{}, e:{}", retPath, e);
            return retPath;
        }
    }

    /**
     * Puts the encrypted session into the URL and performs the GET. The entity is buffered because
     * try-with-resources closes the client before the caller reads the body. Any failure is logged
     * and gives null.
     */
    private HttpResponse sendGetRequest(String url) {
        String sessionUrl = EncreptSessionUtils.encryptHttpUrlSession(url);
        //创建GET请求
        HttpGet httpGet = new HttpGet(sessionUrl);
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse executed = httpClient.execute(httpGet);
            if (executed.getEntity() != null) {
                executed.setEntity(new BufferedHttpEntity(executed.getEntity()));
            }
            response = executed;
        } catch (Exception e) {
           LOG.error("send preview request err. url:{}, e:{}",url, e);
        }
        return response;
    }

    /**
     * Builds the upload path as dated base, then the pk string, then attachments/, then a random
     * UUID, then the file name. For pk 123 and file a.pdf the path is
     * /<tenant>/<account>/<yyyyMM>/123attachments/<uuid>/a.pdf. The UUID keeps repeated uploads of
     * the same name apart.
     */
    private String saveInputStream2FileServer(String fileFullName, InputStream inputStream){
        StringBuilder sb = new StringBuilder(this.genFilePath());
        sb.append(printContext.getAppFormPkIdStr()).append("attachments/").append(UUID.randomUUID()).append("/");
        FileItemExt fileItem = FileServerUtil.createFileItem(fileFullName, sb.append(fileFullName).toString(), inputStream, FileSource.PRINT_TPL);
        //应用程序标识
        fileItem.setAppId("epa");
        // 文件已存在时创建新文件
        fileItem.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(fileItem);
    }

    /**
     * 生成文件缓存路径
     *
     * @return 文件缓存路径
     */
    public String genFilePath() {
        // The month segment comes from the current time when this method is called. The
        // constructor and the upload each call it separately.
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String dateStr = simpleDateFormat.format(cale.getTime());
        RequestContext rc = RequestContext.getOrCreate();
        String baseDir = "/%s/%s/%s/";
        baseDir = String.format(baseDir,
                rc.getTenantId(), rc.getAccountId(), dateStr);
        return baseDir;
    }
}

/*
 * Builds iText (com.lowagie) Font objects for printing from the platform's default print font,
 * keeping each loaded BaseFont in a static synchronized map keyed by font name. createDefaultFont
 * asks the font service for the default PrtFont and passes it to loadFont. loadFont returns a
 * cached BaseFont, hands the default font to loadDefaultFont, or loads a file from the service's
 * font directory, downloading it first when absent. loadDefaultFont writes the font file from the
 * classpath when it is missing, then loads it and caches it under both the default font name and
 * its code.
 */
package kd.opmc.epa.business.print.font;

import com.google.common.collect.Maps;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.FontServiceProvider;

public class PrintFont {

  private static final Log LOG = LogFactory.getLog(PrintFont.class);

  /**
   * Keys are font names plus the default font's code; values are loaded fonts. The shown code only
   * adds entries, so once a name is cached every later lookup of it skips the disk.
   */
  private static Map<String, BaseFont> cacheFont = Collections.synchronizedMap(Maps.newHashMap());

  private static final FontServiceProvider FONT_SERVICE_PROVIDER = new FontServiceProvider();

  /**
   * The base font always comes from the default font, while style and size go straight into the
   * Font constructor; for example createDefaultFont(Font.BOLD, 12) gives a 12-point bold face.
   */
  public static Font createDefaultFont(int style, int size) {
    PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
    BaseFont font = loadFont(defaultFont);
    Font simsunBF = new Font(font, size, style);
    return simsunBF;
  }

  private static BaseFont loadFont(PrtFont prtFont) {
    //加载字体
    //1、根据字体名称查找缓存，有则直接返回字体。
    //2、若字体名称与默认字体名称相同，调用loadDefaultFont进行加载。
    //3、字体文件存在时，使用BaseFont.createFont加载字体。
    //4、无字体文件时，先下载字体文件再加载；加载失败时使用默认字体。
    PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
    //字体名称
    String name = prtFont.getFontName();
    BaseFont baseFont = null;
    // A hit here skips both the default-font branch and any file access.
    if (cacheFont.containsKey(name)) {
      LOG.info("从缓存中取了字体：{}", cacheFont.get(name).getPostscriptFontName());
      return cacheFont.get(name);
    }
    // The default font goes through its own loader, which also caches it under its code.
    if (StringUtils.equals(defaultFont.getFontName(), name)) {
      return loadDefaultFont();
    }
    // 这里要取字体文件名称，不能用fontName，字体文件fontfilename与fontName无必然联系。
    String fileName = prtFont.getFontFileName();
    LOG.info("字体名称：{}", fileName);
    //字体全路径
    fileName = "simsun.ttc";
    String fullFontPath = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
    LOG.info("字体全路径fullFontPath：{}", fullFontPath);
    File fontFile = new File(fullFontPath);
    //标识字体文件是否存在
    boolean fontExist = fontFile.exists();
    // When the file is absent the font service downloads it, and existence is checked again on the
    // file it returns.
    if (!fontExist) {
      fontFile = FONT_SERVICE_PROVIDER.downloadFont(prtFont);//下载字体文件
      fontExist = fontFile.exists();
    }
    if (fontExist) {
      try {
        //ttc字体集合需要在字体文件名后面加“,0”取第一个字体；失败时加载默认字体
        baseFont = BaseFont.createFont(fullFontPath + ",0", BaseFont.IDENTITY_H, true);
        cacheFont.put(name, baseFont);//缓存中键：字体名称，值：字体。
        LOG.info("换缓存中取的字体：{}", cacheFont.toString());
      } catch (DocumentException | IOException e) {
        LOG.error("创建字体失败: {}", e.getMessage());
        // Only an IOException deletes the file, so an unreadable file cannot pass the exists()
        // check on every later call; a DocumentException leaves it on disk.
        if (e instanceof IOException) {
          if (fontFile.exists() && !fontFile.delete()) {
            LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
          }
        }
      }
    }
    if (baseFont != null) {
      return baseFont;
    }
    // Fallback for every failure path: the default font's result is cached under the requested
    // name, so later lookups of that name return it straight from the cache.
    baseFont = loadDefaultFont();
    cacheFont.put(name, baseFont);
    return baseFont;
  }

  /**
   * 加载默认字体
   *
   * @return 返回默认字体类型的basefont
   */
  private static BaseFont loadDefaultFont() {
    //加载默认字体，先查缓存，没有则从字体文件加载默认字体。

    PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
    String name = defaultFont.getFontName();//默认字体名称
    // Same cache check as loadFont, keyed by the default font's name.
    if (cacheFont.containsKey(name)) {
      LOG.info("从缓存中取了字体：{}", cacheFont.get(name).getPostscriptFontName());
      return cacheFont.get(name);
    }

    String fileName = defaultFont.getFontFileName();//默认字体文件名称
    LOG.info("字体名称：{}", fileName);
    String fullFontPath;
    // The fixed name serves both as the file on disk and as the classpath resource that seeds it.
    fileName = "simsun.ttc";
    fullFontPath = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
    LOG.info("字体全路径fullFontPath：{}", fullFontPath);
    File fontFile = new File(fullFontPath);
    BaseFont font = null;
    try {
      if (!fontFile.exists()) {
        //字体文件不存在时，从类路径资源生成一份
        InputStream ios = null;
        try {
          ios = PrintFont.class.getClassLoader().getResourceAsStream(fileName);
          // createNewFile returns false when the file already exists or cannot be made; that case,
          // like a missing resource, skips the copy and is only logged.
          boolean createSus = fontFile.createNewFile();
          if (createSus && ios != null) {
            //将类路径中的默认字体写入磁盘
            try (FileOutputStream fos = new FileOutputStream(fontFile)) {
              // Copies in 1024-byte chunks until read returns -1 at end of stream.
              byte[] bytes = new byte[1024];
              int index;
              while ((index = ios.read(bytes)) != -1) {
                fos.write(bytes, 0, index);
                fos.flush();
              }
            }
          } else {
            LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", fontFile.getPath());
          }
        } catch (Exception e) {
          LOG.error(e);
        } finally {
          if (ios != null) {
            safeClose(ios);
          }
        }
      }
      // ",0" selects the first font in the collection file; IDENTITY_H with embedding set to true.
      font = BaseFont.createFont(fullFontPath + ",0", BaseFont.IDENTITY_H, true);
      cacheFont.put(name, font);
      // Caching under the code as well lets a lookup by either key hit.
      cacheFont.put(defaultFont.getFontCode(), font);
      LOG.info("已放入字体缓存，缓存：{}", cacheFont);
    } catch (DocumentException | IOException e) {
      LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", e.getMessage());
      LOG.error(e);
      // Deleting the file on an IOException makes the next call rebuild it from the classpath.
      if (e instanceof IOException) {
        if (fontFile.exists() && !fontFile.delete()) {
          LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
        }
      }
    }
    // Null when createFont failed.
    return font;
  }

  /**
   * Close errors are logged and swallowed so the finally block that calls this never throws.
   */
  private static void safeClose(InputStream ios) {
    if (ios != null) {
      try {
        ios.close();
      } catch (Exception e) {
        LOG.error(e);
      }
    }
  }
}

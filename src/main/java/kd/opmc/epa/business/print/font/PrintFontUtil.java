/*
 * Lazily creates, then reuses, two 12-point fonts, normal and bold, both built from the default
 * print font through PrintFont.createDefaultFont.
 */
package kd.opmc.epa.business.print.font;

import com.lowagie.text.Font;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 打印字体工具类
 */
public class PrintFontUtil {


  /**
   * 打印日志
   */
  private static final Log LOG = LogFactory.getLog(PrintFontUtil.class);

  private static Font SIMSUN_TEXT;

  private static Font SIMSUN_TEXT_BOLD;

  /**
   * The first call builds the font; later calls return the same instance.
   */
  public static Font getSimsunText() {
    if (SIMSUN_TEXT == null) {
      SIMSUN_TEXT = PrintFont.createDefaultFont(Font.NORMAL, 12);
    }
    return SIMSUN_TEXT;
  }

  public static Font getSimsunTextBold() {
    if (SIMSUN_TEXT_BOLD == null) {
      SIMSUN_TEXT_BOLD = PrintFont.createDefaultFont(Font.BOLD, 12);
    }
    return SIMSUN_TEXT_BOLD;
  }
}

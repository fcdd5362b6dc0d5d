/*
 * Static helpers for indicator import and export. They build a headless form view for a form id,
 * take the part after "#" from cell text, and push a showMessage action to the client, storing an
 * optional confirm callback in the page cache. They also convert between Excel column letters and
 * numbers, map yes/no text to Booleans, render a stack trace as a string, clean sheet names, and
 * gather basedata field keys through nested entries. The methods share no state and can be called
 * in any order.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;

import org.apache.commons.lang3.StringUtils;

public class CommonUtil {
	/**
	 * Creates the view through createViewForWebApi and initializes it with the same parameter
	 * object, so the caller gets a ready view bound to formId without opening a page.
	 */
	public static IFormView createEntityFormView(String formId) {
		Map<String, Object> mapParam = new HashMap<>();
		mapParam.put("formId", formId);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
		IFormView viewForWebApi = parameter.createViewForWebApi();
		viewForWebApi.initialize(parameter);
		return viewForWebApi;
	}

	public static String getSplitValue(Map<Integer, String> data) {
		// Uses only the first value in the map's iteration order. An empty map becomes "", which
		// the String overload turns into "".
		return getSplitValue(data.values().stream().findFirst().orElse(""));
	}

	public static String getSplitValue(String data) {
		if (StringUtils.isEmpty(data)) {
			return "";
		}
		// The limit of 2 splits only at the first "#", so "001#Sales#East" yields "Sales#East".
		// Text without "#" comes back as is, untrimmed.
		String[] split = data.split("#", 2);
		if (split.length > 1) {
			return split[1].trim();
		}
		return data;
	}

	public static void showMessage(IFormView formView, String msg, String detail, ConfirmCallBackListener callBack) {
		Map<String, Object> jo = new HashMap<>();
		if (callBack != null) {
			// The same callback id goes to the client under "id" and into the page cache key,
			// where the listener is stored serialized as JSON.
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = formView.getService(IPageCache.class);
			cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		jo.put("msg", msg);
		jo.put("detail", detail);
		// The formView must be an AbstractFormView, because the next line casts it to reach the
		// client proxy.
		jo.put("messageType", MessageTypes.Default);
		((AbstractFormView) formView).getClientProxy().addAction("showMessage", jo);
	}

	// 将Excel列名（如AB）转换为列号
	public static int excelNum2Digit(String excelNum) {
		// Base-26 with no zero digit (A=1 … Z=26): "AB" gives 1*26+2 = 28. It assumes uppercase
		// A–Z only, and an empty string gives 0.
		char[] chars = excelNum.toCharArray();
		int digit = 0;
		for (char c : chars) {
			digit = digit * 26 + (c - 'A' + 1);
		}
		return digit;
	}

	public static Boolean getBoolMap(String val) {
		Set<String> trueList = new HashSet<>(Arrays.asList(
				ResManager.loadKDString("是", "CommonUtil_0", "opmc-epa-business", new Object[0]),
				ResManager.loadKDString("真", "CommonUtil_1", "opmc-epa-business", new Object[0]),
				ResManager.loadKDString("勾选", "CommonUtil_2", "opmc-epa-business", new Object[0]),
				ResManager.loadKDString("对", "CommonUtil_3", "opmc-epa-business", new Object[0]), "true", "yes", "ok"));
		// The match is exact and case-sensitive against localized words plus "true", "yes" and
		// "ok". Null, "TRUE" and anything else give FALSE. The set is rebuilt on every call.
		if (trueList.contains(val)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static Boolean getBooleanOfFalse(String val) {
		Set<String> trueList = new HashSet<>(
				Arrays.asList(ResManager.loadKDString("否", "CommonUtil_4", "opmc-epa-business", new Object[0]),
						ResManager.loadKDString("假", "CommonUtil_5", "opmc-epa-business", new Object[0]),
						ResManager.loadKDString("不勾选", "CommonUtil_6", "opmc-epa-business", new Object[0]),
						ResManager.loadKDString("错", "CommonUtil_7", "opmc-epa-business", new Object[0]), "false", "no",
						"no good"));
		// Returns TRUE when val is one of the negative words, so it answers "is this a false
		// value". A value in neither list gives FALSE from both this method and getBoolMap.
		if (trueList.contains(val)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static String formatException(Throwable throwable) throws IOException {
		// Prints the stack trace into an in-memory buffer and returns it. The PrintWriter is
		// closed before the StringWriter. If a failure is already propagating, a close error is
		// added to it as suppressed instead of replacing it. The IOException in the signature
		// comes from StringWriter.close.
		StringWriter stringWriter = new StringWriter();
		Throwable outerError = null;
		String result;
		try {
			PrintWriter writer = new PrintWriter(stringWriter);
			Throwable innerError = null;
			try {
				throwable.printStackTrace(writer);
				java.lang.StringBuffer buffer = stringWriter.getBuffer();
				result = buffer.toString();
			} catch (Throwable e) {
				innerError = e;
				throw e;
			} finally {
				if (writer != null) {
					if (innerError != null) {
						try {
							writer.close();
						} catch (Throwable closeError) {
							innerError.addSuppressed(closeError);
						}
					} else {
						writer.close();
					}
				}

			}
		} catch (Throwable e) {
			outerError = e;
			throw e;
		} finally {
			if (stringWriter != null) {
				if (outerError != null) {
					try {
						stringWriter.close();
					} catch (Throwable closeError) {
						outerError.addSuppressed(closeError);
					}
				} else {
					stringWriter.close();
				}
			}

		}
		return result;
	}

	/**
	 * 移除sheet名称中的特殊字符，导入模板的sheet名称最多保留28个字符。
	 */
	public static String getLegalSheetName(String name, String tmpltype) {
		name = IndConstant.SpecCharPattern.matcher(name).replaceAll("");
		// Truncation applies only when tmpltype is "IMPT" (any case). Other template types keep
		// the full cleaned name, and a 30-character IMPT name keeps its first 28.
		if ("IMPT".equalsIgnoreCase(tmpltype) && name.length() > 28) {
			return name.substring(0, 28);
		}
		return name;
	}

	public static void getAllBDFieldKeys(DataEntityPropertyCollection properties, Set<String> allKeys,
			Set<String> allMulKeys) {
		// Entry properties are followed recursively, so basedata fields inside entries land in the
		// same two caller-owned sets. Repeated names collapse because they are sets.
		for (IDataEntityProperty property : properties) {
			if (property instanceof BasedataProp) {
				allKeys.add(property.getName());
			} else if (property instanceof MulBasedataProp) {
				allMulKeys.add(property.getName());
			} else if (property instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
				getAllBDFieldKeys(entryProperties, allKeys, allMulKeys);
			}
		}

	}

	public static String tranDecimalToBase26(int number) {
		StringBuilder stringBuilder = new StringBuilder();
		// 当number大于0时一直做循环操作
		while (number > 0) {
			// 执行取余操作，并以26为基数
			int m = number % 26;
			if (m != 0) {
				stringBuilder.insert(0, (char) ('A' + m - 1));
			} else {
				stringBuilder.insert(0, 'Z');
				number -= 26;
			}
			number = (number - m) / 26;
		}
		return stringBuilder.toString();
	}
}

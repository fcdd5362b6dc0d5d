/*
 * Builds the JSON cell styles and merge settings for import templates, read from the template
 * configuration entity. getCustomFieldStyle returns the template's own style JSON when one is
 * stored. Otherwise it takes the built-in default from getDefaultStyle and, through
 * convertGlobalStyleToCustom, repeats it for every import-enabled field of that template.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.FieldStyle;

import org.apache.commons.lang3.StringUtils;

public class FieldStyleServiceHelper {

    public static final String KEY_SYSTEM_PARAM = "hies_diaesysparam";
    /**
     * Entity holding the template configuration, including its fieldstyle and fieldmerge JSON
     * text, looked up by template number.
     */
    public static final String KEY_TEM_CONF = "hies_diaetplconf";

    /**
     * 获取全局样式，即默认样式
     *
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getGlobalFieldStyle() {
        return getDefaultStyle();
    }

    /**
     * 根据模板编号获取自定义字段的样式
     *
     * @param templateNumber templateNumber
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getCustomFieldStyle(String templateNumber) {
        String returnStyle = "";
        // Stays 0 when no template matches the number, so the fallback query below then runs with
        // id 0.
        Long templateId = 0L;
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FieldStyleServiceHelper_getCustomFieldStyle()", KEY_TEM_CONF,
                "id,fieldstyle",
                new QFilter[]{new QFilter("number", "=", templateNumber)}, null);
        // Only the first matching row is read.
        if (dataSet.hasNext()) {
            Row next = dataSet.next();
            returnStyle = next.getString("fieldstyle");
            templateId = next.getLong("id");
        }
        dataSet.close();
        //如果未设置自定义样式
        if (StringUtils.isBlank(returnStyle)) {
            //返回全局
            return convertGlobalStyleToCustom(getGlobalFieldStyle(), templateId);
        }
        return JSONObject.parseObject(returnStyle);
    }


    /**
     * 返回默认样式
     *
     * @return 默认样式
     */
    public static JSONObject getDefaultStyle() {
        // Two style groups: "header" for the template title row, with a grey background, and
        // "content" for data cells, with a localized font name.
        JSONObject fieldStyleMap = new JSONObject();
        //模板表头样式
        FieldStyle headerFieldStyle = new FieldStyle();
        headerFieldStyle.setFontSize("11pt");
        headerFieldStyle.setFontFamily("Calibri");
        headerFieldStyle.setBackgroundColor("#c0c0c0ff");
        fieldStyleMap.put("header", headerFieldStyle);
        //模板内容部分样式
        FieldStyle contentFieldStyle = new FieldStyle();
        contentFieldStyle.setFontSize("11pt");
        contentFieldStyle.setFontFamily(ResManager.loadKDString(
                "宋体", "FieldStyleServiceHelper_0", "opmc-epa-business",
                new Object[0]));
        fieldStyleMap.put("content", contentFieldStyle);
        return fieldStyleMap;
    }


    /**
     * 将默认样式组合成模板定义的字段样式
     *
     * @param globalFieldStyle globalFieldStyle
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject convertGlobalStyleToCustom(JSONObject globalFieldStyle, Long templateId) {
        // Groups field numbers by child entity id, and every field shares the same global style
        // object. For example, rows (e1,f1), (e1,f2) and (e2,f3) give
        // {e1:{f1:style,f2:style},e2:{f3:style}}.
        Map<String, Map<String, JSONObject>> returnStyle = new HashMap<>(16);
        String sql = "select fchildentityid,ffieldnumber from "
                + "t_hies_diaetplfieldconf where fid = ? and fisimport = '1'";
        // Direct SQL on the hmp route reads only the fields of this template that have the import
        // flag set.
        DataSet dataSet = DB.queryDataSet(
                "FieldStyleServiceHelper_convertGlobalStyleToCustom()", new DBRoute("hmp"),
                sql, new Object[]{templateId});
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String entityNum = next.getString(0);
            Map<String, JSONObject> map = returnStyle.getOrDefault(entityNum, new HashMap<>());
            map.put(next.getString(1), globalFieldStyle);
            returnStyle.put(entityNum, map);
        }
        dataSet.close();
        // Serializing and parsing again turns the nested maps and FieldStyle objects into a plain
        // JSONObject tree, the same shape that getCustomFieldStyle returns for a stored style.
        return JSONObject.parseObject(JSONObject.toJSONString(returnStyle));
    }


    /**
     * 合并单元格
     *
     * @param templateNumber templateNumber
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getCustomFieldMerge(String templateNumber) {
        String returnMerge = "";
        // Reads the merge settings JSON text of the template with this number; only the first row
        // is used.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FieldStyleServiceHelper_getCustomFieldMerge", KEY_TEM_CONF, "fieldmerge",
                new QFilter[]{new QFilter("number", "=", templateNumber)}, null);
        if (dataSet.hasNext()) {
            Row next = dataSet.next();
            returnMerge = next.getString("fieldmerge");
        }
        dataSet.close();
        return JSONObject.parseObject(returnMerge);
    }


}

// Stand-in for the platform's FormShowParameter: which form to show (form id, page id, status, custom parameters);
// it makes the view and travels as JSON in the page cache.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String pageId;
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    /** A parameter from a map of settings; "formId" names the form. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> settings) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) settings.get("formId"));
        return parameter;
    }

    public static FormShowParameter fromJsonString(String json) {
        JSONObject object = JSON.parseObject(json);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(object.getString("formId"));
        parameter.setPageId(object.getString("pageId"));
        if (object.getString("status") != null) {
            parameter.setStatus(OperationStatus.valueOf(object.getString("status")));
        }
        JSONObject custom = object.getJSONObject("customParams");
        if (custom != null) {
            parameter.customParams.putAll(custom);
        }
        return parameter;
    }

    /** The JSON text that fromJsonString reads back. */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        object.put("formId", formId);
        object.put("pageId", pageId);
        object.put("status", status == null ? null : status.name());
        object.put("customParams", customParams);
        return object.toJSONString();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Nothing is left to prepare once the settings are made. */
    public void endInit() {
    }

    public IFormView createView() {
        return new AbstractFormView();
    }

    public IFormView createViewForWebApi() {
        return new AbstractFormView();
    }
}

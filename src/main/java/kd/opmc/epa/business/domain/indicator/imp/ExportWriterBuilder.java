/*
 * Builds the column layout for an import/export template of one entity from a configuration
 * object. build collects the configured fields from the "entryentity" rows, keyed by field number
 * and in row order. It adds synthetic score and editable columns and wraps the entity in an
 * ExportHeaderWriterFormat. parse then turns each field with a matching entity property into a map
 * of header settings: type, description, dropdown values, decimal precision and data key. The
 * instance fields supply the decimal precision and the localized id/name/number labels used by the
 * helper methods.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.common.constants.AssessTableConfConstants;

public class ExportWriterBuilder {
    private static final Log log = LogFactory.getLog(ExportWriterBuilder.class);

    private static final String NUMBER = "number";
    /**
     * Written as the "precision" entry of every decimal field's DecimalFormat; defaults to 2 and
     * is replaced by whatever the second constructor receives.
     */
    private Integer numAccuracy = 2;
    /**
     * Bill parameter key read by getFlexPropGroups.
     */
    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "opmc-epa-business");
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "opmc-epa-business");
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "opmc-epa-business");
    /**
     * Field initializers run in declaration order, so kdName, kdCode and kdId are already loaded
     * when getDefaultFieldNameMap reads them; moving this line above them would store nulls.
     */
    private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

    public ExportWriterBuilder() {
    }

    public ExportWriterBuilder(Integer numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    /**
     * 解析字段
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject conf, String mainEntityName) {

        // Fixed at "SE", so of the two row-start branches below only the main-entity one can set a
        // start index.
        String entitytype ="SE";
        Map<String, Map<String, DynamicObject>> fieldSetMapping = new HashMap(16);
        // Nothing is put into this map here, so setHasFieldimportdesc receives false for the
        // entity.
        Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);

        boolean isForImport = true;

        // Holds only the main entity's type, so the writer loop below runs once.
        List<MainEntityType> entityTypes = new ArrayList();


        // 获取引入模板对应的实体MainEntityType
        MainEntityType entryType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(entryType);

        // Field numbers listed in GEN_IGNORE_FIELD are dropped from the configured rows.
        Set<String> notLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // LinkedHashMap keeps configuration row order, which becomes column order through
        // writer.getFields(); a repeated number replaces the earlier value but keeps its first
        // position.
        Map<String, DynamicObject> fieldSet = new LinkedHashMap(16);
        for (DynamicObject fieldInfo : entryEntity) {

            String fieldKey = fieldInfo.getString("areafield.number");
            if (notLoadFiled.contains(fieldKey)) {
                continue;
            }

            String custName = fieldInfo.getString("fieldcustname");
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            // The custom caption is written onto the referenced areafield object itself, because
            // parse reads "name" from that object as the column's DisplayName.
            areaField.set("name", custName);
            fieldSet.put(fieldKey, areaField);
        }

        // Example: reversepoints true and adjusttype "2" appends minevalscore and maxevalscore
        // after the configured fields, then iseditable last; adjusttype "1" or reversepoints false
        // appends only iseditable.
        boolean isAllowEval = conf.getBoolean("reversepoints");
        String adjustType = conf.getString("adjusttype");
        // Synthetic columns are built as epa_areafieldreg objects so they expose the same number,
        // name and ismustinput values that configured areafield rows carry.
        MainEntityType EntityType = EntityMetadataCache.getDataEntityType("epa_areafieldreg");


        if(isAllowEval &&  !"1".equals(adjustType)) {


            DynamicObject minEvalScoreField = new DynamicObject(EntityType);
            minEvalScoreField.set("number", "minevalscore");
            minEvalScoreField.set("name", ResManager.loadKDString("调整分下限", "ExportWriterBuilder_3", "opmc-epa-business"));
            minEvalScoreField.set("ismustinput", Boolean.TRUE);
            fieldSet.put("minevalscore", minEvalScoreField);

            DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
            maxEvalScoreField.set("number", "maxevalscore");
            maxEvalScoreField.set("name", ResManager.loadKDString("调整分上限", "ExportWriterBuilder_4", "opmc-epa-business"));
            maxEvalScoreField.set("ismustinput", Boolean.TRUE);
            fieldSet.put("maxevalscore", maxEvalScoreField);

        }
        // The optional editable column is appended whatever the score settings are.
        DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
        maxEvalScoreField.set("number", "iseditable");
        maxEvalScoreField.set("name", ResManager.loadKDString("允许修改", "ExportWriterBuilder_5", "opmc-epa-business"));
        maxEvalScoreField.set("ismustinput", Boolean.FALSE);
        fieldSet.put("iseditable", maxEvalScoreField);

        // Keyed by the main entity name so that writer.ready below receives this field set's keys.
        fieldSetMapping.put(mainEntityName, fieldSet);


        // The enabled languages are passed on to parse.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        List<ExportHeaderWriterFormat> formatlist = new ArrayList(10);
        for (MainEntityType entityType : entityTypes) {
            String enitytName = entityType.getName();
            ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(enitytName,
                entityType.getDisplayName().toString(), 0);
            writer.setBelongEntityName(enitytName);
            // The main entity's rows start at index 0.
            if (enitytName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            }
            else if ("MESS".equals(entitytype)) {
                writer.setRowStartIndex(1);
            }
            writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(enitytName));
            // Since iseditable is always added above, fieldSet holds at least one entry when this
            // check runs.
            if(fieldSet == null || fieldSet.size() == 0){
                throw new KDBizException(ResManager.loadKDString("每个实体都必须至少配置一个引入/引出字段。", "ExportWriterBuilder_6", "opmc-epa-business"));
            }
            parse(entityType, fieldSet, writer, multiLangEnabledLang,isForImport);
            // ready gets every key of the field set, including keys that parse skipped because
            // they had no matching or usable property.
            formatlist.add(writer.ready(fieldSetMapping.getOrDefault(enitytName, new HashMap())
                .keySet()));
        }

        return formatlist;
    }

    /**
     * Reads the flex group count from the form's bill parameter and falls back to 16 when there is
     * no parameter or the value is outside 1–50. Example: 0 gives 16 and 30 is kept.
     */
    private int getFlexPropGroups(String formId) {
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups < 1 || groups > 50) {
                //限制组数范围在1-50之间
                groups = 16;
            }
        }
        return groups;
    }

    /**
     * Returns the public parameter importtrmplatehasid; false when the parameter map is empty or
     * lacks that key.
     */
    private boolean isSysParamExportId() {
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        if (map.containsKey("importtrmplatehasid")) {
            return (Boolean)map.get("importtrmplatehasid");
        }
        return false;
    }

    /**
     * Records each sheet name in the given set and returns it unchanged the first time; a name
     * already in the set gets the sheet number appended. Example: set {"Org"}, name "Org", number
     * "2" returns and records "Org2".
     */
    private String getF7bdSheetName(String sheetName, String sheetNumber,
        Set<String> f7BDSheetNameSet) {
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
        else {
            if (f7BDSheetNameSet.contains(sheetName)) {
                f7BDSheetNameSet.add(sheetName + sheetNumber);
                return sheetName + sheetNumber;
            }
            else {
                f7BDSheetNameSet.add(sheetName);
                return sheetName;
            }
        }
    }

    /**
     * 解析字段，设置字段含义和数据格式
     */
    private int parse(DynamicObjectType entityType, Map<String, DynamicObject> fieldSet,
                      ExportHeaderWriterFormat writer,
                      List<EnabledLang> enableLangs, boolean isForImport) {

        // Returned as read; no step in this method advances it.
        int col = writer.getStartColNumber();

        DataEntityPropertyCollection properties = entityType.getProperties();
        // Collectors.toMap throws IllegalStateException if two properties share a name.
        Map<String, IDataEntityProperty> propertyMap = properties.stream()
            .collect(Collectors.toMap(x -> x.getName(), y -> y));

        for (Map.Entry<String, DynamicObject> entrySet : fieldSet.entrySet()) {
            String number = entrySet.getKey();
            DynamicObject field = entrySet.getValue();
            // Configured numbers with no property on the entity, such as synthetic columns the
            // entity lacks, produce no header settings.
            IDataEntityProperty prop = propertyMap.get(number);
            if(prop == null) {
                continue;
            }
            boolean isID = "id".equalsIgnoreCase(prop.getName());
            String propName = prop.getName();
            // An id on a non-main type is qualified by its parent, e.g. parent "entry" gives
            // "entry.id".
            if (isID && !(entityType instanceof MainEntityType)) {
                propName = prop.getParent().getName() + "." + propName;
            }
            // Link-entry and basedata properties get no column here.
            if (prop instanceof LinkEntryProp || prop instanceof BasedataProp) {
                continue;
            }

            if (prop instanceof IFieldHandle) {
                // A field is kept if it is importable or exportable; an id field is kept for
                // import in either case.
                if (!(isID && isForImport) && !((IFieldHandle)prop).isImportable()
                    && !((IFieldHandle)prop).isExportable()) {
                    continue;
                }
                // Name of the current request language, used as the DataKey of multi-language
                // fields.
                String currLang = RequestContext.getOrCreate().getLang().name();
                // Created empty and not filled in this method, so a basedata field's DataKey
                // becomes an empty list.
                List<String> props = new LinkedList();
                List<String> dataKeyProps = new LinkedList();

                boolean isBasedata = prop instanceof IBasedataField;

                // Fixed false, so a MuliLangTextProp goes to the plain text branch of parseProp.
                boolean isMultiLang = false;
                boolean isLargeText = prop instanceof LargeTextProp;

                Map<String, Object> property = new HashMap(16);
                property.put("Prop", prop);
                property.put("propName", propName);
                // DisplayName and MustInput come from the configuration row, not from the property
                // metadata.
                property.put("DisplayName", field.getString("name"));
                property.put("MustInput", field.getBoolean("ismustinput"));

                parseProp(prop, isID, isBasedata, isMultiLang, isLargeText, property);
                parseMultiProp(prop, currLang, props, dataKeyProps, isMultiLang, isLargeText,
                    property);

                // fields keeps column order while properties maps each column name to its
                // settings.
                writer.getFields().add(propName);
                writer.getProperties().put(propName, property);
            }
        }
        return col;
    }

    /**
     * 解析字段为单字段的情况
     */
    private void parseProp(IDataEntityProperty prop, boolean isID, boolean isBasedata, boolean isMultiLang, boolean isLargeText, Map<String, Object> property) {
        // Branches are tested in order and the first match wins, so an id gets type "id" whatever
        // its class, and a class matching several checks takes the earliest one.
        if (isID) {
            property.put("InputType", "id");
            property.put("InputDesc", ResManager.loadKDString("内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性", "ExportWriterBuilder_7", "opmc-epa-business"));
        } else if (isLargeText) {
            property.put("InputType", "largetext");
        } else if (isMultiLang) {
            property.put("InputType", "multilang");
        } else if (prop instanceof MuliLangTextProp) {
            property.put("InputType", "varchar");
            property.put("InputDesc",    ResManager.loadKDString("文本", "ExportWriterBuilder_8", "opmc-epa-business"));
        } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
            property.put("InputType", "varchar");
            property.put("InputDesc",    ResManager.loadKDString("文本", "ExportWriterBuilder_8", "opmc-epa-business"));
        } else if (prop instanceof AdminDivisionProp) {

        } else if (prop instanceof DecimalProp) {
            property.put("InputType", "decimal");
            Map<String, Object> decimalformat = new HashMap<>();
            // Precision comes from the instance field, so every decimal column of one builder
            // shares it.
            decimalformat.put("precision", numAccuracy);
            property.put("DecimalFormat", decimalformat);
            property.put("InputDesc",  ResManager.loadKDString("数字", "ExportWriterBuilder_9", "opmc-epa-business"));
        } else if (isBasedata) {

        } else if (prop instanceof TimeProp) {
            property.put("InputType", "time");
            property.put("InputDesc", ResManager.loadKDString("时间，示例：12:00:00", "ExportWriterBuilder_10", "opmc-epa-business"));
        } else if (prop instanceof DateProp) {
            property.put("InputType", "date");
            property.put("InputDesc", ResManager.loadKDString("日期，示例：2018-05-01", "ExportWriterBuilder_11", "opmc-epa-business"));
        } else if (prop instanceof DateTimeProp) {
            property.put("InputType", "datetime");
            property.put("InputDesc", ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00", "ExportWriterBuilder_12", "opmc-epa-business"));
        } else if (prop instanceof BooleanProp) {
            property.put("InputType", "boolean");
            List<String> predata = new ArrayList<>(2);
            predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13", "opmc-epa-business"));
            predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14", "opmc-epa-business"));
            property.put("DropdownValues", predata);
            property.put("InputDesc",  ResManager.loadKDString("选项，是/否", "ExportWriterBuilder_15", "opmc-epa-business"));
        } else if (prop instanceof ComboProp) {
            parseComboProp(prop, property);
        }

    }

    /**
     * 解析字段为多字段的情况
     */
    private void parseMultiProp(IDataEntityProperty prop, String currLang, List<String> props, List<String> dataKeyProps, boolean isMultiLang, boolean isLargeText, Map<String, Object> property) {
        // Only one DataKey is set, chosen in this order; fields matching none of the checks get no
        // DataKey.
        if (isMultiLang) {
            property.put("DataKey", currLang);
        } else if (isLargeText) {
            property.put("DataKey", "largetext");
        } else if (prop instanceof FlexProp) {
            property.put("DataKey", "value");
        } else if (prop instanceof IBasedataField) {
            List<String> mulDataKey = null;
            if (prop instanceof MulBasedataProp) {
                mulDataKey = new ArrayList<>(props.size());
                for (String p : props) {
                    // Example: props ["number"] gives ["fbasedataid.number"].
                    mulDataKey.add("fbasedataid." + p);
                }
            }
            property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
        }
    }


    /**
     * Works out column names, captions and descriptions for fields that span several columns,
     * stores them in the writer's flex maps, and returns col advanced by the number of columns.
     * Other fields add one.
     */
    private int getCol(ExportHeaderWriterFormat writer, List<EnabledLang> enableLangs, int col,
                       IDataEntityProperty prop, String propName, String currLang,
                       List<String> props, List<String> propDisplayNames, boolean isBasedata,
                       boolean isMultiLang, boolean isLargeText) {

        if (isBasedata || isMultiLang || isLargeText) {

            List<String> items = new ArrayList<>();
            List<String> display = new ArrayList<>();
            List<String> desc = new ArrayList<>();
            if (isMultiLang) {
                String comment = ResManager.loadKDString("文本", "ExportWriterBuilder_8", "opmc-epa-business");
                for (EnabledLang lang : enableLangs) {
                    // The current language's column is inserted at the front. Example: languages
                    // zh_CN and en_US with current en_US give [p.en_US, p.zh_CN].
                    if (lang.number.equals(currLang)) {
                        items.add(0, propName + "." + lang.number);
                        display.add(0, this.getDisplayName(prop) + "(" + lang.name + ")");
                        desc.add(0, comment);
                    }
                    else {
                        items.add(propName + "." + lang.number);
                        display.add(this.getDisplayName(prop) + "(" + lang.name + ")");
                        desc.add(comment);
                    }
                }
            }
            else if (isLargeText) {

                // Large text copies names and captions as given; its description list stays empty.
                for (String p : props) {
                    items.add(p);
                }
                for (int i = 0; i < propDisplayNames.size(); i++) {
                    display.add(propDisplayNames.get(i));
                }
            }
            writer.getFlexColumn().put(propName, items);
            writer.getFlexColumnDisplay().put(propName, display);
            writer.getFlexColumnDesc().put(propName, desc);
            col += items.size();
        }
        else {
            col++;
        }
        return col;
    }

    private void parseComboProp(IDataEntityProperty prop, Map<String, Object> property) {
        try {
            // Hidden items are removed from a new list, so the property's own item list is left
            // unchanged.
            List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)prop).getComboItems());
            Iterator<ValueMapItem> iterator = itemList.iterator();

            while (iterator.hasNext()) {
                ValueMapItem next = iterator.next();
                if (!next.isItemVisible()) {
                    iterator.remove();
                }
            }

            // items and itemDesc hold the same visible names in the same order.
            List<String> items = new ArrayList<>(itemList.size());
            String[] itemDesc = new String[itemList.size()];
            for (int index = 0; index < itemList.size(); index++) {
                String name = itemList.get(index).getName().toString();

                items.add(name);

                itemDesc[index] = name;
            }
            property.put("DropdownValues", items);
            property.put("InputType", "dropdownList");
            // Multi-select combos get a hint listing the options joined by "、". Example: A, B, C
            // give "A、B、C", and no visible items give an empty list.
            if (prop instanceof MulComboProp) {

                property.put("PropType", "MulComboProp");

                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < itemDesc.length; i++) {
                    if (i != itemDesc.length - 1) {
                        stringBuilder.append(itemDesc[i]).append("、");
                    } else {
                        stringBuilder.append(itemDesc[i]);
                    }
                }
                String tips = ResManager.loadKDString("可选项：{0}，多个选项以‘,’分隔", "ExportWriterBuilder_18", "opmc-epa-business", stringBuilder.toString());
                property.put("InputDesc", tips);
            }

        }
        catch (Throwable e) {
            // Any failure while reading items is logged and rethrown as a business exception
            // carrying the field's display name and key.
            log.error(e);
            throw new KDBizException(
                "get combo item list ".concat(prop.getDisplayName().getLocaleValue())
                    .concat("'s failed'：key=").concat(prop.getName()));
        }

    }

    /**
     * Gives "" for null, the localized id label for "id", and the property name when its display
     * name is blank.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        else if ("id".equals(prop.getName())) {
            return kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            return prop.getName();
        }
        else {
            return displayName.toString();
        }
    }

    /**
     * Maps id, name and number to the localized labels loaded above.
     */
    private Map<String, String> getDefaultFieldNameMap() {
        Map<String,String> map = new HashMap<>(10);
        map.put("id", kdId);
        map.put("name", kdName);
        map.put("number", kdCode);
        return map;
    }
}

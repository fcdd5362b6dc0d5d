/*
 * Shared constant keys for the indicator import and export code: app and page identifiers,
 * resource manager names, field names on the template configuration bill, string keys such as
 * sourceIp or userStartTime, separators, template start-row indexes and a special-character
 * pattern. Every field is implicitly public static final, so callers read the values directly, or
 * get them unqualified by implementing the interface. The values hold no state and need no call
 * order. LINE_SEPARATOR is the only value read from the running JVM, and it is read once, when the
 * interface is initialized. Some names share a value, such as PAGE_HIES_DIAESYSPARAM and
 * SYSTEM_PARAMS.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import java.util.regex.Pattern;

/**
 * An interface is used only as a holder of constants; no methods are declared, so implementing it
 * adds names and nothing else.
 */
public interface IndConstant {
    /**
     * App identifiers: "imp-exp" for the shared import/export app and "epa" for this app.
     */
    public static final String IMP_EXP_APPID = "imp-exp";
    public static final String APPID = "epa";
    /**
     * 通用组件 hrmp-hies-common
     */
    public static final String RESMANAGER_HRMP_HIES_COMMON = "hrmp-hies-common";
    /**
     * 数据导出 hrmp-hies-export
     */
    public static final String RESMANAGER_HRMP_HIES_EXPORT = "hrmp-hies-export";
    /**
     * 数据导入 hrmp-hies-import
     */
    public static final String RESMANAGER_HRMP_HIES_IMPORT = "hrmp-hies-import";
    /**
     * 模板配置 hrmp-hies-entry
     */
    public static final String RESMANAGER_HRMP_HIES_ENTRY = "hrmp-hies-entry";

    /**
     * Page identifiers in the hies_ namespace, passed as plain strings wherever a page is opened
     * by its key.
     */
    public static final String PAGE_HIES_DIAETPLSELECT = "hies_diaetplselect";
    public static final String PAGE_HIES_DIAETPLSELEENTI = "hies_diaetplseleenti";
    public static final String PAGE_HIES_DIAEDATADOWN = "hies_diaedatadown";

    /**
     * Keys come in pairs, one for each direction: job form info and the task primary key id,
     * stored separately for import and export so the two never overwrite each other.
     */
    public static final String IMPORT_JOBFORMINFO = "import_jobforminfo";
    public static final String EXPORT_JOBFORMINFO = "export_jobforminfo";
    public static final String IMPORT_TASKPKID = "import_taskPKid";
    public static final String EXPORT_TASKPKID = "export_taskPKid";

    /**
     * Holds the same string as SYSTEM_PARAMS below, so either name gives the same page key.
     */
    public static final String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";

    /** 系统回车符 */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /** 基础资料表中, 基础资料标识和编码中间的分割符 */
    public static final String BASE_DATA_SPLIT = "##";
    /**
     * 模板配置页面标识
     */
    public static final String DIAE_TPL_PAGE = "hies_diaetplconf";
    /**
     * 主实体标识
     */
    public static final String MAIN_ENTITY_NUMBER = "entity.number";
    /**
     * 模板配置页面字段, 选定备案模板 + 已勾选模板字段
     */
    public static final String TPL_SEL_FIELD = "number,entity,entitytype,baseinfoformat,"
            + "entityrelation,entityrelation.rentity,entityrelation.relationleftprop,entityrelation.relationrightprop,"
            + "plugin,importtype,tpltreeentryentity,tpltreeentryentity.childentity,tpltreeentryentity.fieldnumber,"
            + "tpltreeentryentity.ismustinput,tpltreeentryentity.isimport,tpltreeentryentity.isfield,tpltreeentryentity.entitydescription,"
            + "tpltreeentryentity.seq,tpltreeentryentity.pid";
    /**
     * 模板导入模式, 系统枚举默认值 1=单实体单Sheet Single Entity Single Sheet; 2=单实体多Sheet Single Entity Multi Sheet; 3=多实体多Sheet Multi Entity Multi Sheet
     */
    public static final String IMPORT_TYPE = "importtype";
    /** 多实体模板, 单sheet状态, sheet页标识 */
    public static final String MULTI_ENTITY_SINGLE_SHEET = "MESS";
    /** 模板配置单据上的实体关系 */
    public static final String ENTITY_RELATION = "entityrelation";
    /** 模板配置单据上的实体关系, 关联实体标识 */
    public static final String ENTITY_RELATION_ENTITY_NUM = "rentity.number";
    /** 主实体唯一标识 */
    public static final String MAIN_ENTITY_UNIQUE_KEYS = "mainentityuniqueval";
    /** 关联实体唯一标识 */
    public static final String RELATION_ENTITY_UNIQUE_KEYS = "entityuniqueval";

    /** 模板字段配置单据上的分录, tpltreeentryentity */
    public static final String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";

    /** 忽略页签, 需要排除这些页签 */
    public static final String IGNORE_SHEETS = "DDM";

    /** 敏感字段提示语页签 */
    public static final String SENSITIVE_SHEETS = "sensitive_fields_sheet";

    /** 为了避免实体标识和字段标识重复，出现的重复列处理时候的处理字符分割串 */
    public static final String PARSER_SPLIT = "#";

    /**
     * These keys match the column suffixes listed in TPL_SEL_FIELD; for example, KEY_IS_FIELD is
     * the tail of "tpltreeentryentity.isfield". KEY_FIELD_NAME reads the entitydescription column,
     * not a column called name.
     */
    public static final String KEY_IS_FIELD = "isfield";
    public static final String KEY_FIELD_NUMBER = "fieldnumber";
    public static final String KEY_FIELD_NAME = "entitydescription";
    public static final String KEY_IS_IMPORT = "isimport";
    public static final String KEY_IS_MUSTINPUT = "ismustinput";
    public static final String KEY_CHILD_ENTITY = "childentity";
    /**
     * The two relation keys are entityrelation columns, "entityrelation.relationleftprop" and
     * "entityrelation.relationrightprop" in TPL_SEL_FIELD, not tree-entry columns.
     */
    public static final String KEY_RELATION_LEFT_PROP = "relationleftprop";
    public static final String KEY_RELATION_RIGHT_PROP = "relationrightprop";

    /**
     * Same value as PAGE_HIES_DIAESYSPARAM above.
     */
    public static final String SYSTEM_PARAMS = "hies_diaesysparam";

    /**
     * String.split takes a regular expression, so the dot is escaped: "a.b".split("\\.") gives
     * ["a","b"], while split(".") matches every character and returns an empty array.
     */
    public static final String CONVERT_DOT_SPLIT = "\\.";

    /**
     * Unescaped literal dot, for contains or indexOf, which match plain text rather than a regular
     * expression.
     */
    public static final String CONTAINS_DOT_SPLIT = ".";

    /**
     * Field key for the imptattr value.
     */
    public static final String FIELD_IMPTATTR = "imptattr";

    /**
     * 逗号分隔符
     */
    public static final String CONTAINS_DOT = ",";

    /**
     * 基础资料类型 查询字段
     */
    public static final String BASE_DATA_SELECT_FEILD = "id,name,number,status,enable";

    /**
     * 是否当前版本
     */
    public static final String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * Key under which extra parameters are passed.
     */
    public static final String EXT_PARAM = "extParam";

    /**
     * 只对导入有效。用来外部传递sourceIp，当引入机制执行时，插件中当前请求的ip未必是最终引入操作的ip（很可能是server-center机器的ip)
     * 需要引入机制在触发引入机制时，传递真实触发引入的机器ip地址。
     */
    public static final String SOURCE_IP = "sourceIp";

    /**
     * 表示执行机的ip.任务执行前填入本机地址
     */
    public static final String EXCUTE_IP = "excuteIp";
    /**
     * 任务的开始执行时间
     */
    public static final String USER_STARTTIME = "userStartTime";
    /**
     * 任务的真实开始时间。区别于userStartTime，该变量为询问队列真实开始执行任务时间。
     */
    public static final String USER_REALSTARTTIME = "userRealStartTime";
    /**
     * 接入方传入的任务结束时间。
     */
    public static final String USER_ENDTIME = "userEndTime";

    /**
     * true, 调用算薪定标
     */
    public static final String CALLOP_STANDEXPENSE = "callopStandExpense";

    /**
     * 数据导入,默认true,可在excel的fillImportConfigObj模板方法及ImportThirdPartySynDataFactor接口进行修改该参数
     */
    public static final String DISABLE_REPEAT_DATA_VALIDATOR = "disableRepeatDataValidator";
    /**
     * 基础资料 指数管理中心使用字段
     */
    public static final String DATASOURCE = "initdatasource";

    /**
     * 基础资料 指数管理中心使用字段
     */
    public static final String INIT_STATUS = "initstatus";

    /**
     * 基础资料 指数管理中心使用字段
     */
    public static final String INIT_BATCH = "initbatch";

    /**
     * 基础资料 指数管理中心使用字段 1：未完成，2：已完成
     */
    public static final String COMPLETED = "2";
    /**
     * 基础资料 指数管理中心使用字段
     */
    public static final String INIT_SOURCE = "init@#$source";

    /**
     * 导入模板,模板页签内 名称:列表标识:中间数据区起始行索引
     **/
    public static final int IMPORTTPL_MAINENTITY_START_ROW_INDEX = 5;

    /**
     * 导出模板,模版页签:中间数据区起始索引
     **/
    public static final int EXPORTTPL_START_ROW_INDEX = 0;

    /**
     * Keys for the system terminator and the flag telling whether the user supplied one.
     */
    public static final String SYS_TERMINATOR = "sysTerminator";

    public static final String USER_HASTERMINATOR = "userHasTerminator";

    /**
     * Plugin keys, one for each direction, in line with the IMPORT_/EXPORT_ pairs above.
     */
    public static final String IMPORT_PLUGIN = "importPlugin";

    public static final String EXPORT_PLUGIN = "exportPlugin";

    /**
     * Field keys for the source value and the field style.
     */
    public static final String SOURCE = "source";

    public static final String FIELDSTYLE = "fieldstyle";

    /**
     * 单选字段合并标志
     */
    public static final String FIELDMERGE = "fieldmerge";

    /**
     * Keys for the submit operation, the preview flag, user plugins and the serial model.
     */
    public static final String SUBMIT_OP = "submitOP";

    public static final String PRE_VIEW = "preView";

    public static final String USER_PLUGINS = "userPlugins";

    public static final String SERIAL_MODEL = "serialModel";

    /** 作为服务app的时候, ServiceAppId; 只对导入有效 */
    public static final String SERVICE_APPID = "ServiceAppId";

    /** 特殊字符正则 */
    public static final Pattern SpecCharPattern =
            Pattern.compile("[\n`~!@#$^&*()+=|{}':;',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。， 、？]");

    /** 加入到监控队列前的第一个标记 */
    public static final String REALTIME_EXECUTOR = "RealtimeExecutor";
    /**
     * Further string keys declared after the REALTIME_EXECUTOR marker; each value is the
     * constant's name written in lower camel case.
     */
    public static final String PERFORMANCE = "performance";
    public static final String TRACE = "trace";
    public static final String SAMPLING = "sampling";
    public static final String CACHE_MAP = "cacheMap";
    public static final String PAGE_JSON = "pageJson";

    /**
     * Key that marks a task as a recovery task.
     */
    public static final String IS_RECOVERY_TASK = "isRecoveryTask";
}

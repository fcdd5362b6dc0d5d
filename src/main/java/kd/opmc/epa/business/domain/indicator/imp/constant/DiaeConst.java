/*
 * String keys for an import and export component: app and system ids, a parameter page with its
 * refresh operation and buttons, URL-building pieces, and nested groups for request parameters,
 * export modes, task-info fields, template settings and an entity encryption page. Every interface
 * member is implicitly public, static and final, and nested interfaces are implicitly static, so
 * each value is a constant reached as DiaeConst.X or DiaeConst.Group.X.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 数据导入导出组件常量类
 *
 */
public interface DiaeConst {



	String IMPORT_APPID = "imp-exp";
	String sysId = "hrmp-hies-common";

	/**
	 * Form code of the system-parameter page; OP_REFRESH, BTN_OK and BTN_CANCEL are the operation
	 * and button keys listed with it.
	 */
	String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";
	String OP_REFRESH = "refresh";
	String BTN_OK = "btnok";
	String BTN_CANCEL = "btncancel";

	String bizAppId = "bizappid";
	String bizCloudId = "bizcloudid";

	/**
	 * 停止处理标识
	 */
	String KEY_STATUS_STOP = "stop";

	String baseStartNo = "00000";
	String $_CURRENT_ENV = "${current_env.}";
	/**
	 * This value and the next two are the characters that separate query pairs, split a key from
	 * its value and start a query in a URL.
	 */
	String SEPARATOR = "&";
	String SEPARATOR1 = "=";
	String WHY = "?";
	String APP = "app";
	String BILLFORMID = "billformid";
	String RIGHT_APP = "rightapp";
	String FORMID = "formid";
	String VIEW = "view";
	String APP_NAME = "appname";
	String APP_MAIN_NUMBER = "appmainnumber";
	String SUB_MAIN_TAB_KEY = "_submaintab_";

	String PAGE_PREFIX = "hric_init";

	String BT_TBL_CLOSE = "tblclose";

	/**
	 * 导入导出模板 参数结构
	 */
	interface RequestParam {
		String CUSTPARAM_PAGEID = "pageId"; // 当前page页面
		String CUSTPARAM_TPL_PKID = "tplpkid"; // 导入导出模板id
		String CUSTPARAM_EXPORT_FILENAME = "exportFileName"; // 导出文件名称
		String CUSTPARAM_EXPORT_MODULE = "exportModle"; // 导出模板列表数据还是选择数据
		String CUSTPARAM_TMPLTYPE = "tmpltype"; // templateType

		String CUSTPARAM_OPRCATEGORY = "OprCategory";
		String CUSTPARAM_ISFILLPARENT = "isFillParent";
		String CUSTPARAM_ISSELECT = "isSelect"; //是否时选择数据

		/**扩展字段start,如果自定义的参数存在一些共用的则放在这里**/
		/**示例 左边是key(如果字段比较多,可以自定义一下规则,参考hric),右边是描述**/
		String CUSTPARAM_ENTITYNAME = "entityname";
		String CUSTPARAM_ENTITYNUMBER = "entitynumber";
		String CUSTPARAM_OPRTYPE = "oprtype";
		String CUSTPARAM_STATUS = "status";
		String CUSTPARAM_ERRDATA = "errdata";
		// 日志查询日期范围
		String CUSTPARAM_QUERY_STARTDATE = "queryStartDate";
		String CUSTPARAM_QUERY_ENDDATE = "queryEndDate";

		String CUSTPARAM_ISMANAGER = "isManager";
		/**扩展字段end**/
	}

	/**
	 * Two export modes, ByList and Tpl; since they are plain strings, comparisons must match case
	 * exactly.
	 */
	interface ExportModule {
		String BYLIST = "ByList";
		String TPL = "Tpl";
	}

	/**
	 * 字段描述用动态文本列:txb_*
	 *
	 */
	interface DynamicTextColumnDesc {

		// 操作人
		String operator = "operator";

		// 任务耗时时间描述
		String costTimeDesc = "costtimedesc";

	}

	/**
	 * 任务信息
	 */
	interface TaskInfo {

		String pageCode = "hies_taskinfo";

		// 列表插件继承使用
		String pageCode_inh = "hies_taskinfo_mgr";

		/** 根据任务ID打开任务信息界面 **/
		String taskPkId = "taskPkId";

		/**
		 * 任务flag init()存入
		 */
		String isHyperlink4Oprtype = "isHyperlink4Oprtype";

		/**
		 * Property keys of the task-info form; most are single lowercase names, while appName is
		 * the dotted path app.name, which reads the name through the app reference.
		 */
		interface Field {
			String taskId = "taskid"; // 任务ID
			String creator = "creator"; // 创建人
			String createTime = "createtime"; // 创建时间
			String modifier = "modifier"; // 修改人
			String modifyTime = "modifytime"; // 修改时间

			String intTor = "inttor"; // 接口源
			String intreason = "intreason"; // 接口原因
			String sTime = "stime"; // stime
			String eTime = "etime"; // etime

			String oprtype = "oprtype"; // 操作类型
			String oprcategory = "oprcategory"; // 操作大类
			String uploadFileUrl = "uploadfileurl"; // 上传文件
			String allDataFileUrl = "alldatafileurl"; // 全部数据文件
			String errDataFileUrl = "errdatafileurl"; // 失败数据文件
			String downloadFileUrl = "downloadfileurl"; // 下载文件

			String performanceLogTag = "performancelog_tag"; // 性能日志
			String systemErrLogTag = "systemerrlog_tag"; // 系统异常日志
			String dataValidLogTag = "datavalidlog_tag"; // 数据校验日志
			String pluginRunLogTag = "pluginrunlog_tag"; // 插件运行日志

			String f7Name = "name"; // 导入模板
			String businessFieldId = "businessfield"; // 业务字段
			String appId = "app"; // 应用
			String appName = "app.name"; // 应用
			String status = "status"; // 状态
			String result = "result"; // 结果
			String totalCost = "totalcost"; // 总耗时
			String oprPage = "oprpage";
			String operate = "operate";
			String failamount = "failamount";
			String totalamount = "totalamount";
		}
	}

	/**
	 * 业务类型模板Diae参数
	 *
	 */
	interface DiaeTplConf {
		// 基本字段
		String FIELD_ORGROLE = "orgrole";
		String FIELD_ORGROLENUMBER = "orgrolenumber";
		String FIELD_ISINCLUDESUBORGROLE = "isincludesuborgrole";
	}
	/**
	 * 实体加密配置
	 *
	 */
	interface EntityEncryptConf {
		// 基本字段
		String pageCode = "hies_entityencryptconf";
	}

}

/*
 * Turns imported indicator rows, each holding JSON keyed by entity name, into DynamicObject
 * instances ready to save. toDynamicObject picks a path by operation type: new rows clone a blank
 * template and get generated ids, and update rows reuse existing objects, either loaded from the
 * database in serial mode or taken from a map shared through the import context. setValues walks
 * the main entity's JSON fields and converts each through getPropValue, which splits on serial
 * versus concurrent mode and shares getCommonPropValue for base data, combo, multilingual and
 * entry fields, recursing into entry rows. Field failures become row error logs, and rows with any
 * failure are left out of the result.
 */
package kd.opmc.epa.business.domain.indicator.imp.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.STConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

/**
 * 数据转化为DynamicObject
 */
public class DataConvertDynamicObject {

	private static Log log = LogFactory.getLog(DataConvertDynamicObject.class);

	public static final String NO_CACHE_ERROR = "can not find dynamicObject from cache";

	/**
	 * Supplies the import context (operation type, serial flag, base data container, area config,
	 * import log) and receives every row error log written here.
	 */
	protected IndImportStart importStart;

	/**
	 * Source of combo item maps, looked up by top-level entity name and field key.
	 */
	private IndSaveOpDispatcher dispatcher;

	/**
	 * Overall operation type, read once at construction; the groupType argument of toDynamicObject
	 * lets recursive calls pick a branch regardless of this value.
	 */
	protected String importtype;

	public DataConvertDynamicObject(IndImportStart importStart, IndSaveOpDispatcher dispatcher) {
		this.importStart = importStart;
		this.dispatcher = dispatcher;
		// The import context must already be set on importStart, since the operation type is read
		// here.
		this.importtype = this.importStart.getImportContext().getOpType();
	}

	/**
	 * 把数据集合转为DynamicObject类型数据集合
	 * 
	 * @param tempBilldatas  导入数据
	 * @param groupType      当前操作类型(新增和编辑分别处理)
	 * @param blankDynamicObject  空的数据结构
	 * @return 转换后的DynamicObject数组
	 */
	public DynamicObject[] toDynamicObject(List<ImportBillData> tempBilldatas, String groupType,
			DynamicObject blankDynamicObject) {
		List<DynamicObject> billObjs = new ArrayList<DynamicObject>(tempBilldatas.size());
		// In "updateandnew" mode the recursive calls pass groupType "new" or "update", so they
		// land in these first two branches.
		if ("new".equals(this.importtype) || "new".equals(groupType)) {
			// One id is generated per row, even for rows that already have a pkId, so ids[i] lines
			// up with row i; with three rows where only the second has a pkId, rows 0 and 2 take
			// ids[0] and ids[2].
			long[] ids = DB.genGlobalLongIds(tempBilldatas.size());
			for (int i = 0; i < tempBilldatas.size(); i++) {
				ImportBillData data = tempBilldatas.get(i);
				if (null == data.getPkId()) {
					data.setPkId(ids[i]);
				}
				// A null result means setValues reported errors or an exception occurred; those
				// are already logged, so the row is just skipped.
				final DynamicObject newDynamicObject = this.createNewDynamicObject(data, blankDynamicObject);
				if (newDynamicObject != null) {
					setInstanceId(data, newDynamicObject);
					billObjs.add(newDynamicObject);
				}
			}
		} else if ("update".equals(this.importtype) || "update".equals(groupType)) {
			List<DynamicObject> updateDatas = createUpdateDynamicObject(tempBilldatas);
			billObjs.addAll(updateDatas);
		} else if ("updateandnew".equals(this.importtype)) {
			// Rows are grouped by their own opType; rows whose opType is neither "new" nor
			// "update" end up in neither group and produce no object.
			Map<String, List<ImportBillData>> groupBilldatas = tempBilldatas.stream()
					.collect(Collectors.groupingBy(item -> item.getOpType(), Collectors.toList()));

			// New rows are converted before update rows, so the result lists all new objects first
			// rather than following input order.
			List<ImportBillData> billDatas = groupBilldatas.get("new");
			if (CollectionUtils.isNotEmpty(billDatas)) {
				DynamicObject[] newDynamicObjects = this.toDynamicObject(billDatas, "new", blankDynamicObject);
				billObjs.addAll(Arrays.asList(newDynamicObjects));
			}

			List<ImportBillData> updateBillDatas = groupBilldatas.get("update");
			if (CollectionUtils.isNotEmpty(updateBillDatas)) {
				DynamicObject[] updateDynamicObjects = this.toDynamicObject(updateBillDatas, "update", blankDynamicObject);
				billObjs.addAll(Arrays.asList(updateDynamicObjects));
			}
		}
		// If neither importtype nor groupType matches a branch, an empty array is returned.
		return billObjs.toArray(new DynamicObject[0]);
	}

	/**
	 * 赋值instanceid字段，指标关联维度 校验维度必须匹配
	 * @param data
	 * @param newDynamicObject
	 */
	private void setInstanceId(ImportBillData data,DynamicObject newDynamicObject){
		//这个instanceid字段就是指标关联维度的字段
		String sheetName = data.getSheetName();
		// Area config is keyed by sheet name; when the map or the sheet entry is absent,
		// instanceid keeps whatever value the object already had.
		Map<String, Map<String, Object>> areaConfigMap = this.importStart.getImportContext().getAreaConfigMap();
		if(areaConfigMap!=null){
			Map<String, Object> objectMap = areaConfigMap.get(sheetName);
			if(objectMap!=null){
				newDynamicObject.set("instanceid",objectMap.get("areainstance"));
			}
		}
	}

	/**
	 * 编辑场景下，对数据进行处理
	 * 
	 * @param tempBilldatas
	 *            编辑类型导入数据
	 * @return 处理之后的数据
	 */
	public List<DynamicObject> createUpdateDynamicObject(List<ImportBillData> tempBilldatas) {
		List<DynamicObject> list = new ArrayList<>(tempBilldatas.size());
		Map<Object, DynamicObject> map = null;
		// Serial mode loads this batch's existing objects by primary key; the batch must be
		// non-empty, because the entity id is taken from its first row.
		if (importStart.getImportContext().isSerialModel()) {
			map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
			List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId()).collect(Collectors.toList());
			DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids,
					tempBilldatas.get(0).getMainEntityId());
			for (DynamicObject oldBill : dynamicObjects) {
				map.put(oldBill.getPkValue(), oldBill);
			}
		} else {
			// Concurrent mode uses the map held by the base data container, so the removals below
			// also shrink that shared map.
			map = importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
		}

		for (ImportBillData data : tempBilldatas) {
			DynamicObject oldBill = map.get(data.getPkId());
			// Removing the entry means each existing object is handed to one row only.
			map.remove(data.getPkId());
			// Values are written straight into the existing object; it is returned only when every
			// field converted without error.
			List<String> errors = this.setValues(oldBill, data);
			if (CollectionUtils.isEmpty(errors)) {
				list.add(oldBill);
			} else {
				for (String error : errors) {
					ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
							data.getEndIndex(), error, importStart.getImportContext().getImportLog());
					importStart.writeRowErrorLog(errResult);
				}
			}
		}
		return list;
	}

	/**
	 * 创建DynamicObject对象
	 * 
	 * @param data  导入数据
	 * @param blankDynamicObject  空的数据结构
	 * @return BK服务交互对象
	 */
	public DynamicObject createNewDynamicObject(ImportBillData data, DynamicObject blankDynamicObject) {
		final OperationResult result = new OperationResult();
		DynamicObject newBill = null;
		try {
			// Each row starts from its own clone of the blank structure.
			newBill = (DynamicObject) OrmUtils.clone(blankDynamicObject, false, true);
			List<String> errors = this.setValues(newBill, data);
			// The id is set after the field values, so a JSON "id" field cannot replace the row's
			// primary key.
			newBill.set("id", data.getPkId());
			if (!CollectionUtils.isEmpty(errors)) {
				result.setSuccess(false);
				for (String error : errors) {
					ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
							data.getEndIndex(), error, importStart.getImportContext().getImportLog());
					importStart.writeRowErrorLog(errResult);
				}
			} else {
				result.setSuccess(true);
			}
		} catch (final Throwable e) {
			log.error("DataConvertDynamicObject_createNewDynamicObject exception.", e);
			result.setSuccess(false);
			result.setMessage(ImportRowErrorLog.getExceptionInfoWithSys(e));
		}
		// Field errors were already logged above without setting a message, so this logs only the
		// exception text and nothing is written twice.
		if (!result.isSuccess() && StringUtils.isNotBlank(result.getMessage())) {
			final ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
					data.getEndIndex(), result.getMessage(), importStart.getImportContext().getImportLog());
			importStart.writeRowErrorLog(errResult);
		}
		if (result.isSuccess()) {
			return newBill;
		} else {
			return null;
		}
	}

	/**
	 * 设置字段值
	 * 
	 * @param bill  BK服务交互对象
	 * @param importBillData  导入数据
	 * @return 处理信息
	 */
	protected List<String> setValues(DynamicObject bill, ImportBillData importBillData) {
		List<String> errors = new LinkedList<String>();
		DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
		// The row's JSON is keyed by entity name; the node for this entity maps field keys to raw
		// values, and a row lacking that node fails before the loop.
		JSONObject jsonObject1 = importBillData.getData().getJSONObject(bill.getDataEntityType().getName());
		Iterator<Map.Entry<String, Object>> iterator = jsonObject1.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			Object prop = properties.get(next.getKey());
			// JSON keys that match no property of the entity are ignored.
			if (ObjectUtils.isEmpty(prop)) {
				continue;
			}
			// Each field has its own try block, so one bad value adds one message and the
			// remaining fields are still set.
			try {
				Object propValue = getPropValue(prop, next.getKey(), next.getValue(), bill, importBillData.getOpType());
				bill.set(next.getKey(), propValue);
			} catch (Throwable e) {
				log.error("DataConvertDynamicObject_setValues exception.", e);
				errors.add(ImportRowErrorLog.getExceptionInfoWithSys(e));

			}
		}
		return errors;
	}

	/**
	 * 根据传入的字段和值，获取正确的赋值
	 * 
	 * @param prop 字段
	 * @param key  字段标识
	 * @param val  字段的值
	 * @param bill BK服务交互对象
	 * @param opType  操作类型
	 * @return 新的属性值
	 * @throws Exception
	 */
	private Object getPropValue(Object prop, String key, Object val, DynamicObject bill, String opType)
			throws Exception {
		// Serial mode expects dates as epoch milliseconds and times as text; concurrent mode
		// expects decimals as text and times as LocalTime values.
		if (importStart.getImportContext().isSerialModel()) {
			return getPropValueUsedBySerialModel(prop, key, val, bill, opType);
		} else {
			return getPropValueUsedByConcurrentModel(prop, key, val, bill, opType);
		}
	}

	/**
	 * 获取属性值,提供并发模式使用
	 * 
	 * @param prop 字段
	 * @param key  字段标识
	 * @param val  字段的值
	 * @param bill BK服务交互对象
	 * @param opType  操作类型
	 * @return 新的属性值
	 * @throws Exception
	 */
	private Object getPropValueUsedByConcurrentModel(Object prop, String key, Object val, DynamicObject bill,
			String opType) throws Exception {
		Object commonPropValue = this.getCommonPropValue(prop, key, val, bill, opType);
		if (commonPropValue != null) {
			return commonPropValue;
		}
		// Example: "12.50" becomes BigDecimal 12.50; decimal values that are not strings pass
		// through unchanged.
		if (prop instanceof DecimalProp && val instanceof String) {
			BigDecimal bigDecimal = new BigDecimal((String) val);
			return bigDecimal;
		} else if (prop instanceof TimeProp) {
			LocalTime localTime = (LocalTime) val;
			// Stored as seconds of the day: 08:30:15 gives 8*3600 + 30*60 + 15 = 30615.
			return localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
		}
		return val;
	}

	/**
	 * 获取属性值,提供传统导入方式
	 * 
	 * @param prop 字段
	 * @param key  字段标识
	 * @param val  字段的值
	 * @param bill BK服务交互对象
	 * @param opType  操作类型
	 * @return 新的属性值
	 * @throws Exception
	 */
	private Object getPropValueUsedBySerialModel(Object prop, String key, Object val, DynamicObject bill, String opType)
			throws Exception {
		Object commonPropValue = this.getCommonPropValue(prop, key, val, bill, opType);
		if (commonPropValue != null) {
			return commonPropValue;
		}
		if (prop instanceof DateProp || prop instanceof DateTimeProp) {
			// The value must be a Long of milliseconds for this cast to succeed.
			Timestamp timestamp = new Timestamp((Long) val);
			return timestamp;
		} else if (prop instanceof TimeProp) {
			// Parsed in ISO form, so "08:30" becomes 08:30.
			return LocalTime.parse((String) val);
		}
		return val;
	}

	/**
	 * 根据传入的字段和值，获取正确的赋值（新老流程通用逻辑）
	 * 
	 * @param prop 字段
	 * @param key  字段标识
	 * @param val  字段的值
	 * @param billDynamicObject BK服务交互对象
	 * @param opType  操作类型
	 * @return 新的属性值
	 */
	private Object getCommonPropValue(Object prop, String key, Object val, DynamicObject billDynamicObject,
			String opType) throws Exception {
		// A null return means no value was produced here; the caller then applies its own type
		// checks and finally returns the raw value.
		if (prop instanceof BasedataProp) {
			JSONObject map = (JSONObject) val;
			Object id = map.get("id");
			if (ObjectUtils.isEmpty(id)) {
				return null;
			}
			// Small JSON numbers arrive as Integer and are widened so the lookup uses a Long id.
			if (id instanceof Integer) {
				id = ((Integer) id).longValue();
			}
			// The container is searched by the entity name in "$basedataentity" plus the id, and
			// the first match is used; no match throws, and setValues records that as a field
			// error.
			List<DynamicObject> basedataentity = importStart.getImportContext().getBaseDataContainer()
					.getBasedataIdTable(map.getString("$basedataentity"), id);
			if (CollectionUtils.isEmpty(basedataentity)) {
				log.info("basedata_not_find,map=" + map.toJSONString());
				throw new KDBizException("basedata not find.");
			}
			return basedataentity.get(0);
		} else if (prop instanceof MulBasedataProp) {
			MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
			// 得到子表中的类型
			final DynamicObjectType dynamicCollectionItemPropertyType = ((MulBasedataProp) prop)
					.getDynamicCollectionItemPropertyType();
			JSONArray items = (JSONArray) val;
			ListIterator<Object> objectListIterator = items.listIterator();
			while (objectListIterator.hasNext()) {
				final JSONObject next = (JSONObject) objectListIterator.next();
				// Items that name no base data entity are skipped and add no row.
				String key0 = next.getString("$basedataentity");
				if (StringUtils.isEmpty(key0)) {
					continue;
				}
				// 创建一行
				final DynamicObject entryitem = new DynamicObject(dynamicCollectionItemPropertyType);
				Object itemId = next.get("id");
				if (itemId instanceof Integer) {
					itemId = ((Integer) itemId).longValue();
				}
				final List<DynamicObject> basedataentity = importStart.getImportContext().getBaseDataContainer()
						.getBasedataIdTable(next.getString("$basedataentity"), itemId);
				if (CollectionUtils.isEmpty(basedataentity)) {
					log.info("basedata_not_find,next=" + next.toJSONString());
					throw new KDBizException("basedata not find.");
				}
				// 设置值
				entryitem.set("fbasedataid", basedataentity.get(0));
				entryitem.set("fbasedataid_id", basedataentity.get(0).getPkValue());
				collection.add(entryitem);
			}
			return collection;
		} else if (prop instanceof ComboProp) {
			// MulComboProp is tested inside the ComboProp branch, so the multi-select case has to
			// be handled first.
			if (prop instanceof MulComboProp) {
				String temp = (String) val;
				// Example: "A,B" is split and each value is mapped to its name in the combo map
				// for this entity and field, giving "nameA,nameB".
				String[] split = temp.split(",");
				final List<String> list = new ArrayList<>(split.length);
				for (String item : split) {
					// 根据单据类型id和字段id获取对应的值
					Map<String, String> itemsMap = (Map) dispatcher.getComboItems().get(this.findTopParentId(billDynamicObject),
							key);
					// 得到这个值对应的名称
					list.add(itemsMap.get(item));
				}
				return String.join(",", list);
			} else {
				// 根据单据类型id和字段id获取对应的值
				Map<String, String> itemsMap = (Map) dispatcher.getComboItems().get(this.findTopParentId(billDynamicObject),
						key);
				// 得到这个值对应的名称
				final String combo = itemsMap.get(val);
				return combo;
			}
		} else if (prop instanceof MuliLangTextProp) {
			// A multilingual value that is not a JSON object reaches the final null return and is
			// stored as given.
			if (val instanceof JSONObject) {
				JSONObject map = (JSONObject) val;
				// The object's existing locale string is changed in place; each language key in
				// the JSON overwrites that language's text.
				final ILocaleString localeString = billDynamicObject.getLocaleString(key);
				Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry<String, Object> next = iterator.next();
					localeString.setItem(next.getKey(), (String) next.getValue());
				}
				// For new rows only: when traditional Chinese text is blank and simplified is
				// present, zh_TW is filled by converting the JSON zh_CN text.
				if ("new".equalsIgnoreCase(opType)) {
					if (StringUtils.isBlank(localeString.getLocaleValue_zh_TW())
							&& StringUtils.isNotBlank(localeString.getLocaleValue_zh_CN())) {
						String tw = STConverter.sc2tc((String) map.get("zh_CN"));
						localeString.setLocaleValue_zh_TW(tw);
					}
				}
				return localeString;
			}
		} else if (prop instanceof EntryProp) {
			DynamicObjectCollection collection = null;
			final Map<Long, DynamicObject> oldEntryMap = Maps.newHashMapWithExpectedSize(16);
			// On update the existing entry rows are reused and indexed by id; otherwise a fresh
			// collection is built.
			if ("update".equalsIgnoreCase(opType)) {
				collection = billDynamicObject.getDynamicObjectCollection(key);
				for (DynamicObject item : collection) {
					oldEntryMap.put(item.getLong("id"), item);
				}
			} else {
				collection = new DynamicObjectCollection();
			}
			final JSONArray entryEntity = (JSONArray) val;
			DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) prop)
					.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection properties = ((EntryProp) prop).getDynamicCollectionItemPropertyType()
					.getProperties();
			int seq = 1;
			ListIterator<Object> objectListIterator = entryEntity.listIterator();
			while (objectListIterator.hasNext()) {
				final JSONObject next = (JSONObject) objectListIterator.next();
				DynamicObject entryitem = null;
				if ("update".equalsIgnoreCase(opType)) {
					// The row id comes as text under key + "_id"; an id not found among existing
					// rows skips that JSON row, and a blank id starts a new row.
					String entryid = (String) next.get(key + "_id");
					if (StringUtils.isNotBlank(entryid)) {
						entryitem = oldEntryMap.get(Long.parseLong(entryid));
						if (entryitem == null) {
							continue;
						}
					} else {
						entryitem = createNewEntryRow(dynamicCollectionItemPropertyType);
					}
				} else {
					// 创建子表一行
					entryitem = createNewEntryRow(dynamicCollectionItemPropertyType);
				}
				Iterator<Map.Entry<String, Object>> iterator1 = next.entrySet().iterator();
				while (iterator1.hasNext()) {
					final Map.Entry<String, Object> next1 = iterator1.next();
					String key1 = next1.getKey();
					IDataEntityProperty property = (IDataEntityProperty) properties.get(key1);
					if (ObjectUtils.isEmpty(property)) {
						continue;
					}
					// Entry fields take the same conversion path, nested entries included; the
					// entry row is passed as the bill so findTopParentId starts from the entry's
					// type.
					Object propValue = this.getPropValue(property, key1, next1.getValue(), entryitem, opType);
					entryitem.set(next1.getKey(), propValue);
				}
				// Only new rows, whose id is still 0, are appended and linked to the parent;
				// existing rows are already in the collection.
				if (entryitem.getLong("id") == 0) {
					collection.add(entryitem);
					entryitem.setParent(billDynamicObject);
				}
				// Sequence numbers restart at 1 in JSON order; skipped JSON rows take no number,
				// and existing rows not in the JSON keep their old seq.
				entryitem.set("seq", seq);
				seq++;
			}
			return collection;
		}
		return null;
	}

	/**
	 * 创建子表的一行，时间字段默认赋值-1
	 * 
	 * @param type 子表类型
	 * @return 新建的子表行
	 */
	private DynamicObject createNewEntryRow(DynamicObjectType type) {
		// Time fields on a new entry row start at -1, and any JSON value set afterwards overwrites
		// that.
		final DynamicObject entryitem = new DynamicObject(type);
		type.getProperties().forEach(pro -> {
			if (pro instanceof TimeProp) {
				entryitem.set(pro.getName(), -1);
			}
		});
		return entryitem;
	}

	// 查找顶级父级的id
	private String findTopParentId(DynamicObject dy) {
		// Returns the name of the outermost entity type up to two levels above dy; for example, an
		// entry row's type gives its parent bill's name, the key used for combo lookups, and three
		// or more levels up returns the empty string.
		IDataEntityType parent = dy.getDataEntityType().getParent();
		if (parent == null) {
			return dy.getDataEntityType().getName();
		}
		IDataEntityType parent1 = parent.getParent();
		if (parent1 == null) {
			return parent.getName();
		}
		IDataEntityType parent2 = parent1.getParent();
		if (parent2 == null) {
			return parent1.getName();
		}
		return "";
	}

}

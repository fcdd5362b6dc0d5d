/*
 * Stages imported bill rows per sheet in Algo data sets and later replays them to a worker.
 * createDataSetBuilder runs first for a sheet and sizes its builder, adding boolean padding
 * columns when the assessed sheet size exceeds free heap minus a reserve. save appends batches as
 * rows of sequence number, bill JSON and padding. buildDataSet turns every builder into a DataSet,
 * and putToOutQueue reads one sheet back, parses each JSON and hands the bill to the worker. State
 * lives in maps keyed by sheet name, and a static flag on IndTempStoreDispatcher lets only one
 * sheet at a time take padding.
 */
package kd.opmc.epa.business.domain.indicator.imp.algo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.task.BillDataSizeAssessTask;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;

public class AlgoManager {
		@SuppressWarnings("unused")
		private static final Log LOGGER = LogFactory.getLog(AlgoManager.class);
		
		/**
		 * 默认列数
		 */
		private final int defaultColumsCount = 2;
		
		private volatile boolean canNotDealRelateField = false;
		
		
		public static final String COL_DATA = "data";

		public static final String COL_SEQ = "seq";

		/**
		 * Built data sets per sheet name, filled by buildDataSet and read by putToOutQueue, which
		 * needs the entry to exist.
		 */
		private Map<String,DataSet> dataSetMap = Maps.newHashMapWithExpectedSize(6);
		
		/**
		 * Builders per sheet name; an entry must exist before save runs for that sheet, because
		 * save locks on it.
		 */
		private Map<String,DataSetBuilder> builderMap = Maps.newHashMapWithExpectedSize(6);

		/**
		 * Boolean padding column count per sheet; a sheet with no entry has none, which save
		 * treats as zero.
		 */
		private Map<String,Integer> fillExtentColumsMap = Maps.newHashMapWithExpectedSize(6);
		
		/**
		 * Next sequence number per sheet, reset to 0 when the sheet's columns are created and
		 * advanced by save under the builder lock.
		 */
		private Map<String,Integer> seqMap = Maps.newHashMapWithExpectedSize(6);
		
		private Map<String, String> extentColumsMap;

		/**
		 * Sheet that set IndTempStoreDispatcher.hasExtentColum, so putToOutQueue clears the flag
		 * only after that same sheet has been drained.
		 */
		private String hasExtentSheetName;
		
		private IndImportStart importStart;
		
		
		
		/**
		 * get dataSetMap
		 * @return
		 */
		public Map<String, DataSet> getDataSetMap() {
			return dataSetMap;
		}

		/**
		 * get builderMap
		 * @return
		 */
		public Map<String, DataSetBuilder> getBuilderMap() {
			return builderMap;
		}

		public void setDataSetMap(Map<String, DataSet> dataSetMap) {
			this.dataSetMap = dataSetMap;
		}

		public AlgoManager(IndImportStart importStart) {
			super();
			this.importStart = importStart;
		}
		
		public void save(List<ImportBillData> datas) {
			long start = System.currentTimeMillis();
			ImportContext importContext = this.importStart.getImportContext();
			// Sheet, entity and builder all come from the first bill, so the list must be
			// non-empty and every bill in it must belong to one sheet.
			ImportBillData billData = datas.get(0);
			String entityId = importContext.getSheetEntityMap().get(billData.getSheetName());
			Integer needFillColumCount = this.fillExtentColumsMap.get(billData.getSheetName());
			DataSetBuilder dataSetBuilder = this.builderMap.get(billData.getSheetName());
			// Locking the sheet's builder serializes concurrent batches of one sheet, keeping
			// appends and the seqMap read-modify-write consistent; batches of different sheets run
			// in parallel.
			synchronized (dataSetBuilder) {
				Integer seq = this.seqMap.get(billData.getSheetName());
				for (ImportBillData data : datas) {
					//遇到终止则跳过下面的逻辑
					if(importStart.isStoped()) {
						break;
					}
					String str = JSONObject.toJSONString(data);
					if (needFillColumCount==null) {
						needFillColumCount=0;
					}
					// Row width must match the RowMeta from createColums: with 3 padding columns
					// count is 5, giving [seq, json, false, false, false].
					int count = needFillColumCount + this.defaultColumsCount;
					String[] split = new String[0];
					Object[] objects = new Object[count];
					int offset = 0;
					// Sequence numbers continue across batches: if the previous batch left seq at
					// 40, this row gets 40 and seqMap ends at 40 plus the rows appended.
					objects[offset] = seq++;
					offset++;
					objects[offset] = str;
					offset++;
					LOGGER.info("save_count="+count+",split.length="+split.length);
					for (int i = 0; i < split.length; i++) {
						String val = "";
						String[] splitAttr = StringUtils.split(split[i], ".");
						if(splitAttr.length == 2) {
							JSONObject colVal = (JSONObject)data.getData().getJSONObject(entityId).getJSONObject(splitAttr[0]);
							val = (String)colVal.get(splitAttr[1]);
						}else {
							Object obj = data.getData().getJSONObject(entityId).get(split[i]);
							if(obj instanceof JSONObject) {
								JSONObject jobj = (JSONObject)obj;
								String fval = jobj.getString(RequestContext.get().getLang().toString());
								if(StringUtils.isNotEmpty(fval)) {
									val = fval;
								}else {
									if(!this.canNotDealRelateField) {
										this.canNotDealRelateField = true;
										LOGGER.error("canNotDealRelateField_occured.entityId="+entityId+",field="+split[i]+",obj="+jobj.toJSONString());
										this.importStart.getMonitor().getImportTrace().getOther().put("canNotDealRelateField", true);
									}
									val = String.valueOf(obj);
								}
							}else {
								val = String.valueOf(obj);
							}
						}
						objects[offset] = val;
						offset++;
					}
					// Padding columns were declared BooleanType, so each is filled with false.
					for (int i = 0; i < needFillColumCount; i++) {
						objects[offset] = false;
						offset++;
					}
					dataSetBuilder.append(objects);
				}
				this.seqMap.put(billData.getSheetName(), seq);
			}
			this.importStart.getMonitor().addExpenseStatistics("put_dataSet_"+billData.getSheetName(), System.currentTimeMillis() - start, false);
			this.importStart.getMonitor().addMEMSTotalCount("dataSet_"+billData.getSheetName()+"_count", datas.size());
		}
		
		/**
		 * 填充消费者
		 * @param sheetName
		 * @param worker
		 */
		public void putToOutQueue(String sheetName,IndImportWorker worker) {
			DataSet dataSet = this.dataSetMap.get(sheetName);
			// Requires buildDataSet to have run first; rows are read until exhausted or the import
			// is stopped.
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext() && !importStart.isStoped();) {
				Row next = iterator.next();
				String json = (String)next.get(COL_DATA);
				// The data column holds the JSON written by save, so each row rebuilds the bill
				// that was stored.
				ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
				int retryCount = 100;
				//放入处理队列
				worker.putToOutQueue(billData,retryCount);
			}
			//将标记设为false,下个SHEET 再判断加划算需不需要填充下拉字段
			if(sheetName.equals(this.hasExtentSheetName)) {
				IndTempStoreDispatcher.hasExtentColum = false;
				hasExtentSheetName = null;
			}

		}
		
		/**
		 * 构建dataSetMap
		 */
		public void buildDataSet() {
			Iterator<Map.Entry<String, DataSetBuilder>> iterator = builderMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, DataSetBuilder> next = iterator.next();
				// Every builder is built on each call, and its data set replaces any earlier entry
				// for the same sheet.
				DataSet dataSet = next.getValue().build();
				this.dataSetMap.put(next.getKey(), dataSet);
			}
		}
		
		/**
		 * 创建dataSetBuilder
		 * @param tempBilldatas
		 */
		public void createDataSetBuilder(List<ImportBillData> tempBilldatas) {
			ImportContext importContext = this.importStart.getImportContext();
			// A second call for a sheet that already has a builder keeps the existing one and its
			// padding choice.
			String sheetName = tempBilldatas.get(0).getSheetName();
			DataSetBuilder dataSetBuilder = this.builderMap.get(sheetName);
			//如果已经有createColums方法创建的 则直接返回
			if(dataSetBuilder==null) {
				MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
				MemoryUsage heapUsage = mem.getHeapMemoryUsage();
				// Free heap in MB is max minus used; for example max 8192 MB and used 2048 MB give
				// 6144 MB, and after the 3024 MB reserve availableSize is 3120 MB.
				long freeMemorySize =((heapUsage.getMax() - heapUsage.getUsed())/1024/1024);
				//3G剩余容量将会把名称及其他基础数据保存在内存里,预留内存大小
				long availableSize = freeMemorySize-3024;
				Map<String, Integer> resul = null;
				// Without an assessment resul stays null, and the sheet falls to the plain
				// two-column layout.
				if(BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
					resul = getAssessSheetDataSize(sheetName,0);
				}
				int totalSize = 0;
				if(resul!=null) {
					totalSize = resul.get("totalSize");
				}
				// Padding is chosen only when an assessment exists, no other sheet holds the
				// static flag, and totalSize in MB exceeds availableSize.
				if(resul!=null&&!IndTempStoreDispatcher.hasExtentColum&&totalSize>availableSize) {//需要填充下拉列
					//计算大概需要填充多少下拉列 
					//标识需要填充下拉列
					this.importStart.getMonitor().getImportTrace().getMems().put("needAlgoExtentColum", true);
					this.hasExtentSheetName = sheetName;
					IndTempStoreDispatcher.hasExtentColum = true;
					int totalCount = resul.get("totalCount");
					int perSize = resul.get("perSize");
					// Worked: totalSize 4120 MB against 3120 MB gives a 1000 MB overrun, in bytes
					// 1,048,576,000; with perSize 1000 bytes per row diffCount is 1,048,576 rows.
					long differSize = (totalSize - availableSize) * 1024 * 1024;
					int diffCount = (int) (differSize / perSize);
					int relateColumCount = 0;
					int global_max_cells = AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt();
					// relateColumCount is 0, so existing cells are totalCount times 2; for a
					// configured limit of 1,000,000 and 100,000 rows this leaves 800,000 cells.
					int needFillCellCount = global_max_cells - totalCount * (this.defaultColumsCount + relateColumCount);
					// Spreads the remaining cells plus diffCount over all rows, rounded up: with
					// diffCount 200,000, (800,000 + 200,000) / 100,000 gives 10 columns.
					int needFillColumCount = (int) Math.ceil((double) (needFillCellCount + diffCount) / totalCount);
					Map<String, Object> map = createColums(sheetName, needFillColumCount);
					String[] fileds = (String[])map.get("fileds");
					DataType[] types = (DataType[])map.get("types");
					RowMeta meta = new RowMeta(fileds, types);
					// Each builder gets its own Algo instance named with a random UUID, so no two
					// sheets share a name.
					DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
					this.builderMap.put(sheetName,builder);
					// The count is kept so save writes exactly as many false values as padding
					// columns were declared.
					this.fillExtentColumsMap.put(sheetName, needFillColumCount);
					this.importStart.getMonitor().getImportTrace().getOther().put("fillExtentColums", this.fillExtentColumsMap);
				}else {//可以放得下 并且没有关联下列
					Map<String, Object> map = createColums(sheetName, 0);
					String[] fileds = (String[])map.get("fileds");
					DataType[] types = (DataType[])map.get("types");
					RowMeta meta = new RowMeta(fileds, types);
					DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
					this.builderMap.put(sheetName,builder);
				}
			}
		}
		
		/**
		 * Builds the column names and types for createDataSetBuilder and resets the sheet's
		 * sequence to 0, so a sheet's numbering restarts whenever its builder is created.
		 */
		private Map<String, Object> createColums(String sheetName,int placeholdersColumCount){
			String[] fileds ;
			DataType[] types;
			Map<String, Object> map;
			this.seqMap.put(sheetName,0);
			this.importStart.getImportContext();
			//流水号 + data + 占位列
			int count = placeholdersColumCount + this.defaultColumsCount;
			String[] split = new String[0];
			fileds = new String[count];
			types = new DataType[count];
			int offset = 0;
			fileds[offset] = COL_SEQ;
			types[offset] = DataType.LongType;
			offset++;
			fileds[offset] = COL_DATA;
			types[offset] = DataType.StringType;
			offset++;
			LOGGER.info("createColums_count="+count+",split.length="+split.length);
			for (int i = 0; i < split.length; i++) {
				fileds[offset] = split[i];
				types[offset] = DataType.StringType;
				offset++;
			}
			for (int i = 0; i < placeholdersColumCount; i++) {
				// Padding columns are named @0, @1 and onward, which cannot clash with seq or
				// data.
				fileds[offset] = "@"+i;
				types[offset] = DataType.BooleanType;
				offset++;
			}
			map = Maps.newHashMapWithExpectedSize(2);
			map.put("fileds", fileds);
			map.put("types", types);
			map.put("relateColumCount", types);
			return map;
		}
		
		/**
		 * 获取当前Sheet 需要导入的数据量
		 * @param sheetName
		 * @return
		 */
		private Map<String,Integer> getAssessSheetDataSize(String sheetName,int repeat){
			ImportContext importContext = this.importStart.getImportContext();
			Map<String, Integer> result = importContext.getSheetDataSizeMap().get(sheetName);
			if(result!=null) {
				return result;
			}
			if(repeat>5) {
				return null;
			}
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
			return getAssessSheetDataSize(sheetName, ++repeat);
		}
		

}

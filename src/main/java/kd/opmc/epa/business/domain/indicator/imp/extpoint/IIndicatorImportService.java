package kd.opmc.epa.business.domain.indicator.imp.extpoint;

import java.util.List;
import java.util.Map;

import kd.opmc.epa.business.domain.indicator.imp.entity.Result;

/**
 * 指标导入服务接口
 */
public interface IIndicatorImportService {

	/**
	 * 生成模版
	 */
	public Result genTemplate(Result result, List<Map<String,Object>> param);
}

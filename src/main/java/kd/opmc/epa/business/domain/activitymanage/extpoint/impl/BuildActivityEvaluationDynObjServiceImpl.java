/*
 * Default post-build hook for activity evaluation objects; it leaves the passed DynamicObject
 * untouched, so evaluation objects keep exactly the values set while they were built.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;

public class BuildActivityEvaluationDynObjServiceImpl
				implements IBuildActivityEvaluationDynObjService {

	@Override
	public void afterBuildActivityEvaluationDynObj(DynamicObject activityEvaluationObject) {
		// 扩展处理
	}
}

// Stand-in for the platform's HisModelController: saves new versions of history-model rows in the in-memory store.
package kd.hr.hbp.business.application.impl.newhismodel;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * Each given row becomes the current version (id = boid, iscurrentversion true, sourcevid = its version row) and a
 * copy of it is stored as a version row (new id, same boid, iscurrentversion false).
 */
public final class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** Saves a new version of each row (versions on a time line; effective at once here). */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return saveVersions(param);
    }

    /** Saves a new version of each row (versions without a time line). */
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        return saveVersions(param);
    }

    private static HisResponse<VersionChangeRespData> saveVersions(HisVersionParamBo param) {
        String entity = param.getEntityNumber();
        DynamicObject[] rows = param.getHisDyns();
        for (DynamicObject row : rows) {
            // A row of a known business object names it by boid; a new one takes its own id, or a new id.
            long boid = Store.toLong(row.get("boid"));
            if (boid == 0L) {
                boid = Store.toLong(row.getPkValue());
            }
            if (boid == 0L) {
                boid = Store.nextId();
            }
            int version = Store.select(entity, new QFilter[] {new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("id", "!=", boid)}, null).size() + 1;

            DynamicObject versionRow = new DynamicObject(row.getDynamicObjectType());
            HRDynamicObjectUtils.copy(row, versionRow);
            versionRow.set("id", Store.nextId());
            markVersion(versionRow, boid, version, false);
            Store.save(entity, versionRow);

            row.set("id", boid);
            markVersion(row, boid, version, true);
            row.set("sourcevid", versionRow.getPkValue());
            Store.save(entity, row);
        }
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), new VersionChangeRespData(rows));
    }

    private static void markVersion(DynamicObject row, long boid, int version, boolean current) {
        row.set("boid", boid);
        row.set("iscurrentversion", current);
        row.set("datastatus", "1");
        row.set("hisversion", String.valueOf(version));
    }
}

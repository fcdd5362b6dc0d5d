// Stand-in for the platform's BaseDataServiceHelper: base data controlled by the organization that created it.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * An entity is controlled when its metadata has a "ctrlstrategy" field; an organization uses the rows it created.
 */
public class BaseDataServiceHelper {

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return DynamicObjectType.of(entityNumber).getProperty("ctrlstrategy") != null;
    }

    /** The rows of the base data that the organizations may use. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("createorg", "in", orgIds);
    }

    /** The rows of the base data that the organization may use. */
    public static QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        return new QFilter("createorg", "=", useOrgId);
    }
}

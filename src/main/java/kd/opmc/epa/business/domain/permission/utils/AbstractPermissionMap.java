/*
 * Gives the permission map subclasses one shared PerformaceSettingsEntityService, which their
 * static initialisers query to fill their maps.
 */
package kd.opmc.epa.business.domain.permission.utils;

import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;

public abstract class AbstractPermissionMap {

    protected static final PerformaceSettingsEntityService PERFORMACE_SETTINGS_ENTITYSERVICE = PerformaceSettingsEntityService.getInstance();

}

/*
 * Exercises the scheme application services on the store seeded from
 * examples/rules-and-schemes.json, which @BeforeEach loads again, as user 1, before every test.
 * The first test saves a copy of a seeded scheme, generates its defaults, switches a default
 * group, reads manager assignments and deletes a scheme's child rows. The other two check the top
 * cycle comparison and the org lookup of evaluation objects.
 */
package kd.opmc.epa.business.application.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

class SchemeSetupServicesTest {

    @BeforeEach
    void seed() throws Exception {
        Host.seed("examples/rules-and-schemes.json");
        Host.user(1L);
    }

    @Test
    void schemeIsSetUpWithDefaultScopeGroupsAndManagersAndItsChildrenDeleted() {
        AssessSchemeApplicationService schemes = AssessSchemeApplicationService.getInstance();
        AssessGroupApplicationService groups = AssessGroupApplicationService.getInstance();
        DynamicObject scheme = Host.rows("epa_scheme").get(0);
        // With the id cleared to 0, the test expects save to give the row a new id and write it
        // back into this same object, which is read next as schemeId.
        scheme.set("id", 0L);
        scheme.set("number", "S-2027");
        schemes.save(new DynamicObject[] {scheme});
        long schemeId = scheme.getLong("id");
        assertEquals("S-2027", schemes.queryOneById(schemeId).getString("number"));

        ObjectScopeApplicationService.getInstance().generateDefaultData(schemeId);
        DynamicObject scope = ObjectScopeApplicationService.getInstance().queryListBySchemeId(schemeId)[0];
        DynamicObject[] defaults = groups.queryListBySchemeId(schemeId);
        // A fresh scheme's defaults are expected to be exactly one group, marked default and
        // linked to the object scope just generated.
        assertEquals(1, defaults.length);
        assertTrue(defaults[0].getBoolean("isdefault"));
        assertEquals(scope.getLong("id"), defaults[0].getLong("objectscope.id"));

        groups.changeDefaultGroup(41L, 10L);
        // The repeated call checks that a second switch with the same ids still leaves group 41
        // first among the default groups of scope 30.
        groups.changeDefaultGroup(41L, 10L);
        assertEquals(41L, groups.queryListByScopeId(true, 30L)[0].getLong("id"));
        // User 7 gets schemes 10 and 11 in that order, while user 8 has nothing under scheme 10,
        // so that lookup gives null.
        assertEquals(List.of(10L, 11L), AssignManagerApplicationService.getInstance().querySchmeIdsByUserId(7L));
        assertNull(AssignManagerApplicationService.getInstance().queryBySchmeIdAndUserId(10L, 8L));

        schemes.deleteSchemeInfoById(List.of(10L));
        QFilter ofScheme = new QFilter("scheme", "=", 10L);
        // After the delete no row in the four child entities points to scheme 10, yet the scheme
        // row itself stays, as the count of 1 below shows.
        assertEquals(0, Host.rows("epa_objectscope", ofScheme).size() + Host.rows("epa_assessgroup", ofScheme).size()
                + Host.rows("epa_assignmanager", ofScheme).size() + Host.rows("epa_assessobject", ofScheme).size());
        assertEquals(1, Host.rows("epa_scheme", new QFilter("id", "=", 10L)).size());
    }

    @Test
    void topCycleTypeComesFromThePeriodEntryOfAPeriodScheme() {
        ExecuteSchemeApplicationService execs = ExecuteSchemeApplicationService.getInstance();
        assertTrue(execs.isSameTopCycleType(10L, 20L));
        // Id 21 differs from scheme 10 yet matches scheme 11, so the answer depends on both
        // arguments.
        assertFalse(execs.isSameTopCycleType(10L, 21L));
        assertTrue(execs.isSameTopCycleType(11L, 21L));
    }

    @Test
    void evaluationObjectsOfAnOrgAreFoundWithOrWithoutItsLowerOrgs() {
        AssessSchemeApplicationService schemes = AssessSchemeApplicationService.getInstance();
        assertFalse(schemes.queryOrgIsExistEvalObjInAct(10L, 2L, true, false));
        // The two flags change the answer for the same scheme and org: org 2 has objects only
        // under the second setting, and org 3 has none under it.
        assertTrue(schemes.queryOrgIsExistEvalObjInAct(10L, 2L, false, true));
        assertFalse(schemes.queryOrgIsExistEvalObjInAct(10L, 3L, false, true));
    }
}

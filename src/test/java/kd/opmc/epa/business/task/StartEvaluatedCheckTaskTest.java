/*
 * Checks that StartEvaluatedCheckTask reports the right summary. It gets every seeded
 * epa_actevalobj row as one Base64 string and reads the counts and the fail list from the data map
 * of its last custom-data feedback. The seed is expected to yield three objects, one of which
 * fails.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

class StartEvaluatedCheckTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void reportsTheObjectsWhoseFlowHasARoleWithoutHandler() throws Exception {
        Host.seed("examples/evaluation-jobs.json");
        Host.user(1L);
        // The whole selection goes in as an array because the task takes it as a single serialized
        // value under evaluationObjects.
        DynamicObject[] objs = Host.rows("epa_actevalobj").toArray(new DynamicObject[0]);
        List<Map<String, Object>> feedback = Host.run(StartEvaluatedCheckTask.class.getName(),
                Map.of("evaluationObjects", SerializationUtils.serializeToBase64(objs)));
        // Only the last feedback event is read, since Host.run also collects progress calls and
        // the summary comes at the end.
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) feedback.get(feedback.size() - 1)
                .get("customData")).get("data");
        assertEquals(3, data.get("totalcount"));
        // Key names are those the task writes; totalcount 3 is the 2 successes plus the 1 failure.
        assertEquals(2, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        assertEquals(1, failList.size());
        // The failing object is identified by its dealer name and its file number.
        assertEquals("Wang Fang", failList.get(0).get("dealername"));
        assertEquals("P-062", failList.get(0).get("preffileno"));
    }
}

// Start an assessment activity; StartUpActivityTask creates its evaluation objects.
import host.*;
import java.util.*;

Host.seed("examples/start-activity.json");
Host.user(1L);
Host.run("kd.opmc.epa.business.task.StartUpActivityTask", Map.of("activity_id", 100L));
for (var obj : Host.rows("epa_actevalobj")) {
    System.out.println("evaluation object " + obj.getLong("id") + ": activity " + obj.getLong("activity.id")
        + ", perffile " + obj.getLong("perffile.id") + ", assessstaus " + obj.getString("assessstaus")
        + ", areas " + obj.getDynamicObjectCollection("areaentry").size() + ", formulation process " + obj.getLong("formulateflowins"));
}
/exit

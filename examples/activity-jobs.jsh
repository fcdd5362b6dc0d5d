// The tasks on the started activity 100 of start-activity.json (StartUpActivityTask first), with the rows of activity-jobs.json:
// add newly eligible objects, add chosen objects, release the activity (unified), start self-filling.
import host.*;
import java.util.*;
import kd.bos.orm.query.QFilter;

void objects() {
    for (var o : Host.rows("epa_actevalobj")) System.out.println("  object " + o.getLong("id") + ": perffile "
        + o.getLong("perffile.id") + ", group " + o.getLong("assgroup.id") + ", assessstaus " + o.getString("assessstaus")
        + ", assessnode " + o.getLong("assessnode") + ", nodeindex " + o.getInt("nodeindex") + ", assignuser " + o.getLong("assignuser"));
}
Host.seed("examples/start-activity.json");
Host.user(1L);
System.out.println("StartUpActivityTask on activity 100");
Host.run("kd.opmc.epa.business.task.StartUpActivityTask", Map.of("activity_id", 100L));
// assessment objects 52, 53 (default group 40) and 54, 55 (group 41); activity 101 has no scope group
try (var r = new java.io.FileReader("examples/activity-jobs.json")) { Store.load(r); }
System.out.println("StartUpActivityTask on activity 101 (no candidate)");
Host.run("kd.opmc.epa.business.task.StartUpActivityTask", Map.of("activity_id", "101"));
System.out.println("  objects of activity 101: " + Host.rows("epa_actevalobj", new QFilter("activity", "=", 101L)).size());
System.out.println("StartUpActivityAddActObjectTask");
Host.run("kd.opmc.epa.business.task.StartUpActivityAddActObjectTask", Map.of("activity_id", 100L));
System.out.println("StartUpActivityAddActObjectTask again (nothing newly eligible)");
Host.run("kd.opmc.epa.business.task.StartUpActivityAddActObjectTask", Map.of("activity_id", 100L));
System.out.println("  cache mark: \"" + kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion").get("100") + "\"");
System.out.println("ActivityAddNotJoinTask with no ids");
Host.run("kd.opmc.epa.business.task.ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of()));
System.out.println("ActivityAddNotJoinTask with 54, 55");
Host.run("kd.opmc.epa.business.task.ActivityAddNotJoinTask", Map.of("activity_id", 100L, "notJoinIds", List.of(54L, 55L)));
objects();
System.out.println("StartActivityUnifiedReleaseTask (group 41's indicator scores sum to 90, not 100)");
Host.run("kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask", Map.of("activity_id", 100L));
objects();
var group41 = new ArrayList<Long>();
for (var o : Host.rows("epa_actevalobj", new QFilter("assgroup", "=", 41L))) group41.add(o.getLong("id"));
System.out.println("StartActivitySelfFillingTask on the objects of group 41");
Host.run("kd.opmc.epa.business.task.StartActivitySelfFillingTask", Map.of("evaluation_object_ids", group41));
objects();
System.out.println("  activity status " + Host.rows("epa_activity", new QFilter("id", "=", 100L)).get(0).getString("activitystatus")
    + ", records " + Host.rows("epa_actobjrecord").size() + ", to-dos " + Host.rows("pbs_msgrecord").size());
System.out.println("StartActivityUnifiedReleaseTask and StartActivitySelfFillingTask again on the started objects of group 41");
Host.run("kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask", Map.of("evaluation_object_ids", group41));
Host.run("kd.opmc.epa.business.task.StartActivitySelfFillingTask", Map.of("evaluation_object_ids", group41));
System.out.println("  perf files after the release, each with its activity records:");
for (var f : Host.rows("pmd_perffile", new QFilter("iscurrentversion", "=", true))) System.out.println("  perf file " + f.getLong("id") + " (boid " + f.getLong("boid") + "): activity records "
    + f.getDynamicObjectCollection("activityentryentity").stream().map(e -> e.getLong("activity") + "/" + e.getLong("actevalobj")).toList());
/exit

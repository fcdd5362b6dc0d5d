// PerfSumCalTask and PerfSumCalPublisher -> queue -> PerfSumCalConsumer: performance summary calculation.
import host.*;
import java.util.*;
import kd.opmc.epa.business.application.service.mqmanage.prefsumcal.publisher.PerfSumCalPublisher;

void show(String title) {
    System.out.println("-- " + title);
    for (var t : Host.rows("epa_batchsumcal")) {
        System.out.println("batch task " + t.getLong("id") + ": taskstatus " + t.getString("taskstatus")
            + (t.get("starttime") == null ? ", not run" : ", run"));
    }
    for (var o : Host.rows("epa_actevalobj")) {
        System.out.println("evaluation object " + o.getLong("id") + ": mpsop " + o.get("mpsop") + ", mplop " + o.get("mplop")
            + ", mpsopflag " + o.get("mpsopflag") + ", mpcalcerrmsg " + o.get("mpcalcerrmsg"));
    }
    System.out.println("epa_mpcalcitem rows: " + Host.rows("epa_mpcalcitem").size());
}

Host.seed("examples/perf-sum.json");
Host.user(1L);
Host.run("kd.opmc.epa.business.domain.perfsumcal.task.PerfSumCalTask", new HashMap<>());
show("PerfSumCalTask");

Host.seed("examples/perf-sum.json");
PerfSumCalPublisher.publish(List.of(900L, 901L));
show("PerfSumCalPublisher publish [900, 901]");

Host.seed("examples/perf-sum.json");
PerfSumCalPublisher.publish(new ArrayList<>());
show("PerfSumCalPublisher publish [] (nothing to send)");
Host.seed("examples/perf-sum.json");
Store.row("epa_perfworkflow", 200L).set("ismpsopexchange", true);
Store.row("epa_performanceresult", 700L).set("score", 4.5);
Store.row("epa_performanceresult", 700L).set("rulescoref7", 501L);
Store.row("epa_performanceresult", 701L).set("score", 9L);
Store.row("epa_performanceresult", 701L).set("rulescoref7", 502L);
Host.run("kd.opmc.epa.business.domain.perfsumcal.task.PerfSumCalTask", new HashMap<>());
show("PerfSumCalTask, score conversion on, H1 results 4.5 of 5 (file 60) and 9 of 10 (file 61)");
/exit

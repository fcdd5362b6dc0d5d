// Stand-in for the performance base's PotMemberInsTask: the performance base's task class; the module only names its logger after it.
package kd.opmc.pbs.business.task;

public class PotMemberInsTask {
}

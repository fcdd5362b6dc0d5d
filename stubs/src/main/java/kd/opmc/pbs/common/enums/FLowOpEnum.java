// Stand-in for the performance base's FLowOpEnum: the operations that the workflow records on a process (a task taken in hand, submitted, rolled back).
package kd.opmc.pbs.common.enums;

public enum FLowOpEnum {

    PROCESS,
    SUBMIT,
    ROLLBACK
}

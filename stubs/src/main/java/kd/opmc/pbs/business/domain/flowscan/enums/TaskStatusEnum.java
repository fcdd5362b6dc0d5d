// Stand-in for the performance base's TaskStatusEnum: the status of a batch task (unprocessed, pushed to the queue, processing, processed).
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskStatusEnum {

    UNPROCESS("10"),
    PUSHED("20"),
    PROCESSING("30"),
    PROCESSED("40");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

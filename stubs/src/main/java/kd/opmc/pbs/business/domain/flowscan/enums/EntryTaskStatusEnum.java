// Stand-in for the performance base's EntryTaskStatusEnum: the status of one entry (one object) of a batch task.
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum EntryTaskStatusEnum {

    UNEXECUTE("10");

    private final String value;

    EntryTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

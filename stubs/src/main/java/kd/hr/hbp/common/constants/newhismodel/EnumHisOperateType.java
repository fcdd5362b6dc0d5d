// Stand-in for the platform's EnumHisOperateType: the kinds of history-version change.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {

    /** Save a new version on the time line (effective dates). */
    SAVE_VERSION("save_version"),
    /** Save a new version without a time line. */
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

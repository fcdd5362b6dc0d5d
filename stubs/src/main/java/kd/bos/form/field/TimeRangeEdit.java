// Stand-in for the platform's TimeRangeEdit: the control of a time range, bound to its start and end fields.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TimeRangeEdit extends Control {

    private final String startKey;
    private final String endKey;

    public TimeRangeEdit(String key, String startKey, String endKey) {
        super(key);
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public String getStartTimeFieldKey() {
        return startKey;
    }

    public String getEndTimeFieldKey() {
        return endKey;
    }
}

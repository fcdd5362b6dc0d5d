// Stand-in for the platform's DateRangeEdit: the control of a date range, bound to its start and end fields.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private final String startKey;
    private final String endKey;

    public DateRangeEdit(String key, String startKey, String endKey) {
        super(key);
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public String getStartDateFieldKey() {
        return startKey;
    }

    public String getEndDateFieldKey() {
        return endKey;
    }
}

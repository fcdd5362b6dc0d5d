// Stand-in for the platform's TelephoneEdit: the control of a telephone field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TelephoneEdit extends Control {

    public TelephoneEdit(String key) {
        super(key);
    }
}

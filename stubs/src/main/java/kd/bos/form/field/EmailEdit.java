// Stand-in for the platform's EmailEdit: the control of an e-mail field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class EmailEdit extends Control {

    public EmailEdit(String key) {
        super(key);
    }
}

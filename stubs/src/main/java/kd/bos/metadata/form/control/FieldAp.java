// Stand-in for the platform's FieldAp: the control of a header field in a form's metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    public FieldAp(String key) {
        super(key);
    }

    /** The display mask; the stand-in's forms set none, so the type's default applies. */
    public String getMask() {
        return null;
    }
}

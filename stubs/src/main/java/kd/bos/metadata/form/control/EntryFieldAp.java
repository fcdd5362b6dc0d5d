// Stand-in for the platform's EntryFieldAp: the control of an entry field in a form's metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {

    public EntryFieldAp(String key) {
        super(key);
    }

    /** The display mask; the stand-in's forms set none, so the type's default applies. */
    public String getMask() {
        return null;
    }
}

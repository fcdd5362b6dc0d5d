// Stand-in for the platform's EntryAp: the control of an entry (grid) in a form's metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {

    public EntryAp(String key) {
        super(key);
    }
}

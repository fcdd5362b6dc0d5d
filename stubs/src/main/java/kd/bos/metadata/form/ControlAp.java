// Stand-in for the platform's ControlAp: one control of a form's metadata, by key.
package kd.bos.metadata.form;

public class ControlAp<T extends ControlAp<?>> {

    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

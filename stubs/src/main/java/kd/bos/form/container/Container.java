// Stand-in for the platform's Container: a control that holds other controls.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items;

    public Container(String key, List<Control> items) {
        super(key);
        this.items = items;
    }

    public List<Control> getItems() {
        return items;
    }
}

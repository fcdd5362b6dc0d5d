// Stand-in for the platform's BeforeF7SelectListener: told before a reference field opens its selection list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}

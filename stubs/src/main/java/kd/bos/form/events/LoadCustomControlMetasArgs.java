// Stand-in for the platform's LoadCustomControlMetasArgs: the event of a page loading its custom controls.
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}

// Stand-in for the platform's IFormController: drives the plugins of a view.
package kd.bos.mvc.form;

public interface IFormController {

    void registerListener();
}

// Stand-in for the platform's ShowType: where a form page opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}

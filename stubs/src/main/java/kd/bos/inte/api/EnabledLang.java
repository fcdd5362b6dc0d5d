// Stand-in for the platform's EnabledLang: an enabled language, its number (e.g. zh_CN) and its name.
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }
}

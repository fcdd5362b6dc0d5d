// Stand-in for the platform's EnumEntityTpl: the history-model templates that an entity can inherit from.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {

    /** Versions on a time line: the entity has iscurrentversion and effective dates (bsed). */
    LINETIMESEQ_TPL("linetimeseq_tpl"),
    /** Versions without a time line: the entity has iscurrentversion but no effective dates. */
    NONLINETIMESEQ_TPL("nonlinetimeseq_tpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

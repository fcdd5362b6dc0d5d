// Stand-in for the platform's FieldControlRuleDto: one field control rule as the permission service hands it out.
package kd.bos.permission.api;

public class FieldControlRuleDto {

    private final FieldControlRule fieldControlRule = new FieldControlRule();

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}

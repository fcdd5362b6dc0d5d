// Stand-in for the platform's MuliLangTextProp: a text field with one value per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;
}

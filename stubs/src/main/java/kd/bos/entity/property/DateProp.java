// Stand-in for the platform's DateProp: a date field (no time of day).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name);
    }
}

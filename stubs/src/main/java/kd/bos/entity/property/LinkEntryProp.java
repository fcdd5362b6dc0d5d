// Stand-in for the platform's LinkEntryProp: the entry that links a row to its source rows.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {

    private static final long serialVersionUID = 1L;
}

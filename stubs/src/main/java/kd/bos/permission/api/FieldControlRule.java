// Stand-in for the platform's FieldControlRule: the fields of an entity that a user may not read or not write.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {

    private final Set<String> canNotReadFields = new HashSet<>();
    private final Set<String> canNotWriteFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }
}

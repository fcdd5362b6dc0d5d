// Stand-in for the platform's IFieldHandle: a field of an entity; every field of the stand-in can be imported and exported.
package kd.bos.entity.property;

public interface IFieldHandle {

    default boolean isImportable() {
        return true;
    }

    default boolean isExportable() {
        return true;
    }
}

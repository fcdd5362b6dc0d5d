// Stand-in for the platform's IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    IDataEntityType getParent();
}

// Stand-in for the platform's ISimpleProperty: a property holding one plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}

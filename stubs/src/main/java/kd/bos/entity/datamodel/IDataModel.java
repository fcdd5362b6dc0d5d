// Stand-in for the platform's IDataModel: the data of a form view (one row of its entity, with its entries).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    /** Sets a field of the row at rowIndex of the entry that holds the field. */
    void setValue(String key, Object value, int rowIndex);

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void putContextVariable(String key, Object value);

    void beginInit();

    void endInit();

    void createNewData();

    MainEntityType getDataEntityType();

    void deleteEntryData(String entryKey);

    DynamicObject getDataEntity();
}

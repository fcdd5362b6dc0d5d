// Stand-in for the platform's data model of a form: holds one DynamicObject of the form's entity.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject data;

    public FormDataModel(MainEntityType type) {
        this.type = type;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().containsKey(key)) {
                data.getDynamicObjectCollection(property.getName()).get(rowIndex).set(key, value);
                return;
            }
        }
        data.set(key, value);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getAllFields().get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /** The variables put by the code that drives the model. */
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    /** The stand-in's model raises no change events, so there is nothing to hold back while initialising. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** A new row of the form's entity with id 0, like an empty object of its entity service. */
    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        data.set("id", 0L);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }
}

// Stand-in for the platform's EntityMetadata: the entity metadata of an entity number.
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final Entity rootEntity = new Entity();

    public Entity getRootEntity() {
        return rootEntity;
    }
}

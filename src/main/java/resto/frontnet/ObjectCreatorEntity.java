/*
 * A request from a front to create an object on the server, imported with the front's other data:
 * the kind of object and the id the created object gets.
 */
package resto.frontnet;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public abstract class ObjectCreatorEntity extends CachedEntity {

    protected ObjectType type;

    private Guid objectId;

    protected ObjectCreatorEntity() {
    }

    protected ObjectCreatorEntity(Guid id, ObjectType type, Guid objectId) {
        super(id);
        this.type = type;
        this.objectId = objectId;
    }

    public ObjectType getType() {
        return type;
    }

    public Guid getObjectId() {
        return objectId;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }
}

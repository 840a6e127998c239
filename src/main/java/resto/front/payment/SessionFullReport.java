/*
 * The full report a front printed when it closed a cash session, stored by session id so that it
 * can be shown again later.
 */
package resto.front.payment;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;

@Entity
@Access(AccessType.FIELD)
public class SessionFullReport extends resto.db.Entity {

    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "text")
    private String report;

    @ConstructorWithoutArgs
    protected SessionFullReport() {
    }
}

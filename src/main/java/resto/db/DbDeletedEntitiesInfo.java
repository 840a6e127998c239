/*
 * Persistent record keyed by a Guid generated at construction. It holds one revision number,
 * maxRevisionWithoutDeletedEntities, which starts at 0 and changes only through its setter.
 */
package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Id;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

@javax.persistence.Entity
@Access(AccessType.FIELD)
public class DbDeletedEntitiesInfo {

  @Id
  @Type(type = "resto.db.hibernate.type.GuidType")
  @NotNull
  private final Guid id;

  private int maxRevisionWithoutDeletedEntities = 0;

  public DbDeletedEntitiesInfo() {
    // Each new instance gets a fresh Guid, and since the field is final it cannot be reassigned
    // afterwards.
    id = Guid.next();
  }

  public int getMaxRevisionWithoutDeletedEntities() {
    return maxRevisionWithoutDeletedEntities;
  }

  public void setMaxRevisionWithoutDeletedEntities(int maxRevisionWithoutDeletedEntities) {
    this.maxRevisionWithoutDeletedEntities = maxRevisionWithoutDeletedEntities;
  }

  @NotNull
  public Guid getId() {
    return id;
  }
}

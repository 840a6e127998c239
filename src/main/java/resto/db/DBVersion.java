/*
 * Persistent record of the database schema state. It holds a schema revision number and the server
 * version that first set up the schema. It also holds the server language and country and an
 * optional database vendor, all keyed by a server Guid generated when the object is created.
 */
package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Id;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.db.hibernate.ComparableProperty;

@javax.persistence.Entity
@Access(AccessType.FIELD)
public class DBVersion {

  /**
   * The property name must match the revision field name, so that typed criteria queries can
   * compare on it.
   */
  public static final ComparableProperty<Integer> REVISION = new ComparableProperty<>("revision");

  private Integer revision;

  /**
   * Версия сервера, который впервые проинициализировал схему Db
   */
  private String serverVersion;

  /**
   * Язык сервера
   */
  private String userLanguage;

  /**
   * Страна расположения сервера
   */
  private String userCountry;

  @Nullable
  private String dbVendor;

  /**
   * The Guid is assigned once in the constructor and has no setter, so it identifies this server
   * for the life of the row.
   */
  @Id
  @Type(type = "resto.db.hibernate.type.GuidType")
  private final Guid serverId;

  public DBVersion() {
    serverId = Guid.next();
    // A fresh record starts at revision 0 and is stamped with the version of the running server.
    revision = 0;
    serverVersion = Version.getCurrentVersion().getLongDescription();
  }

  public int getRevision() {
    // The field is a boxed Integer, so a stored null is reported as revision 0 rather than causing
    // an unboxing failure.
    return revision == null ? 0 : revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public void setServerVersion(String serverVersion) {
    this.serverVersion = serverVersion;
  }

  public String getUserLanguage() {
    return userLanguage;
  }

  public void setUserLanguage(String userLanguage) {
    this.userLanguage = userLanguage;
  }

  public String getUserCountry() {
    return userCountry;
  }

  public void setUserCountry(String userCountry) {
    this.userCountry = userCountry;
  }

  @Nullable
  public String getDbVendor() {
    return dbVendor;
  }

  public void setDbVendor(@Nullable String dbVendor) {
    this.dbVendor = dbVendor;
  }

  public Guid getServerId() {
    return serverId;
  }

  @Override
  public String toString() {
    return String.format("DBVersion{revision=%d, serverId=%s}", revision, serverId);
  }
}

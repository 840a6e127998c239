/*
 * Wraps an EntityRecord by parsing its XML into a dom4j Document, whose root element backs the
 * inherited property access. Edits go to the document, and getRecord serializes the document back
 * into the record's XML, so callers must read the record through it to see their changes. The id,
 * revision, deletion flag and type live on the record. The revision and deletion setters write
 * both the record field and the matching XML property so the two stay in step.
 */
package resto.db.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Objects;

import org.dom4j.Document;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.utils.Exceptions;
import resto.utils.XmlUtil;

public class XMLEntity extends XMLValue {

  /**
   * The root element goes to the superclass, so property reads and writes act on this parsed
   * document.
   */
  private XMLEntity(Document document, @NotNull EntityRecord record) {
    super(document.getRootElement());
    this.document = document;
    this.record = record;
  }

  @NotNull
  public EntityRecord getRecord() {
    // Every call re-serializes the whole document. Without this, the record would keep the XML it
    // was loaded with.
    updateRecord();

    return this.record;
  }

  @Override
  @NotNull
  public Guid getId() {
    return this.record.getId();
  }

  @Override
  public void setId(@NotNull Guid id) {
    // Only the record changes here, not the "id" property in the XML.
    this.record.setId(id);
  }

  public int getRevision() {
    return this.record.getRevision();
  }

  void setRevision(int revision) {
    this.record.setRevision(revision);
    this.getOrCreateProperty("revision").setIntValue(revision);
    // A revision change also clears the last-modifying node, in both the record and the XML.
    this.record.setLastModifyNode(null);
    this.getOrCreateProperty("lastModifyNode").setGuidValue(null);
  }

  public boolean isDeleted() {
    return this.record.isDeleted();
  }

  public void setDeleted(boolean deleted) {
    this.record.setDeleted(deleted);
    this.getOrCreateProperty("deleted").setBooleanValue(deleted);
  }

  public String getEntityRecordClassName() {
    return this.record.getType();
  }

  @Override
  @NotNull
  public String getConcreteClassName() {
    return super.getConcreteClassName(this.getEntityRecordClassName());
  }

  public void setEntityType(@NonNls @NotNull String recordClassName, @NonNls @Nullable String concreteClassName) {

    // A null concrete class is accepted. One equal to the record type is rejected before anything
    // is changed.
    if (null != concreteClassName && concreteClassName.equals(recordClassName)) {
      throw Exceptions.illegalArgument("Concrete class must be null or not equal to record type: %s", concreteClassName);
    } else {
      this.record.setType(recordClassName);
      this.setConcreteClassName(concreteClassName);
    }
  }

  private void updateRecord() {
    this.record.setXml(XmlUtil.asXmlConverter(this.document, true));
  }

  @NotNull
  public static XMLEntity fromRecord(@NotNull EntityRecord record) {

    try {
      // A null XML raises a NullPointerException. Being a RuntimeException, it is caught below and
      // wrapped with the record in the message, just like a parse failure.
      final String recordXml = Objects.requireNonNull(record.getXml());

      final Document document = XmlUtil.parseXml(recordXml);
      return new XMLEntity(document, record);
    } catch (RuntimeException e) {
      throw RestoException.wrap(e).format("Cannot load xml of entity %s", record);
    }
  }

  /**
   * Создает пустую сущность с заданным указанным типом и идентификатором
   */
  @NotNull
  public static XMLEntity newEntity(@NonNls @NotNull String recordClassName, Guid id) {
    // The record starts as a bare root element with revision 0 and not deleted.
    EntityRecord record = new EntityRecord(id, recordClassName, "<r></r>", 0, false);
    XMLEntity entity = fromRecord(record);
    entity.createProperty("id").setGuidValue(id);
    // The id is also stored as an "eid" attribute on the root. Since id.format() is called, a null
    // id fails here.
    entity.getElement().addAttribute("eid", id.format());

    return entity;
  }

  @Override
  public String toString() {
    // The identity hash tells apart separate wrappers of the same entity and revision.
    return String.format("XMLEntity{%s[%s]@%d,r%d}", this.getEntityRecordClassName(), this.getId(), System.identityHashCode(this), this.record.getRevision());
  }

  public static final Function<XMLEntity, Guid> FUNCTION_ID = XMLEntity::getId;
  public static final Predicate<XMLEntity> NOT_DELETED = entity -> !entity.isDeleted();

  private final Document document;
  @NotNull
  private final EntityRecord record;
}

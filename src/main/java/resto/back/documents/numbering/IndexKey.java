/*
 * Serves as a hash-map key made of a document type and an optional owner id. Only the owner's id
 * is kept, so two keys built from different objects with the same id are equal. A null owner gives
 * a key with a null id, which equals other keys of the same type with no owner.
 */
package resto.back.documents.numbering;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.db.Guid;

  class IndexKey {

    @Nullable
    private final Guid corporatedEntityId;
    @NotNull
    private final DocumentType documentType;

    IndexKey(@NotNull DocumentType documentType, @Nullable CorporatedEntity corporatedEntity) {
      this.corporatedEntityId = corporatedEntity == null ? null : corporatedEntity.getId();
      this.documentType = documentType;
    }

    @Override
    public int hashCode() {
      // Hash and equality use the same two fields, keeping the equals/hashCode contract.
      return Objects.hashCode(documentType, corporatedEntityId);
    }

    @Override
    public boolean equals(Object obj) {
      if(this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;

      IndexKey key = (IndexKey) obj;
      // Document types are compared by reference; owner ids by value, with two nulls counting as
      // equal.
      return this.documentType == key.documentType && Objects.equal(this.corporatedEntityId, key.corporatedEntityId);
    }

    @Override
    public String toString() {
      return String.format("{%s, %s}", this.documentType, corporatedEntityId);
    }

    @Nullable
    public Guid getCorporatedEntityId() {
      return corporatedEntityId;
    }

    @NotNull
    public DocumentType getDocumentType() {
      return documentType;
    }
  }

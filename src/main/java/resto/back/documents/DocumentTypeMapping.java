/*
 * Hibernate type of the DocumentType columns: stores each constant as its database string (32 characters at
 * most), see EnumStringMapping.
 */
package resto.back.documents;

import resto.db.hibernate.type.EnumStringMapping;

public class DocumentTypeMapping extends EnumStringMapping<DocumentType> {

    public DocumentTypeMapping() {
        super(DocumentType.class, 32);
    }
}

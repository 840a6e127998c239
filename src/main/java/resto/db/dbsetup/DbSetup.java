/*
 * Fills a newly created database with the initial data of an edition, and gives the default
 * document numbering settings of the edition.
 */
package resto.db.dbsetup;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.chain.corporation.CorporatedEntity;

public interface DbSetup {

    void setup(boolean setupForTests);

    DocumentNumberingSettings createDocumentNumberingDefaultSettings(CorporatedEntity corporatedEntity, DocumentType documentType);
}

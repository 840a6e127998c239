/*
 * Converts one line of a write-off document into its external transfer item. Product, amount and
 * container come from the line, and the store comes from the document header. The write-off and
 * operation types are fixed constants, so no value on the line can change them.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.transfer.MappingConst;

@DataClass
public class ExternalWriteoffItem
	extends ExternalSaleBaseItem
{
	@ConstructorWithoutArgs(publicInSharp=true)
	protected ExternalWriteoffItem() { }
	
	@NotNull
	public static ExternalWriteoffItem toExternal(@NotNull WriteoffDocument document,
												  @NotNull WriteoffDocumentItem documentItem)
	{		
		ExternalWriteoffItem externalItem = new ExternalWriteoffItem();

		// Items are always recorded as "writeoff of own needs"
		externalItem.setWriteoffType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF_SELF.getId());
		
		// The operation type never depends on the item. The store is read from the document's
		// getStoreFrom, not from the line, so every line of one document shares the same store.
		externalItem.setOperationType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF.getId());
		externalItem.setProduct(documentItem.getProduct(), documentItem.getAmount(), documentItem.getContainerId());
		externalItem.setStore(document.getStoreFrom());
		return externalItem;		
	}
}

/*
 * Abstract persistent base for line items of EGAIS documents. It keeps the parent's id, line
 * number and optional internal Product, adds a required EgaisProductInfo, and declares a table
 * index on document_id.
 */
package resto.external.egais.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.external.AbstractExternalDocumentItem;

@MappedSuperclass
@Access(value = AccessType.FIELD)
@TableIndexes({
    @TableIndex(columnNames = {"document_id"})
})
public abstract class EgaisAbstractDocumentItem extends AbstractExternalDocumentItem
{
    // Stored in one column through XMLSerializableType. The className and fieldName parameters
    // name this field to that type, and fieldName matches the field name productInfo.
    @NotNull
    @Type(
       type = "resto.db.hibernate.type.XMLSerializableType",
       parameters = {
          @Parameter(name = "className", value = "EgaisAbstractDocumentItem"),
          @Parameter(name = "fieldName", value = "productInfo")
       }
    )
    @org.jetbrains.annotations.NotNull
    private EgaisProductInfo productInfo;

    protected EgaisAbstractDocumentItem()
    {
    }

    protected EgaisAbstractDocumentItem(Guid id, int num,
                                        @org.jetbrains.annotations.NotNull EgaisProductInfo productInfo,
                                        @Nullable Product internalProduct)
    {
        super(id, num, internalProduct);
        this.productInfo = productInfo;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisProductInfo getProductInfo()
    {
        return productInfo;
    }

    // Assigns directly, without the updating()/update() calls that the document setters make.
    public void setProductInfo(@org.jetbrains.annotations.NotNull EgaisProductInfo productInfo)
    {
        this.productInfo = productInfo;
    }
}

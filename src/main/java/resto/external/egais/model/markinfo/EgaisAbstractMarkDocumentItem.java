/*
 * Persistent base for document items that pair a bRegId string with a list of EgaisMark values.
 * The marks list is stored through a custom XMLSerializableType. Subclasses construct it only
 * through the protected constructors. The full constructor hands the parent a fixed product and a
 * null final argument, so these items never carry their own product data. toStringOverride extends
 * the parent's text with the bRegId and the number of marks.
 */
package resto.external.egais.model.markinfo;

import java.util.List;

import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.utils.collect.CollectionsUtil;

@MappedSuperclass
public abstract class EgaisAbstractMarkDocumentItem extends EgaisAbstractDocumentItem
{
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String bRegId;
    
    /**
     * The className and fieldName parameters are plain strings given to the custom type; renaming
     * the class or field does not update them.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractMarkDocumentItem"),
            @Parameter(name = "fieldName", value = "marks") })
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EgaisMark> marks;

    protected EgaisAbstractMarkDocumentItem()
    {
        bRegId = null;
        marks = null;
    }
    
    protected EgaisAbstractMarkDocumentItem(final Guid id, final int num,
                                            @org.jetbrains.annotations.NotNull final String bRegId,
                                            @org.jetbrains.annotations.NotNull final List<EgaisMark> marks)
    {
        // Every item built through this constructor gets the shared EgaisProductInfo.STUB constant
        // as its product, and null as the last parent argument.
        super(id, num, EgaisProductInfo.STUB, null);

        this.bRegId = bRegId;
        // The caller's list is kept as is, so later changes to it show up in this item.
        this.marks = marks;
    }
    
    @org.jetbrains.annotations.NotNull
	public String getbRegId()
	{
		return this.bRegId;
	}
	
	public void setbRegId(@org.jetbrains.annotations.NotNull String bRegId)
	{
		this.bRegId = bRegId;
	}
	
	@org.jetbrains.annotations.NotNull
	public List<EgaisMark> getMarks()
	{
		return this.marks;
	}
	
	public void setMarks(@org.jetbrains.annotations.NotNull List<EgaisMark> marks)
	{
		this.marks = marks;
	}

    @Override
    protected String toStringOverride()
    {
        // Prints the mark count instead of the marks, so the output stays short however many marks
        // there are; tryGetSize is used because marks is null after the no-arg constructor.
        return String.format("%s {bRegId = %s, marks = %d}", super.toStringOverride(), bRegId, CollectionsUtil.tryGetSize(marks));
    }
}

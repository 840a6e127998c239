/*
 * Packs an outgoing invoice into the outgoingInvoice XML element. DocumentDto handles the header
 * fields, the sending store becomes an OuterEntityInfoDto, the receiving side a single UUID, and
 * each invoice line one OutgoingInvoiceItemDto under an items wrapper. The constructor calls super
 * first, then resolves the store, the supplier's id and the items, all from the same invoice.
 * toStringHelper adds the two store fields to the parent's output and leaves the items out.
 */
package resto.franchise.dto;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.OutgoingInvoice;

@XmlRootElement(name = "outgoingInvoice")
@XmlAccessorType(XmlAccessType.FIELD)
public final class OutgoingInvoiceDto extends DocumentDto {
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    private final List<OutgoingInvoiceItemDto> items = Lists.newArrayList();
    @NotNull
    private OuterEntityInfoDto storeFromInfo;
    private UUID storeToId;


    private OutgoingInvoiceDto() {
        storeFromInfo = null;
    }

    public OutgoingInvoiceDto(@NotNull OutgoingInvoice outgoingInvoice) {
        // The invoice id is passed as both of the first two arguments.
        super(
                outgoingInvoice.getId().toUUID(),
                outgoingInvoice.getId().toUUID(),
                outgoingInvoice.getDateIncoming(),
                outgoingInvoice.getStatus(),
                outgoingInvoice.getDocumentNumber(),
                outgoingInvoice.getComment()
        );
        this.storeFromInfo = new OuterEntityInfoDto(outgoingInvoice.getDefaultStore());
        // The target is the UUID that the supplier records as the franchise outer entity it
        // represents, not the supplier's own id.
        this.storeToId = outgoingInvoice.getSupplier().getRepresentedFranchiseOuterEntityId().toUUID();
        this.items.addAll(outgoingInvoice.getItems().stream().
                        map(OutgoingInvoiceItemDto::new).
                        collect(Collectors.toList())
        );
    }

    public List<OutgoingInvoiceItemDto> getItems() {
        return items;
    }

    @NotNull
    public OuterEntityInfoDto getStoreFromInfo() {
        return storeFromInfo;
    }

    public UUID getStoreToId() {
        return storeToId;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper().
                add("storeFrom", storeFromInfo).
                add("storeToId", storeToId);
    }
}

/*
 * Holds a price list built from a tree-menu change document. Its items sit in an insertion-ordered
 * map keyed by department, product, size and schedule. A static helper expands each document item
 * into one key per department it covers.
 */
package resto.chain.menu.dto;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.db.DataClass;

import static java.util.stream.Collectors.toList;

@DataClass
public class PriceListDto extends TreeMenuChangeDocumentHeaderDto {
    @NotNull
    private final Map<PriceListItemKeyDto, PriceListItemDto> items = Maps.newLinkedHashMap();

    protected PriceListDto() {
    }

    public PriceListDto(@NotNull TreeMenuChangeDocument menuChange) {
        super(menuChange);
    }

    @NotNull
    public Map<PriceListItemKeyDto, PriceListItemDto> getItems() {
        return items;
    }

    @NotNull
    public static Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> itemsToPriceListItemKeyDtosMap(TreeMenuChangeDocument document) {
        // A key carries the document id only when the document has a schedule, and null otherwise.
        // This is a plain HashMap, so key order is lost. If two items yield the same key, the
        // later item replaces the earlier one.
        Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> keyDtos = new HashMap<>();
        for (TreeMenuChangeDocumentItem item : document.getItems()) {
            List<PriceListItemKeyDto> dtos = item.getDepartments().stream()
                    .map(d -> new PriceListItemKeyDto(
                            d.getId(),
                            item.getProduct().getId(),
                            item.getProductSize() == null ? null : item.getProductSize().getId(),
                            document.getSchedule() == null ? null : document.getId())).collect(toList());
            dtos.forEach(dto -> keyDtos.put(dto, item));
        }
        return keyDtos;
    }
}

/*
 * Picks which of a product's containers an EDI order-response item refers to. It matches the
 * container named in the item's confirmed quantity against the product's container list, by name
 * and by unit count. A missing container or container quantity yields null and no match is
 * attempted. When several containers match, live ones are preferred over deleted ones, and any
 * ambiguity that remains is reported as an error rather than resolved by guessing.
 */
package resto.api.v1.edi.process;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.OrderResponseItemDto;
import resto.api.v1.edi.dto.QuantityDto;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class EdiApiOrderProcessorHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    public static Container resolveContainer(
            @NotNull OrderResponseItemDto orderResponseItemDto,
            @NotNull Product product
    ) {
        final QuantityDto confirmedQuantity = EdiApiDtoParsersHelper.checkNotNull("invoice.items.item.confirmedQuantity", orderResponseItemDto.getConfirmedQuantity());
        // Both parts are required before a match is tried, yet only the container's own name and
        // unit count take part in the comparison below; the container quantity is checked here for
        // presence only.
        if (confirmedQuantity.getContainer() == null || confirmedQuantity.getContainerQuantity() == null) {
            return null;
        }

        final String confirmedContainerName = confirmedQuantity.getContainer().getName();
        final BigDecimal confirmedContainerCount = confirmedQuantity.getContainer().getQuantity();
        // Counts are compared with DecimalUtils.areEqual rather than BigDecimal.equals, which
        // would treat 6 and 6.00 as different.
        final List<Container> orderContainersWithConfirmedName = product.getContainers().stream()
                .filter(container -> DecimalUtils.areEqual(container.getCount(), confirmedContainerCount) && container.getName().equals(confirmedContainerName))
                .collect(Collectors.toList());

        // No match is logged and returned as null, so callers must handle a missing container.
        if (orderContainersWithConfirmedName.isEmpty()) {
            LOG.info(String.format("No container with name %s in order(%s) from orderResponse itemDto(%s)", confirmedContainerName, product, orderResponseItemDto));
            return null;
        } else {
            // Non-deleted containers take precedence; deleted ones are used only if no other match exists
            final List<Container> orderContainersNotDeleted = orderContainersWithConfirmedName.stream().filter(container -> !container.isDeleted()).collect(Collectors.toList());
            if (orderContainersNotDeleted.isEmpty()) {
                final List<Container> orderContainersDeleted = orderContainersWithConfirmedName.stream().filter(Container::isDeleted).collect(Collectors.toList());
                if (orderContainersDeleted.size() > 1) {
                    throw new DisplayableApiException(String.format("Found several deleted containers with name %s in order(%s) from orderResponse itemDto(%s)", confirmedContainerName, product, orderResponseItemDto));
                } else {
                    // This list cannot be empty here: the full match list is non-empty and none of
                    // its entries are live. next() therefore always finds the single deleted
                    // match.
                    return orderContainersDeleted.iterator().next();
                }

            } else {
                // Example: two live "box" containers with count 6 both match, so the item is
                // ambiguous and the call fails. A live one plus a deleted one returns the live
                // one.
                if (orderContainersNotDeleted.size() > 1) {
                    throw new DisplayableApiException(String.format("Found several containers with name %s in order(%s) from orderResponse itemDto(%s)", confirmedContainerName, product, orderResponseItemDto));
                } else {
                    return orderContainersNotDeleted.iterator().next();
                }
            }
        }
    }
}

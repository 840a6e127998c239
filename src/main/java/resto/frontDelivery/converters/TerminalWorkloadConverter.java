/*
 * Turns a terminal's workload report, received as DeliveryTerminalWorkloadDto, into a
 * DeliveryTerminalWorkload whose kitchen and courier entries point at stored entities. The public
 * convert drives the process and calls one of two private overloads for each entry. Each overload
 * returns null when the entity it refers to cannot be found, and the caller filters those nulls
 * out, so one unknown reference drops only that entry. The terminal argument decides, for each
 * kitchen entry, whether the cooking place type arrives as a DTO to resolve by id or as the object
 * itself.
 */
package resto.frontDelivery.converters;

import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.CookingPlaceType;
import resto.db.EntityManager;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.front.delivery.terminalWorkload.CourierWorkload;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkload;
import resto.front.delivery.terminalWorkload.KitchenWorkload;
import resto.frontDelivery.dto.terminalWorkload.CookingPlaceTypeDto;
import resto.frontDelivery.dto.terminalWorkload.CourierWorkloadDto;
import resto.frontDelivery.dto.terminalWorkload.DeliveryTerminalWorkloadDto;
import resto.frontDelivery.dto.terminalWorkload.KitchenWorkloadDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.utils.log4j.RestoLogger;

/**
 * Соответствует {@link resto.frontDelivery.dto.terminalWorkload.DeliveryTerminalWorkloadDto}
 */
public class TerminalWorkloadConverter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final EntityManager entityManager;

    public TerminalWorkloadConverter(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public DeliveryTerminalWorkload convert(@NotNull DeliveryTerminalWorkloadDto deliveryTerminalWorkloadDto,
                                            @NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryTerminalWorkload deliveryTerminalWorkload = new DeliveryTerminalWorkload();

        // Kitchen entries are read without a null check, unlike courier entries below. Entries
        // whose cooking place type is unknown are left out of the list.
        deliveryTerminalWorkload.setKitchenWorkload(deliveryTerminalWorkloadDto.getKitchenWorkload().stream()
                .map(kitchenWorkloadDto -> convert(kitchenWorkloadDto, deliveryTerminal))
                .filter(Objects::nonNull).collect(Collectors.toList()));

        if (deliveryTerminalWorkloadDto.getCourierWorkload() != null) {
            deliveryTerminalWorkload.setCourierWorkload(deliveryTerminalWorkloadDto.getCourierWorkload().stream()
                    .map(this::convert)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
            // The count is taken from the DTO list before filtering, so entries with an unknown
            // courier still count. For example, three DTO entries with one unknown user give a
            // list of two but a count of three.
            deliveryTerminalWorkload.setCouriersCount(deliveryTerminalWorkloadDto.getCourierWorkload().size());
        } else {
            // Without a courier list, only the DTO's own courier count is kept and no courier
            // workloads are set.
            deliveryTerminalWorkload.setCouriersCount(deliveryTerminalWorkloadDto.getCouriersCount());
        }

        deliveryTerminalWorkload.setTimePeak(deliveryTerminalWorkloadDto.isTimePeak());

        return deliveryTerminalWorkload;
    }

    @Nullable
    private KitchenWorkload convert(@NotNull KitchenWorkloadDto kitchenWorkloadDto,
                                    @NotNull DeliveryTerminal deliveryTerminal) {
        final KitchenWorkload kitchenWorkload = new KitchenWorkload();

        // При поддержке протокола EXCHANGE_BY_DTOS тип места приготовления приходит в виде Дто
        if (deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.EXCHANGE_BY_DTOS)) {
            // A missing DTO here throws from requireNonNull and aborts the whole conversion. An
            // unknown id, by contrast, only drops this entry.
            CookingPlaceTypeDto cookingPlaceTypeDto = Objects.requireNonNull(kitchenWorkloadDto.getCookingPlaceTypeDto());
            final CookingPlaceType cookingPlaceType = entityManager.get(CookingPlaceType.class, cookingPlaceTypeDto.getId());
            if (cookingPlaceType == null) {
                LOG.warn.format("Cooking place type is not found: %s.", cookingPlaceTypeDto);
                return null;
            }
            kitchenWorkload.setCookingPlaceType(cookingPlaceType);
        } else {
            // Other protocols carry the CookingPlaceType object itself, which is used without a
            // lookup, but it still must not be null.
            CookingPlaceType cookingPlaceType = Objects.requireNonNull(kitchenWorkloadDto.getCookingPlaceType());
            kitchenWorkload.setCookingPlaceType(cookingPlaceType);
        }

        kitchenWorkload.setCookCount(kitchenWorkloadDto.getCookCount());
        kitchenWorkload.setKitchenWorkloadInMinutes(kitchenWorkloadDto.getKitchenWorkloadInMinutes());

        return kitchenWorkload;
    }

    @Nullable
    private CourierWorkload convert(@NotNull CourierWorkloadDto courierWorkloadDto) {
        UserDto courierDto = courierWorkloadDto.getCourier();
        // The courier is resolved by id. An unknown user yields null, so this entry is dropped
        // from the courier list but still counted by the caller.
        final User courier = entityManager.get(User.class, courierDto.getId());
        if (courier == null) {
            LOG.warn.format("User is not found: %s.", courierDto);
            return null;
        }

        final CourierWorkload courierWorkload = new CourierWorkload();
        courierWorkload.setCourier(courier);
        courierWorkload.setDeliveriesCount(courierWorkloadDto.getDeliveriesCount());

        return courierWorkload;
    }
}

/*
 * Manages aggregator commission types: it lists them through the entity manager and creates,
 * updates, soft-deletes or restores them. Every changing method first checks that it runs inside
 * the executor context and that the current server instance is not a replicating RMS. Create and
 * update then validate the input, write the entity and fire the matching back event, in that
 * order. Validation gathers all problems into one SimpleValidationInfo and throws only at the end
 * through assertNoErrors, so one call can report an empty name and a duplicate name together.
 */
package resto.api.v2.entities;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AggregatorCommissionType;
import resto.back.accounting.AggregatorCommissionValue;
import resto.back.sales.OrderType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

import static org.springframework.util.StringUtils.hasText;
import static resto.brand.out.BrandInfo.CHAIN_APP_WIN;
import static resto.brand.out.BrandInfo.SERVER_INSTANCE;
import static resto.event.BackEvents.fireAggregatorCommissionTypeCreated;
import static resto.event.BackEvents.fireAggregatorCommissionTypeSetDeleted;
import static resto.event.BackEvents.fireAggregatorCommissionTypeUpdated;
import static resto.validate.ValidationInfoUtils.assertNoErrors;

public class AggregatorCommissionHelper {
    /**
     * Runs the read inside callTransacted. When includeDeleted is true it returns every type,
     * otherwise the not-deleted variant; validateReceivedData relies on the true form.
     */
    public static Collection<AggregatorCommissionType> getAll(boolean includeDeleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> includeDeleted ? em.getAll(AggregatorCommissionType.class) : em.getAllNotDeletedCopy(AggregatorCommissionType.class));
    }

    /**
     * Order matters: context and replication checks, then validation with isNew true, then save,
     * then the created event. If any step throws, nothing after it runs, so no event is fired for
     * a type that failed to save.
     */
    public static AggregatorCommissionType createAggregatorCommissionType(@NotNull String name, @Nullable Set<DepartmentEntity> departments,
                                                                          @NotNull OrderType orderType, @NotNull Account account, @Nullable String aggregatorTimeZoneId,
                                                                          @Nullable List<AggregatorCommissionValue> commissionValues, boolean active) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        assertChainOrStandaloneRMS();
        validateReceivedData(name, commissionValues, true);

        AggregatorCommissionType commissionType = new AggregatorCommissionType(name, departments, orderType, account, aggregatorTimeZoneId, commissionValues, active);
        commissionType.save();

        fireAggregatorCommissionTypeCreated(commissionType);
        return commissionType;
    }

    /**
     * Validates with isNew false, so the duplicate-name check is skipped and renaming to a name
     * another type already uses passes here. All fields are overwritten, including null
     * departments or values, before mergeSaveOrUpdate and the updated event.
     */
    public static AggregatorCommissionType updateAggregatorCommissionType(@NotNull AggregatorCommissionType commissionType, @NotNull String name, @Nullable Set<DepartmentEntity> departments,
                                                                          @NotNull OrderType orderType, @NotNull Account account, @Nullable String aggregatorTimeZoneId,
                                                                          @Nullable List<AggregatorCommissionValue> commissionValues, boolean active) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        assertChainOrStandaloneRMS();
        validateReceivedData(name, commissionValues, false);

        commissionType.setNameLocal(name);
        commissionType.setDepartments(departments);
        commissionType.setOrderType(orderType);
        commissionType.setAccount(account);
        commissionType.setAggregatorTimeZoneId(aggregatorTimeZoneId);
        commissionType.setValues(commissionValues);
        commissionType.setActive(active);

        commissionType.mergeSaveOrUpdate();
        fireAggregatorCommissionTypeUpdated(commissionType);
        return commissionType;
    }

    /**
     * Acts only when the flag actually changes. Passing delete=true for an already deleted type
     * returns it untouched and fires no event.
     */
    public static AggregatorCommissionType deleteOrRestoreAggregatorCommissionType(@NotNull AggregatorCommissionType commissionType, boolean delete) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        assertChainOrStandaloneRMS();

        if (commissionType.isDeleted() != delete) {
            commissionType.setDeleted(delete);
            commissionType.mergeSaveOrUpdate();
            fireAggregatorCommissionTypeSetDeleted(commissionType);
        }

        return commissionType;
    }

    /**
     * Chain and standalone servers pass; only a replicating RMS is refused, with a displayable
     * error.
     */
    private static void assertChainOrStandaloneRMS() {
        if (ServerInstance.getCurrentUnsafe().isReplicatingRMS()) {
            throw DisplayableException.error(RestoServerErrors.AggregatorCommissionType_cant_be_edited_on_replicating_rms, CHAIN_APP_WIN, SERVER_INSTANCE);
        }
    }

    private static void validateReceivedData(@NotNull String name, @Nullable List<AggregatorCommissionValue> commissionValues, boolean isNew) {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();

        // hasText rejects null, empty and whitespace-only names.
        if (!hasText(name)) {
            validationInfo.error("AggregatorCommissionType's name cannot be empty");
        }

        if (isNew) {
            // Includes deleted types, so the name of a deleted type still blocks creation; the
            // comparison is exact and case-sensitive.
            Collection<AggregatorCommissionType> allTypes = AggregatorCommissionHelper.getAll(true);
            if (allTypes.stream().anyMatch(type -> type.getName().equals(name))) {
                validationInfo.error(String.format("AggregatorCommissionType with the specified name %s already exists ", name));
            }
        }

        validateCommissionValues(name, commissionValues, validationInfo);

        assertNoErrors(validationInfo);
    }

    /**
     * A null list is accepted. The scan stops at the first repeated dateFrom, so only one such
     * error is added; for dates D1, D2, D1 the error is reported at the third entry and the method
     * returns.
     */
    private static void validateCommissionValues(@NotNull String name, @Nullable List<AggregatorCommissionValue> commissionValues, @NotNull ValidationInfo validationInfo) {
        if (commissionValues != null) {
            Set<Date> datesFrom = new HashSet<>();
            for (AggregatorCommissionValue commissionValue : commissionValues) {
                if (datesFrom.contains(commissionValue.getDateFrom())) {
                    validationInfo.error(String.format("AggregatorCommissionType contains two or more periods with the same dateFrom. CommissionType=%s, dateFrom=%s",
                            name, commissionValue.getDateFrom()));
                    return;
                }
                datesFrom.add(commissionValue.getDateFrom());
            }
        }
    }
}

/*
 * Static entry points for listing, creating, editing and deleting or restoring tip types. Every
 * change first refuses to run on a replicating RMS server. Create and update then validate the
 * name, service types and payment infos, collecting every problem before one final assertion, and
 * only afterwards touch the entity. Each successful change fires the matching BackEvents
 * notification after the entity has been saved or marked, so listeners receive the new state.
 */
package resto.back.accounting;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.sales.OrderServiceType;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.payment.PaymentType;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

public class TipsService {

    /**
     * Runs the read inside a transaction; with includeDeleted false it returns the not-deleted
     * copy list, with true every stored tip type.
     */
    public static Collection<TipsType> getAll(boolean includeDeleted) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> includeDeleted ? em.getAll(TipsType.class) : em.getAllNotDeletedCopy(TipsType.class));
    }

    public static TipsType createTipsType(@NotNull String name,
                                          @Nullable Set<DepartmentEntity> allowedDepartments,
                                          @NotNull Set<OrderServiceType> orderServiceTypes,
                                          @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        // The server check comes before validation, so a replicating RMS gets the server error
        // even for invalid input.
        assertChainOrStandaloneRMS();

        validateReceivedData(name, orderServiceTypes, tipsPaymentInfos);

        // Built only after validation has passed; the new id comes from the four-argument TipsType
        // constructor.
        TipsType createdTipsType = new TipsType(name, allowedDepartments, orderServiceTypes, tipsPaymentInfos);
        createdTipsType.save();
        // Fired only after save() has returned.
        BackEvents.fireTipsTypeCreated(createdTipsType);
        return createdTipsType;
    }

    public static TipsType updateTipsType(@NotNull TipsType tipsType,
                                          @NotNull String name,
                                          @Nullable Set<DepartmentEntity> allowedDepartments,
                                          @NotNull Set<OrderServiceType> orderServiceTypes,
                                          @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        assertChainOrStandaloneRMS();

        validateReceivedData(name, orderServiceTypes, tipsPaymentInfos);

        // Mutates the instance passed in and returns that same instance; allowedDepartments is not
        // validated, so null is accepted.
        tipsType.setNameLocal(name);
        tipsType.setAllowedDepartments(allowedDepartments);
        tipsType.setOrderServiceTypes(orderServiceTypes);
        tipsType.setTipsPaymentInfos(tipsPaymentInfos);
        tipsType.mergeSaveOrUpdate();
        BackEvents.fireTipsTypeUpdated(tipsType);
        return tipsType;
    }

    public static TipsType deleteOrRestoreTipsType(@NotNull TipsType tipsType, boolean delete) {
        assertChainOrStandaloneRMS();

        // Only a real state change is applied and announced: restoring an already active type,
        // delete=false with isDeleted()=false, fires no event.
        if (tipsType.isDeleted() != delete) {
            tipsType.setDeleted(delete);
            tipsType.mergeSaveOrUpdate();
            BackEvents.fireTipsTypeSetDeleted(tipsType);
        }

        return tipsType;
    }

    private static void assertChainOrStandaloneRMS() {
        // Throws a displayable error that names the chain application and server instance brands
        // when this server is a replicating RMS.
        if (ServerInstance.getCurrentUnsafe().isReplicatingRMS()) {
            throw DisplayableException.error(RestoServerErrors.TipsType_cant_be_edited_on_replicating_rms,
                                             BrandInfo.CHAIN_APP_WIN,
                                             BrandInfo.SERVER_INSTANCE);
        }
    }

    private static void validateReceivedData(@NotNull String name,
                                             @NotNull Set<OrderServiceType> orderServiceTypes,
                                             @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();

        // hasText fails on null, empty and whitespace-only names, so a name of two spaces is
        // rejected.
        if (!StringUtils.hasText(name)) {
            validationInfo.error("TipsType's name cannot be empty");
        }
        if (orderServiceTypes.isEmpty()) {
            validationInfo.error("orderServiceType cannot be empty");
        }

        // Payment errors go into the same validationInfo, so one failure reports name, service
        // type and payment problems together.
        validatePaymentTypes(tipsPaymentInfos, validationInfo);

        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    private static void validatePaymentTypes(@NotNull Set<TipsPaymentInfo> tipsPaymentInfos,
                                             @NotNull ValidationInfo validationInfo)
    {
        // An empty set returns early, skipping the account and duplicate checks that would have
        // nothing to inspect.
        if (tipsPaymentInfos.isEmpty()) {
            validationInfo.error("tipsPaymentInfo cannot be empty");
            return;
        }

        final EnumSet<AccountType> allowedAccountTypes =
            EnumSet.of(AccountType.INCOME, AccountType.OTHER_INCOME, AccountType.EMPLOYEES_LIABILITY);

        // Collected into a set, so an account shared by several infos is reported only once.
        final Set<Account> wrongTypes = tipsPaymentInfos.stream()
                                                        .map(TipsPaymentInfo::getAccount)
                                                        .filter(account -> !allowedAccountTypes.contains(account.getType()))
                                                        .collect(Collectors.toSet());

        if (!wrongTypes.isEmpty()) {
            // Entries are joined with the literal separator " ,", giving text such as a(X) ,b(Y).
            final String accountsString = wrongTypes.stream()
                                                    .map(account -> String.format("%s(%s)", account.getId(), account.getType()))
                                                    .collect(Collectors.joining(" ,"));
            validationInfo.error(
                String.format("tipsPaymentInfo contains accounts with wrong type: %s, allowed types:%s",
                              accountsString, allowedAccountTypes));

        }

        // Counts infos per payment type; for example three infos with type P and one with Q give
        // {P=3, Q=1}, producing one error "have 3 duplicated payment types: P".
        Map<PaymentType, Long> paymentInfoCountMap = tipsPaymentInfos.stream()
                                                                     .map(TipsPaymentInfo::getPaymentType)
                                                                     .collect(Collectors.groupingBy(Function.identity(),
                                                                                                    Collectors.counting()));
        for (Map.Entry<PaymentType, Long> entry : paymentInfoCountMap.entrySet()) {
            if (entry.getValue() > 1) {
                validationInfo.error(
                    String.format("tipsPaymentInfo have %d duplicated payment types: %s", entry.getValue(), entry.getKey()));
            }
        }
    }
}

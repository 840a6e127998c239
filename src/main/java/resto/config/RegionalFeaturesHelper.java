/*
 * Checks and enforces the settings that licensed regional features require. validate() builds a
 * map with one entry per enabled feature, each holding localized messages for settings that break
 * that feature's rules. apply() rewrites those settings. validateAndLog and applyAndLog run inside
 * an EntityManager transaction, log the outcome, and return the validation map.
 */
package resto.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.devices.CashRegister;
import resto.front.CafeSetup;
import resto.front.sessionSettings.CafeSessionCloseOpenOrdersSetup;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class RegionalFeaturesHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reports the current state without changing anything. The optional reason is only added to
     * the warning text, so null is acceptable.
     */
    @NotNull
    public static Map<RegionalFeatureId, List<String>> validateAndLog(@Nullable final String reason) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            final Map<RegionalFeatureId, List<String>> validateResult = validate();
            // True when no enabled feature has any violation. An empty map also gives true, so the
            // empty-map branch must be tested first to tell "nothing enabled" apart from "enabled
            // and satisfied".
            boolean isAllEmpty = validateResult.values().stream()
                    .flatMap(Collection::stream)
                    .count() == 0;
            // Example: no features licensed gives {}. Both features licensed and both satisfied
            // gives {BELARUS: [], TRANSFER: []}, which is non-empty with zero messages, so the
            // third branch logs "already applied".
            if (validateResult.isEmpty()) {
                LOG.info("No regional features enabled");
            } else if (!isAllEmpty) {
                LOG.warn.format("Some regional features are enabled but not applied yet (%s)", reason);
                validateResult.values().stream()
                        .flatMap(Collection::stream)
                        .forEach(LOG::warn);
            } else {
                LOG.info("Some regional features enabled and already applied");
            }
            return validateResult;
        });
    }

    /**
     * Validates first and calls apply() only when at least one message was produced. The returned
     * map comes from a second validation, so it shows what is still violated after applying.
     */
    @NotNull
    public static Map<RegionalFeatureId, List<String>> applyAndLog(@Nullable final String reason) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            final Map<RegionalFeatureId, List<String>> validateResult = validate();
            boolean isAllEmpty = validateResult.values().stream()
                    .flatMap(Collection::stream)
                    .count() == 0;
            if (validateResult.isEmpty()) {
                LOG.info("No regional features enabled, nothing to do");
            } else if (!isAllEmpty) {
                LOG.warn.format("Applying regional features (%s)...", reason);
                validateResult.values().stream()
                        .flatMap(Collection::stream)
                        .forEach(LOG::warn);
                // Every message is logged before apply() runs, so the log records what was wrong
                // before the change.
                apply();
            } else {
                LOG.info("Some regional features enabled and already applied");
            }
            // Re-runs validation and logging after apply(), so settings apply() could not change
            // still appear as warnings.
            return validateAndLog(reason);
        });
    }

    /**
     * The EnumMap iterates in enum declaration order, so messages are always logged and returned
     * in that order.
     */
    @NotNull
    @Transactional
    private static Map<RegionalFeatureId, List<String>> validate() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Map<RegionalFeatureId, List<String>> validateResult = new EnumMap<>(RegionalFeatureId.class);

        if (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.ENFORCE_BELARUS_FISCALIZATION)) {
            List<String> validateResultPart = new ArrayList<>();

            for (Corporation corporation : em.getAll(Corporation.class)) {
                final BigDecimal minimumDenomination = corporation.getCurrency().getMinimumDenomination();
                // Any minimum denomination other than zero is a violation. For example, 0.01
                // produces one message naming the corporation and 0.01; apply() sets it to zero.
                if (!DecimalUtils.isZero(minimumDenomination)) {
                    validateResultPart.add(
                            LocalizationUtil.getMessage(
                                    RestoServerResources.RegionalFeatures_Belarus_NoMinimalDenomination,
                                    corporation.getName(),
                                    minimumDenomination
                            )
                    );
                }
            }

            for (CashRegister cashRegister : em.getAll(CashRegister.class)) {
                if (!cashRegister.isPrintNds()) {
                    validateResultPart.add(
                            LocalizationUtil.getMessage(
                                    RestoServerResources.RegionalFeatures_Belarus_MandatoryPrintNds,
                                    cashRegister.getNumber(),
                                    cashRegister.getName()
                            )
                    );
                }
            }

            // The list is stored even when it is empty. Having the key means the feature is
            // enabled, and the empty list means it is satisfied.
            validateResult.put(RegionalFeatureId.ENFORCE_BELARUS_FISCALIZATION, validateResultPart);
        }

        if (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE)) {
            List<String> validateResultPart = new ArrayList<>();

            final CafeSessionCloseOpenOrdersSetup openOrdersSetup = CafeSetup.getCafe().getCafeSessionSetup().getOpenOrdersSetup();
            // Any mode other than TRANSFER_ALL breaks the rule, and the message names the current
            // mode.
            if (openOrdersSetup != CafeSessionCloseOpenOrdersSetup.TRANSFER_ALL) {
                validateResultPart.add(
                        LocalizationUtil.getMessage(
                                RestoServerResources.RegionalFeatures_Common_EnforceTransferOrdersOnSessionClose,
                                CafeSetup.getCompanyName(),
                                LocalizationUtil.getEnumName(openOrdersSetup)
                        )
                );
            }

            validateResult.put(RegionalFeatureId.ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE, validateResultPart);
        }

        return validateResult;
    }

    /**
     * Brings settings into line with each enabled feature. Which entities are changed depends on
     * the server's role.
     */
    @Transactional
    private static void apply() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.ENFORCE_BELARUS_FISCALIZATION)) {
            // Corporations are changed on a chain server or on a server that does not replicate
            // RMS.
            if (ServerInstance.isChain() || !ServerInstance.getCurrent().isReplicatingRMS()) {
                for (Corporation corporation : em.getAll(Corporation.class)) {
                    // The updating()/update() pair wraps the currency change so it is recorded
                    // against the corporation.
                    corporation.updating();
                    corporation.getCurrency().setMinimumDenomination(BigDecimal.ZERO);
                    corporation.update();
                }
            }
            if (!ServerInstance.isChain()) {
                for (CashRegister cashRegister : em.getAll(CashRegister.class)) {
                    cashRegister.setPrintNds(true);
                }
            }
            // Bill printers are cleared on restaurant sections. validate() does not check this, so
            // it never produces a message.
            if (!ServerInstance.isChain()) {
                for (RestaurantSection restaurantSection : em.getAll(RestaurantSection.class)) {
                    restaurantSection.setBillPrinter(null);
                }
            }
        }

        if (LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE)) {
            CafeSetup cafeSetup = CafeSetup.getCafe();
            // The session setup is changed between updating() and update() on the cafe setup that
            // owns it.
            cafeSetup.updating();
            cafeSetup.getCafeSessionSetup().setOpenOrdersSetup(CafeSessionCloseOpenOrdersSetup.TRANSFER_ALL);
            cafeSetup.update();
        }
    }
}

/*
 * Static helpers for EGAIS data. They convert a container count into the primary unit, price a
 * liter total at a minimum retail rate, and resolve the local user or departments that match an
 * EGAIS organization or RAR id. They also list the element names of the documents present in a
 * DocBody. The methods do not call each other, except that the single-department lookup builds on
 * the department search. Lookups go through RestoServiceLocator, and the logger is the only shared
 * field.
 */
package resto.external.egais;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.employees.dao.UsersDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.external.egais.dto.generated.DocBody;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class EgaisHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Doubling a liter total gives half-liters, which is the unit that calcTotalMinimumRetailPrice
     * multiplies by the price.
     */
    private static final BigDecimal HALF_LITERS_IN_LITER = new BigDecimal("2");

    /**
     * Метод пересчитывает количество упаковок (<code>quantityContainer</code>) в основную единицу измерения
     *
     * @param quantityContainer         Количество в упаковках
     * @param egaisProductInfo          Информация о продукции ЕГАИС
     * @param documentIsPacked          Признак упаковки, заявленный в накладной (overrides
     *                                  {@link EgaisProductInfo#getPacked()})
     */
    @Contract("null, _, _ -> null; !null, _, _ -> !null")
    @Nullable
    public static BigDecimal calcAmountInPrimaryUnit(
            @Nullable BigDecimal quantityContainer,
            @NotNull EgaisProductInfo egaisProductInfo,
            @Nullable Boolean documentIsPacked) {
        // The catalogue flag is read before the null check but is only used when the document
        // gives no flag of its own.
        Boolean isPacked = egaisProductInfo.getPacked();
        // A null quantity returns null, as the Contract annotation promises; every other path
        // returns a value or throws.
        if (quantityContainer == null) return null;
        // если признак упаковки не указан в накладной - используем признак и вместимость из справочника продукции,
        // для неупакованной продукции умножаем на 10
        if (documentIsPacked == null) {
            EgaisOrganizationInfo producer = egaisProductInfo.getProducerOrImporter();
            // With no flag in either the document or the catalogue, the unit type cannot be
            // chosen, so a displayable error is thrown. It carries the alc code, the name and the
            // producer's reg id and name, and the producer fields are null when there is no
            // producer.
            if (isPacked == null) {
                throw DisplayableException.message(
                        RestoServerErrors.EgaisProductUnitTypeCapacityError, 
                        egaisProductInfo.getAlcCode(), 
                        egaisProductInfo.getFullName(),
                        producer == null ? null : producer.getClientRegId(),
                        producer == null ? null : producer.getFullName())
                                      .format("Cannot determine UnitType of product %s '%s'",
                                              egaisProductInfo.getAlcCode(),
                                              egaisProductInfo.getFullName());
            } else if (egaisProductInfo.isReallyPacked()) {
                // Packed catalogue products need a capacity, so a missing one throws instead of
                // falling back to a default.
                if (egaisProductInfo.getCapacity() == null) {
                    throw DisplayableException.message(
                            RestoServerErrors.EgaisProductUnitTypeCapacityError, 
                            egaisProductInfo.getAlcCode(),
                            egaisProductInfo.getFullName(),
                            producer == null ? null : producer.getClientRegId(),
                            producer == null ? null : producer.getFullName())
                                          .format("Cannot determine capacity of packed product %s '%s'",
                                                  egaisProductInfo.getAlcCode(),
                                                  egaisProductInfo.getFullName());
                } else {
                    BigDecimal capacity = egaisProductInfo.getCapacity();
                    // Example: 3 containers with capacity 0.5 give 1.5.
                    return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, capacity);
                }
            } else {
                // Unpacked catalogue products are multiplied by 10, so 3 gives 30.
                return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, BigDecimal.TEN);
            }
        } else { // признак упаковки указан в накладной
            // A flag stated in the document overrides the catalogue. On this branch nothing
            // throws: a missing or zero capacity falls back to the factor 10.
            BigDecimal capacity = egaisProductInfo.getCapacity();
            if (documentIsPacked) {
                // Example: packed, 4 containers with capacity 0.75 give 3. If the capacity is null
                // or 0, the result is 40.
                return DecimalUtils.isNullOrZero(capacity)
                            ? DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, BigDecimal.TEN)
                            : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, capacity);
            } else {
                // For unpacked documents a capacity of exactly 1 is handled like a missing one. So
                // 2 containers with capacity 1 give 20, while capacity 0.7 gives 1.4.
                return DecimalUtils.isNullOrZero(capacity) || DecimalUtils.areEqual(capacity, BigDecimal.ONE)
                            ? DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, BigDecimal.TEN)
                            : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(quantityContainer, capacity);
            }
        }
    }

    @NotNull
    public static BigDecimal calcTotalMinimumRetailPrice(@Nullable BigDecimal totalLiters, @Nullable BigDecimal minimumRetailPrice) {
        // Both inputs pass through guardNulls before multiplying. Example: 1.5 liters and price
        // 200 give 3 × 200 = 600 under the money rounding strategy.
        return DecimalUtils.MATH_MONEY_STRATEGY
                .multiply(DecimalUtils.guardNulls(totalLiters).multiply(HALF_LITERS_IN_LITER), DecimalUtils.guardNulls(minimumRetailPrice));
    }

    @Nullable
    public static User tryResolveUser(@NotNull EgaisOrganizationInfo organizationInfo) {
        String inn = organizationInfo.getInn();
        // Without an INN no lookup is made. The KPP is passed on even when it is null.
        if (inn == null) return null;
        String kpp = organizationInfo.getKpp();
        Set<User> users = RestoServiceLocator.get(UsersDao.class).searchByInnAndKpp(inn, kpp);
        // Both no match and several matches return null, so an ambiguous INN/KPP pair is never
        // resolved to an arbitrary user. Only the ambiguous case is logged at warn level.
        if (users.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Unable to link user by inn=%s and kpp=%s: no such users", inn, kpp));
            }
            return null;
        } else if (users.size() > 1) {
            LOG.warn.format("Unable to link user by inn=%s and kpp=%s: too many users found: %s", inn, kpp, users);
            return null;
        } else {
            return users.iterator().next();
        }
    }

    @NotNull
    public static Collection<DepartmentEntity> tryResolveDepartmentsByFsRarId(@NotNull String fsRarId) {
        // Scans every non-deleted department in memory. A department is kept only if it has EGAIS
        // settings and its RMS-managed flag differs from ServerInstance.isChain(). On a chain
        // server that means only connections not managed by RMS count, and the reverse holds on
        // other servers. At least one connection must carry the exact fsRarId, and a department
        // with several matching connections still appears once.
        List<DepartmentEntity> departments = RestoServiceLocator
                .get(EntityManager.class)
                .getAllNotDeletedCopy(DepartmentEntity.class)
                .stream()

                .filter(departmentEntity -> departmentEntity.getEgaisConnectionsSettings() != null)
                .filter(departmentEntity -> departmentEntity.getEgaisConnectionsSettings().isRmsManagedConnection()
                                != ServerInstance.isChain())

                .filter(departmentEntity -> departmentEntity
                        .getEgaisConnectionsSettings().getConnections()
                        .stream()
                        .anyMatch(egaisConnectionSettings ->
                                Objects.equals(egaisConnectionSettings.getFsRarId(), fsRarId)))
                .collect(Collectors.toList());

        // An empty result is logged as a warning and a new mutable empty list is returned.
        if (departments.isEmpty()) {
            LOG.warn.format("No departments found for fsRarId %s", fsRarId);
            return new ArrayList<>();
        } else {
            return departments;
        }
    }

    @Nullable
    public static DepartmentEntity tryResolveSingleDepartment(@NotNull String fsRarId) {
        Collection<DepartmentEntity> departmentsForRarId = tryResolveDepartmentsByFsRarId(fsRarId);
        // Zero or several departments both give null, so callers get a department only when the
        // RAR id is unambiguous.
        return departmentsForRarId.size() == 1 ? departmentsForRarId.iterator().next() : null;
    }

    @NotNull
    public static Collection<String> parseDocTypes(DocBody docBody) {
        // Keeps only fields whose value in docBody is non-null and that carry XmlElement. It
        // returns the annotation names, that is, the element names of the documents actually
        // present, in the order ReflectionUtil.getFields gives them.
        return ReflectionUtil.getFields(docBody).stream()
                .filter(field -> ReflectionUtil.getFieldByReflection(docBody, field.getName()) != null)
                .map(field -> field.getAnnotation(XmlElement.class))
                .filter(xmlElement -> xmlElement != null)
                .map(XmlElement::name) // имена для сущностей - в аннотации
                .collect(Collectors.toList());
    }
}

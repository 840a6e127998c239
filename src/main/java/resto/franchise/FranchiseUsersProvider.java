/*
 * Maintains local users that stand for remote franchise connection groups: one representative user
 * per group, plus representative suppliers, each tied to an outer entity id. Lookups scan every
 * ConnectionGroup for a matching connection id. The create methods first find the group by
 * connection id or create it as an outer group. They then find or create the user, copy fields
 * from the DTOs, save the user, attach it to the group and save the group. The caller supplies the
 * EntityManager; no transactions are opened here.
 */
package resto.franchise;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.franchise.dto.CounteragentConnectionGroupDto;
import resto.franchise.dto.JurPersonInfoDto;
import resto.franchise.dto.OuterEntityInfoDto;
import resto.front.SupplierType;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

public class FranchiseUsersProvider {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Every read and write in this class goes through this instance.
     */
    private EntityManager entityManager;

    public FranchiseUsersProvider(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Supplier that represents connection group with specified {@code connectionId} and
     * corresponds to department with specified {@code departmentId}
     */
    @Nullable
    public User getRepresentativeSupplier(@NotNull UUID connectionId, @NotNull UUID departmentId) {
        // Converts both UUIDs to Guid and delegates to the Guid overload.
        return getRepresentativeSupplier(Guid.fromUUID(connectionId), Guid.fromUUID(departmentId));
    }

    /**
     * Supplier that represents connection group with specified {@code connectionId} and
     * corresponds to department with specified {@code departmentId}
     */
    @Nullable
    public User getRepresentativeSupplier(@NotNull Guid connectionId, @NotNull Guid departmentId) {
        // Returns the first supplier whose represented outer entity id equals departmentId, or
        // null when none matches.
        List<User> suppliers = getRepresentativeSuppliers(connectionId);
        return suppliers.stream()
                .filter(s -> departmentId.equals(s.getRepresentedFranchiseOuterEntityId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all suppliers that represent the connection group
     */
    @NotNull
    public List<User> getRepresentativeSuppliers(@NotNull Guid connectionId) {
        // Scans all groups. Groups without a supplier set are skipped, and an empty list is
        // returned when no group has this connection id.
        return entityManager.getAll(ConnectionGroup.class).stream()
                .filter(connectionGroup -> connectionId.equals(connectionGroup.getConnectionId()))
                .map(ConnectionGroup::getRepresentativeSuppliers)
                .filter(Objects::nonNull)
                .flatMap(Set::stream)
                .collect(Collectors.toList());
    }

    /**
     * Get connection group of given supplier. Works only for suppliers that represents connection group.
     */
    @Nullable
    public ConnectionGroup getRepresentedConnectionGroup(@NotNull User supplier) {
        // Users not flagged as representing a group return null without scanning groups.
        if (!supplier.isRepresentsFranchiseConnectionGroup()) {
            return null;
        }

        // Membership relies on the set's contains, so it depends on User equality. The first group
        // found wins.
        return entityManager.getAll(ConnectionGroup.class).stream()
                .filter(cg -> cg.getRepresentativeSuppliers() != null
                                && cg.getRepresentativeSuppliers().contains(supplier))
                .findFirst()
                .orElse(null);
    }

    @NotNull
    public User createOrUpdateSupplier(CounteragentConnectionGroupDto counteragentConnectionGroup,
                                       @NotNull OuterEntityInfoDto outerEntityInfo) {
        Guid outerEntityGuid = Guid.fromUUID(outerEntityInfo.getId());
        // The group is found or created first, and for an existing group its name is refreshed
        // from the DTO.
        ConnectionGroup connectionGroup = createOrUpdateConnectionGroup(counteragentConnectionGroup);

        // When the group has no set yet, a throwaway empty set is searched, so a new supplier is
        // always created. The group's own set is filled later by addRepresentativeSupplier.
        Set<User> representativeSuppliers = connectionGroup.getRepresentativeSuppliers() != null
                ? connectionGroup.getRepresentativeSuppliers()
                : Sets.newHashSet();

        // search existing supplier, if exists, else create new
        User supplier = representativeSuppliers.stream()
                .filter(s -> outerEntityGuid.equals(s.getRepresentedFranchiseOuterEntityId()))
                .findFirst()
                .orElseGet(() -> new User(Guid.next()));

        // Names the supplier after both the group and the outer entity, for example "…: North
        // (Store 1)".
        supplier.setNameLocal(String.format("iikoFranchise: %s (%s)", counteragentConnectionGroup.getName(), outerEntityInfo.getName()));
        supplier.setSupplier(true);
        supplier.setSupplierType(SupplierType.SUPPLIER);
        supplier.setUsePriceList(true);
        supplier.setSystem(true);
        supplier.setRepresentsFranchiseConnectionGroup(true);
        supplier.setRepresentedFranchiseOuterEntityId(outerEntityGuid);

        // A null type in the DTO leaves the stored type unchanged. An unrecognised string logs a
        // warning and clears the type to null.
        if (outerEntityInfo.getOuterEntityType() != null) {
            FranchiseOuterEntityType outerEntityType = null;
            switch (outerEntityInfo.getOuterEntityType()) {
                case "Store":
                    outerEntityType = FranchiseOuterEntityType.STORE;
                    break;
                case "Department":
                    outerEntityType = FranchiseOuterEntityType.DEPARTMENT;
                    break;
                case "CentralOffice":
                    outerEntityType = FranchiseOuterEntityType.CENTRAL_OFFICE;
                    break;
                case "CentralStore":
                    outerEntityType = FranchiseOuterEntityType.CENTRAL_STORE;
                    break;
                case "Manufacture":
                    outerEntityType = FranchiseOuterEntityType.MANUFACTURE;
                    break;
                default:
                    LOG.warn.format("Unknown outer entity %s type: %s", outerEntityGuid, outerEntityInfo.getOuterEntityType());
            }
            supplier.setRepresentedFranchiseOuterEntityType(outerEntityType);
        }
        JurPersonInfoDto jurPersonInfo = outerEntityInfo.getJurPersonInfo();
        // Legal and bank details are overwritten only when the DTO carries them; otherwise the
        // previous values stay.
        if (jurPersonInfo != null) {
            supplier.setCompany(jurPersonInfo.getName());
            supplier.setTaxpayerIdNumber(jurPersonInfo.getInn());
            supplier.setAccountingReasonCode(jurPersonInfo.getKpp());
            supplier.setBusinessClassificationCode(jurPersonInfo.getOkpo());
            supplier.setEconomicActivityClassificationCode(jurPersonInfo.getOkdp());
            supplier.setBank(jurPersonInfo.getBankName());
            supplier.setBik(jurPersonInfo.getBic());
            supplier.setCorrespondentAccount(jurPersonInfo.getCorrespondentAccount());
            supplier.setSettlementAccount(jurPersonInfo.getSettlementAccount());
            supplier.setLegalAddress(jurPersonInfo.getAddress());
            supplier.setPhone(jurPersonInfo.getPhone());
        }

        // The supplier is saved before it is added to the group, and then the group is saved with
        // the new link.
        entityManager.mergeSaveOrUpdate(supplier);
        connectionGroup.addRepresentativeSupplier(supplier);
        entityManager.mergeSaveOrUpdate(connectionGroup);
        return supplier;
    }

    @NotNull
    public User createOrUpdateUser(CounteragentConnectionGroupDto counteragentConnectionGroup) {
        ConnectionGroup connectionGroup = createOrUpdateConnectionGroup(counteragentConnectionGroup);

        // Gives the group an empty supplier set, so later calls never see null here.
        if (connectionGroup.getRepresentativeSuppliers() == null) {
            connectionGroup.setRepresentativeSuppliers(Sets.newHashSet());
        }
        // Reuses the group's existing representative user, so repeated calls update one user
        // instead of creating more.
        User representativeUser = connectionGroup.getRepresentativeUser() != null
                ? connectionGroup.getRepresentativeUser()
                : new User(Guid.next());

        representativeUser.setNameLocal(String.format("iikoFranchise: %s", counteragentConnectionGroup.getName()));
        // Marked as not a supplier, which separates it from the suppliers of the same group.
        representativeUser.setSupplier(false);
        representativeUser.setSystem(true);
        representativeUser.setRepresentsFranchiseConnectionGroup(true);

        entityManager.mergeSaveOrUpdate(representativeUser);
        connectionGroup.setRepresentativeUser(representativeUser);
        entityManager.mergeSaveOrUpdate(connectionGroup);
        return representativeUser;
    }

    private ConnectionGroup createOrUpdateConnectionGroup(CounteragentConnectionGroupDto counteragentConnectionGroup) {
        Guid connectionId = Guid.fromUUID(counteragentConnectionGroup.getConnectionId());
        // Matches on connection id, not entity id, and takes the first group found.
        ConnectionGroup connectionGroup = entityManager.getAll(ConnectionGroup.class).stream()
                .filter(cg -> connectionId.equals(cg.getConnectionId()))
                .findFirst()
                .orElse(null);
        // For an existing group only the name changes; its entity id, connection id and outer flag
        // stay as stored.
        if (connectionGroup != null) {
            connectionGroup.setName(counteragentConnectionGroup.getName());
        } else {
            connectionGroup = new ConnectionGroup(
                    Guid.next(),
                    counteragentConnectionGroup.getName()
            );
            connectionGroup.setConnectionId(Guid.fromUUID(counteragentConnectionGroup.getConnectionId()));
            // Only groups created here from counteragent data are marked outer.
            connectionGroup.setOuter(true);

            // New groups are saved immediately so callers can attach users to them, and callers
            // then merge the group again.
            entityManager.save(connectionGroup);
        }
        return connectionGroup;
    }
}

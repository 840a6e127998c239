/*
 * Builds the single-restaurant UOC package, keyed by the corporation's CRM id. collectEntities
 * first takes a batch of users. The last user's revision then becomes the upper bound for groups,
 * points of sale, sections, cash registers, terminals and delivery terminals, and each of these is
 * limited to changes above the requested revision. The department of the current node is attached
 * to the DTO last.
 */
package resto.evoservices.uoc;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.devices.CashRegister;
import resto.devices.Terminal;
import resto.evoservices.uoc.dto.CashRegisterUocDto;
import resto.evoservices.uoc.dto.DeliveryTerminalUocDto;
import resto.evoservices.uoc.dto.DepartmentUocDto;
import resto.evoservices.uoc.dto.GroupUocDto;
import resto.evoservices.uoc.dto.PointOfSaleUocDto;
import resto.evoservices.uoc.dto.RestaurantSectionUocDto;
import resto.evoservices.uoc.dto.RmsUocDto;
import resto.evoservices.uoc.dto.TerminalUocDto;
import resto.evoservices.uoc.dto.UserUocDto;
import resto.front.User;
import resto.replication.ServerInstance;
import resto.utils.LocalRevisionHelper;

public class RmsBuilder extends BuilderUoc<RmsUocDto> {
    @NotNull
    @Override
    protected RmsUocDto create() {
        String chainCrmId = CorporationService.getRMSCorporatedHierarchy().getCorporation().getCrmId();
        return new RmsUocDto(chainCrmId);
    }

    @Override
    protected void collectEntities(@NotNull RmsUocDto dto, long mainRevision) {
        // mainRevision is a local revision, and only its revision part is used to filter the lists
        // that are not users.
        int revision = LocalRevisionHelper.extractRevision(mainRevision);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Long batchRevision = em.callTransacted(() -> {
            Long result = null;
            Integer maxBatchRevision = null;
            // Users are fetched first because their batch sets maxBatchRevision for every list
            // that follows.
            List<User> users = isSendUsers() ? getBatch(User.class, mainRevision) : Collections.emptyList();
            if (!users.isEmpty()) {
                User lastInBatch = users.get(users.size() - 1);
                // Capping the other lists at the last user's revision makes every list stop at the
                // revision this package will report.
                maxBatchRevision = lastInBatch.getRevision();
                result = LocalRevisionHelper.getLocalRevision(lastInBatch);

                dto.setUsers(
                        users.stream()
                                .map(UserUocDto::convert)
                                .collect(Collectors.toList()));
            }
            // With no users in the batch, maxBatchRevision stays null, so these lists have no
            // upper bound.
            dto.setGroups(list(em, Group.class, GroupUocDto::convert, revision, maxBatchRevision));
            dto.setPointsOfSale(list(em, PointOfSale.class, PointOfSaleUocDto::convert, revision, maxBatchRevision));
            dto.setRestaurantSections(
                    list(em, RestaurantSection.class, RestaurantSectionUocDto::convert, revision, maxBatchRevision));
            dto.setCashRegisters(
                    list(em, CashRegister.class, CashRegisterUocDto::convert, revision, maxBatchRevision));
            // Must run after the four setters above, because getTerminalRevision decides from
            // their results.
            dto.setTerminals(
                    list(em, Terminal.class, TerminalUocDto::convert, getTerminalRevision(dto, revision), maxBatchRevision));

            return result;
        });

        Integer maxRevision = null;
        // With no user batch, the revision set in build stays, and delivery terminals get no upper
        // bound.
        if (batchRevision != null) {
            dto.setRevision(batchRevision);
            // The bound is taken from the stored local revision, unlike maxBatchRevision inside
            // the transaction, which comes from User.getRevision.
            maxRevision = LocalRevisionHelper.extractRevision(dto.getRevision());
        }


        List<DeliveryTerminalUocDto> deliveryTerminals = getDeliveryTerminals(revision, maxRevision);
        dto.setOldDeliveryTerminals(deliveryTerminals);

        // The department is null when the node has no single department, and the DTO then carries
        // no department.
        DepartmentEntity department = ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();
        DepartmentUocDto departmentDto = department == null ? null : DepartmentUocDto.convert(department);
        dto.setDepartment(departmentDto);
    }

    private static List<DeliveryTerminalUocDto> getDeliveryTerminals(int revision, @Nullable Integer maxRevision) {
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        Collection<DeliveryTerminal> deliveryTerminals =
                HibernateSession.exec(() -> deliveryTerminalDao.getAllDeliveryTerminals(revision));

        return deliveryTerminals.stream()
                .filter(deliveryTerminal ->  maxRevision == null || deliveryTerminal.getRevision() <= maxRevision)
                .map(DeliveryTerminalUocDto::convert)
                .collect(Collectors.toList());
    }

    // Если изменилась хотя бы одна из прочих сущностей, выгружаются все терминалы (revision -1).
    private static int getTerminalRevision(@NotNull RmsUocDto dto, int defaultRevision) {
        // Example: requested revision 40 and only cash registers changed, so getCashRegisters is
        // not null and terminals are read from -1, meaning all of them. When all four lists are
        // null, terminals are filtered from 40 like the rest.
        return dto.getGroups() == null
               && dto.getPointsOfSale() == null
               && dto.getRestaurantSections() == null
               && dto.getCashRegisters() == null ? defaultRevision : -1;
    }
}

/*
 * Converts close-session events into API DTOs and loads those events for a date range.
 * getCloseSessions reads the events inside a transaction of the EntityManager obtained from
 * RestoServiceLocator. getItemDtos then turns each event into a CloseSessionItemDto. The private
 * helpers turn nested entities into ids, a conception DTO or a status DTO, and return null when
 * the source is null. Every fiscal and tax field of the item is set to zero and is never read from
 * the event.
 */
package resto.api.v1.closeSessions;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.api.v1.closeSessions.dto.CloseSessionItemDto;
import resto.api.v1.closeSessions.dto.ClosedSessionStatusDto;
import resto.api.v1.closeSessions.dto.ConceptionDto;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.config.Conception;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;

public class CloseSessionApiHelper {

    /**
     * Builds one DTO per event, keeping the input order, so an empty list gives an empty list.
     * Each event must have a non-null id, because its toString() is called directly. A status that
     * cannot be mapped throws from getSessionStatus and aborts the whole conversion.
     */
    public static List<CloseSessionItemDto> getItemDtos(List<CloseSessionEvent> closeSessionEvents) {
        List<CloseSessionItemDto> closeSessionItemDtos = Lists.newArrayList();

        for (CloseSessionEvent event : closeSessionEvents) {
            CloseSessionItemDto csItemDto = new CloseSessionItemDto();
            csItemDto.setId(event.getId().toString());
            csItemDto.setSessionNumber(event.getSessionNumber());
            csItemDto.setFiscalNumber(event.getFiscalNumber());
            csItemDto.setCashRegNumber(event.getCashRegNumber());
            csItemDto.setCashRegSerial(event.getCashRegSerial());
            csItemDto.setOpenDate(event.getOpenDate());
            csItemDto.setCloseDate(event.getCloseDate());
            csItemDto.setAcceptDate(event.getAcceptDate());
            // The manager and the responsible user are both reduced to id strings, so clients get
            // references rather than nested user objects.
            csItemDto.setManager(getManagerId(event.getManager()));
            csItemDto.setResponsibleUser(getUserId(event.getResponsibleUser()));
            csItemDto.setSessionStartCash(event.getSessionStartCash());
            csItemDto.setPayOrders(event.getPayOrders());
            csItemDto.setSumWriteoffOrders(event.getSumWriteoffOrders());
            csItemDto.setSalesCash(event.getSalesCash());
            csItemDto.setSalesCredit(event.getSalesCredit());
            csItemDto.setSalesCard(event.getSalesCard());
            csItemDto.setPayIn(event.getPayIn());
            csItemDto.setPayOut(event.getPayOut());
            csItemDto.setPayIncome(event.getPayIncome());
            csItemDto.setCashRemain(event.getCashRemain());
            csItemDto.setCashDiff(event.getCashDiff());
            csItemDto.setSessionStatus(getSessionStatus(event.getSessionStatus()));
            csItemDto.setConception(getConception(event.getConception()));
            csItemDto.setPointOfSale(getPointOfSaleId(event.getPointOfSale()));
            // From here on, the z-report number, the fiscal memory amount and every Nds sum are
            // fixed at 0 or BigDecimal.ZERO for every item, whatever the event holds.
            csItemDto.setZreport(0);
            csItemDto.setAccumulatedamountfiscalmemory(BigDecimal.ZERO);
            csItemDto.setSumWithNds(BigDecimal.ZERO);
            csItemDto.setSumWithoutNds(BigDecimal.ZERO);
            csItemDto.setSumWithoutNds21(BigDecimal.ZERO);
            csItemDto.setSumNds21(BigDecimal.ZERO);
            csItemDto.setSumWithoutNds12(BigDecimal.ZERO);
            csItemDto.setSumNds12(BigDecimal.ZERO);
            csItemDto.setSaleSumWithNdsDep1(BigDecimal.ZERO);
            csItemDto.setSumNdsDep1(BigDecimal.ZERO);
            csItemDto.setSaleSumWithNdsDep2(BigDecimal.ZERO);
            csItemDto.setSumNdsDep2(BigDecimal.ZERO);
            closeSessionItemDtos.add(csItemDto);
        }
        return closeSessionItemDtos;
    }

    /**
     * Copies only the id (as a string), name and code. A null conception becomes a null conception
     * in the DTO.
     */
    private static @Nullable ConceptionDto getConception(Conception conception) {
        if (conception == null)
            return null;

        ConceptionDto conceptionDTO = new ConceptionDto();
        conceptionDTO.setId(conception.getId().toString());
        conceptionDTO.setName(conception.getName());
        conceptionDTO.setCode(conception.getCode());
        return conceptionDTO;
    }

    /**
     * Maps each domain status to the DTO constant of the same name, for example HASWARNINGS to
     * ClosedSessionStatusDto.HASWARNINGS. A null status gives null.
     */
    private static @Nullable ClosedSessionStatusDto getSessionStatus(ClosedSessionStatus sessionStatus) {
        if (sessionStatus == null)
            return null;
        switch (sessionStatus) {
            case ACCEPTED:
                return ClosedSessionStatusDto.ACCEPTED;
            case UNACCEPTED:
                return ClosedSessionStatusDto.UNACCEPTED;
            case HASWARNINGS:
                return ClosedSessionStatusDto.HASWARNINGS;
        }
        // Reached for any status constant other than the three cases above, which the switch does
        // not return for.
        throw new DisplayableException(String.format("Closed session status is not supported :%s", sessionStatus));
    }

    /**
     * Null-tolerant: a missing user gives a null id instead of throwing.
     */
    private static @Nullable String getUserId(User responsibleUser) {
        return responsibleUser == null ? null : responsibleUser.getId().toString();
    }

    private static @Nullable String getPointOfSaleId(PointOfSale pointOfSale) {
        return pointOfSale == null ? null : pointOfSale.getId().toString();
    }

    /**
     * Same null handling as getUserId, but kept separate for the manager field.
     */
    private static String getManagerId(User manager) {
        return manager == null ? null : manager.getId().toString();
    }

    /**
     * The range criterion comes from IntervalCriteria.betweenIncludingLower(dateFrom, dateTo). The
     * returned list is a fresh mutable list that the caller owns.
     */
    public static @NotNull List<CloseSessionEvent> getCloseSessions(@NotNull final Date dateFrom,
                                                                    @NotNull final Date dateTo) {
        final List<CloseSessionEvent> closeSessionEvents = Lists.newArrayList();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The list is declared final outside the lambda and filled inside it, because a lambda
        // cannot reassign a local. It is returned after runTransacted returns, so it holds results
        // only if the callback has run by then.
        entityManager.runTransacted(() -> {
                LoadedCloseSessionEvents loadedCloseSessionEvents =
                        RestoServiceLocator.get(LoadedCloseSessionEvents.class);
            closeSessionEvents.addAll(loadedCloseSessionEvents.searchRange(
                            IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)).stream().collect(Collectors.toList()));
        });
        return closeSessionEvents;
    }
}

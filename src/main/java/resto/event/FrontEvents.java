/*
 * Records front-office actions as audit events: each public static method creates a
 * UserEventBuilder with a fixed event-type string, attaches attributes taken from its arguments,
 * builds the event and saves it at once. Private helpers share the setup for reservation,
 * terminal, schedule and quick-label events. No state is kept between calls, so each call produces
 * one saved event independent of the others. getNamesList turns entity lists into comma-separated
 * name text, which the quick-label events store as an attribute.
 */
package resto.event;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PayInOutEvent;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.config.RestaurantSection;
import resto.db.LocalizableNamePersistedEntity;
import resto.devices.CashRegister;
import resto.devices.Terminal;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.front.reserve.Reserve;
import resto.localization.LocalizationUtil;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

public class FrontEvents implements UserEventFactory {
    /* COMMON */

    public static void fireReserveCreated(Reserve reserve) {
        createReserveEvent("reserveCreated", reserve).save();
    }

    public static void fireReserveModified(Reserve reserve) {
        createReserveEvent("reserveModified", reserve).save();
    }

    public static void fireReserveClosed(Reserve reserve) {
        createReserveEvent("reserveClosed", reserve).save();
    }

    /**
     * Only the reservation id is stored, not the object, so the three reservation events differ
     * only by their type string.
     */
    private static UserEvent createReserveEvent(String eventType, Reserve reserve) {
        UserEventBuilder b = new UserEventBuilder(eventType);
        b.setAttribute("reserveId", reserve.getId());
        return b.getEvent();
    }

    /* SESSION MANAGING */

    public static void fireSessionOpened(Date dateOpened, final AuthData auth, User authFor) {
        // Two users are recorded: authFor goes under manager and the user taken from auth goes
        // under auth, so auth must not be null.
        UserEventBuilder bld = new UserEventBuilder("sessionOpened");
        bld.setAttribute("manager", authFor);
        bld.setAttribute("auth", auth.getUser());
        // The date is set before getEvent, so the built event carries dateOpened rather than
        // whatever date the builder would otherwise use.
        bld.setDate(dateOpened);
        bld.getEvent().save();
    }

    public static void firePinAuthorization(User user) {
        UserEventBuilder bld = new UserEventBuilder("pinAuthorization");
        bld.setAttribute("user", user);
        bld.getEvent().save();
    }

    public static void fireCardAuthorization(User user, Card card) {
        UserEventBuilder bld = new UserEventBuilder("cardAuthorization");
        // The card's slip value is stored under the attribute key pin.
        bld.setAttribute("pin", card.getSlip());
        bld.setAttribute("user", user);
        bld.getEvent().save();
    }

    public static void fireUserLogout() {
        UserEventBuilder bld = new UserEventBuilder("frontLogout");
        bld.getEvent().save();
    }

    public static void fireCashierSessionClosed(Date dateOpened) {
        UserEventBuilder bld = new UserEventBuilder("cashierSessionClosed");
        bld.setAttribute("dateOpened", dateOpened);
        bld.getEvent().save();
    }

    public static void fireCashierSessionOpened(Date dateStarted) {
        //todo record dateStarted...
        UserEventBuilder bld = new UserEventBuilder("cashierSessionOpened");
        bld.getEvent().save();
    }

    public static void fireCancelLastPlastekOperation(
            String cardNumber, int transactionId, int voidedTransactionId, String hostDate, String plastekTerminalId,
            String login, boolean success, String errorMessage
    ) {
        StringBuilder comment = new StringBuilder();
        // The comment text is built in Russian and always starts with the voided transaction id
        // and the card number. On success it adds the host date, new transaction id, terminal id
        // and login; on failure it adds only the error message, e.g. voided 15, card 777, failure
        // "timeout" gives "...15...777. Причина ошибки: timeout".
        comment.append("Отмена операции ").append(voidedTransactionId)
                .append(" с подарочной картой Пласт-Тек ").append(cardNumber);
        if (success) {
            comment.append(". Дата хоста: ").append(hostDate)
                .append(", номер операции: ").append(transactionId)
                .append(", терминал Плас-Тек: ").append(plastekTerminalId)
                .append(", логин Плас-Тек: ").append(login);
        } else {
            comment.append(". Причина ошибки: ").append(errorMessage);
        }
        UserEventBuilder bld = new UserEventBuilder("cancelLastPlastekOperation");
        bld.setAttribute("comment", comment.toString());
        // success is stored as its own attribute, so the outcome can be read without parsing the
        // comment text.
        bld.setAttribute("success", success);
        bld.getEvent().save();
    }

    public static void firePersonalSessionOpened(Date dateOpened, User pa) {
        //todo record dateOpened
        UserEventBuilder bld = new UserEventBuilder("persSessionOpened");
        bld.setAttribute("auth", pa);
        bld.getEvent().save();
    }

    public static void firePersonalSessionClosed(Date dateOpened) {
        UserEventBuilder bld = new UserEventBuilder("persSessionClosed");
        bld.setAttribute("dateOpened", dateOpened);
        bld.getEvent().save();
    }

    public static void firePayInOutMade(PayInOutEvent payInOutEvent) {
        TransactionType eventType = payInOutEvent.getType();
        UserEventBuilder bld;
        // PAYIN, PAYOUT and PAY_COLLECTION each map to their own event type; any other type throws
        // before a builder exists, so nothing is saved for it.
        if (eventType == TransactionType.PAYIN) {
            bld = new UserEventBuilder("payInMade");
        } else if (eventType == TransactionType.PAYOUT) {
            bld = new UserEventBuilder("payOutMade");
        } else if (eventType == TransactionType.PAY_COLLECTION) {
            bld = new UserEventBuilder("payCollectionMade");
        } else {
            throw Exceptions.illegalArgument("Illegal payment type: %s", LocalizationUtil.getEnumName(eventType));
        }

        // The type is also stored as an attribute, even though it already chose the event type
        // string.
        bld.setAttribute("type", payInOutEvent.getType());
        bld.setAttribute("cashier", payInOutEvent.getCashier());
        bld.setAttribute("cashRegister", payInOutEvent.getCashRegister());
        bld.setAttribute("sum", payInOutEvent.getSum());
        bld.setAttribute("counterAgent", payInOutEvent.getCounterAgent());
        // paymentOwner is written only when a counter agent exists, which avoids calling getName
        // on null.
        if (payInOutEvent.getCounterAgent() != null) {
            bld.setAttribute("paymentOwner", payInOutEvent.getCounterAgent().getName());
        }
        bld.setAttribute("comment", payInOutEvent.getComment());
        bld.setAttribute("account", payInOutEvent.getAccount());

        bld.getEvent().save();
    }

    public static void fireCashAutoCorrectionMade(BigDecimal factSum, CashRegister cashRegister) {
        UserEventBuilder bld = new UserEventBuilder("cashAutoCorrection");
        bld.setAttribute("cashRegister", cashRegister);
        // The actual counted sum is stored under the same sum key that pay-in and pay-out events
        // use.
        bld.setAttribute("sum", factSum);
        bld.getEvent().save();
    }

    /* терминалы */

    private static UserEventBuilder createTerminalEventBuilder(@NotNull String eventType, @NotNull Terminal t) {
        // Every terminal event carries the terminal under targetTerminal; setAttribute returns the
        // builder, which lets callers chain further attributes onto it.
        return new UserEventBuilder(eventType).setAttribute("targetTerminal", t);
    }

    /**
     * user, loginName and remoteAddr may be null and are passed on unchanged.
     */
    public static void fireTerminalRegistered(@NotNull Terminal t, @Nullable User user, @Nullable String loginName, @Nullable String remoteAddr) {
        createTerminalEventBuilder("terminalRegistered", t)
                .setAttribute("launcherId", t.getLauncherId())
                .setAttribute("computerName", t.getComputerName())
                .setAttribute("name", t.getFriendlyName())
                .setAttribute("user", user)
                .setAttribute("login", loginName)
                .setAttribute("remoteAddress", remoteAddr)
                .getEvent().save();
    }

    public static void fireTerminalRegisteredByCode(@NotNull Terminal t, @Nullable String remoteAddr) {
        // Registration by code stores the terminal's agent id in place of the user and login kept
        // by fireTerminalRegistered.
        createTerminalEventBuilder("terminalRegisteredByCode", t)
                .setAttribute("launcherId", t.getLauncherId())
                .setAttribute("computerName", t.getComputerName())
                .setAttribute("name", t.getFriendlyName())
                .setAttribute("remoteAddress", remoteAddr)
                .setAttribute("agentId", t.getAgentId())
                .getEvent().save();
    }

    public static void fireTokenIssued(@NotNull Terminal t, @Nullable User user, @Nullable String remoteAddr) {
        // Issued and stored token events build identical attributes and differ only by their type
        // string.
        createTerminalEventBuilder("terminalTokenIssued", t)
                .setAttributeIfNotSpecified("terminal", t)
                .setAttribute("user", user)
                .setAttribute("remoteAddress", remoteAddr)
                .getEvent().save();
    }

    public static void fireTokenStored(@NotNull Terminal t, @Nullable User user, @Nullable String remoteAddr) {
        createTerminalEventBuilder("terminalTokenStored", t)
                .setAttributeIfNotSpecified("terminal", t)
                .setAttribute("user", user)
                .setAttribute("remoteAddress", remoteAddr)
                .getEvent().save();
    }

    public static void fireTokenRevoked(@NotNull Terminal t) {
        // Revoke, lock and unlock events carry only the target terminal.
        createTerminalEventBuilder("terminalTokenRevoked", t).getEvent().save();
    }

    public static void fireTerminalLocked(@NotNull Terminal t) {
        createTerminalEventBuilder("terminalLocked", t).getEvent().save();
    }

    public static void fireTerminalUnlocked(@NotNull Terminal t) {
        createTerminalEventBuilder("terminalUnlocked", t).getEvent().save();
    }

    /* DRAWER */

    public static void fireDrawerOpened(CashRegister cashRegister) {
        // the event is built and saved
        new UserEventBuilder("drawerOpened").setAttribute("name", cashRegister.getFriendlyName()).getEvent().save();
    }

    /* PRINTING */

    public static void fireReportPrinted(String reportTitle) {
        new UserEventBuilder("reportPrinted")
                .setAttribute("name", reportTitle)
                .getEvent()
                .save();
    }

    public static void fireEmergencySessionOpenConfirmed() {
        new UserEventBuilder("emergencySessionOpenConfirmed").getEvent().save();
    }

    /* SCHEDULE */

    public static void fireScheduleItemDeleted(EmployeeScheduleItem scheduleItem) {
        // Deletion and creation share fireScheduleEvent and differ only by their type string.
        fireScheduleEvent("scheduleItemDeleted", scheduleItem);
    }

    private static void fireScheduleEvent(String eventType, EmployeeScheduleItem scheduleItem) {
        // The schedule type and employee must not be null, because their names are read directly.
        new UserEventBuilder(eventType)
                .setAttribute("date", scheduleItem.getDateFrom())
                .setAttribute("name", scheduleItem.getScheduleType().getName())
                .setAttribute("userName", scheduleItem.getEmployee().getName())
                .getEvent().save();
    }

    public static void fireScheduleItemCreated(EmployeeScheduleItem schedule) {
        fireScheduleEvent("scheduleItemCreated", schedule);
    }

    /* X REPORT */

    public static void fireXReportViewed() {
        new UserEventBuilder("xReportViewed").getEvent().save();
    }

    public static void fireXReportPrinted() {
        new UserEventBuilder("xReportPrinted").getEvent().save();
    }

    public static void fireForcedSessionClose(User u) {
        // The user's id and name are stored as plain values rather than the User object.
        new UserEventBuilder("forcedSessionClose")
                .setAttribute("userId", u.getId())
                .setAttribute("userName", u.getName())
                .getEvent().save();
    }

    /* QUICKLABELS */

    public static void fireQuickLabelChanged(List<ProductTreeEntity> products, RestaurantSection room) {
        fileQuickLabelsEvent(products, room, "quickLabelChanged");
    }

    public static void fireQuickLabelForRoomCreated(List<ProductTreeEntity> dishes, RestaurantSection room) {
        fileQuickLabelsEvent(dishes, room, "quickLabelForRoomCreated");
    }

    public static void fireQuickLabelForRoomRemoved(RestaurantSection room) {
        // A null list skips the dishes and rowCount attributes, so a removal event carries only
        // the room name.
        fileQuickLabelsEvent(null, room, "quickLabelForRoomRemoved");
    }

    private static void fileQuickLabelsEvent(List<ProductTreeEntity> dishes, RestaurantSection room, String typeName) {
        UserEventBuilder bld = generateQuickLabelsEvent(dishes, room, typeName);
        bld.getEvent().save();
    }

    /**
     * Public and non-saving, so a caller can add attributes to the returned builder before it
     * calls getEvent and save; either argument may be null, and null arguments are simply left
     * out.
     */
    public static UserEventBuilder generateQuickLabelsEvent(List<ProductTreeEntity> dishes, RestaurantSection room, String typeName) {
        UserEventBuilder bld = new UserEventBuilder(typeName);

        if (dishes != null) {
            bld.setAttribute("dishes", getNamesList(dishes));
            // rowCount is the raw list size, taken independently of the names text built by
            // getNamesList.
            bld.setAttribute("rowCount", dishes.size());
        }

        if (room != null) {
            bld.setAttribute("room", room.getName());
        }

        return bld;
    }


    /* STOP-LIST */

    public static void stopListItemAdded(Product dish) {
        // Both the name and the id are stored, so the entry can still be identified if the product
        // name changes.
        new UserEventBuilder("stopListItemAdded")
            .setAttribute("dish", dish.getName())
            .setAttribute("productId", dish.getId())
            .getEvent().save();
    }

    public static void stopListItemRemoved(Product dish) {
        new UserEventBuilder("stopListItemRemoved")
            .setAttribute("dish", dish.getName())
            .setAttribute("productId", dish.getId())
            .getEvent().save();
    }

    public static void stopListPrinted() {
        new UserEventBuilder("stopListPrinted").getEvent().save();
    }

    public static void stopListClearedOnCashRegisterShiftClose() {
        new UserEventBuilder("stopListClearedOnCashRegisterShiftClose").getEvent().save();
    }

    public static void stopListClearedOnCashRegisterShiftOpen() {
        new UserEventBuilder("stopListClearedOnCashRegisterShiftOpen").getEvent().save();
    }

    /* MISC */

    public static void fireDjRun() {
        new UserEventBuilder("djRun").getEvent().save();
    }

    public static void fireOfficeRun() {
        new UserEventBuilder("officeRun").getEvent().save();
    }

    public static void fireShutdownTerminalRun() {
        new UserEventBuilder("shutdownTerminalRun").getEvent().save();
    }

    /* SALES REPORT */

    public static void fireSalesReportPrinted(boolean currentSession) {
        // The boolean picks between the current-session and all-sessions event types; no other
        // attribute is stored.
        new UserEventBuilder(currentSession ? "currentSalesReportPrinted" : "allSalesReportPrinted")
                .getEvent().save();
    }

    public static void fireSalesReportBuilt(boolean currentSession) {
        new UserEventBuilder(currentSession ? "currentSalesReportBuilt" : "allSalesReportBuilt")
                .getEvent().save();
    }

    /**
     * The list is passed through CollectionsUtil.filterDuplicates before names are extracted and
     * joined with ", "; an empty list yields an empty string, and the transform is a lazy view
     * evaluated during the join.
     */
    public static String getNamesList(List<? extends LocalizableNamePersistedEntity> entities) {
        return Joiner.on(", ").join(
                Iterables.transform(CollectionsUtil.filterDuplicates(entities),
                        LocalizableNamePersistedEntity.FUNCTION_NAME)
        );
    }
}

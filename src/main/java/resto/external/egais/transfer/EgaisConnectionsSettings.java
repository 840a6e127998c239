/*
 * Groups the EGAIS settings for a whole installation: the set of per-point connections plus flags
 * for unsealing on write-off, auto-sending, the pending-send interval, mark retention and the
 * daily stop-updating time. It is a mutable bean whose fields start at the defaults given by
 * initializers and the Default annotations. Readers of the stop time should call
 * getStopUpdatingTimeEffective, which turns null into the shared default. equals and hashCode
 * cover every field, so two settings objects match only when all values and connection sets agree.
 */
package resto.external.egais.transfer;

import com.google.common.collect.Sets;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.external.egais.EgaisTimeConstants;

/**
 * Настройки подключения к сервису ЕГАИС.
 *
 */
@DataClassEntityField
public class EgaisConnectionsSettings {

    // Флаг: управляются ли подключения из RMS
    @DefaultBool(true)
    private boolean rmsManagedConnection = true;

    /**
     * Starts as an empty mutable HashSet, so a new object never has null connections.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<EgaisConnectionSettings> connections = Sets.newHashSet();

    // Вскрывать маркированную продукцию при списании со склада.
    @DefaultBool(false)
    private boolean unsealMarkedWriteoffFromStore;

    // Вскрывать немаркированную продукцию при списании со склада.
    @DefaultBool(false)
    private boolean unsealUnmarkedWriteoffFromStore;

    // Время прекращения обновления.
    // Если равно null, то используется время по умолчанию.
    @DefaultNull
    @Nullable
    private LocalTime stopUpdatingTime;

    // Автоматическая отправка документов
    @DefaultBool(false)
    private boolean autoSend;

    // Автоматическая отправка документов за текущий день
    @DefaultBool(false)
    private boolean autoSendToday;

    // Интервал отправки ожидающих документов, в минутах
    @DefaultNumber(32)
    private int pendingDocumentsSendIntervalMinutes = 32;

    // Сколько дней хранить марки
    private int markKeepDays;

    public boolean isRmsManagedConnection() {
        // Defaults to true, both by the field initializer and by @DefaultBool(true).
        return rmsManagedConnection;
    }

    public void setRmsManagedConnection(boolean rmsManagedConnection) {
        this.rmsManagedConnection = rmsManagedConnection;
    }

    @org.jetbrains.annotations.NotNull
    public Set<EgaisConnectionSettings> getConnections() {
        // Returns the live set, not a copy. Adding to it changes this object and its hashCode.
        return connections;
    }

    public void setConnections(@org.jetbrains.annotations.NotNull Set<EgaisConnectionSettings> connections) {
        // Replaces the reference outright. The caller's set is kept as-is, and null is excluded
        // only by the annotation.
        this.connections = connections;
    }

    public boolean isUnsealMarkedWriteoffFromStore() {
        return unsealMarkedWriteoffFromStore;
    }

    public void setUnsealMarkedWriteoffFromStore(boolean unsealMarkedWriteoffFromStore) {
        this.unsealMarkedWriteoffFromStore = unsealMarkedWriteoffFromStore;
    }

    public boolean isUnsealUnmarkedWriteoffFromStore() {
        return unsealUnmarkedWriteoffFromStore;
    }

    public void setUnsealUnmarkedWriteoffFromStore(boolean unsealUnmarkedWriteoffFromStore) {
        this.unsealUnmarkedWriteoffFromStore = unsealUnmarkedWriteoffFromStore;
    }

    @Nullable
    public LocalTime getStopUpdatingTime() {
        return stopUpdatingTime;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getStopUpdatingTimeEffective() {
        LocalTime stopUpdatingTime = getStopUpdatingTime();
        return stopUpdatingTime == null
                ? EgaisTimeConstants.DEFAULT_STOP_UPDATING_TIME.getTime()
                : stopUpdatingTime;
    }

    public void setStopUpdatingTime(@Nullable LocalTime stopUpdatingTime) {
        this.stopUpdatingTime = stopUpdatingTime;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    public boolean isAutoSendToday() {
        return autoSendToday;
    }

    public void setAutoSendToday(boolean autoSendToday) {
        this.autoSendToday = autoSendToday;
    }

    public int getPendingDocumentsSendIntervalMinutes() {
        return pendingDocumentsSendIntervalMinutes;
    }

    public void setPendingDocumentsSendIntervalMinutes(int pendingDocumentsSendIntervalMinutes) {
        // No range check is made. Zero or negative minutes are stored unchanged.
        this.pendingDocumentsSendIntervalMinutes = pendingDocumentsSendIntervalMinutes;
    }

    public int getMarkKeepDays() {
        // Unlike the other settings, this field has no initializer or Default annotation, so a
        // fresh object holds 0.
        return markKeepDays;
    }

    public void setMarkKeepDays(int markKeepDays) {
        this.markKeepDays = markKeepDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact getClass test means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass())
            return false;
        EgaisConnectionsSettings that = (EgaisConnectionsSettings) o;
        return rmsManagedConnection == that.rmsManagedConnection &&
               unsealMarkedWriteoffFromStore == that.unsealMarkedWriteoffFromStore &&
               unsealUnmarkedWriteoffFromStore == that.unsealUnmarkedWriteoffFromStore &&
               autoSend == that.autoSend &&
               autoSendToday == that.autoSendToday &&
               pendingDocumentsSendIntervalMinutes == that.pendingDocumentsSendIntervalMinutes &&
               markKeepDays == that.markKeepDays &&
               connections.equals(that.connections) &&
               Objects.equals(stopUpdatingTime, that.stopUpdatingTime);
    }

    @Override
    public int hashCode() {

        // Uses the same nine fields as equals, so equal objects hash alike. Mutating the
        // connections set changes the hash of an object already stored in a hash-based collection.
        return Objects.hash(rmsManagedConnection, connections, unsealMarkedWriteoffFromStore, unsealUnmarkedWriteoffFromStore, stopUpdatingTime, autoSend, autoSendToday,
                pendingDocumentsSendIntervalMinutes, markKeepDays);
    }
}

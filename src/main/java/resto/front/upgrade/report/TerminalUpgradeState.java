/*
 * Holds the upgrade readiness of one terminal: a status drawn from TerminalUpgradeStatus, when it
 * was received, a target version, a settings revision and a list of check results. Unlike
 * TerminalExchangeState, its setters assign fields directly with no updating()/update() calls. The
 * status is persisted by enum name in a column sized by TerminalUpgradeStatus.MAX_LENGTH.
 * checkResults starts as an empty list and is serialized as XML.
 */
package resto.front.upgrade.report;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.utils.collect.CollectionsUtil;
import resto.watchdog.CheckResult;

/**
 * Состояние обновления терминала
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class TerminalUpgradeState extends CachedEntity {

    /**
     * Терминал, для которого состояние обновления
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    /**
     * Статус обновления терминала
     */
    @Column(length = TerminalUpgradeStatus.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TerminalUpgradeStatus status;

    /**
     * Время получения
     */
    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalDateTime dateReceived;

    /**
     * Целевая версия, на которую должен обновиться терминал
     */
    @Nullable
    private String targetVersion;

    /**
     * Версия настроек
     */
    private int revisionSettings;

    /**
     * Результаты проверок
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TerminalUpgradeState"),
                    @Parameter(name = "fieldName", value = "checkResults")
            }
    )
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CheckResult> checkResults = new ArrayList<>();

    /**
     * Every final or not-null field is set to null here, because the final terminal must be
     * assigned in each constructor; the non-null annotations on the getters do not hold for an
     * object built only this way.
     */
    @ConstructorWithoutArgs
    protected TerminalUpgradeState() {
        terminal = null;
        dateReceived = null;
        status = null;
    }

    /**
     * Always reports zero items for this entity.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @org.jetbrains.annotations.NotNull
    public TerminalUpgradeStatus getStatus() {
        return status;
    }

    /**
     * Because the enum is stored by name, adding a constant longer than the column length fails
     * when TerminalUpgradeStatus is first initialized, before anything is written.
     */
    public void setStatus(@org.jetbrains.annotations.NotNull TerminalUpgradeStatus status) {
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public LocalDateTime getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(@org.jetbrains.annotations.NotNull LocalDateTime dateReceived) {
        this.dateReceived = dateReceived;
    }

    @Nullable
    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(@Nullable String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public int getRevisionSettings() {
        return revisionSettings;
    }

    public void setRevisionSettings(int revisionSettings) {
        this.revisionSettings = revisionSettings;
    }

    @org.jetbrains.annotations.NotNull
    public List<CheckResult> getCheckResults() {
        // Returns the stored list itself, so changes made through it change this entity's results.
        return checkResults;
    }

    public void setCheckResults(@org.jetbrains.annotations.NotNull List<CheckResult> checkResults) {
        // Keeps the caller's list as given, with no copy, so later changes by the caller show up
        // here.
        this.checkResults = checkResults;
    }

    @Override
    protected String toStringOverride() {
        // Prints the number of check results rather than their contents, e.g. "<base>
        // {READY_FOR_AUTO, terminal=T, checkResults=3, dateReceived=...}".
        return String.format("%s {%s, terminal=%s, checkResults=%d, dateReceived=%s}",
                super.toStringOverride(), status, terminal, CollectionsUtil.tryGetSize(checkResults), dateReceived);
    }

}

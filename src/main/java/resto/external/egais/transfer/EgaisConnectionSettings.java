/*
 * Holds the connection data for one EGAIS point: its name, FSRAR id, service URL and optional
 * shared-store terminal data. Instances are immutable. All fields are final and set only by the
 * six-argument constructor; the shorter constructors delegate to it. Callers read the values
 * through plain getters. The TTN version fields have getters, but no constructor here gives them
 * anything other than null.
 */
package resto.external.egais.transfer;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.external.egais.model.EgaisInternalDocumentStatus;

/**
 * Настройки подключения сервиса ЕГАИС.
 *
 */
@DataClassEntityField
public class EgaisConnectionSettings {

    // Название точки.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    // Идентификатор точки в ФСРАР.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String fsRarId;

    // Версия TTN
    @Nullable
    private final String versionTtn;

    // Новая версия TTN
    @Nullable
    private final String versionTtnNew;

    // Статус версии TTN
    @Nullable
    private final EgaisInternalDocumentStatus versionTtnStatus;

    // URL подключения.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String url;

    // Идентификатор общего склада. Может быть null
    @Nullable
    private final Guid terminalId;

    // Наименование общего склада
    @Nullable
    private final String terminalName;

    // Список id общих складов, с которыми разрешено работать
    @Nullable
    private final Collection<Guid> allowedTerminals;

    /**
     * The no-arg form fills the three non-null strings with empty values and all terminal data
     * with null, so the non-null contract on name, fsRarId and url still holds.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisConnectionSettings() {
        this("", "", "", null, null, null);
    }

    public EgaisConnectionSettings(@org.jetbrains.annotations.NotNull String name,
                                   @org.jetbrains.annotations.NotNull String fsRarId,
                                   @org.jetbrains.annotations.NotNull String url) {
        // A point built this way has no shared store: terminalId, terminalName and
        // allowedTerminals are all null.
        this(name, fsRarId, url, null, null, null);
    }

    /**
     * Every constructor path ends here.
     */
    public EgaisConnectionSettings(@org.jetbrains.annotations.NotNull String name,
                                   @org.jetbrains.annotations.NotNull String fsRarId,
                                   @org.jetbrains.annotations.NotNull String url, @Nullable Guid terminalId, @Nullable String terminalName,
                                   @Nullable Collection<Guid> allowedTerminals) {
        this.name = name;
        this.fsRarId = fsRarId;
        // The three TTN version fields are always null for objects built by these constructors, so
        // getVersionTtn, getVersionTtnNew and getVersionTtnStatus return null for them.
        this.versionTtn = null;
        this.versionTtnNew = null;
        this.versionTtnStatus = null;
        this.url = url;
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        // The reference is stored as passed, not copied, so later changes the caller makes to that
        // collection show through getAllowedTerminals.
        this.allowedTerminals = allowedTerminals;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    @org.jetbrains.annotations.NotNull
    public String getFsRarId() {
        return fsRarId;
    }

    @Nullable
    public String getVersionTtn() {
        return versionTtn;
    }

    @Nullable
    public String getVersionTtnNew() {
        return versionTtnNew;
    }

    @Nullable
    public EgaisInternalDocumentStatus getVersionTtnStatus() {
        return versionTtnStatus;
    }

    @org.jetbrains.annotations.NotNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public Guid getTerminalId() {
        return terminalId;
    }

    @Nullable
    public String getTerminalName() {
        return terminalName;
    }

    @Nullable
    public Collection<Guid> getAllowedTerminals() {
        return allowedTerminals;
    }

    @Override
    public String toString() {
        // The TTN version fields and allowedTerminals are left out. A null terminalId or
        // terminalName prints as 'null' inside quotes.
        return "EgaisConnectionSettings{" +
               "name='" + name + '\'' +
               ", fsRarId='" + fsRarId + '\'' +
               ", url='" + url + '\'' +
               ", terminalId='" + terminalId + '\'' +
               ", terminalName='" + terminalName + '\'' +
               '}';
    }
}

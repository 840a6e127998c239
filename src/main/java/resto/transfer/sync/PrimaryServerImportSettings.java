/*
 * Persisted entity that holds the primary-server import settings: server address, login, date
 * period and the document types to load. It keeps no password; createRemoteServerSettings takes
 * one from the caller. Dates are copied through copyDate when set, and document types are kept in
 * an EnumSet.
 */
package resto.transfer.sync;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.documents.DocumentType;
import resto.db.EntityCachingPolicy;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.replication.RemoteServerSettings;
import resto.utils.DateUtils;

/**
 * autoAssignLocalId is false, so the id must be set before saving, as ImportHelper.saveSettings
 * does.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL", autoAssignLocalId = false)
public class PrimaryServerImportSettings extends PersistedEntity {
    private String url;
    private String login;
    private Date dateFrom;
    private Date dateTo;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DocumentType> documentTypes = EnumSet.noneOf(DocumentType.class);

    /**
     * Адрес сервера
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Логин
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return набор типов документов, отмеченных как загружаемые.
     */
    @org.jetbrains.annotations.NotNull
    public Set<DocumentType> getDocumentTypes() {
        // Returns the live set, so changes made through it change these settings.
        return documentTypes;
    }

    /**
     * Устанавливает набор типов документов для загрузки.
     *
     * @param documentTypes типы документов, которые нужно включить в загрузку.
     */
    public void setDocumentTypes(@org.jetbrains.annotations.NotNull Collection<DocumentType> documentTypes) {
        // copyOf detaches the set from the caller's collection and orders it by enum declaration.
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet.
        this.documentTypes = EnumSet.copyOf(documentTypes);
    }

    /**
     * Дата с которой начинается период загружаемых документов.
     * Документы, с датой, которая раньше этой, загружены не будут.
     */
    public Date getDateFrom() {
        return dateFrom;
    }

    public String getFormattedDateFrom() {
        // Uses the same DATE_FORMAT pattern that parseRequestParameters parses, so the text can be
        // sent back as the from parameter.
        return DateUtils.DATE_FORMAT.format(getDateFrom());
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    /**
     * Дата по которую выполняется загрузка документов.
     * Документы, с датой, которая позже этой, загружены не будут.
     */
    public Date getDateTo() {
        return dateTo;
    }

    public String getFormattedDateTo() {
        return DateUtils.DATE_FORMAT.format(getDateTo());
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }


    public RemoteServerSettings createRemoteServerSettings(String password) {
        // The password is supplied on each call, because these settings do not store it.
        return new RemoteServerSettings(getUrl(), getLogin(), password);
    }
}

/*
 * Stores a discount card as a cached entity keyed by a Guid, with a required track string, an
 * optional number and comment, a soft-delete flag and an optional owning counteragent. Ownership
 * can be read two ways: isAnonymous only tests for a missing owner, while getOwner throws when
 * there is none, so callers check isAnonymous first. The owner can only be set from code in this
 * package, which is how CrmCounteragent links cards to itself when they are added.
 */
package resto.crm.counteragents.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class CrmCard extends CachedEntity {

    /**
     * Required both for bean validation and for static null analysis, so every public constructor
     * demands a track.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String track;

    private String number;

    private String comment;

    /**
     * Defaults to false both in Java and through DefaultBool.
     */
    @DefaultBool(false)
    private Boolean deleted = false;

    /**
     * null, если данная дисконтная карта анонимна
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "counteragent_Id")
    private CrmCounteragent owner;

    /**
     * Leaves track null, so the card does not pass validation until a track is set.
     */
    protected CrmCard() {
        super(Guid.next());
    }

    public CrmCard(@org.jetbrains.annotations.NotNull String track) {
        super(Guid.next());
        this.track = track;
    }

    public CrmCard(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String track) {
        super(id);
        this.track = track;
    }

    /**
     * Always 0, because a card has no child items of its own.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public String getTrack() {
        return track;
    }

    public void setTrack(@org.jetbrains.annotations.NotNull String track) {
        this.track = track;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Boolean.TRUE.equals turns a null field into false, so the result is never null.
     */
    public Boolean isDeleted() {
        return Boolean.TRUE.equals(deleted);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public CrmCounteragent getOwner() {
        // Fails instead of returning null, so anonymous cards must be checked with isAnonymous
        // before this is called.
        if (owner == null) {
            throw RestoException.format("Card owner cannot be null");
        }

        return owner;
    }

    /**
     * Package-private, so only code in this package, such as CrmCounteragent.fixCardsOwner, can
     * change the owner.
     */
    void setOwner(@org.jetbrains.annotations.NotNull CrmCounteragent owner) {
        this.owner = owner;
    }

    public boolean isAnonymous() {
        return owner == null;
    }

    public void validateCardAnonymous() {
        // Does nothing for an anonymous card and throws with the card's id when it has an owner.
        if (owner != null) throw RestoException.format("CrmCard %s is not anonymous.", getId());
    }

}

/*
 * Abstract base entity for a company or a private person, stored with joined-table inheritance,
 * holding contact fields, a required full name, a soft-delete flag and the set of discount cards.
 * The card set is mapped by CrmCard.owner, so the card side holds the link, and adding a card to
 * the set alone does not make this counteragent its owner. For that reason addCard and setCards
 * both pass their cards to fixCardsOwner, which assigns the stored counteragent instance, or this
 * object if none is stored yet, as owner. getCards gives only a read-only view, so cards change
 * only through those two methods.
 */
package resto.crm.counteragents.model;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

/**
 * Компания или физическое лицо
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class CrmCounteragent extends CachedEntity implements CachedEntityWithItems {

    /**
     * Final and never null; loaded eagerly and cascaded, and it reports the item count through
     * getItemsCount.
     */
    @OneToMany(mappedBy = "owner", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<CrmCard> cards = Sets.newHashSet();
    private String phone;
    private String cellPhone;
    private String email;
    private String address;
    private String additionalContactsInfo;
    private String nickName;

    /**
     * Полное имя контрагента
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    private String comment;

    @DefaultBool(false)
    private Boolean deleted = false;

    protected CrmCounteragent(@org.jetbrains.annotations.NotNull String name) {
        super(Guid.next());
        this.name = name;
    }

    protected CrmCounteragent(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
        super(id);
        this.name = name;
    }

    /**
     * Used when an instance is created with no arguments; name stays null despite being required,
     * so it must be set before the entity passes validation.
     */
    @ConstructorWithoutArgs
    protected CrmCounteragent() {
        super(Guid.next());
        this.name = null;
    }

    @Override
    public int getItemsCount() {
        // The item count is the number of linked cards.
        return CollectionsUtil.tryGetSize(cards);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @org.jetbrains.annotations.NotNull
    public Set<CrmCard> getCards() {
        // A read-only view of the live set, so later addCard or setCards calls show up in it, but
        // callers cannot change membership through it.
        return Collections.unmodifiableSet(cards);
    }

    public void addCard(final CrmCard card) {
        // A card that is already in the set is not added twice, but its owner is still checked and
        // fixed.
        cards.add(card);
        fixCardsOwner(Collections.singleton(card));
    }

    public void setCards(@org.jetbrains.annotations.NotNull Set<CrmCard> cards) {
        // Replaces the whole set: it is cleared first and then filled from the argument, and only
        // the new cards go through the owner fix. Cards left out of the argument lose their owner.
        for (CrmCard card : this.cards) {
            if (!cards.contains(card) && !card.isAnonymous()) {
                card.updating();
                card.setOwner(null);
                card.update();
            }
        }
        this.cards.clear();
        this.cards.addAll(cards);
        fixCardsOwner(cards);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAdditionalContactsInfo() {
        return additionalContactsInfo;
    }

    public void setAdditionalContactsInfo(String additionalContactsInfo) {
        this.additionalContactsInfo = additionalContactsInfo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isDeleted() {
        return Boolean.TRUE.equals(deleted);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    private void fixCardsOwner(@org.jetbrains.annotations.NotNull Collection<CrmCard> cardsToFix) {
        // Владельцем карт назначается сохранённый экземпляр контрагента, если он есть, иначе текущий
        CrmCounteragent savedCounterAgent = RestoServiceLocator.get(EntityManager.class).get(CrmCounteragent.class, getId());

        // A counteragent that has not been saved yet has no stored instance, so the new cards
        // point to this object.
        savedCounterAgent = savedCounterAgent == null ? this : savedCounterAgent;

        for (CrmCard card : cardsToFix) {
            // The anonymous test must come first, because getOwner throws on a card that has no
            // owner. Reference inequality means a card owned by another instance with the same id
            // is also re-linked.
            if (card.isAnonymous() || card.getOwner() != savedCounterAgent) {
                // Each owner change is wrapped in the card's updating() and update() calls, in
                // that order. Cards that already point to the right instance are left untouched.
                card.updating();
                card.setOwner(savedCounterAgent);
                card.update();
            }
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    /**
     * Requires a non-null name, matching the validation on the field.
     */
    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }


}

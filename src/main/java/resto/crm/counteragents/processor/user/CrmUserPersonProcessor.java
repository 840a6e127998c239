/*
 * Keeps a User synchronized with a CRM person through one stored CrmUserMapping. The factory
 * builds the processor and loads any existing mapping before it is used. That mapping field is
 * shared state: it decides which user is related, it is created on the first update, and the
 * card-deletion, person-deletion and fill-info hooks read it. Property updates copy the person's
 * name, card, address, passport, phones, gender, login and birthday onto the user and then save
 * it. The overridden fire methods turn entity changes into user back-end events.
 */
package resto.crm.counteragents.processor.user;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.model.CrmRussianPassportInfo;
import resto.crm.counteragents.processor.CrmPersonProcessor;
import resto.crm.counteragents.processor.CrmPersonToEntityProcessor;
import resto.crm.counteragents.processor.CrmPersonWrapper;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.PassportInfo;
import resto.front.User;
import resto.front.card.Card;
import resto.utils.DateInfo;
import resto.utils.Exceptions;

/** Синхронизация {@link resto.crm.counteragents.model.CrmPerson} и {@link User} */
class CrmUserPersonProcessor extends CrmPersonToEntityProcessor<User, CrmUserWrapper> {

    /**
     * Stays null until a user has been linked to this person. It is set either by initMappings or
     * by createMappingIfNotExists.
     */
    private CrmUserMapping mapping;

    @NotNull
    private final CrmMappingsDao dao;

    public static ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> getFactory() {
        return FACTORY;
    }

    /**
     * The constructor is private, so outside code gets processors only through this factory. The
     * factory always calls initMappings, so the mapping reflects stored state before any hook
     * runs.
     */
    private static final ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> FACTORY = (crmPerson, dao, em) -> {
        final CrmUserPersonProcessor processor = new CrmUserPersonProcessor(crmPerson, dao, em);
        processor.initMappings();
        return processor;
    };

    private CrmUserPersonProcessor(@NotNull CrmPersonWrapper crmPerson, @NotNull CrmMappingsDao dao, @NotNull EntityManager em) {
        super(crmPerson, em);
        this.dao = dao;
    }

    private void initMappings() {
        mapping = dao.tryGetMappingByPerson(CrmUserMapping.class, getCrmPersonSaved());
    }

    @Override
    @NotNull
    protected Collection<CrmUserWrapper> getRelatedWrappers() {
        // A user supplied on the incoming person wrapper takes precedence over the stored mapping.
        // The result therefore holds at most one wrapper.
        CrmUserWrapper user = getPersonWrapper().getUser();
        if (user != null) {
            return Collections.singleton(user);
        }
        if (mapping != null) {
            return Collections.singleton(new CrmUserWrapper(mapping));
        }
        return Collections.emptyList();
    }

    @Override
    public void processCardsDeleted(@NotNull Collection<CrmCard> deletedCards) {
        // Only the card held by the mapping matters. With no mapping or no card, every deleted
        // card is skipped.
        CrmCard mappingCard = mapping == null ? null : mapping.getCrmCard();
        for (CrmCard card : deletedCards) {
            // Cards are matched by id rather than by object identity.
            if (mappingCard == null || !mappingCard.getId().equals(card.getId())) {
                continue;
            }

            // The mapping holds a single card, so the method clears the user's auth card and the
            // mapping's card, saves the user, marks the mapping changed and returns on the first
            // match.
            User user = mapping.getUser();
            user.setAuthCard(null);
            user.mergeSaveOrUpdate();
            mapping.updating();
            mapping.setCrmCard(null);
            mapping.update();
            return;
        }
    }

    @Override
    protected void updateByCrmPerson(@NotNull User savedEntity, @NotNull CrmUserWrapper wrapper) {
        // The mapping must exist before the properties are updated, because updateCard reads
        // mapping.getCrmCard() and would fail on a null mapping.
        createMappingIfNotExists(savedEntity, wrapper);
        updateUserProperties(savedEntity);
    }

    private void updateUserProperties(@NotNull User user) {
        user.updating();
        CrmPerson crmPerson = getCrmPersonSaved();
        updateName(user);
        updateCard(user);

        user.setAddress(crmPerson.getAddress());
        updatePassportInfo(user);
        user.setPhone(crmPerson.getPhone());
        user.setCellPhone(crmPerson.getCellPhone());
        user.setGender(crmPerson.getGender());

        // A null nickname becomes an empty login name rather than null.
        user.setLoginName(StringUtils.defaultString(crmPerson.getNickName()));
        updateUserBirthday(user);
        user.mergeSaveOrUpdate();
    }

    private void createMappingIfNotExists(@NotNull User user, @NotNull CrmUserWrapper wrapper) {
        // An existing mapping is left unchanged, so a different card id on a later wrapper does
        // not replace the linked card.
        if (mapping == null) {
            CrmCard savedCrmCard = null;
            if (wrapper.getCrmAuthCardId() != null) {
                // The card must exist, and assertContainsCard checks that it belongs to this
                // person before it is linked.
                savedCrmCard = em.getStrict(CrmCard.class, wrapper.getCrmAuthCardId());
                getCrmPersonSaved().assertContainsCard(savedCrmCard);
            }
            mapping = new CrmUserMapping(getCrmPersonSaved(), savedCrmCard, user);
            mapping.save();
        }
    }

    private void updateUserBirthday(@NotNull User user) {
        Date birthday = getCrmPersonSaved().getBirthday();
        // A missing birthday clears the user's stored birthday instead of keeping the old value.
        if (birthday == null) {
            user.setBirthday(null);
        } else {
            DateInfo info = DateInfo.of(birthday);
            user.setBirthday(info);
        }
    }

    private void updateCard(@NotNull User user) {
        CrmCard crmCard = mapping.getCrmCard();
        if (crmCard == null) {
            user.setAuthCard(null);
        } else {
            // The CRM card's track becomes the user's authorization card. When no card is linked,
            // the auth card is cleared.
            user.setAuthCard(new Card(crmCard.getTrack()));
        }
    }

    private void updatePassportInfo(User crmModel) {
        CrmRussianPassportInfo passportInfo = getCrmPersonSaved().getPassportInfo();
        if (passportInfo != null) {
            // The issue date is optional and is converted to DateInfo only when present. A missing
            // passport clears the user's passport info.
            DateInfo issueDate = passportInfo.getIssueDate() == null ? null : DateInfo.of(passportInfo.getIssueDate());
            crmModel.setPassportInfo(new PassportInfo(passportInfo.getSeries(), passportInfo.getNumber(), passportInfo.getIssuer(), issueDate));
        } else {
            crmModel.setPassportInfo(null);
        }
    }

    private void updateName(@NotNull User user) {
        CrmPerson crmPerson = getCrmPersonSaved();
        user.setFirstName(crmPerson.getFirstName());
        user.setMiddleName(crmPerson.getMiddleName());
        user.setLastName(crmPerson.getLastName());
        user.setNameLocal(crmPerson.getName());
    }


    /**
     * Does nothing when no user is linked or the user is already deleted. System users are
     * rejected with an IllegalArgumentException; any other user is marked deleted and a deletion
     * event is fired.
     */
    public void processPersonDeleted() {
        if (mapping == null) {
            return;
        }
        User user = mapping.getUser();
        if (user.isDeleted()) {
            return;
        }
        if (user.isSystem()) {
            throw Exceptions.illegalArgument("Cannot delete 'system' user %s", user);
        }
        user.setDeleted(true);
        fireDeleted(user);

    }

    @Override
    public void fillPersonInfo() {
        if (mapping != null) {
            // Exposes the mapped user on the person wrapper. Nothing is set when no mapping
            // exists.
            getPersonWrapper().setUser(new CrmUserWrapper(mapping));
        }
    }

    @Override
    protected void fireUpdated(User entity) {
        BackEvents.fireUserUpdated(entity);
    }

    @Override
    protected void fireCreated(User entity) {
        BackEvents.fireUserCreated(entity);
    }

    @Override
    protected void fireDeleted(User entity) {
        // Deletion events pass true, and undoDelete below fires the same event with false.
        BackEvents.fireUserDeleted(entity, true);
    }

    @Override
    protected void undoDelete(@NotNull User savedEntity) {
        super.undoDelete(savedEntity);
        BackEvents.fireUserDeleted(savedEntity, false);
    }
}

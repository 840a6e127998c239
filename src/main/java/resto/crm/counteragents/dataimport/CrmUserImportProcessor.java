/*
 * Copies every front-end user into a new CRM person, carrying over name parts, login, address,
 * phones, gender, birthday and passport data. A user whose auth card has a non-blank slip also
 * gets a new CRM card. That card is recorded in the shared map so the later steps can find it by
 * track. A user mapping links the person, the card (possibly null) and the user.
 */
package resto.crm.counteragents.dataimport;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.model.CrmRussianPassportInfo;
import resto.crm.counteragents.processor.user.CrmUserMapping;
import resto.db.EntityManager;
import resto.front.PassportInfo;
import resto.front.User;

class CrmUserImportProcessor {

    @NotNull
    private final EntityManager em;
    @NotNull
    private final Map<String, CrmCard> createdCards;

    CrmUserImportProcessor(@NotNull EntityManager em, @NotNull Map<String, CrmCard> createdCards) {
        this.em = em;
        this.createdCards = createdCards;
    }

    void process() {
        for(User user : em.getAll(User.class)) {
            createPersonBy(user);
        }
    }

    private CrmPerson createPersonBy(@NotNull final User user) {
        // The person is saved first and only updated after all fields are set, so one update
        // stores the filled-in record.
        final CrmPerson result = new CrmPerson(user.getName());
        em.save(result);

        result.setFirstName(user.getFirstName());
        result.setMiddleName(user.getMiddleName());
        result.setLastName(user.getLastName());
        result.setNickName(user.getLoginName());
        final CrmCard card = createCardIfNecessary(user);
        if(card != null) {
            result.addCard(card);
        }
        result.setAddress(user.getAddress());
        final PassportInfo userPassportInfo = user.getPassportInfo();
        if(userPassportInfo != null) {
            // Only the issue date is converted to a Date; a missing issue date stays null instead
            // of failing.
            final Date issueDate = userPassportInfo.getIssueDate() == null ? null : userPassportInfo.getIssueDate().toDate();
            result.setPassportInfo(new CrmRussianPassportInfo(userPassportInfo.getSeries(), userPassportInfo.getNumber(), userPassportInfo.getIssuer(), issueDate));
        }
        result.setPhone(user.getPhone());
        result.setCellPhone(user.getCellPhone());
        result.setGender(user.getGender());
        // A missing birthday leaves the person's birthday unset.
        if(user.getBirthday() != null) {
            result.setBirthday(user.getBirthday().toDate());
        }
        em.update(result);

        // The card is null for users without an auth card, and the mapping is still saved.
        final CrmUserMapping mapping = new CrmUserMapping(result, card, user);
        em.save(mapping);

        return result;
    }

    @Nullable
    private CrmCard createCardIfNecessary(@NotNull final User user) {
        // The slip must be non-null and contain non-whitespace text; otherwise no card is created.
        if(user.getAuthCard() != null && StringUtils.hasText(user.getAuthCard().getSlip())) {
            final String track = user.getAuthCard().getSlip();
            final CrmCard card = new CrmCard(track);
            card.setNumber(track);
            // If two users share a slip, the later card replaces the earlier one in the map, and
            // both cards are saved.
            createdCards.put(track, card);
            em.save(card);
            return card;
        } else {
            return null;
        }
    }

    private static String getFullName(String firstName, String middleName, String lastName) {
        final StringBuilder name = new StringBuilder();
        if(StringUtils.hasText(lastName)) {
            name.append(lastName);
        }
        if (StringUtils.hasText(firstName)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(firstName);
        }
        if (StringUtils.hasText(middleName)) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(middleName);
        }
        return name.toString();
    }
}

/*
 * Resolves a magnetic card swipe to an authorization card by matching a track-2-only swipe against
 * users' pass numbers. parse scans every User loaded by the EntityManager, skips deleted users and
 * users whose auth card slip differs, and returns an AuthCard for the first user the date checks
 * allow, or null.
 */
package resto.front.card_processing;

import java.util.Date;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.front.card.Card;
import resto.utils.DateUtils;

/**
 * Фабрика создания карт авторизации.
 */
public class AuthCardFactory implements CardFactory {

    @Override
    public BaseCard parse(MagnetTrackData trackData) {
        // Only a swipe with track 2 alone counts as a pass; if track 1 or track 3 is present, the
        // result is null.
        if (trackData.getTrack2() != null &&
            trackData.getTrack1() == null &&
            trackData.getTrack3() == null) {
            // Если передан только второй трек, то будем пытаться сопоставить с номером пропуска
            String number = trackData.getTrack2();
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            User resultUser = null;
            // The first matching user who passes the date checks wins, so for users sharing a
            // slip, the iteration order of getAll decides.
            for (User user : entityManager.getAll(User.class)) {
                Card authCard = user.getAuthCard();
                if (authCard == null || !number.equals(authCard.getSlip())) {
                    continue;
                }
                if (user.isDeleted()) {
                    continue;
                }
                // With no deactivation date, the user is always accepted.
                if (user.getDeactivationDate() == null) {
                    resultUser = user;
                    break;
                } else {
                    // Если установлена активация, меньше деактивации и мы вошли позже активации
                    if (user.getActivationDate() != null &&
                        user.getActivationDate().toDate().after(user.getDeactivationDate().toDate()) &&
                        new Date().after(user.getActivationDate().toDate())) {
                        resultUser = user;
                        break;
                    } else {
                        // В противном случае проверяем по дате деактивации
                        // Берем на день больше, потому что сравниваем по времени, а проверять надо  по дню
                        Date lastDayCanLogin = DateUtils
                                .toDate(user.getDeactivationDate().toLocalDate().plusDays(1));
                        // Example: a deactivation date on the 10th becomes a limit on the 11th, so
                        // a login during the 10th still passes.
                        if (!(new Date().after(lastDayCanLogin))) {
                            resultUser = user;
                            break;
                        }
                    }
                }
            }
            return resultUser == null ? null : new AuthCard(resultUser);
        }
        return null;
    }
}

/*
 * After entities load, gives every non-system user with a null or blank code a number code that is
 * not already in use. The first loop collects the existing codes and the users to fill. The second
 * loop hands out codes in increasing order, skipping any that are taken.
 */
package resto.db.upgrade.script.v1_2;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.User;

/**
 * Проставляет коды несистемным сотрудникам, у которых код не заполнен. Каждому такому сотруднику назначается
 * наименьшее свободное число, начиная с 0, не совпадающее с уже существующими кодами.
 */
public class UserCodesUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        Collection<String> existingCodes = new HashSet<String>();
        Collection<User> notFilledUsers = new HashSet<User>();

        for (User user : RestoServiceLocator.get(EntityManager.class).getAll(User.class)) {
            if (user.isSystem()) {
                continue;
            }
            else if (user.getCode() != null && !user.getCode().trim().isEmpty()
                    && !existingCodes.contains(user.getCode())) {
                // Only the first occurrence of a non-blank code is recorded here. A repeated code
                // falls to the empty last branch, so duplicates among existing codes stay as they
                // are.
                existingCodes.add(user.getCode());
            }
            else if (user.getCode() == null || user.getCode().trim().isEmpty()) {
                notFilledUsers.add(user);
            }
            else {
                // повторяющийся код у разных сотрудников оставляем как есть
            }
        }

        // The counter starts at -1, so the first candidate is 0. For example, with existing codes
        // 0, 1 and 3 and two users to fill, the first user gets 2 and the second gets 4. Users are
        // taken in HashSet iteration order, so which user gets which number is not fixed.
        int maxCode = -1;
        for (User user : notFilledUsers) {
            String code;
            ++maxCode;

            code = String.valueOf(maxCode);
            while (existingCodes.contains(code)) {
                ++maxCode;
                code = String.valueOf(maxCode);
            }

            existingCodes.add(code);

            user.updating();
            user.setCode(code);
            user.update();
        }
    }

    @NotNull
    public String getId() {
        return "UserCodesUpgrade";
    }
}

/*
 * Deletion method bound to one user, who must not be null. Its id is the user's id plus "_dm"; its
 * text is the localized WriteOffDueTo message filled with the user's name. It passes true to the
 * parent.
 */
package resto.front.order;

import resto.config.Group;
import resto.db.DataClass;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class UserDeletionMethod extends OrderDeletionMethod {
    private User user;
    private Group group;

    protected UserDeletionMethod() {
    }

    UserDeletionMethod(User user, Group group) {
        super(String.valueOf(user.getId()) + "_dm", String.format(LocalizationUtil.getMessage(RestoServerResources.WriteOffDueTo), user.getName()), true);
        this.user = user;
        this.group = group;
    }
}

/*
 * A value object holding who may apply a discount: the allowed roles, whether applying it needs
 * confirmation and by which role, and a second-sliding-only flag. A freshly built instance allows
 * no roles and needs no confirmation. Equality compares all four fields.
 */
package resto.front.order.discount;

import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.front.Role;

@DataClassEntityField
public class DiscountRights {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Role> allowedRoles = new HashSet<Role>();
    
    @Updatable
    private boolean mustBeConfirmed = false;
    
    @Updatable
    private Role confirmedBy = null;


    @Updatable
    private boolean forSecondSlidingOnly = false;


    public DiscountRights() {}

    @org.jetbrains.annotations.NotNull
    public Set<Role> getAllowedRoles() {
        return allowedRoles;
    }

    public boolean getMustBeConfirmed() {
        return mustBeConfirmed;
    }
    
    public Role getConfirmedBy() {
        return confirmedBy;
    }

    public boolean getForSecondSlidingOnly() {
        return forSecondSlidingOnly;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) 
            return true; 
          
        // The exact class must match, so an instance of a subclass never equals a plain instance.
        if (obj == null || getClass() != obj.getClass()) 
            return false;
        
        DiscountRights that = (DiscountRights)obj;
        // Objects.equal treats two null confirming roles as equal.
        return Objects.equal(this.allowedRoles, that.allowedRoles) &&
               Objects.equal(this.confirmedBy, that.confirmedBy) &&
               this.mustBeConfirmed == that.mustBeConfirmed &&
               this.forSecondSlidingOnly == that.forSecondSlidingOnly;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(allowedRoles, confirmedBy, mustBeConfirmed, forSecondSlidingOnly);
    }
}

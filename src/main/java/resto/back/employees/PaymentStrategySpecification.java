/*
 * The value stored inside a payment strategy: the main role, whose pay lives on the strategy
 * itself, and a list of items giving pay for other roles. equals and hashCode cover both parts.
 * Because list equality follows order, two specifications match only when they have the same items
 * in the same order.
 */
package resto.back.employees;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.Role;

@DataClassEntityField
public class PaymentStrategySpecification {

    @Nullable
    private Role mainRole;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<PaymentStrategySpecificationItem> items;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentStrategySpecification() {
        // A null main role makes PaymentStrategy.getPayment fall back to the employee's own main
        // role.
        this.items = new ArrayList<>();
        this.mainRole = null;
    }

    public PaymentStrategySpecification(@org.jetbrains.annotations.NotNull Role mainRole) {
        items = new ArrayList<>();
        this.mainRole = mainRole;
    }


    @org.jetbrains.annotations.NotNull
    public List<PaymentStrategySpecificationItem> getItems() {
        // Returns the live list; PaymentStrategy.setPayment adds to it and edits items in place.
        return items;
    }

    @Nullable
    public Role getMainRole() {
        return mainRole;
    }

    public void setMainRole(@org.jetbrains.annotations.NotNull Role mainRole) {
        this.mainRole = mainRole;
    }

    public void addSpecificationItem(@org.jetbrains.annotations.NotNull Role role) {
        // The item copies the role's current schedule type, rate and salary. No check is made for
        // an item that already exists for the role.
        items.add(new PaymentStrategySpecificationItem(role, role.getScheduleType(), role.getPaymentPerHour(), role.getSteadySalary()));
    }

    public boolean removeSpecificationItem(@org.jetbrains.annotations.NotNull Role role) {
        // на случай, если вдруг повторился id.
        List<PaymentStrategySpecificationItem> roleItems = items.stream()
                .filter(item -> role.equals(item.getRole()))
                .collect(Collectors.toList());
        // No match returns false, and more than one match throws without removing anything.
        // Exactly one match is removed and returns true.
        if (roleItems.isEmpty()) {
            return false;
        } else if (roleItems.size() > 1) {
            throw RestoException.format("Found %d payment specification items for role '%s' though only one expected.", roleItems.size(), role);
        } else {
            items.removeAll(roleItems);
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentStrategySpecification that = (PaymentStrategySpecification) o;
        return Objects.equals(mainRole, that.mainRole) &&
                Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainRole, items);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mainRole", mainRole)
                .add("items", items)
                .toString();
    }
}

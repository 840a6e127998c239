/*
 * Redefinition of a modifier binding for one dish: the default and free amounts of the modifier
 * (or modifier group) differ from those of the dish's modifier schema, and the limits may too. A
 * group redefinition holds redefinitions of its child modifiers. A null limit keeps the schema's
 * limit.
 */
package resto.front;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Updatable;

@DataClass
public class ChoiceBindingRedefinition extends AbstractChoiceBinding<ChoiceBindingRedefinition> {

    @Updatable
    @DefaultNull
    @Nullable
    private Integer minimumAmount;

    @Updatable
    @DefaultNull
    @Nullable
    private Integer maximumAmount;

    @Updatable
    @DefaultNull
    @Nullable
    private List<ChoiceBindingRedefinition> childModifiers;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ChoiceBindingRedefinition() {
    }

    @Nullable
    public Integer getMinimumAmount() {
        return minimumAmount;
    }

    @Nullable
    public Integer getMaximumAmount() {
        return maximumAmount;
    }

    @Nullable
    @Override
    public List<ChoiceBindingRedefinition> getChildModifiers() {
        return childModifiers;
    }
}

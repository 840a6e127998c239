/*
 * A modifier binding of a menu item in the exchange format: the modifier (a product, or a group of
 * modifiers) by its external key, guid and article, whether it is a group, whether choosing it is
 * required, and its minimum, maximum and default amounts. It converts to and from ChoiceBinding.
 */
package resto.transfer.menu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.ChoiceBinding;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;

@DataClass
public class ExternalModifier {

    private int id;

    @DefaultNull
    @Nullable
    private Guid guid;

    @DefaultNull
    @Nullable
    private String article;

    private boolean group;

    private boolean required;

    private int minimumAmount;

    private int maximumAmount;

    private int defaultAmount;

    public ExternalModifier() {
    }

    /**
     * @return привязка в формате обмена или null, если у модификатора нет внешнего ключа
     */
    @Nullable
    public static ExternalModifier toExternal(@NotNull ChoiceBinding binding, @NotNull ExportContext mapping) {
        ProductTreeEntity modifier = binding.getModifier();
        Integer key = mapping.getIntegerExternalKey(modifier, ExportNotFoundBehavior.RETURN_NULL);
        if (key == null) {
            return null;
        }
        ExternalModifier result = new ExternalModifier();
        result.id = key;
        result.guid = modifier.getId();
        result.article = modifier.getNum();
        result.group = modifier instanceof ProductGroup;
        result.required = binding.isRequired();
        result.minimumAmount = binding.getMinimumAmount();
        result.maximumAmount = binding.getMaximumAmount();
        result.defaultAmount = binding.getDefaultAmount();
        return result;
    }

    /**
     * Привязка модификатора; сам модификатор находится по ключу, guid или артикулу.
     */
    @NotNull
    public ChoiceBinding toInternal(@NotNull ImportResolvingStrategy resolvingStrategy) {
        ProductTreeEntity modifier = group
                ? resolvingStrategy.getEntity(ProductGroup.class, ExternalMenuGroup.getMappingArgs(String.valueOf(id), guid, article))
                : resolvingStrategy.getEntity(Product.class, ExternalMenuItem.getMappingArgs(String.valueOf(id), guid, article));
        ChoiceBinding binding = new ChoiceBinding(modifier, required);
        binding.setMinimumAmount(minimumAmount);
        binding.setMaximumAmount(maximumAmount);
        binding.setDefaultAmount(defaultAmount);
        return binding;
    }

    public int getId() {
        return id;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isRequired() {
        return required;
    }
}

/*
 * Replication processor for product tree entities that, while importing on a chain, reconciles the
 * incoming entity's modifiers with the locally stored entity before handing the decision to the
 * base class. processIncomingInChain picks one of two paths. A stored modifier schema wins
 * outright and replaces the incoming modifiers. Otherwise restoreOriginalValues walks the binding
 * tree, with findSameBinding pairing bindings by modifier at each level. Only entities already
 * stored locally are touched.
 */
package resto.back.store.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Проверяет, был ли локальный Продукт со схемой модификаторов, если был, то возвращает обратно,
 * игнорируя копии модификаторов со входящей цепочки.
 *
 * Иначе для привязок с совпадающим модификатором восстанавливает локальные значения
 * splittable и freeOfChargeAmount.
 */
public class ProductModifierSchemaProcessor extends AbstractDataProcessor<ProductTreeEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Injected through the constructor and used to load the stored entity by the incoming id.
     */
    private final EntityManager entityManager;

    public ProductModifierSchemaProcessor(@NotNull EntityManager entityManager) {
        super(ProductTreeEntity.class);

        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            processIncomingInChain(entity);
        }
        // Adjustments are made first, so the base class decides on the already modified entity.
        return super.processReplicatable(entity, replicationContext);
    }

    private void processIncomingInChain(@NotNull ProductTreeEntity entity) {
        ProductTreeEntity originalEntity = entityManager.get(ProductTreeEntity.class, entity.getId());
        if (originalEntity == null) {
            return;
        }

        // Clearing the modifiers before setting the schema drops the incoming modifier bindings,
        // leaving only the stored schema and its redefinitions.
        if (originalEntity.getModifierSchema() != null) {
            entity.clearModifiers();
            entity.setModifierSchema(originalEntity.getModifierSchema());
            entity.setModifierSchemaRedefinitions(originalEntity.getModifierSchemaRedefinitions());
        } else {
            List<ChoiceBinding> originalModifiers = originalEntity.getAllModifiers();
            List<ChoiceBinding> targetModifiers = entity.getAllModifiers();

            // If either side has no bindings there is nothing to pair, so the incoming modifiers
            // stay as they arrived.
            if (originalModifiers.isEmpty() || targetModifiers.isEmpty()) {
                return;
            }

            // Stored bindings with no incoming counterpart are skipped, and incoming bindings with
            // no stored counterpart keep their incoming values.
            for (ChoiceBinding originalBinding : originalModifiers) {
                ChoiceBinding targetBinding = findSameBinding(entity, originalBinding, targetModifiers);
                if (targetBinding == null) {
                    continue;
                }

                restoreOriginalValues(entity, originalBinding, targetBinding);
            }
        }
    }

    /**
     * Copies splittable and freeOfChargeAmount from the stored binding to its incoming match. It
     * then recurses only when both sides have non-empty child lists, pairing children only within
     * the matched parent.
     */
    private void restoreOriginalValues(ProductTreeEntity entity, ChoiceBinding originalBinding, ChoiceBinding targetBinding) {
        targetBinding.setSplittable(originalBinding.isSplittable());
        targetBinding.setFreeOfChargeAmount(originalBinding.getFreeOfChargeAmount());

        if (originalBinding.getChildModifiers() == null || originalBinding.getChildModifiers().isEmpty()) {
            return;
        }
        if (targetBinding.getChildModifiers() == null || targetBinding.getChildModifiers().isEmpty()) {
            return;
        }

        // Идем рекурсивно по дереву
        for (ChoiceBinding originalChildBinding : originalBinding.getChildModifiers()) {
            ChoiceBinding targetChildBinding = findSameBinding(entity, originalChildBinding, targetBinding.getChildModifiers());
            if (targetChildBinding == null) {
                continue;
            }
            restoreOriginalValues(entity, originalChildBinding, targetChildBinding);
        }
    }

    @Nullable
    private ChoiceBinding findSameBinding(
            ProductTreeEntity entity,
            ChoiceBinding sourceBinding,
            Collection<ChoiceBinding> bindings)
    {
        // Bindings match when their modifiers are equal; Objects.equals also lets two null
        // modifiers match.
        List<ChoiceBinding> sameBindings = bindings.stream().filter(b -> Objects.equals(b.getModifier(), sourceBinding.getModifier())).collect(Collectors.toList());

        // With duplicates, a warning is logged and the first match is still returned. For example,
        // with two incoming bindings for the same modifier, only the first receives the stored
        // values.
        if (sameBindings.size() > 1) {
            LOG.warn.format("Found %d bindings with modifier '%s' in entity '%s' despite only one expected.",
                    sameBindings.size(), sourceBinding.getModifier(), entity);

        } else if (sameBindings.isEmpty()) {
            return null;
        }

        return sameBindings.get(0);
    }

    @Override
    public String getChangeId() {
        // The change id ends in 2 and so differs from the class name.
        return "ProductModifierSchemaProcessor2";
    }
}

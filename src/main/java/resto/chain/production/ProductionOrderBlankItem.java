/*
 * One position on a blank tab: a product, its sort position, a comment, an optional container
 * given only by its id, and a list of stores excluded from that container. The class has no
 * setters, so its values come from the constructors. The only exception is the live exclusion
 * list.
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConverterProperties;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public class ProductionOrderBlankItem {

    /**id записи в бланке*/
    private Guid id;

    /**продукт, формирующий позицию*/
    @NotNull
    private @org.jetbrains.annotations.NotNull Product product;

    /**сортировка*/
    private int position;

    /**коментарий к позиции*/
    private String comment;

    /**контейнер, к которому привязан продукт*/
    @DefaultNull
    @ConverterProperties(createSetter=false)
    private Guid containerId;

    /**исключаемые точки из списка контейнера*/
    @NotNull
    private @org.jetbrains.annotations.NotNull List<Store> excludedStores;

    /**конструктор для использования в Hibernate*/
    protected ProductionOrderBlankItem() {
        // The no-arg constructor leaves the @NotNull product null, but creates the exclusion list,
        // so getExcludedStores never returns null.
        this.product = null;
        this.excludedStores = new ArrayList<>();
    }

    public ProductionOrderBlankItem(Guid id, @org.jetbrains.annotations.NotNull Product product, @Nullable Container container, int position, String comment) {
        this.excludedStores = new ArrayList<>();
        this.id = id;
        this.product = product;
        // Only the container's id is kept. A null container gives a null containerId, and no
        // setter is generated for it (createSetter=false).
        this.containerId = container == null ? null : container.getId();
        this.position = position;
        this.comment = comment;
    }

    public Guid getId() {
        return id;
    }

    public @org.jetbrains.annotations.NotNull Product getProduct() {
        return product;
    }

    public int getPosition() {
        return position;
    }

    public String getComment() {
        return comment;
    }

    public Guid getContainerId() {
        return containerId;
    }

    public @org.jetbrains.annotations.NotNull List<Store> getExcludedStores() {
        // The live list is returned; stores are added to or removed from the exclusions through
        // this reference.
        return excludedStores;
    }
}

/*
 * Pairs an ingredient being written off with the dish whose sale causes the write-off, optionally
 * tied to a store. Equality and hashing use the identity of these three references, so instances
 * work as hash keys only when the same Product and Store objects are reused. getStoreProductPair
 * and getExternalTarget turn the stored references into other report and export types.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;

/**
 * Информация о списании.
 */
public class WriteoffProductInfo
{
  /**
   * Ингредиент, который списывается.
   */
  private final Product writeoffIngredient;

  /**
   * Блюдо, с продажи которого происходит списание.
   */
  private final Product targetDish;


  /**
   * Not final and stays null when the two-argument constructor is used, so every reader must
   * handle a missing store.
   */
  private Store  store;

  public WriteoffProductInfo( @NotNull Product writeoffIngredient, @NotNull Product targetDish)
  {
    this.writeoffIngredient = writeoffIngredient;
    this.targetDish = targetDish;
  }

  /**
   * Unlike the two-argument constructor, no argument is annotated NotNull here, and store may also
   * be null.
   */
  public WriteoffProductInfo( Product writeoffIngredient, Product targetDish, Store store)
  {
    this.writeoffIngredient = writeoffIngredient;
    this.targetDish = targetDish;
    this.store = store;
  }

  public Product getWriteoffIngredient()
  {
    return writeoffIngredient;
  }

  public Product getTargetDish()
  {
    return targetDish;
  }

  public ExternalProductItem getExternalTarget()
  {
    // Converts the dish on every call; the result is not kept in a field.
    return ExternalProductItem.toExternal( targetDish);
  }

  public Store getStore() {
    return store;
  }

  public StoreProductPair getStoreProductPair()
  {
    // Builds a new pair on each call; its store is null when this object was created without one.
    return new StoreProductPair( store, writeoffIngredient);
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o ) {
      return true;
    }
    if( o == null || getClass() != o.getClass() ) {
      return false;
    }

    WriteoffProductInfo that = (WriteoffProductInfo) o;

    // Compares references with ==, not equals, so two infos holding equal but distinct Product
    // objects are unequal; two null stores count as the same store.
    return this.store == that.store && this.writeoffIngredient == that.writeoffIngredient && that.targetDish == targetDish;
  }

  @Override
  public int hashCode()
  {
    // Matches equals by using identity hashes only; a null store adds 0, otherwise its hash is
    // multiplied by 29, e.g. store 1, ingredient 2, dish 3 gives 29 + 2 + 3 = 34.
    return ( store != null ? 29 * System.identityHashCode(store) : 0 ) + System.identityHashCode( writeoffIngredient) + System.identityHashCode( targetDish);
  }

  @Override
  public String toString()
  {
    // Calls getName on both products, so it needs them non-null; only the store is checked for
    // null.
    return " writeoffIngredient = " + writeoffIngredient.getName() + " targetDish = " + targetDish.getName() + "store = " + ( store != null ? store.getName() : null );

  }
}

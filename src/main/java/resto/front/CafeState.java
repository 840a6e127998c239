/*
 * The single stored state of the venue that changes while it works: the stop list of products and
 * the counter that numbers manually entered accounting transactions. Created once with a new
 * database together with the cafe setup; getInstance returns the stored instance.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CafeState extends PersistedEntity {

    @NotNull
    private StopList stopList;

    /** Number of the last custom accounting transaction. */
    @DefaultNumber(0)
    @Updatable
    private int customTransactionNumber;

    @ConstructorWithoutArgs
    protected CafeState() {
    }

    /**
     * Creates and saves the state with a new empty stop list.
     */
    public CafeState(Guid id) {
        super(id);
        stopList = new StopList(Guid.next());
        save();
    }

    @NotNull
    public static CafeState getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(CafeState.class);
    }

    @NotNull
    public StopList getStopList() {
        return stopList;
    }

    /**
     * Advances the counter and returns its new value.
     */
    public int getNextCustomTransactionNumber() {
        updating();
        customTransactionNumber++;
        update();
        return customTransactionNumber;
    }
}

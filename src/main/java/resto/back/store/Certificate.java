/*
 * Holds a persisted, root-cached certificate record with a boolean type, an optional date, a
 * series, a number and a vet name. The series is not a field of its own: the constructor passes it
 * to the parent as the localizable name, and getSeries and setSeries read and write that name. The
 * public constructor sets every field and then calls save(). Dates go through DateUtils.copyDate
 * in the constructor and setter, while getDate returns the stored field as it is.
 */
package resto.back.store;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Certificate extends LocalizableNamePersistedEntity {

    @Updatable
    @DefaultBool(false)
    private boolean type;
    @Updatable
    @DefaultNull
    private Date date;
    @Updatable
    @NotNull
    private String number;
    @Updatable
    @NotNull
    private String vetName;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected Certificate() {
        // The persistence layer builds entities through this constructor; number and vetName hold
        // null here despite @NotNull until they are assigned.
        number = null;
        vetName = null;
    }

    public Certificate(Guid id,
                       boolean type,
                       Date date,
                       @NotNull String series,
                       @NotNull String number,
                       @NotNull String vetName) {
        super(id, series);
        this.type = type;
        this.date = DateUtils.copyDate(date);
        this.number = number;
        this.vetName = vetName;
        // save() runs last, after all fields are assigned, so what it persists already includes
        // type, date, number and vetName; calling it earlier would persist an incomplete entity.
        save();
    }

    public boolean getType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    // Серия хранится в локализуемом имени сущности
    @NotNull
    public String getSeries() {
        return getName();
    }

    public void setSeries(@NotNull String series) {
        // The series is written through the entity name, so changing it also changes what
        // getSeries returns afterwards.
        setNameLocal(series);
    }

    @NotNull
    public String getNumber() {
        return number;
    }

    public void setNumber(@NotNull String number) {
        this.number = number;
    }

    @NotNull
    public String getVetName() {
        return vetName;
    }

    public void setVetName(@NotNull String vetName) {
        this.vetName = vetName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

}

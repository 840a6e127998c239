/*
 * A kind of medical examination or certificate an employee must keep valid, with its code and
 * how many months a passed examination stays valid (0: it must merely be passed once).
 */
package resto.back.employees;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Тип медицинского анализа
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MedicalAnalysisType extends LocalizableNamePersistedEntity {

    /**
     * Срок действия в месяцах.
     */
    @Updatable
    private int duration;

    @Updatable
    private String code;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected MedicalAnalysisType() {
    }

    public MedicalAnalysisType(Guid id, String name, int duration, String code) {
        super(id, name);
        this.duration = duration;
        this.code = code;
    }

    public int getDuration() {
        return duration;
    }

    public String getCode() {
        return code;
    }
}

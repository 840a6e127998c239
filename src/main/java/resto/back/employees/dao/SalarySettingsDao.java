/*
 * Stores the single SalarySettings entity: it creates the entity with a fixed id when none exists
 * and saves edits, logging the state before and after the edit at trace level.
 */
package resto.back.employees.dao;

import java.util.Objects;

import resto.back.employees.SalarySettings;
import resto.config.ServerComponent;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;

public class SalarySettingsDao implements ServerComponent {
    public static final RestoLogger LOG = RestoLogger.getLogger(SalarySettingsDao.class);

    private EntityManager em;

    public SalarySettingsDao(EntityManager em) {
        this.em = em;
    }

    public void saveOrUpdate(ByValue<SalarySettings> settings) {
        // Throws NullPointerException when the edit has no original entity, before anything is
        // logged or saved.
        SalarySettings origSalarySettings = Objects.requireNonNull(EntityUtil.getOriginalEntity(settings));

        // The guard stops both XML serializations from running unless trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Updating SalarySettings:%n" +
                    "Original: %s%n" +
                    "Modified: %s%n",
                XMLConverter.INSTANCE.getXml(origSalarySettings),
                XMLConverter.INSTANCE.getXml(settings.value())));
        }

        EntityUtil.saveOrUpdateEntity(settings);
    }

    /**
     * A Guid built from a fixed name gives the singleton the same id every time it is created.
     */
    public static final Factory<SalarySettings> DEFAUL_SETTINGS_FACTORY = () -> new SalarySettings(Guid.named("resto.back.employees.payroll.SalarySettings"));

    public SalarySettings getOrCreateSingleton() {
        return em.getOrCreateSingleton(SalarySettings.class, DEFAUL_SETTINGS_FACTORY);
    }

    @Transactional
    @Override
    public void initialize() {
        // Runs inside a transaction when the component initializes, so the settings exist before
        // first use.
        getOrCreateSingleton();
    }
}

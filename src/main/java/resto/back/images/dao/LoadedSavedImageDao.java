/*
 * Serves image checksums from an in-memory map that initialize fills by querying the id and
 * checksum of every SavedImage row. putCheckSum and removeCheckSum keep that map in step
 * afterwards. loadCheckSums is public and returns a fresh map each call, so other callers get
 * their own copy rather than this field.
 */
package resto.back.images.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;

public class LoadedSavedImageDao implements SavedImageDao, ServerComponent {

    /**
     * Stays empty until initialize runs, so lookups made before then return null.
     */
    private Map<Guid, String> checkSumCache = new HashMap<>();

    @Override
    public void initialize() {
        checkSumCache = loadCheckSums();
    }

    public Map<Guid, String> loadCheckSums() {
        Map<Guid, String> result = new HashMap<>();
        // The projection selects only ID and CHECK_SUM in a read-only session, so each row carries
        // just those two values.
        List<CriteriaResult> rows = HibernateSession.execReadonly(() -> {
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.append(SavedImage.ID.typedValue());
            builder.append(SavedImage.CHECK_SUM.typedValue());

            Criteria criteria = HibernateSession.get().createCriteria(SavedImage.class);
            return builder.buildAndList(criteria);
        });

        rows.forEach(row -> {
            final Guid id = row.get(SavedImage.ID.typedValue());
            final String checkSum = row.get(SavedImage.CHECK_SUM.typedValue());
            // Ids are map keys, so if two rows carried the same id the later one would win.
            result.put(id, checkSum);
        });

        return result;
    }

    @Nullable
    @Override
    public String getCheckSum(@NotNull Guid id) {
        return checkSumCache.getOrDefault(id, null);
    }

    @Override
    public void putCheckSum(@NotNull SavedImage savedImage) {
        // Overwrites any earlier checksum for the same id.
        checkSumCache.put(savedImage.getId(), savedImage.getCheckSum());
    }

    @Override
    public void removeCheckSum(@NotNull Guid id) {
        checkSumCache.remove(id);
    }

}

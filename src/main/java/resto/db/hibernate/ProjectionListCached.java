/*
 * ProjectionList that remembers the column aliases it has computed per position; the cache is
 * dropped whenever a projection is added.
 */
package resto.db.hibernate;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;

public class ProjectionListCached extends ProjectionList {

    private final Map<Integer, String[]> columnAliases = new HashMap<>();

    protected ProjectionListCached() {
    }

    public static ProjectionList build() {
        return new ProjectionListCached();
    }

    @Override
    public ProjectionList add(Projection projection) {
        columnAliases.clear();
        return super.add(projection);
    }

    @Override
    public ProjectionList add(Projection projection, String alias) {
        columnAliases.clear();
        return super.add(projection, alias);
    }

    @Override
    public String[] getColumnAliases(int loc) {
        return columnAliases.computeIfAbsent(loc, super::getColumnAliases).clone();
    }
}

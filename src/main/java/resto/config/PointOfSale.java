/*
 * A point of sale of a group: a named cash desk with its cash register and the conception its
 * sales go to. Whether it is the group's main cash is not stored: it is the first point of sale,
 * in POINT_OF_SALE_COMPARATOR order, whose cash register belongs to the group's main terminal.
 */
package resto.config;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;

/**
 * Точка продаж (касса группы).
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class PointOfSale extends LocalizableNamePersistedEntity {

    /**
     * Порядок точек продаж: по имени, затем по идентификатору.
     */
    public static final Comparator<PointOfSale> POINT_OF_SALE_COMPARATOR =
            Comparator.comparing(PointOfSale::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                    .thenComparing(pos -> pos.getId().toString());

    @DefaultNull
    @Updatable
    private CashRegister cashRegister;

    @DefaultNull
    @Updatable
    private Conception conception;

    protected PointOfSale() {
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    /**
     * The group whose points of sale include this one, if any.
     */
    @Nullable
    public Group getGroup() {
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (group.getPointsOfSale().contains(this)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Основная ли это касса: первая (в порядке {@link #POINT_OF_SALE_COMPARATOR}) неудалённая точка продаж
     * группы, чей фискальный регистратор подключён к главному терминалу группы.
     */
    public boolean isMainCash() {
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (group.getMainTerminal() == null || !group.getPointsOfSale().contains(this)) {
                continue;
            }
            PointOfSale first = group.getPointsOfSale().stream()
                    .filter(pos -> !pos.isDeleted())
                    .filter(pos -> pos.getCashRegister() != null && pos.getCashRegister().getAgentId() != null)
                    .filter(pos -> pos.getCashRegister().getAgentId().equals(group.getMainTerminal().getAgentId()))
                    .min(POINT_OF_SALE_COMPARATOR)
                    .orElse(null);
            if (first != null && Objects.equals(first.getId(), getId())) {
                return true;
            }
        }
        return false;
    }
}

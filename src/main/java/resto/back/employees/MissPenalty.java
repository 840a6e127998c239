/*
 * Automatic penalty for a missed shift. A miss penalty with a role applies only to shifts whose
 * schedule type has that role; one without a role applies to every shift. Schedule types with
 * penalties switched off get none.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.localization.LocalizedMessages;

/**
 * Штраф за пропуск смены
 */
public class MissPenalty extends AutoPenaltyType {

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    protected MissPenalty() {
    }

    public MissPenalty(Guid id, LocalizedMessages resourceId, BigDecimal sum, @Nullable Role role,
                       LocalizedMessages notationResourceId) {
        super(id, resourceId, notationResourceId, sum, role);
    }

    /**
     * Штрафы за пропуск смены указанного типа.
     */
    @NotNull
    public static Set<MissPenalty> getPenaltiesFor(@NotNull ScheduleType scheduleType) {
        Set<MissPenalty> result = new HashSet<>();
        if (!scheduleType.isPenaltyEnabled()) {
            return result;
        }
        for (PenaltyOrBonusType type : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PenaltyOrBonusType.class)) {
            if (type instanceof MissPenalty
                    && (type.getRole() == null || Objects.equals(type.getRole(), scheduleType.getRole()))) {
                result.add((MissPenalty) type);
            }
        }
        return result;
    }
}

/*
 * Stores per-module restriction values in an insertion-ordered map keyed by (module id,
 * restriction id value). Every mutating method bumps a revision counter. The dirty flag is only
 * changed by callers. getStates returns the live map, so edits made through it skip the revision
 * bump. Equality and hash look only at the map contents.
 */
package resto.licensing;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.utils.Pair;

@DataClass(convert = false)
public class RestrictionsState {
    /**
     * The revision wraps to 0 once it would reach this value.
     */
    public static final int MAX_STATE_REVISION = 2000000000;

    /** Ревизия состояния, увеличивается с каждым изменением состояния */
    private int stateRevision;

    /**
     * Starts true, and no method of this class changes it except setDirty.
     */
    private boolean dirty = true;

    /**
     * Состояние ограничений по модулям.
     * Ключом является пара (идентификатор модуля, идентификатор ограничения).
     */
    @NotNull
    private final Map<Pair<Integer, Integer>, Object> states;

    public RestrictionsState() {
        states = Maps.newLinkedHashMap();
        stateRevision = 1;
    }

    /**
     * For example, 1999999999 becomes 2000000000 % MAX_STATE_REVISION = 0, and the next call gives
     * 1. The value stays within 0..1999999999.
     */
    private void updateStateRevision() {
        stateRevision = (Math.abs(stateRevision) + 1) % MAX_STATE_REVISION;
    }

    private static Pair<Integer, Integer> buildKey(Integer moduleId, RestrictionId restrictionId) {
        return new Pair<>(moduleId, restrictionId.getValue());
    }

    public int getStateRevision() {
        // The int is boxed for requireNonNull, so the current revision is returned unchanged.
        return Objects.requireNonNull(stateRevision, "Restrictions state not initialized");
    }

    @NotNull
    public Map<Pair<Integer, Integer>, Object> getStates() {
        return states;
    }

    public boolean isStatePresentFor(Integer moduleId, RestrictionId restrictionId) {
        return states.containsKey(buildKey(moduleId, restrictionId));
    }

    @NotNull
    public <T> T getState(Integer moduleId, RestrictionId restrictionId) {
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // uses the result. Check with isStatePresentFor, or use getStateSafe, when the key may be
        // absent.
        return (T) states.get(buildKey(moduleId, restrictionId));
    }

    @NotNull
    public <T> T getStateSafe(Integer moduleId, RestrictionId restrictionId, @NotNull T defaultValue) {
        Pair<Integer, Integer> key = buildKey(moduleId, restrictionId);
        // Uses containsKey rather than testing get for null. A key that is stored with a null
        // value therefore returns null, not defaultValue.
        return (T) (states.containsKey(key) ? states.get(key) : defaultValue);
    }

    public void putState(Integer moduleId, RestrictionId restrictionId, Object state) {
        states.put(buildKey(moduleId, restrictionId), state);
        // Bumps the revision even when the same value was already stored.
        updateStateRevision();
    }

    public void removeRestrictionForAllModules(RestrictionId restrictionId) {
        // Removes every key, for any module, whose second part equals the restriction id value.
        // The revision is bumped even if nothing matched.
        Iterator<Pair<Integer, Integer>> ii = states.keySet().iterator();
        while (ii.hasNext()) {
            Pair<Integer, Integer> key = ii.next();
            if (Objects.equals(restrictionId.getValue(), key.getSecond()))
                ii.remove();
        }
        updateStateRevision();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void clear() {
        states.clear();
        // Bumps the revision even if the map was already empty.
        updateStateRevision();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestrictionsState that = (RestrictionsState) o;
        // stateRevision and dirty are ignored, so two states with equal maps are equal at any
        // revision.
        return Objects.equals(states, that.states);
    }

    @Override
    public int hashCode() {
        return Objects.hash(states);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("RestrictionsState@").append(stateRevision).append(" Dirty=").append(isDirty()).append("\r\n");
        // Iterates over a copy, and because the copy is a HashMap the lines come out in hash
        // order, not insertion order.
        HashMap<Pair<Integer, Integer>, Object> statesSnapshot = Maps.newHashMap(states);
        for (Map.Entry<Pair<Integer, Integer>, Object> state : statesSnapshot.entrySet())
            str.append(String.format("[%s,%s]=%s\r\n", state.getKey().getFirst(), state.getKey().getSecond(), state.getValue()));
        return str.toString();
    }
}

/*
 * Carries what a client already holds when it asks for a front entities backup: its group, the
 * delivery and reserve ids to leave out, the reserve ids to add, and the revisions it knows for
 * streets, customers and cities. The Integer revisions drive the full read in the factory's
 * createBackup, and the Long local revisions drive the batched read in
 * createBackupByLocalRevision. In both methods, null means that kind of entity is not sent. The
 * data class has a no-argument constructor for the framework and a full constructor for code.
 */
package resto.frontnet.cache;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class FrontEntitiesBackupRequest {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Group group;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> excludedDeliveries;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> excludedReserves;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> includedReserves;

    /**
     * Null skips streets in createBackup. Any number, 0 included, makes it read the streets newer
     * than that revision.
     */
    @Nullable
    private final Integer streetsKnownRevision;

    @Nullable
    private final Integer customersKnownRevision;

    /**
     * Null skips streets in createBackupByLocalRevision. Otherwise the batch starts from this
     * value, and the reply carries the revision reached.
     */
    @Nullable
    private final Long streetsKnownLocalRevision;

    @Nullable
    private final Long customersKnownLocalRevision;

    /**
     * A plain int, so it is never absent; the no-argument constructor sets it to -1 and
     * createEmptyForGroup sets it to 0.
     */
    private final int citiesKnownRevision;

    /**
     * Starts with empty mutable sets and null revisions, and leaves group null even though the
     * field is marked not-null.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected FrontEntitiesBackupRequest() {
        excludedDeliveries = Sets.newHashSet();
        excludedReserves = Sets.newHashSet();
        includedReserves = Sets.newHashSet();

        group = null;

        streetsKnownRevision = null;
        customersKnownRevision = null;
        citiesKnownRevision = -1;

        streetsKnownLocalRevision = null;
        customersKnownLocalRevision = null;
    }

    public FrontEntitiesBackupRequest(@org.jetbrains.annotations.NotNull Group group,
                                      @org.jetbrains.annotations.NotNull Collection<Guid> excludedDeliveries,
                                      @org.jetbrains.annotations.NotNull Collection<Guid> excludedReserves,
                                      @org.jetbrains.annotations.NotNull Collection<Guid> includedReserves,
                                      @Nullable Integer streetsKnownRevision,
                                      @Nullable Integer customersKnownRevision,
                                      int citiesKnownRevision,
                                      @Nullable Long streetsKnownLocalRevision,
                                      @Nullable Long customersKnownLocalRevision) {

        // The caller's collections are copied into fresh hash sets. Later changes to them
        // therefore never reach the request, and duplicate ids collapse into one.
        this.excludedDeliveries = Sets.newHashSet();
        this.excludedReserves = Sets.newHashSet();
        this.includedReserves = Sets.newHashSet();

        this.group = group;
        this.excludedDeliveries.addAll(excludedDeliveries);
        this.excludedReserves.addAll(excludedReserves);
        this.includedReserves.addAll(includedReserves);

        this.streetsKnownRevision = streetsKnownRevision;
        this.customersKnownRevision = customersKnownRevision;
        this.citiesKnownRevision = citiesKnownRevision;
        this.customersKnownLocalRevision = customersKnownLocalRevision;
        this.streetsKnownLocalRevision = streetsKnownLocalRevision;
    }

    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        return group;
    }

    /**
     * Returns the internal set itself, not a copy, so a caller that modifies it changes this
     * request; the same holds for the other two id sets.
     */
    @org.jetbrains.annotations.NotNull
    public Set<Guid> getExcludedDeliveries() {
        return excludedDeliveries;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getExcludedReserves() {
        return excludedReserves;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getIncludedReserves() {
        return includedReserves;
    }

    @Nullable
    public Integer getStreetsKnownRevision() {
        return streetsKnownRevision;
    }

    @Nullable
    public Integer getCustomersKnownRevision() {
        return customersKnownRevision;
    }

    public int getCitiesKnownRevision() {
        return citiesKnownRevision;
    }

    @Nullable
    public Long getStreetsKnownLocalRevision() {
        return streetsKnownLocalRevision;
    }

    @Nullable
    public Long getCustomersKnownLocalRevision() {
        return customersKnownLocalRevision;
    }

    /**
     * The Integer revisions are 0, not null, so createBackup returns all streets and customers
     * newer than revision 0. The null local revisions make createBackupByLocalRevision send none.
     */
    public static FrontEntitiesBackupRequest createEmptyForGroup(@org.jetbrains.annotations.NotNull Group group) {
        return new FrontEntitiesBackupRequest(
                group,
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                0,
                0,
                0,
                null,
                null
        );
    }

    /**
     * Prints only the sizes of the id sets, not the ids themselves.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("group", group)
                .add("excludedDeliveries", excludedDeliveries == null ? null : excludedDeliveries.size())
                .add("excludedReserves", excludedReserves == null ? null : excludedReserves.size())
                .add("includedReserves", includedReserves == null ? null : includedReserves.size())
                .add("streetsKnownRevision", streetsKnownRevision)
                .add("customersKnownRevision", customersKnownRevision)
                .add("citiesKnownRevision", citiesKnownRevision)
                .add("streetsKnownLocalRevision", streetsKnownLocalRevision)
                .add("customersKnownLocalRevision", customersKnownLocalRevision)
                .toString();
    }
}

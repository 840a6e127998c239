/*
 * What a delivery client asks to load of the customers and streets: the changes after the given
 * database revisions or, when none are given, after the given local revisions.
 */
package resto.front.delivery.service;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class BrdDataLoadingRequest {

    @Nullable
    private Integer customersRevision;
    @Nullable
    private Integer streetsRevision;
    @Nullable
    private Long customersLocalRevision;
    @Nullable
    private Long streetsLocalRevision;

    @ConstructorWithoutArgs(publicInSharp = true)
    public BrdDataLoadingRequest() {
    }

    @Nullable
    public Integer getCustomersRevision() {
        return customersRevision;
    }

    @Nullable
    public Integer getStreetsRevision() {
        return streetsRevision;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }
}

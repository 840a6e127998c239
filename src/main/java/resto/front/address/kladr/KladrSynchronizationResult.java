/*
 * Outcome of synchronizing a city's streets with the KLADR classifier. The preview tells whether
 * the city already has streets and how many the classifier holds; the confirmed synchronization
 * also tells how many local streets were matched and how many were deleted. A failed result says
 * that the classifier could not be read.
 */
package resto.front.address.kladr;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class KladrSynchronizationResult {

    private boolean success = true;
    private boolean cityHasStreets;
    private int kladrStreetsCount;
    private int mergedStreetsCount;
    private int deletedStreetsCount;

    protected KladrSynchronizationResult() {
    }

    /**
     * Result of the preview.
     */
    public KladrSynchronizationResult(boolean cityHasStreets, int kladrStreetsCount) {
        this.cityHasStreets = cityHasStreets;
        this.kladrStreetsCount = kladrStreetsCount;
    }

    /**
     * Result of the confirmed synchronization.
     */
    public KladrSynchronizationResult(int kladrStreetsCount, int mergedStreetsCount, int deletedStreetsCount) {
        this.cityHasStreets = true;
        this.kladrStreetsCount = kladrStreetsCount;
        this.mergedStreetsCount = mergedStreetsCount;
        this.deletedStreetsCount = deletedStreetsCount;
    }

    @NotNull
    public static KladrSynchronizationResult createFail() {
        KladrSynchronizationResult result = new KladrSynchronizationResult();
        result.success = false;
        return result;
    }
}

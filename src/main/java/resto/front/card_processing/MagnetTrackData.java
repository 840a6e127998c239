/*
 * Data read from the three tracks of a magnetic card; a track that was not read is null.
 */
package resto.front.card_processing;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class MagnetTrackData {

    @Nullable
    private String track1;
    @Nullable
    private String track2;
    @Nullable
    private String track3;

    protected MagnetTrackData() {
    }

    public MagnetTrackData(@Nullable String track1, @Nullable String track2, @Nullable String track3) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
    }

    @Nullable
    public String getTrack1() {
        return track1;
    }

    @Nullable
    public String getTrack2() {
        return track2;
    }

    @Nullable
    public String getTrack3() {
        return track3;
    }
}

/*
 * A saved store operations report setting offered as a preset by the v1 reports API: its id,
 * name and comment; a report is built by passing the id.
 */
package resto.api.v1.report.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.StoreSummaryReportSettings;
import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "storeReportPreset")
@XmlAccessorType(XmlAccessType.NONE)
public class StoreReportPreset {
    @XmlElement
    private UUID id;

    @XmlElement
    private String name;

    @XmlElement
    @Nullable
    private String comment;

    @ConstructorWithoutArgs
    protected StoreReportPreset() {
    }

    public StoreReportPreset(@NotNull StoreSummaryReportSettings settings) {
        this.id = settings.getId().toUUID();
        this.name = settings.getName();
        this.comment = settings.getCommentLocal();
    }
}

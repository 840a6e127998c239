/*
 * Answer of the assembly charts API: the revision the client keeps for its next incremental
 * request (-1 when the answer takes no part in revision syncing), the assembly and prepared charts,
 * and the ids of charts deleted since the known revision. A list that was not asked for stays null.
 */
package resto.api.v2.assemblyCharts.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "chartResult")
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ChartResultDto {

    @XmlElement
    private final int knownRevision;

    @XmlElementWrapper(name = "assemblyCharts")
    @XmlElement(name = "assemblyChart")
    @Nullable
    private final List<AssemblyChartDto> assemblyCharts;

    @XmlElementWrapper(name = "preparedCharts")
    @XmlElement(name = "preparedChart")
    @Nullable
    private final List<PreparedChartDto> preparedCharts;

    @XmlElementWrapper(name = "deletedAssemblyChartIds")
    @XmlElement(name = "id")
    @Nullable
    private final Set<UUID> deletedAssemblyChartIds;

    @XmlElementWrapper(name = "deletedPreparedChartIds")
    @XmlElement(name = "id")
    @Nullable
    private final Set<UUID> deletedPreparedChartIds;

    @ConstructorWithoutArgs
    protected ChartResultDto() {
        this(-1, null, null, null, null);
    }

    public ChartResultDto(int knownRevision,
                          @Nullable List<AssemblyChartDto> assemblyCharts,
                          @Nullable List<PreparedChartDto> preparedCharts,
                          @Nullable Set<UUID> deletedAssemblyChartIds,
                          @Nullable Set<UUID> deletedPreparedChartIds) {
        this.knownRevision = knownRevision;
        this.assemblyCharts = assemblyCharts;
        this.preparedCharts = preparedCharts;
        this.deletedAssemblyChartIds = deletedAssemblyChartIds;
        this.deletedPreparedChartIds = deletedPreparedChartIds;
    }
}

/*
 * OLAP report presets sent to the cloud service, each as JSON text.
 */
package resto.iikonet.olaps;

import java.util.List;

public class OlapPresetsResponse {
    private final List<String> presets;

    public OlapPresetsResponse(List<String> presets) {
        this.presets = presets;
    }
}

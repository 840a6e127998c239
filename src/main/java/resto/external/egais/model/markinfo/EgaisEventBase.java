/*
 * Common trait of the EGAIS events the front sends (sales, sale items, unseals): each belongs to
 * the UTM of one FSRAR id, and the server reprocesses events per that id.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

public interface EgaisEventBase {

    /**
     * FSRAR ID УТМ, к которому относится событие.
     */
    @NotNull
    String getSourceRarId();
}

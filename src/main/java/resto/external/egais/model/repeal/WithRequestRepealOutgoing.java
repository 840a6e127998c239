/*
 * An EGAIS document of ours that we may ask to repeal: it builds the repeal request to send.
 */
package resto.external.egais.model.repeal;

import org.jetbrains.annotations.NotNull;

public interface WithRequestRepealOutgoing {

    @NotNull
    EgaisRequestRepeal newRequestRepealOutgoing();
}

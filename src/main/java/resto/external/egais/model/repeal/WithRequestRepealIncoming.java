/*
 * An EGAIS document that the other side may ask us to repeal: it builds the received repeal
 * request that waits for our answer.
 */
package resto.external.egais.model.repeal;

import org.jetbrains.annotations.NotNull;

public interface WithRequestRepealIncoming {

    @NotNull
    EgaisRequestRepeal newRequestRepealIncoming();
}

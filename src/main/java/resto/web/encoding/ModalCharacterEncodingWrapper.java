/*
 * Lets the caller choose when non-GET parameters are recoded, through a predicate tested on this
 * wrapper, and how, through a string function, instead of always repairing them.
 */
package resto.web.encoding;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class ModalCharacterEncodingWrapper extends SimpleCharacterEncodingWrapper {

    @NotNull protected final Predicate<ModalCharacterEncodingWrapper> recodeNeededPredicate;
    @NotNull protected final UnaryOperator<String> recode;

    public ModalCharacterEncodingWrapper(
            @NotNull HttpServletRequest request,
            @NotNull Predicate<ModalCharacterEncodingWrapper> recodeNeededPredicate,
            @NotNull UnaryOperator<String> recode
    ) {
        super(request);

        this.recodeNeededPredicate = recodeNeededPredicate;
        this.recode = recode;
    }


    @Override
    protected boolean isPostMethodRecodeNeeded() {
        // Tested on every parameter read, because the base class keeps no cached answer for
        // non-GET requests, so the predicate always sees the current mode.
        return recodeNeededPredicate.test(this);
    }

    @Override
    protected @NotNull String recodeNonNull(@NotNull String src) {
        return recode.apply(src);
    }
}

/*
 * Turns documents that fix or unfix marks into the generated ActFixBarCode and ActUnFixBarCode
 * objects. The two methods take the same steps. Each creates the act with an empty header and
 * content, then copies the demanded identity, number and date plus the comment. It then adds one
 * position per item carrying its number, bRegId and marks. They share no state and differ only in
 * the generated types they fill.
 */
package resto.external.egais.transfer.handlers;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.external.egais.dto.generated.AMCforDocType;
import resto.external.egais.dto.generated.ActFixBarCode;
import resto.external.egais.dto.generated.ActFixBarCodePositionType;
import resto.external.egais.dto.generated.ActUnFixBarCode;
import resto.external.egais.dto.generated.ActUnFixBarCodePositionType;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkFix;
import resto.external.egais.model.markinfo.EgaisMarkFixItem;
import resto.external.egais.model.markinfo.EgaisMarkUnFix;
import resto.external.egais.model.markinfo.EgaisMarkUnFixItem;
import resto.utils.Util;

public class EgaisMarkAssemblers {

    @NotNull
    public static ActFixBarCode assembleFixBarCode(@NotNull EgaisMarkFix document) {
        final ActFixBarCode act = new ActFixBarCode();
        // Header and content are attached first so the getHeader and getContent calls below work
        // on these new objects.
        act.setHeader(new ActFixBarCode.Header());
        act.setContent(new ActFixBarCode.Content());

        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));
        act.getHeader().setNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));
        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));
        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));
        for (EgaisMarkFixItem documentItem : document.getItems()) {
            final ActFixBarCodePositionType position = new ActFixBarCodePositionType();
            // The position identity is the item number as text, so num 3 gives "3"; the bRegId is
            // copied without a null check, unlike the header fields.
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setInform2RegId(documentItem.getbRegId());
            // All marks of an item go into a single AMCforDocType appended to the MarkInfo list;
            // an item with no marks adds no entry, and a null marks list throws here.
            if (!documentItem.getMarks().isEmpty()) {
                final AMCforDocType amcForDocType = new AMCforDocType();
                amcForDocType.getAmc().addAll(documentItem.getMarks().stream()
                        .map(EgaisMark::getMark)
                        .collect(Collectors.toList()));
                position.getMarkInfo().add(amcForDocType);
            }
            act.getContent().getPosition().add(position);
        }

        return act;
    }

    @NotNull
    public static ActUnFixBarCode assembleUnFixBarCode(@NotNull EgaisMarkUnFix document) {
        final ActUnFixBarCode act = new ActUnFixBarCode();
        act.setHeader(new ActUnFixBarCode.Header());
        act.setContent(new ActUnFixBarCode.Content());

        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));
        act.getHeader().setNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));
        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));
        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));
        for (EgaisMarkUnFixItem documentItem : document.getItems()) {
            final ActUnFixBarCodePositionType position = new ActUnFixBarCodePositionType();
            // The identity is built from the item number as in the fix act, and the bRegId again
            // has no null check.
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setInform2RegId(documentItem.getbRegId());
            // One AMCforDocType holds every mark of the item, and an empty list leaves MarkInfo
            // without entries.
            if (!documentItem.getMarks().isEmpty()) {
                final AMCforDocType amcForDocType = new AMCforDocType();
                amcForDocType.getAmc().addAll(documentItem.getMarks().stream()
                        .map(EgaisMark::getMark)
                        .collect(Collectors.toList()));
                position.getMarkInfo().add(amcForDocType);
            }
            act.getContent().getPosition().add(position);
        }

        return act;
    }
}

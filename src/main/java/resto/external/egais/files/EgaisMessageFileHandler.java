/*
 * Handles one received EGAIS message: it optionally overrides the message's reply id with the one
 * given at construction, then picks a document processor from the parsed document and runs it. An
 * unknown document type is not skipped but raised as a displayable error naming the detected types
 * and the brand.
 */
package resto.external.egais.files;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.brand.out.BrandInfo;
import resto.edi.transfer.MessageHandler;
import resto.external.egais.EgaisHelper;
import resto.external.egais.transfer.EgaisDocumentProcessor;
import resto.external.egais.transfer.EgaisDocumentsProcessors;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.localization.generated.RestoServerErrors;

public class EgaisMessageFileHandler implements MessageHandler<EgaisReceivedData> {
    /**
     * When null, the reply id already set on the message, for example from the file name, is left
     * unchanged.
     */
    @Nullable
    private final String replyId;

    public EgaisMessageFileHandler(@Nullable String replyId) {
        this.replyId = replyId;
    }

    @Override
    public void handle(EgaisReceivedData message) throws RestoException {
        if (replyId != null) {
            String sourceRarId = message.getSourceRarId();
            // a reply id prefixed with the source FSRAR id keeps only the part after the first "-"
            if (replyId.startsWith(sourceRarId)) {
                message.setReplyId(StringUtils.substringAfter(replyId, "-"));
            } else {
                message.setReplyId(replyId);
            }
        }
        EgaisDocumentProcessor<?> processor = EgaisDocumentsProcessors.getProcessor(message.getDocument().getDocument());
        // getProcessor returns null for unsupported content, and that case becomes an exception so
        // the caller sees the failure.
        if (processor != null) {
            processor.process(message);
        } else {
            String docTypes = EgaisHelper.parseDocTypes(message.getDocument().getDocument()).toString();
            throw DisplayableException.message(
                    RestoServerErrors.EgaisDocumentTypeUnknown, new Object[]{docTypes, BrandInfo.BRAND}
            ).format("No processor found for document of type %s, ignoring it", docTypes);
        }
    }
}

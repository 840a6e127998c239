/*
 * Signals an EDI document processing failure and can carry the document it concerns, which
 * getDocument returns; the constructors without a document pass null. checkNotReplicatedRms guards
 * operations that must not run on a replicating RMS instance.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.brand.out.BrandInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;

/**
 * Exception about Edi Document processing.
 */
public class EdiDocumentException extends DisplayableException
{
    @Nullable
    final AbstractDocument<?> document;

    public EdiDocumentException(String desc)
    {
        this(null, desc);
    }

    public EdiDocumentException(@Nullable AbstractDocument document, String desc)
    {
        super(desc);
        this.document = document;
    }

    public EdiDocumentException(String desc, Throwable e)
    {
        this(null, desc, e);
    }

    public EdiDocumentException(@Nullable AbstractDocument<?> document, String desc, Throwable e)
    {
        super(desc, e);
        this.document = document;
    }

    public static void checkNotReplicatedRms(@NotNull String operation, @NotNull AbstractDocument<?> document)
    {
        // When the current server replicates RMS, the localized message becomes the user-facing
        // description, and the operation name and document go into the cause built by
        // RestoException.format; otherwise the method returns without effect.
        if (ServerInstance.getCurrent().isReplicatingRMS())
            throw new EdiDocumentException(document,
                    LocalizationUtil.getMessage(RestoServerErrors.ErrorToSendEdiDocumentFromReplicated, BrandInfo.CHAIN_APP_WIN),
                    RestoException.format("Operation '%s' on EDI document is not permitted for replicating rms instance: %s", operation, document));
    }

    @Nullable
    public AbstractDocument<?> getDocument()
    {
        return document;
    }
}

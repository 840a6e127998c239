/*
 * Wraps a document body in an EdiMessageDto envelope that has a fresh id, the current creation
 * time and a header naming the sender, the recipient and the document type. Only OrderDto bodies
 * are accepted, and anything else fails with a DisplayableApiException that names the rejected
 * class.
 */
package resto.api.v1.edi.assemble;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.ContractorDto;
import resto.api.v1.edi.dto.DocumentTypeDto;
import resto.api.v1.edi.dto.EdiMessageDto;
import resto.api.v1.edi.dto.ObjectFactory;
import resto.api.v1.edi.dto.OrderDto;
import resto.db.Guid;
import resto.edi.documents.processing.EdiDocumentException;

/**
 * Позволяет составить EDI-документ и захватить в него контекст
 */
public class EdiApiMessageAssembler {

    /**
     * Позволяет составить полноценный заголовок и тело сообщения (EDI-документа) по телу документа и данным отправителя и получателя
     * @param document - сам документ
     * @param sender - отправитель
     * @param recipient - получатель
     */
    public static EdiMessageDto assembleEdiMessage(@NotNull final Object document, @NotNull final ContractorDto sender, @NotNull final ContractorDto recipient) throws EdiDocumentException {
        final ObjectFactory dtoFactory = new ObjectFactory();
        final EdiMessageDto ediMessageDto = dtoFactory.createEdiMessageDto();
        // Each call draws a new id from Guid.next(), so assembling the same order twice produces
        // two distinct messages.
        ediMessageDto.setId(Guid.next().toString());
        ediMessageDto.setCreationDateTime(new Date());
        final EdiMessageDto.Header header = dtoFactory.createEdiMessageDtoHeader();
        header.setSender(sender);
        header.setRecipient(recipient);

        // The header's document type is derived from the body's runtime class, which keeps the
        // type and the payload consistent. Supporting another document kind requires another
        // branch here.
        if(document instanceof OrderDto) {
            header.setDocumentType(DocumentTypeDto.ORDERS);
            ediMessageDto.setOrder((OrderDto)document);
        } else{
            throw new DisplayableApiException(String.format("Unsupported type of document: %s", document.getClass()));
        }

        // The header is attached only after the type has been resolved.
        ediMessageDto.setHeader(header);

        return ediMessageDto;
    }
}

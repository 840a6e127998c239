/*
 * Writes outgoing EGAIS documents as XML files and reads incoming ones under the exchange path
 * configured in RestoProperties. The constructor gives the base class four strategies: naming
 * outgoing files, locating the exchange path, marshalling EgaisSendData and unmarshalling
 * Documents into EgaisReceivedData. Incoming data is then enriched with the FSRAR id and reply id
 * parsed from the file name before a handler processes it.
 */
package resto.external.egais.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.edi.transfer.AbstractFileMessageService;
import resto.edi.transfer.MessageHandler;
import resto.external.egais.dto.generated.Documents;
import resto.external.egais.transfer.EgaisDocumentAssembler;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.external.egais.transfer.EgaisSendData;
import resto.utils.Util;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.RestoLogger;

public class EgaisMessageFileService extends AbstractFileMessageService<EgaisSendData, EgaisReceivedData> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String TO_SEND_DIRECTORY = "to_send";
    /**
     * EgaisMessageFileDescription reads the groups of this pattern by position and requires
     * exactly seven, so the group order here must stay in step with it.
     */
    public static final Pattern TO_PARSE_PATTERN = Pattern.compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\d)_(\\d\\d-\\d\\d)_(\\d+)_([0-9a-zA-Z_]+)_([-0-9a-fA-Z]+)(_([-0-9a-fA-Z]+))?.xml$");

    protected EgaisMessageFileService() {
        // Outgoing names get no reply id and a fresh Guid, so two documents of one type saved
        // within the same minute still get distinct names; a null sender id or document name fails
        // before anything is written.
        super(
                message -> EgaisMessageFileDescription.generateFileName(
                        Util.requireNonNull(message.getSenderRarId(), String.format("Message %s fsRarId is null", message)),
                        Util.requireNonNull(message.getDocumentName(), String.format("Message %s documentName is null", message)),
                        Guid.next(),
                        null
                ),
                () -> RestoServiceLocator.get(RestoProperties.class).getEgaisExchangePath(),
                (message, os) -> {
                    Function<String, String> postMarshaller = message.getPostMarshaller();
                    // A post-marshaller needs the XML as text, so the document is marshalled into
                    // a string, transformed, and written as UTF-8; without one, JAXB writes
                    // straight to the stream.
                    if (postMarshaller != null) {
                        StringPrintWriter stringWriter = new StringPrintWriter();
                        JAXB.marshal(Util.requireNonNull(message.getDocument(), ""), stringWriter);
                        String fixed = postMarshaller.apply(stringWriter.toString());
                        try {
                            os.write(fixed.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            throw RestoException.rethrow(e);
                        }
                    } else {
                        JAXB.marshal(Util.requireNonNull(message.getDocument(), ""), os);
                    }
                },
                (is, messageClass) -> {
                    Documents documents = JAXB.unmarshal(is, Documents.class);
                    String senderRarId = documents.getOwner().getFSRARID();
                    // The owner's FSRARID inside the XML becomes the sender id; the source id and
                    // reply id are filled in afterwards from the file name.
                    return new EgaisReceivedData("", senderRarId, documents);
                }
        );
    }

    public <TAssembleInputData> Path assembleAndSave(@NotNull String fsRarId, @NotNull EgaisDocumentAssembler<TAssembleInputData, ?> assembler, @NotNull TAssembleInputData inputData) {
        Documents document = assembler.assemble(fsRarId, inputData);
        EgaisSendData sendData = new EgaisSendData(fsRarId, assembler.getDocumentName(), document, assembler.getPostMarshaller());
        try {
            return saveMessage(TO_SEND_DIRECTORY, sendData);
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Failed to save %s", sendData);
        }
    }

    public void loadMessages(@NotNull MessageHandler<EgaisReceivedData> handler) {
        for (File file : getAllFiles(TO_PARSE_PATTERN)) {
            try {
                loadMessageFromFile(file, handler);
            } catch (RestoException e) {
                LOG.warn.format(e, "Failed to process file %s.", file.getAbsolutePath());
                saveErrorFile(file, e);
            }
        }
    }

    private void loadMessageFromFile(@NotNull File file, @NotNull MessageHandler<EgaisReceivedData> handler) {
        EgaisReceivedData documentsData = loadMessageFromFile(EgaisReceivedData.class, file);
        EgaisMessageFileDescription fileDescription = EgaisMessageFileDescription.createEgaisMessageFileDescription(file.getName());
        documentsData.setSourceRarId(fileDescription.getFsRarId());
        documentsData.setReplyId(fileDescription.getReplyId());

        processMessageFromFile(documentsData, file, handler);
    }

    public void loadAllMessages() {
        loadMessages(new EgaisMessageFileHandler(null));
    }

    /**
     * Processes a single file outside the loop, so exceptions reach the caller and no error file
     * is saved; a non-null replyId replaces the one from the file name.
     */
    public void loadMessageFromFile(@NotNull File file, @Nullable String replyId) {
        loadMessageFromFile(file, new EgaisMessageFileHandler(replyId));
    }
}

package resto.edi.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.edi.transfer.parser.dto.DocumentTypeDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис обмена сообщениями из EDI с контуром через файлы.
 *
 * Умеет брать сообщения для обработки, помещать новые сообщения и их обрабатывать через заданный обработчик.
 */
public class KonturMessageFileService extends AbstractFileMessageService<EDIMessage, EDIMessage> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Регулярка для получения ТОЛЬКО сообщений в обработку от Контура
    public static final Pattern TO_PARSE_PATTERN = Pattern.compile(
            String.format(
                    "(%s|%s|%s)\\_[\\w\\-]{1,36}\\.xml",
                    DocumentTypeDTO.ORDRSP,
                    DocumentTypeDTO.DESADV,
                    DocumentTypeDTO.INVOIC
            ));

    // Регулярка для получения ТОЛЬКО сообщений на отправку в Контур
    public static final Pattern TO_SEND_PATTERN = Pattern.compile(
            String.format(
                    "(%s|%s)\\_[\\w\\-]{1,36}\\.xml",
                    DocumentTypeDTO.ORDERS,
                    DocumentTypeDTO.RECADV
            ));

    // Регулярка для получения скачиваемых файлов
    public static final Pattern DOWNLOADING_PATTERN = Pattern.compile(
            String.format(
                    "(%s|%s|%s|%s|%s)\\_[\\w\\-]{1,36}\\.xml.%s",
                    DocumentTypeDTO.ORDRSP,
                    DocumentTypeDTO.DESADV,
                    DocumentTypeDTO.INVOIC,
                    DocumentTypeDTO.ORDERS,
                    DocumentTypeDTO.RECADV,
                    "downloading"
            ));

    /**
     * Passes four functions to the base class: a file name built from the header type's value()
     * and the message id, a supplier that reads the exchange path from RestoProperties when
     * called, and JAXB marshal and unmarshal.
     */
    public KonturMessageFileService() {
        super(
                (message) -> String.format("%s_%s.xml",
                        message.getInterchangeHeader().getDocumentType().value(),
                        message.getId()),

                () -> RestoServiceLocator
                        .get(RestoProperties.class)
                        .getKonturExchangePath(),

                JAXB::marshal,
                JAXB::unmarshal
        );
    }

    /**
     * Возвращает файлы для отправки в Контур.
     * @return список файлов для отправки в Контур
     */
    @NotNull
    public List<File> getFilesToSend() {
        // Only ORDERS and RECADV files, as matched by TO_SEND_PATTERN.
        List <File> toSendFiles = getAllFiles(TO_SEND_PATTERN);

        return toSendFiles;
    }

    /**
     * Читает EDI-сообщения из файлов и передаёт их обработчику.
     * @param handler обработчик сообщения и файла
     */
    public void loadMessages(
            final @NotNull MessageHandler<EDIMessage> handler) {
        List<File> filesList = getAllFiles(TO_PARSE_PATTERN);
        List<Pair<EDIMessage, File>> messagesList = Lists.newArrayList();

        // Читаем сообщения
        for (File xml : filesList) {
            // A file that fails to parse is logged and passed to saveErrorFile here, so it never
            // reaches the handler and does not stop the other files.
            try {
                final EDIMessage message = loadMessageFromFile(EDIMessage.class, xml);
                messagesList.add(Pair.create(message, xml));
            } catch (RestoException e) {
                LOG.warn.format(e, "Failed to process file %s", xml.getAbsolutePath());
                saveErrorFile(xml, e);
            }
        }

        // Сначала обрабатываем все ordrsp, потом все desadv, потом все invoic
        for (DocumentTypeDTO docType: Arrays.asList(DocumentTypeDTO.ORDRSP, DocumentTypeDTO.DESADV, DocumentTypeDTO.INVOIC)){
            for (Pair<EDIMessage, File> messageDesc: messagesList) {
                EDIMessage ediMessage = messageDesc.getFirstStrict();
                File file = messageDesc.getSecondStrict();

                if(ediMessage.getInterchangeHeader().getDocumentType() != docType){
                    continue;
                }

                // A RestoException from one message is logged and sent to saveErrorFile, and the
                // loop goes on with the next message.
                try {
                    processMessageFromFile(ediMessage, file, handler);
                } catch (RestoException e) {
                    LOG.warn.format(e, "Failed to process file %s", file.getAbsolutePath());
                    saveErrorFile(file, e);
                }
            }
        }
    }
}

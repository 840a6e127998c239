/*
 * Scheduled job that moves Kontur EDI files between the local exchange directory and an FTP
 * server. Each run first uploads local ORDERS and RECADV files to the outbox, moves each one to
 * "sent" and marks the matching order or invoice as sent in a transaction. It then downloads
 * matching inbound files from the inbox through a temporary ".downloading" name and deletes them
 * on the server. Both steps share one connection built from the address, port and credentials in
 * RestoProperties, and run inside KonturMessageFileService.runSynchronized. Leftover temporary
 * files are removed and the connection is closed whatever the outcome of the exchange.
 */
package resto.edi.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXB;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.documents.processing.KonturInvoiceProcessing;
import resto.edi.documents.processing.KonturOrderProcessing;
import resto.edi.systems.EdiSystem;
import resto.edi.transfer.parser.KonturHelper;
import resto.edi.transfer.parser.dto.DocumentTypeDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.log4j.RestoLogger;

public class KonturFtpTransportJob extends TrackedScheduledJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Remote directory names relative to the login directory; each is left again with a single
     * step up, so they are expected to be one level deep.
     */
    private String inboxDirectory = "Inbox";

    private String outboxDirectory = "Outbox";

    /**
     * Milliseconds for FTPClient: 15_000 gives 15 seconds to connect.
     */
    private int connectionTimeout = 15_000;

    /**
     * 600_000 ms is ten minutes, used both as the control connection's default timeout and as the
     * data timeout.
     */
    private int readingTimeout = 600_000;

    /**
     * Конструктор
     *
     * @param tracker трекер фоновых задач
     */
    public KonturFtpTransportJob(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    /**
     * Конструктор
     *
     * @param tracker           трекер фоновых задач
     * @param connectionTimeout таймаут на подключение к FTP
     * @param readingTimeout    таймаут на чтение с FTP
     * @param inboxDirectory    путь к входящим файлам на FTP
     * @param outboxDirectory   путь к исходящим файлам на FTP
     */
    public KonturFtpTransportJob(@NotNull BackgroundTaskTracker tracker,
                                 int connectionTimeout,
                                 int readingTimeout,
                                 String inboxDirectory,
                                 String outboxDirectory) {
        super(tracker);

        this.connectionTimeout = connectionTimeout;
        this.readingTimeout = readingTimeout;
        this.inboxDirectory = inboxDirectory;
        this.outboxDirectory = outboxDirectory;
    }

    /**
     * Выполняет цикл обмена с FTP: отправляет локальные файлы и получает удалённые.
     */
    @Override
    public void execute() {

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        // Returns without connecting unless the runtime is started, the Kontur exchange is enabled
        // and this server is not a replicating RMS.
        if (!checkPreconditions(properties)) {
            return;
        }

        RestoServiceLocator.get(KonturMessageFileService.class).runSynchronized(() -> {

            // A missing address or credential throws here, before any connection and outside the
            // try, so the cleanup in finally does not run.
            final String server = Objects.requireNonNull(properties.getKonturFtpAddress(), "Failed to get kontur ftp address in RestoProperties files.");
            final int port = properties.getKonturFtpPort();
            final String user = Objects.requireNonNull(properties.getKonturFtpLogin(), "Failed to get kontur login in RestoProperties files.");
            final String password = Objects.requireNonNull(properties.getKonturFtpPassword(), "Failed to get kontur passwd in RestoProperties files.");

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Sending and fetching kontur documents to/from '%s'", server));
            }

            FTPClient ftp = new FTPClient();
            ftp.setConnectTimeout(connectionTimeout);
            ftp.setDefaultTimeout(readingTimeout);
            ftp.setDataTimeout(readingTimeout);
            try {
                // After login, passive mode and binary type are set so the XML bytes cross
                // unchanged; the UTF-8 control encoding applies to file names sent in commands.
                ftp.connect(server, port);
                ftp.login(user, password);
                ftp.enterLocalPassiveMode();
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                ftp.setControlEncoding("UTF-8");

                // Sending runs before receiving; an IOException from any upload skips the
                // remaining uploads and the whole receive step, and is only logged below.
                sendLocalFiles(ftp);
                receiveRemoteFiles(ftp);

            } catch (IOException e) {

                LOG.warn.format(e, "Error occurred during exchange with server %s:%d.", server, port);

            } finally {
                // удаляем недокачанные файлы
                List<File> files = Lists.newArrayList(
                        new File(RestoServiceLocator.get(KonturMessageFileService.class).getFilesPath())
                                .listFiles((FilenameFilter) new RegexFileFilter(KonturMessageFileService.DOWNLOADING_PATTERN)));
                // Deletes every file matching DOWNLOADING_PATTERN in the exchange directory,
                // including ones left by an interrupted earlier run.
                for (File file : files) {
                    boolean fileDeleted = file.delete();
                    LOG.warn.format("Deleting partially downloaded file %s: %s", file.getName(), fileDeleted ? "Ok" : "Failed");
                }

                // Disconnect is attempted only on a live connection, and its failure is logged
                // without affecting the rest of the run.
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException e) {
                        LOG.warn.format(e, "Failed to disconnect from server %s:%d.", server, port);
                    }
                }
            }

            LOG.debug("Sending and fetching kontur documents... done");
        });
    }

    private static boolean checkPreconditions(RestoProperties properties) {
        return RestoServiceLocator.get(RuntimeManager.class).isStarted()
                && properties.isKonturExchangeEnabled()
                && !ServerInstance.getCurrent().isReplicatingRMS();
    }

    /**
     * Uploads each ORDERS or RECADV file into outboxDirectory and records the send in the
     * database; the first failed upload throws and stops the loop.
     */
    private void sendLocalFiles(FTPClient ftp) throws IOException {
        ftp.changeWorkingDirectory(outboxDirectory);

        List<File> filesToSend = RestoServiceLocator.get(KonturMessageFileService.class).getFilesToSend();

        for (File file : filesToSend) {

            LOG.info(String.format("Send file %s to ftp.", file.getName()));

            EDIMessage message;

            // The message is parsed before the upload because the file is moved to "sent"
            // afterwards, while the transaction below still needs its type and identifier.
            try (InputStream inputStream = new FileInputStream(file)) {
                message = JAXB.unmarshal(inputStream, EDIMessage.class);
            }

            try (FileInputStream inputStream = new FileInputStream(file)) {
                // storeFile reports failure by returning false, so that is turned into an
                // IOException carrying the server reply.
                if (!ftp.storeFile(file.getName(), inputStream)) {
                    throw new IOException(String.format("Failed to send file %s to FTP: %s.", file, ftp.getReplyString()));
                }
            }

            LOG.info(String.format("File %s is sent.", file));

            // The file is moved before the transaction runs, so if the lookup below throws, the
            // file is already uploaded and no longer among the files to send.
            RestoServiceLocator.get(KonturMessageFileService.class).moveFile(file, "sent");

            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

                final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
                final EdiSystem konturEdiSystem = ediDocumentsDao.getKonturEdiSystem();
                final EdiDocumentIdentifier konturId = KonturHelper.toDocumentIdentifier(message);

                // For ORDERS the matching Kontur order is marked as sent; a missing order throws.
                if (message.getInterchangeHeader().getDocumentType() == DocumentTypeDTO.ORDERS) {

                    final EdiOrderDocument order = ediDocumentsDao.getEdiOrder(konturEdiSystem, konturId);

                    if (order == null) {
                        throw new IllegalStateException(String.format("Failed to find order with konturId=%s.", konturId));
                    }

                    KonturOrderProcessing.processOrderSent(order);
                }

                // RECADV needs both the invoice and its linked order: the order is advanced to
                // receiving advice first, then the invoice is marked as sent.
                if (message.getInterchangeHeader().getDocumentType() == DocumentTypeDTO.RECADV) {

                    final EdiIncomingInvoice invoice = ediDocumentsDao.getEdiInvoice(konturEdiSystem, null, konturId);

                    if (invoice == null) {
                        throw new IllegalStateException(String.format("Failed to find invoice with konturId=%s. Failed to send RECADV.", konturId));
                    }

                    if (invoice.getEdiOrder() == null) {
                        throw new IllegalStateException(String.format("Null order for ediInvoice %s. Failed to send RECADV.", invoice));
                    }

                    KonturOrderProcessing.processReceivingAdvice(invoice.getEdiOrder());
                    KonturInvoiceProcessing.processInvoiceSend(invoice);
                }
            });
        }

        // Steps back up so that receiveRemoteFiles can enter inboxDirectory from the same starting
        // directory.
        ftp.changeToParentDirectory();
    }

    /**
     * Получает удалённые файлы и сохраняет у нас локально
     * @param ftp подключение к ftp.
     */
    private void receiveRemoteFiles(FTPClient ftp) throws IOException {
        // Downloads inbound message files into the local exchange directory and removes each from
        // the server once it is stored locally.
        ftp.changeWorkingDirectory(inboxDirectory);

        // listNames returns null when the listing fails; that becomes an exception here rather
        // than being treated as an empty inbox.
        String[] remoteFiles = Objects.requireNonNull(ftp.listNames(), "Null file list obtained from ftp server.");

        for (String ftpFile : remoteFiles) {

            // Only names fully matching TO_PARSE_PATTERN, the ORDRSP, DESADV and INVOIC files, are
            // downloaded; all others stay on the server.
            if (ftpFile != null &&
                    KonturMessageFileService.TO_PARSE_PATTERN.matcher(ftpFile).matches()) {

                LOG.info(String.format("Receiving file %s from ftp.", ftpFile));

                String fileName = String.format("%s%s%s", RestoServiceLocator.get(KonturMessageFileService.class).getFilesPath(), File.separator, ftpFile);

                // A local file with the same name throws, ending this receive step with the remote
                // file left in place, so a message not yet processed is never overwritten.
                if (Files.exists(Paths.get(fileName))) {
                    throw RestoException.format("File already exists: %s", fileName);
                }

                // A remote file a.xml is first written to a.xml.downloading, which
                // DOWNLOADING_PATTERN matches, so execute removes it if the transfer breaks.
                String tempFileName = String.format("%s.%s", fileName, "downloading");

                try (OutputStream os = new FileOutputStream(tempFileName)) {
                    if (!ftp.retrieveFile(ftpFile, os)) {
                        throw new IOException(String.format("Failed to receive file %s from FTP: %s.", ftpFile, ftp.getReplyString()));
                    }

                    // The stream is closed before the move so all bytes are written before the
                    // file gets its final name, the name under which TO_PARSE_PATTERN picks it up
                    // for loadMessages.
                    os.close();

                    Files.move(
                            Paths.get(tempFileName),
                            Paths.get(fileName));
                    // The remote copy is deleted only after the local file is in place, so a
                    // failed download leaves it for the next run; the result of deleteFile is not
                    // checked.
                    ftp.deleteFile(ftpFile);
                }

                LOG.info(String.format("File %s received from ftp.", ftpFile));
            }
        }

        ftp.changeToParentDirectory();
    }

}

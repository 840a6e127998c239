/*
 * Job tests of the Kontur EDI exchange: KonturFtpTransportJob uploads the orders waiting in the exchange
 * directory (kontur-exchange-path) to a small local FTP stand-in (a server socket speaking the commands the
 * job uses, with passive data connections) and downloads the answers, and KonturFilesProcessorJob hands the
 * answers in the directory to the order processing, moving each file to processed/ or errors/.
 */
package resto.edi.transfer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.store.StoreRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.transfer.parser.dto.DocumentIdentifierDTO;
import resto.edi.transfer.parser.dto.DocumentTypeDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.OrderDTO;
import resto.edi.transfer.parser.dto.OrderResponseDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test works on its own temporary exchange directory and changes the shared environment
 * properties; the settings it touches are put back after every test so that later tests see the
 * values they had before.
 */
class KonturExchangeTest {

    private static final String[] SETTINGS = {"kontur-exchange-path", "kontur-exchange-load-documents-from-filesystem",
            "kontur-exchange-enabled", "kontur-ftp-address", "kontur-ftp-port", "kontur-ftp-login", "kontur-ftp-password"};

    /**
     * Holds only the names that had a value before the test; a name missing here means the
     * property was absent and is removed again afterwards.
     */
    private final Map<String, String> saved = new ConcurrentHashMap<>();
    /**
     * The live properties of the environment: the tests rely on the jobs reading these same
     * values, so setProperty here switches their behaviour without any other setup.
     */
    private Properties properties;
    /**
     * A fresh directory for each test, so files left by one test never meet the jobs of another.
     */
    private File directory;

    @BeforeEach
    void pointAtATemporaryDirectory() throws IOException {
        // The fixture runs first because the service locator is used right after it to reach the
        // properties.
        StoreRpc.fixture();
        properties = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        for (String name : SETTINGS) {
            // getProperty gives null for an absent name, and such names are left out of saved so
            // that the restore removes them instead of writing a value.
            if (properties.getProperty(name) != null) {
                saved.put(name, properties.getProperty(name));
            }
        }
        directory = Files.createTempDirectory("kontur").toFile();
        // From here on both jobs and KonturMessageFileService work in the temporary directory
        // instead of the configured one.
        properties.setProperty("kontur-exchange-path", directory.getAbsolutePath());
    }

    @AfterEach
    void restoreSettings() {
        for (String name : SETTINGS) {
            if (saved.containsKey(name)) {
                properties.setProperty(name, saved.get(name));
            } else {
                properties.remove(name);
            }
        }
    }

    /** A Kontur order as the order processing leaves it, in the given EDI status. */
    private static EdiOrderDocument konturOrder(EdiOrderStatus status) {
        final EntityManager em = StoreRpc.entityManager();
        // A unique number keeps the order apart from orders made by other tests and earlier runs,
        // so an answer can only match this one.
        final String number = StoreRpc.uniqueName("K");
        // the messages carry the date of the order without its time
        final Date date = Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        final resto.front.User supplier = StoreRpc.newSupplier();
        final resto.back.store.Store store = StoreRpc.someStore();
        return em.callTransacted(false, () -> {
            // The supplier is fetched again inside the transaction by its id rather than the
            // object made outside it, so the new order refers to an entity of this transaction.
            final EdiOrderDocument order = new EdiOrderDocument(RestoServiceLocator.get(EdiDocumentsDao.class).getKonturEdiSystem(),
                    em.getStrict(resto.front.User.class, supplier.getId()), store, number, date);
            // The EDI identifier repeats the order's own number and date; message() copies them
            // into the DTO, which is how an answer is matched back to this order.
            order.setEdiId(new EdiDocumentIdentifier(number, date));
            order.setIsEdiDocument(true);
            order.setEdiStatus(status);
            order.mergeSaveOrUpdate();
            // The saved order is returned for its id and EDI identifier; its status field is not
            // refreshed later, which is why statusOf exists.
            return order;
        });
    }

    /**
     * Reads the status from the database in a read-only transaction, so the assertions see what
     * the jobs wrote and not the stale in-memory order.
     */
    private static EdiOrderStatus statusOf(EdiOrderDocument order) {
        final EntityManager em = StoreRpc.entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(EdiOrderDocument.class, order.getId()).getEdiStatus());
    }

    /**
     * An ORDERS message carries the order's own number and date; any other type is built as an
     * order response with a new number of its own and the order it answers as origin.
     */
    private static EDIMessage message(DocumentTypeDTO type, EdiOrderDocument order) {
        final EDIMessage message = new EDIMessage();
        message.setId(UUID.randomUUID().toString());
        final EDIMessage.InterchangeHeader header = new EDIMessage.InterchangeHeader();
        header.setDocumentType(type);
        // Fixed sender and recipient codes: the tests check only how files move and statuses
        // change, not who exchanges them.
        header.setSender("4600000000001");
        header.setRecipient("4600000000002");
        message.setInterchangeHeader(header);
        if (type == DocumentTypeDTO.ORDERS) {
            final OrderDTO dto = new OrderDTO();
            dto.setNumber(order.getEdiId().getNumber());
            dto.setDate(order.getEdiId().getDate());
            message.setOrder(dto);
        } else {
            final OrderResponseDTO dto = new OrderResponseDTO();
            dto.setNumber(StoreRpc.uniqueName("R"));
            dto.setDate(new Date());
            final DocumentIdentifierDTO origin = new DocumentIdentifierDTO();
            // With no order the origin gets a unique number that no stored order has, which makes
            // the answer one to an unknown order.
            origin.setNumber(order == null ? StoreRpc.uniqueName("unknown") : order.getEdiId().getNumber());
            origin.setDate(order == null ? new Date() : order.getEdiId().getDate());
            dto.setOriginOrder(origin);
            message.setOrderResponse(dto);
        }
        return message;
    }

    @Test
    void filesJobProcessesAnswersFromTheExchangeDirectory() throws IOException {
        final KonturMessageFileService files = RestoServiceLocator.get(KonturMessageFileService.class);
        final EdiOrderDocument cancelled = konturOrder(EdiOrderStatus.CANCELED);
        // saveMessage writes the message into the exchange directory and gives back its path; only
        // the file name is kept, since the job moves the file into a subdirectory.
        final String answer = files.saveMessage(null, message(DocumentTypeDTO.ORDRSP, cancelled)).toFile().getName();
        final String unknown = files.saveMessage(null, message(DocumentTypeDTO.ORDRSP, null)).toFile().getName();
        // A file holding only an opening root tag is not well-formed XML, so reading it must fail.
        Files.writeString(new File(directory, "INVOIC_broken.xml").toPath(), "<eDIMessage>", StandardCharsets.UTF_8);

        final KonturFilesProcessorJob job = RestoServiceLocator.get(KonturFilesProcessorJob.class);
        // First run with loading switched off: the answer must still lie in the top of the
        // directory afterwards.
        properties.setProperty("kontur-exchange-load-documents-from-filesystem", "false");
        job.executeWithTracking();
        assertTrue(new File(directory, answer).exists(), "nothing is read while loading from the directory is off");

        properties.setProperty("kontur-exchange-load-documents-from-filesystem", "true");
        job.executeWithTracking();
        // The cancelled order keeps its status: the answer is moved to processed/ without changing
        // the order.
        assertTrue(new File(directory, "processed/" + answer).exists(), "the answer to a cancelled order is taken and ignored");
        assertEquals(EdiOrderStatus.CANCELED, statusOf(cancelled));
        assertTrue(new File(directory, "errors/" + unknown).exists(), "an answer to an unknown order is an error");
        // Next to the file moved to errors/ the job writes a file of the same name plus .error.
        assertTrue(new File(directory, "errors/" + unknown + ".error").exists());
        assertTrue(new File(directory, "errors/INVOIC_broken.xml").exists(), "an unreadable file is an error");
    }

    @Test
    void ftpJobUploadsOrdersAndDownloadsAnswers() throws Exception {
        // TO_SEND marks the order for upload; after the job the order is expected to be SENT.
        final EdiOrderDocument order = konturOrder(EdiOrderStatus.TO_SEND);
        final KonturMessageFileService files = RestoServiceLocator.get(KonturMessageFileService.class);
        final String orders = files.saveMessage(null, message(DocumentTypeDTO.ORDERS, order)).toFile().getName();
        // A random name so this answer cannot be confused with a file of another run.
        final String answerName = "ORDRSP_" + UUID.randomUUID() + ".xml";
        try (FtpStandIn ftp = new FtpStandIn()) {
            ftp.files.put("Inbox/" + answerName, "<eDIMessage/>");
            properties.setProperty("kontur-exchange-enabled", "true");
            properties.setProperty("kontur-ftp-address", "localhost");
            properties.setProperty("kontur-ftp-port", String.valueOf(ftp.port()));
            properties.setProperty("kontur-ftp-login", "edi");
            properties.setProperty("kontur-ftp-password", "secret");
            RestoServiceLocator.get(KonturFtpTransportJob.class).executeWithTracking();

            // The command log in the message shows what the job asked the server if the file did
            // not arrive.
            assertTrue(ftp.files.containsKey("Outbox/" + orders), "the order is uploaded: " + ftp.commands);
            // After upload the local file is moved into sent/ rather than left for another upload.
            assertTrue(new File(directory, "sent/" + orders).exists());
            assertEquals(EdiOrderStatus.SENT, statusOf(order));
            assertTrue(new File(directory, answerName).exists(), "the answer is downloaded: " + ftp.commands);
            // A downloaded answer is deleted on the server with DELE, so it is not fetched twice.
            assertFalse(ftp.files.containsKey("Inbox/" + answerName), "and deleted on the server");
        }
    }

    /** FTP server of one client at a time: login, CWD/CDUP, TYPE, PASV/EPSV, STOR, NLST, RETR, DELE, QUIT. */
    private static final class FtpStandIn implements AutoCloseable {
        /**
         * File contents by path "directory/name"; concurrent because the server thread writes it
         * while the test thread reads it.
         */
        final Map<String, String> files = new ConcurrentHashMap<>();
        /**
         * Every command line in the order received, used only in assertion messages.
         */
        final List<String> commands = new CopyOnWriteArrayList<>();
        /**
         * Port 0 lets the system choose a free port, backlog 5, and bound to loopback so only this
         * machine reaches it.
         */
        private final ServerSocket control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        private final Thread thread = new Thread(this::serve, "ftp-stand-in");

        FtpStandIn() throws IOException {
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return control.getLocalPort();
        }

        /**
         * Sessions run one after another on this thread; closing the control socket makes accept
         * throw, and the loop then ends because isClosed is true; an I/O error inside a session
         * only ends that session.
         */
        private void serve() {
            while (!control.isClosed()) {
                try (Socket socket = control.accept()) {
                    session(socket);
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void session(Socket socket) throws IOException {
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            final PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            // State of one session: dir is "" at the root or one directory name plus a slash, and
            // data is the listener opened by the last PASV or EPSV.
            String dir = "";
            ServerSocket data = null;
            reply(out, "220 ready");
            String line;
            while ((line = in.readLine()) != null) {
                commands.add(line);
                // The command is upper-cased so lower-case commands match too; the argument is
                // everything after the first space, or "" when there is none.
                final String command = line.split(" ", 2)[0].toUpperCase();
                final String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                switch (command) {
                    case "USER": reply(out, "331 password please"); break;
                    // USER accepts any name; only the password is checked.
                    case "PASS": reply(out, "secret".equals(arg) ? "230 logged in" : "530 login incorrect"); break;
                    // CWD replaces the directory instead of descending: CWD Inbox then CWD Outbox
                    // gives "Outbox/", and CDUP goes back to the root.
                    case "CWD": dir = arg + "/"; reply(out, "250 ok"); break;
                    case "CDUP": dir = ""; reply(out, "250 ok"); break;
                    case "PASV":
                        data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                        // PASV gives the port as two bytes: for port 50000, 50000 >> 8 is 195 and
                        // 50000 & 255 is 80, so the reply ends in 195,80.
                        reply(out, "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")");
                        break;
                    case "EPSV":
                        data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                        // EPSV gives the port number directly between the delimiters.
                        reply(out, "229 Entering Extended Passive Mode (|||" + data.getLocalPort() + "|)");
                        break;
                    case "STOR":
                    case "NLST":
                    case "RETR":
                        // The 150 reply comes before accept, since the client connects to the data
                        // port only after it.
                        reply(out, "150 data");
                        // Both the data listener and the transfer socket are closed after one
                        // transfer, so every STOR, NLST or RETR needs its own PASV or EPSV;
                        // closing the socket also tells the client that the data has ended.
                        try (ServerSocket listening = data; Socket transfer = listening.accept()) {
                            if (command.equals("STOR")) {
                                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // STOR reads until the client closes its side of the data
                                // connection.
                                transfer.getInputStream().transferTo(bytes);
                                files.put(dir + arg, bytes.toString(StandardCharsets.UTF_8));
                            } else {
                                final OutputStream os = transfer.getOutputStream();
                                // A copy of dir is needed because the lambda below takes only
                                // effectively final variables and dir is reassigned.
                                final String prefix = dir;
                                // NLST lists the names under the current directory without it,
                                // each ending in CRLF: in "Inbox/" with Inbox/A.xml and
                                // Outbox/B.xml stored it sends "A.xml\r\n".
                                final String content = command.equals("RETR") ? files.get(dir + arg)
                                        : files.keySet().stream().filter(name -> name.startsWith(prefix))
                                        .map(name -> name.substring(prefix.length()) + "\r\n").reduce("", String::concat);
                                os.write(content.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                        // 226 is sent only after the data connection has been closed.
                        reply(out, "226 done");
                        break;
                    case "DELE": files.remove(dir + arg); reply(out, "250 deleted"); break;
                    // Returning ends the session; serve then closes the socket and waits for the
                    // next client.
                    case "QUIT": reply(out, "221 bye"); return;
                    // Any other command, such as TYPE, is accepted with 200 and has no effect.
                    default: reply(out, "200 ok"); break;
                }
            }
        }

        private static void reply(PrintWriter out, String text) {
            // CRLF is written explicitly because println would use the platform's line separator.
            out.print(text + "\r\n");
            // Auto-flush of PrintWriter works only for println, printf and format, so a reply
            // written with print must be flushed by hand.
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Only the control socket is closed; that ends the loop in serve.
            control.close();
        }
    }
}

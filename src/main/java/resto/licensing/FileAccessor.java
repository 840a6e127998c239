/*
 * Stores and loads license data as encrypted files. Saving turns an object into XML, gzips the
 * UTF-8 bytes, pads them to whole 8-byte blocks and DES-encrypts them before writing, and parsing
 * undoes these steps in reverse order. One encrypt cipher and one decrypt cipher are built when
 * the class loads and are shared by every instance. File reads and writes are serialized on one
 * static lock, while the conversion steps run outside it. Parse failures are logged and returned
 * as null, whereas save failures are thrown as a displayable fatal license error.
 */
package resto.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.db.XMLConverter;
import resto.localization.generated.RestoServerErrors;
import resto.utils.CipherUtil;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Доступ к информации о лицензии хоста через зашифрованные файлы.
 */
public class FileAccessor implements ILicenseInformationAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Set by the static initializer and used by encode and decode through these shared instances.
     */
    private static Cipher encryptCipher = null;
    private static Cipher decryptCipher = null;

    /**
     * Критическая секция при независимом доступе к файлу лицензии.
     */
    private static final Object LICENSE_INFO_ACCESS = new Object();

    static {
        // Both ciphers get the same fixed key and IV bytes; any failure is thrown out of the
        // static initializer, so the class cannot be loaded at all.
        try {
            byte[] key = "r7h6я^75".getBytes("ASCII");
            byte[] iv = "ро_r@8-7".getBytes("ASCII");
            decryptCipher = CipherUtil.getDesCipher(Cipher.DECRYPT_MODE, key, iv);
            encryptCipher = CipherUtil.getDesCipher(Cipher.ENCRYPT_MODE, key, iv);
        } catch (Exception ex) {
            throw RestoException.wrap(ex).format("Can not init FileAccessor");
        }
    }

    /**
     * Метод для декодирования байт массива(при чтении лицензий).
     */
    private static byte[] decode(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        // Returns the decrypted bytes without trimming anything, and tryParseData passes them
        // straight to decompressAndDeserialize.
        return decryptCipher.doFinal(data);
    }

    /**
     * Метод для кодирования байт массива(при сохранении лицензий).
     */
    private static byte[] encode(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        int origLength = data.length;
        // Дополняем данные нулями до длины, кратной размеру блока DES (8 байт).

        int correctedLength = (origLength % 8 == 0) ? origLength : 8 * (origLength / 8 + 1);
        // correctedLength rounds up to the next multiple of 8, so 13 bytes become 16, 16 stay 16
        // and empty input stays empty; Arrays.copyOf fills the added bytes with zeros.
        byte[] paddedData = Arrays.copyOf(data, correctedLength);
        return encryptCipher.doFinal(paddedData);
    }

    /**
     * Метод для конвертации байт-массива с серилизованной сущностью в сущность
     */
    private static <T> T decompressAndDeserialize(Class<? extends T> cls, byte[] data) throws IOException {
        try (ByteArrayInputStream inCompress = new ByteArrayInputStream(data);
             GZIPInputStream gzipIn = new GZIPInputStream(inCompress)) {

            // The whole decompressed XML is read into memory first, so that it can be logged at
            // trace level before it is parsed.
            final byte[] bytes = IOUtils.toByteArray(gzipIn);
            if (LOG.isTraceEnabled()) {
                LOG.trace("deserializing entity: " + new String(bytes, "UTF-8"));
            }
            try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
                // The cast to T is unchecked, so a wrong result type only fails where the caller
                // uses it.
                return (T) XMLConverter.INSTANCE.fromXmlStream(cls, in);
            }
        }
    }

    /**
     * Метод для конвертации сущности сущность в сжатый поток байт сериалмзованной сушности
     */
    private static byte[] serializeAndCompress(Object obj) throws IOException {
        final String xml = XMLConverter.INSTANCE.getXml(obj);
        if (LOG.isTraceEnabled()) {
            LOG.trace("serializing entity: " + xml);
        }
        byte[] buff = xml.getBytes("UTF-8");
        try (ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
             GZIPOutputStream gzipOut = new GZIPOutputStream(byteArray)) {
            gzipOut.write(buff);
            // finish writes the gzip trailer into the byte buffer before it is read; without it
            // the returned bytes would be an incomplete gzip stream.
            gzipOut.finish();
            gzipOut.flush();
            return byteArray.toByteArray();
        }
    }

    /**
     * Метод для преобразовании потока байт в зашифрованном виде лицензии в сущность.
     */
    @Override
    @Nullable
    public <T> T tryParseData(Class<? extends T> cls, byte[] data) {
        try {
            // Decryption must come before decompression, which reverses save's order of
            // compressing and then encrypting.
            data = decode(data);
            return decompressAndDeserialize(cls, data);
        } catch (Exception exc) {
            // Any failure, whether from decryption, broken gzip data or bad XML, is logged and
            // turned into null instead of being thrown.
            LOG.warn.format(exc, "Can't parse '%s':", cls.getName());
            return null;
        }
    }

    /**
     * Метод для преобразовании файла зашифрованных лицензий в сущность.
     */
    @Override
    @Nullable
    public <T> T tryParseFile(Class<? extends T> cls, File file) {
        try {
            byte[] data;
            // Only the file read holds the lock, so it cannot interleave with a save to the same
            // file; decoding happens after the lock is released.
            synchronized (LICENSE_INFO_ACCESS) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    data = FileUtil.loadStream(fis);
                }
            }
            return this.tryParseData(cls, data);
        } catch (FileNotFoundException exc) {
            LOG.warn.format("Can't parse file '%s' (it is first server start?): %s", file.getPath(), RestoException.getAllCausesMessage(", ", exc));
        } catch (Exception exc) {
            LOG.warn.format(exc, "Can't parse file '%s':", file.getPath());
        }
        return null;
    }

    /**
     * Метод для сохранения сущности, преобразованной в зашифрованном байт массиве лицензии в файл.
     *
     */
    @Override
    public void save(File file, Object obj) {
        try {
            byte[] buff = serializeAndCompress(obj);
            buff = encode(buff);
            // The object is fully converted before the lock is taken, so the lock is held only
            // around the write.
            synchronized (LICENSE_INFO_ACCESS) {
                try (FileOutputStream fs = new FileOutputStream(file)) {
                    fs.write(buff);
                    fs.flush();
                }
            }
        } catch (Exception ex) {
            // The stack trace is logged only at trace level, and the thrown exception carries the
            // original cause.
            if (LOG.isTraceEnabled()) {
                LOG.trace("Can not save license data", ex);
            }
            throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings)
                    .code(Err.FATAL_LICENSE)
                    .cause(ex);
        }
    }

    @Override
    public Iterator<File> iterateLicenseFiles(File directory, String extension) {
        // Searches only the given directory, not its subdirectories, for files with that
        // extension.
        return FileUtils.iterateFiles(directory, new String[]{extension}, false);
    }
}

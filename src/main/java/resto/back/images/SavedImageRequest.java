/*
 * Carries an image upload, made up of a target Guid, Base64 text and a source label, as consumed
 * by ImageService.saveOrUpdateImage. The decoded bytes are produced lazily, cached in a transient
 * field, and used only to build a detailed toString for logging: size, sniffed content type,
 * resolution, shortened Base64 and a SHA-256 hash. If any of that fails, toString falls back to
 * the id and source plus the error message.
 */
package resto.back.images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.FileUtil;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;

@DataClass
public class SavedImageRequest {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private Guid imageId;

    @NotNull
    private String encodedImage;

    @NotNull
    private String source;

    /**
     * Cache for getImageData, kept out of persistence by Transient. It is filled on first use and
     * never reset, including by setEncodedImage.
     */
    @Transient
    private byte[] imageData = null;


    /**
     * Leaves every field null despite the NotNull marks, so they must be set before use;
     * getImageData throws on a null encodedImage.
     */
    public SavedImageRequest() {
        imageId = null;
        encodedImage = null;
        source = null;
    }

    public SavedImageRequest(@NotNull Guid imageId, @NotNull String encodedImage, @NotNull String source) {
        this.imageId = imageId;
        this.encodedImage = encodedImage;
        this.source = source;
    }

    @NotNull
    public Guid getImageId() {
        return imageId;
    }

    public void setImageId(@NotNull Guid imageId) {
        this.imageId = imageId;
    }

    @NotNull
    public String getEncodedImage() {
        return encodedImage;
    }

    public void setEncodedImage(@NotNull String encodedImage) {
        this.encodedImage = encodedImage;
    }

    @NotNull
    public String getSource() {
        return source;
    }

    public void setSource(@NotNull String source) {
        this.source = source;
    }

    @NotNull
    private byte[] getImageData() {
        if (imageData == null) {
            try {
                // Uses the same charset as ImageService, so both sides turn the Base64 text into
                // identical bytes.
                imageData = Base64.decodeBase64(encodedImage.getBytes(ImageService.BASE64_CHARSET));
            } catch (UnsupportedEncodingException e) {
                throw RestoException.rethrow(e);
            }
        }
        return imageData;
    }

    @NotNull
    private String formatImageResolution() {
        try (InputStream inputStream = new ByteArrayInputStream(getImageData())) {
            // ImageIO.read returns null when no reader recognises the bytes, so the next line then
            // throws NullPointerException, which toString catches.
            BufferedImage buf = ImageIO.read(inputStream);
            final int height = buf.getHeight();
            final int width = buf.getWidth();
            return width + "x" + height;
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public String toString() {
        // Several steps here can throw at runtime, such as an unreadable image or a null
        // encodedImage. The catch turns any of them into the short form instead of breaking the
        // log call.
        try {
            return "SavedImageRequest{" +
                    "imageId=" + imageId +
                    ", source='" + source + '\'' +
                    ", size=" + FileUtil.formatSizeAsMegabytes2(getImageData().length) + " MiB" +
                    ", format=" + FileUtil.guessContentTypeFromStream(getImageData()) +
                    ", resolution=" + formatImageResolution() +

                    ", encodedImage='" + StringUtils.abbreviate(encodedImage, 40) + '\'' +
                    ", checkSum=" + HashUtils.sha256Hash(getImageData()) +
                    '}';
        } catch (RuntimeException e) {

            final String shortToString = "SavedImageRequest{" +
                    "imageId=" + imageId +
                    ", source='" + source + '\'' +
                    '}';

            // The stack trace is logged only at trace level; the returned text carries just the
            // message.
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("toString() failed for %s", shortToString), e);
            }

            return String.format(
                    "%s (got '%s' in toString())",
                    shortToString, e.getMessage()
            );
        }
    }
}

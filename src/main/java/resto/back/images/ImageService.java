/*
 * Serves stored images to clients as Base64 text, and stores, replaces and deletes them. Reads go
 * through loadImage or a revision-filtered criteria query and then encodeToBase64. The checksum
 * variant lets a client skip the download when its copy already matches. saveOrUpdateImage decodes
 * the Base64 payload, enforces the size limit through SavedImageUtil, merges the entity and
 * records its checksum in SavedImageDao.
 */
package resto.back.images;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.DefaultValue;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.images.dao.SavedImageDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("UnusedDeclaration")
@RemoteService(name = "images")
public class ImageService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Base64 output is plain ASCII, which this charset encodes byte for byte. The choice therefore
     * only matters in that the JVM must support it; otherwise callers get the DisplayableException
     * built by unsupportedEncodingException.
     */
    public static final String BASE64_CHARSET = "windows-1251";

    private static final byte[] EMPTY_IMAGE_DATA = new byte[0];

    @Op
    @UsesDB
    @ApiVisibleMethod
    @Nullable
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static String loadImageAsBase64(@NotNull @Arg("imageID") Guid imageId) {
        SavedImage savedImage = loadImage(imageId);
        return encodeToBase64(savedImage);
    }

    @Nullable
    private static String encodeToBase64(@Nullable SavedImage savedImage) {
        try {
            // A missing image yields null rather than an empty string, so callers can tell absence
            // apart from an empty picture.
            return savedImage != null ? new String(Base64.encodeBase64(savedImage.getData()), BASE64_CHARSET) : null;
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncodingException(e);
        }
    }

    @UsesDB
    @Nullable
    public static String loadImageAsBase64(@NotNull @Arg("imageID") Guid imageId, int revision) {
        SavedImage savedImage = loadImageByIdAndRevision(imageId, revision);
        return encodeToBase64(savedImage);
    }

    @UsesDB
    @Nullable
    public static SavedImage loadImageByIdAndRevision(@NotNull Guid imageId, int revision) {
        // Matches only when the stored revision is strictly greater than the given one, so passing
        // the revision the caller already holds returns null unless the image has changed since.
        return TypedCriteria.forClass(SavedImage.class)
                .add(SavedImage.ID.isEqualTo(imageId))
                .add(SavedImage.REVISION_PROPERTY.greaterThan(revision))
                .uniqueResult();
    }

    @Op
    @UsesDB
    @ApiVisibleMethod
    @Nullable
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static String tryLoadImageByIdRevisionCheckSum(
            @NotNull
            @Arg("imageID")
            Guid imageId,
            @Arg("revision")
            @DefaultValue("-1") int revision,
            @Arg("checkSum")
            @Nullable String clientCheckSum
    ) {
        SavedImage savedImage = loadImage(imageId);
        // null means the client already has an up-to-date image (or there is no image)
        String encodedImage = null;
        if (savedImage != null) {
            String dbCheckSum = savedImage.getCheckSum();
            // An equal checksum means the client's copy is current, and null is returned whatever
            // the revision.
            if (!dbCheckSum.equals(clientCheckSum)) {
                // Reached only when the checksums differ. A client that sent any checksum always
                // gets the image. One that sent none gets it only if the stored revision is newer:
                // with the default -1 and stored revision 3 the image is returned because 3 > -1,
                // while with revision 5 and stored revision 3 the result is null.
                if (clientCheckSum != null || savedImage.getRevision() > revision) {
                    encodedImage = encodeToBase64(savedImage);
                }
            }
        }

        return encodedImage;
    }


    @UsesDB
    @Nullable
    public static byte[] loadImageAsBytes(@NotNull @Arg("imageID") Guid imageId) {
        SavedImage savedImage = loadImage(imageId);
        return savedImage != null ? savedImage.getData() : null;
    }

    public static DisplayableException unsupportedEncodingException(UnsupportedEncodingException e) {
        // The localized template takes the charset name as its only argument.
        return new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.EncodingIsNotSupportedByServer), BASE64_CHARSET), e);
    }

    private static SavedImage loadImage(@NotNull Guid imageId) {
        return HibernateUtil.getById(SavedImage.class, imageId);
    }

    @Op
    @UsesDB(write = true)
    public static void saveOrUpdateImage(@NotNull @Arg("imageDto") SavedImageRequest imageDto) {
        LOG.debug.format("Processing image %s", imageDto);
        byte[] imageData;
        try {
            imageData = Base64.decodeBase64(imageDto.getEncodedImage().getBytes(BASE64_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncodingException(e);
        }

        // Checked after decoding, so the limit applies to the raw image bytes and not to the
        // longer Base64 text.
        SavedImageUtil.checkSize(imageData);

        SavedImage savedImage = new SavedImage(imageDto.getImageId(), imageData);
        // Merging by id lets one call both insert a new image and replace an existing one with the
        // same Guid.
        HibernateSession.get().merge(savedImage);
        // Keeps SavedImageDao's checksum for this id in step with the data just written.
        RestoServiceLocator.get(SavedImageDao.class).putCheckSum(savedImage);
    }

    private static int getRevisionForUpdatedObject() {
        return RestoServiceLocator.get(RevisionDao.class).getGlobalRevision() + 1;
    }

    @Op
    public static void deleteImage(@NotNull @Arg("imageID") Guid imageId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only the id picks the row to delete, so a shared empty array stands in for the image
        // bytes.
        SavedImage savedImage = new SavedImage(
                imageId,
                EMPTY_IMAGE_DATA
        );
        em.delete(savedImage);
    }
}

/*
 * Exposes JSON endpoints under v2/images that load, save and delete stored images. Each endpoint
 * runs its database work inside a HibernateSession or transacted call and wraps the outcome in a
 * ResultDto. A missing image is reported as an ErrorDto with IMAGE_NOT_FOUND in the result instead
 * of being thrown. Save persists the image and then records its checksum. Delete checks every id
 * before it deletes any.
 */
package resto.api.v2.images;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;

import resto.ErrorCodesDto;
import resto.api.v1.dto.IdCodeDto;
import resto.api.v1.document.dto.product.IdListDto;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.api.v2.images.dto.SavedImageDto;
import resto.back.images.ImageService;
import resto.back.images.SavedImageRequest;
import resto.back.images.SavedImageUtil;
import resto.back.images.dao.SavedImageDao;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.utils.Base64Encoder;
import resto.utils.log4j.RestoLogger;

@Path("v2/images")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class ImagesApiService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @GET
    @Path("load")
    public static ResultDto<SavedImageDto> loadImage(@QueryParam("imageId") @NotNull final UUID imageId) {
        // An absent id yields a result holding one error keyed by the formatted id and a null
        // payload.
        final SavedImage image = HibernateSession.exec(
            () -> HibernateUtil.getById(SavedImage.class, Guid.fromUUID(imageId))
        );
        if (image == null) {
            return new ResultDto<>(
                Lists.newArrayList(new ErrorDto(Guid.formatUUID(imageId), ErrorCodesDto.IMAGE_NOT_FOUND)),
                null
            );
        }

        return new ResultDto<>(new SavedImageDto(image));
    }

    @POST
    @Path("save")
    public static ResultDto<SavedImageDto> saveImage(@NotNull final SavedImageDto dto) {
        final SavedImage savedImage = HibernateSession.execAndUpdateRevision(() -> {
            // A fresh Guid is generated on every call, so each save creates a new image record.
            final Guid imageId = Guid.next();

            final byte[] data = dto.getData();

            // The Base64 string feeds only the request object that is written to the debug log; a
            // null body becomes an empty string.
            final String encodedString = (data != null) ? Base64Encoder.bytesToBase64String(data) : "";
            final SavedImageRequest savedImageRequest = new SavedImageRequest(imageId, encodedString, "unknown image from api");
            LOG.debug.format("Processing image %s", savedImageRequest);

            // Runs before the entity is built, so if checkSize throws, nothing is merged.
            SavedImageUtil.checkSize(data);

            final SavedImage image = new SavedImage(imageId, data);
            HibernateSession.get().merge(image);

            return image;
        });

        // Runs after the session block has returned the merged image, outside that block.
        RestoServiceLocator.get(SavedImageDao.class).putCheckSum(savedImage);

        return new ResultDto<>(new SavedImageDto(savedImage));
    }

    @POST
    @Path("delete")
    public static ResultDto<IdListDto> deleteImage(@NotNull final IdListDto imagesId) {
        // Collects the ids that have no stored image; for items [A, B] where only A exists, the
        // list is [B]. Items with a null id are skipped by this check.
        final List<Guid> imagesNotFound = HibernateSession.exec(() ->
            imagesId.getItems().stream()
                .filter(dto -> dto.getId() != null)
                .map(dto -> Guid.fromUUID(Objects.requireNonNull(dto.getId())))
                .filter(guid -> HibernateUtil.queryById(SavedImage.class, guid) == null)
                .collect(Collectors.toList())
        );

        // All missing ids are joined with ", " into a single error, the request list is echoed
        // back, and nothing is deleted.
        if (!imagesNotFound.isEmpty()) {
            final String idCodeDtos = imagesNotFound.stream()
                    .map(Guid::formatUUID)
                    .collect(Collectors.joining(", "));
            return new ResultDto<>(
                Lists.newArrayList(new ErrorDto(idCodeDtos, ErrorCodesDto.IMAGE_NOT_FOUND)),
                imagesId
            );
        }

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Deletes every listed image inside one transaction.
        entityManager.runTransacted(() -> {
            for (final IdCodeDto dto : imagesId.getItems()) {
                if (dto.getId() == null) {
                    continue;
                }
                ImageService.deleteImage(Guid.fromUUID(Objects.requireNonNull(dto.getId())));
            }
        });

        return new ResultDto<>(imagesId);
    }
}

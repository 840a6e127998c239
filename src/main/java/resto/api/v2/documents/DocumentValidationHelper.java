/*
 * Static checks used when documents are created or edited through the API. Document-number checks
 * throw a DisplayableApiException at the first problem. The product, container and amount checks
 * instead collect ErrorDto entries and return them, so a caller can report every bad row at once;
 * they take a row number only to put it into messages. Number uniqueness is judged per document
 * type and year through the DocumentNumberManager from DocumentService.
 */
package resto.api.v2.documents;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;
import resto.api.DisplayableApiException;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.documents.dto.AbstractDocumentDto;
import resto.api.v2.documents.dto.WithProductIdAndAmount;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductType;
import resto.db.Guid;

public class DocumentValidationHelper {

    /**
     * Both public overloads reduce the incoming date to its year and defer to the private check.
     */
    static public void validateDocumentNumber(@NotNull final DocumentType documentType,
                                              @NotNull final String documentNumber,
                                              @NotNull final LocalDate dateIncoming) {
        validateDocumentNumber(documentType, documentNumber, dateIncoming.getYear());
    }

    static public void validateDocumentNumber(@NotNull final DocumentType documentType,
                                              @NotNull final String documentNumber,
                                              @NotNull final LocalDateTime dateIncoming) {
        validateDocumentNumber(documentType, documentNumber, dateIncoming.getYear());
    }

    static private void validateDocumentNumber(@NotNull final DocumentType documentType,
                                               @NotNull final String documentNumber,
                                               final int year) {
        final DocumentNumberManager numberManager =
                DocumentService.getDocumentNumberManager();

        // A number that the manager already records as used for this type and year is rejected,
        // naming the document class in the message.
        if (numberManager.isUsed(documentType, year, documentNumber)) {
            throw new DisplayableApiException(String.format("There is another %s with document number %s.",
                    documentType.getDocumentClass().getSimpleName(), documentNumber));
        }
    }

    /**
     * Prepares the number of a DTO that is about to be saved, changing the DTO in place. For an
     * existing document (non-null id), it requires status NEW, keeps the stored number when the
     * DTO gives none, and checks uniqueness only when the number changes. For a new document, it
     * checks a given number or sets an empty string.
     */
    static public void checkStatusAndDocumentNumber(@NotNull final AbstractDocumentDto dto,
                                                    @NotNull final DocumentType documentType) {
        if (dto.getId() != null) {
            final AbstractDocument<?> document =
                    EntityResolverHelper.resolveDocumentById(documentType.getDocumentClass(), dto.getId());

            // Only documents still in NEW status may be edited; any other status aborts before
            // numbers are looked at.
            if (document.getStatus() != DocumentStatus.NEW) {
                throw new DisplayableApiException(String.format("Cannot edit document with status '%s'.",
                        document.getStatus()));
            }

            if (dto.getDocumentNumber() != null && !dto.getDocumentNumber().isEmpty()) {
                // Skipping the check for an unchanged number lets a document be resaved with its
                // own number, which the manager may already record as used.
                if (!document.getDocumentNumber().equals(dto.getDocumentNumber())) {
                    validateDocumentNumber(documentType, dto.getDocumentNumber(), dto.getDateIncoming());
                }
            } else {
                // A null or empty number means keep the current one.
                dto.setDocumentNumber(document.getDocumentNumber());
            }
        } else {
            if (dto.getDocumentNumber() != null && !dto.getDocumentNumber().isEmpty()) {
                validateDocumentNumber(documentType, dto.getDocumentNumber(), dto.getDateIncoming());
            } else {
                // A null number becomes the empty string, so later code always sees a non-null
                // number.
                dto.setDocumentNumber("");
            }
        }
    }

    /**
     * Returns at most one error. A product without an active scale must not get a size. A product
     * with one needs a size that exists and belongs to that same scale. For example, a sized
     * product with sizeId null at row 3 yields PRODUCT_SIZE_IS_NOT_SPECIFIED with "position 3".
     */
    static public List<ErrorDto> validateProductSize(@NotNull final Product product,
                                                     @Nullable final UUID sizeId,
                                                     final int num) {
        final List<ErrorDto> errors = new ArrayList<>();
        final ProductScale scale = product.getProductScaleActive();
        if (scale == null) {
            if (sizeId != null) {
                errors.add(new ErrorDto(String.format("Product size should be null in position %d.", num),
                        ErrorCodesDto.INVALID_PRODUCT_SIZE));
            }
        } else {
            if (sizeId == null) {
                errors.add(new ErrorDto(String.format("Product size is not specified in position %d.", num),
                        ErrorCodesDto.PRODUCT_SIZE_IS_NOT_SPECIFIED));
            } else {
                final ProductSize productSize =
                        EntityResolverHelper.getEntityById(ProductSize.class, sizeId);
                if (productSize == null) {
                    errors.add(new ErrorDto(String.format("Product size is not found in position %d.", num),
                            ErrorCodesDto.INVALID_PRODUCT_SIZE));
                } else {
                    // A size that exists but belongs to another scale is still rejected.
                    if (!scale.equals(productSize.getProductScale())) {
                        errors.add(new ErrorDto(String.format(
                                "Product scale of given product has no such product size in position %d.", num),
                                ErrorCodesDto.INVALID_PRODUCT_SIZE));
                    }
                }
            }
        }

        return errors;
    }

    static public List<ErrorDto> validateProductType(Product product, int num) {
        final List<ErrorDto> errors = new ArrayList<>();
        final ProductType productType = product.getType();
        // RATE and OUTER products are refused; every other type gives an empty list.
        if ((productType == ProductType.RATE) || (productType == ProductType.OUTER)) {
            errors.add(new ErrorDto(
                    String.format("Product with '%s' type is not acceptable. Row number %d.", productType, num),
                    ErrorCodesDto.INVALID_PRODUCT_TYPE));
        }
        return errors;
    }

    static public List<ErrorDto> validateContainer(@NotNull final Product product,
                                                   @Nullable final UUID containerId,
                                                   final int num) {
        // Having no container is valid. The empty list returned here is immutable, so callers must
        // not add to it.
        if (null == containerId) {
            return Collections.emptyList();
        }
        final List<ErrorDto> errors = new ArrayList<>();
        final Container container = product.getContainerById(Guid.fromUUID(containerId));
        if (null == container) {
            errors.add(new ErrorDto(
                    String.format("Cannot find container '%s' for product '%s' in position %d.", containerId, product, num),
                    ErrorCodesDto.CONTAINER_NOT_FOUND));
        }
        return errors;
    }

    /**
     * Checks the amounts of all rows together. Every negative amount adds its own NEGATIVE_AMOUNT
     * error. Only when there are none does the lack of any positive amount add one ZERO_AMOUNT
     * error. Amounts -1, 0, -2 give two negative errors; amounts 0, 0 or an empty list give one
     * zero error; amounts 0, 5 pass.
     */
    static public <T extends WithProductIdAndAmount> List<ErrorDto> mayProcessDocument(final List<T> items) {
        final List<ErrorDto> errors = new ArrayList<>();

        boolean hasPositiveAmount = false;
        for (final T item : items) {
            // compareTo ignores scale, unlike BigDecimal.equals, so 0.00 counts as zero.
            final int comparingResult = item.getAmount().compareTo(BigDecimal.ZERO);
            if (comparingResult < 0) {
                errors.add(new ErrorDto(
                        "Cannot process document with negative product amount.", ErrorCodesDto.NEGATIVE_AMOUNT));
            } else if (comparingResult > 0) {
                hasPositiveAmount = true;
            }
        }

        if (errors.isEmpty() && !hasPositiveAmount) {
            errors.add(new ErrorDto(
                    "Cannot process document with zero product amount.", ErrorCodesDto.ZERO_AMOUNT));
        }

        return errors;
    }

}

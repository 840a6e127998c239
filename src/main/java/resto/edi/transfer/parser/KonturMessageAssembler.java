/*
 * Converts the application's order and incoming-invoice documents into the EDI DTOs that are sent
 * to the trading partner. assembleOrder turns an EdiOrderDocument into an OrderDTO: it reserves a
 * free EDI number, resolves the parties and builds the line items and totals, writing the chosen
 * EDI id and product codes back into the order. assembleReceivingAdvice builds a receipt report
 * from an EdiIncomingInvoice, taking the buyer, invoicee and delivery parties from the invoice's
 * linked order and converting invoice quantities into that order's EDI unit. assembleOrderResponse
 * and assembleDespatchAdvice build supplier-side documents by copying an OrderDTO. Each resulting
 * DTO is then passed to assembleEDIMessage, which wraps it with an interchange header. All members
 * are static and share no state except the logger.
 */
package resto.edi.transfer.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;

import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.Container;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.InvoiceDeliveryInfo;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.documents.processing.EdiDocumentException;
import resto.edi.systems.EdiSystem;
import resto.edi.transfer.parser.dto.ContractorDTO;
import resto.edi.transfer.parser.dto.DespatchAdviceDTO;
import resto.edi.transfer.parser.dto.DespatchAdviceItemDTO;
import resto.edi.transfer.parser.dto.DocumentIdentifierDTO;
import resto.edi.transfer.parser.dto.DocumentTypeDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.InvoiceDTO;
import resto.edi.transfer.parser.dto.MeasureUnitDTO;
import resto.edi.transfer.parser.dto.ObjectFactory;
import resto.edi.transfer.parser.dto.OrderDTO;
import resto.edi.transfer.parser.dto.OrderItemDTO;
import resto.edi.transfer.parser.dto.OrderResponseDTO;
import resto.edi.transfer.parser.dto.OrderResponseItemDTO;
import resto.edi.transfer.parser.dto.OrderResponseItemStatusDTO;
import resto.edi.transfer.parser.dto.OrderResponseStatusDTO;
import resto.edi.transfer.parser.dto.OrderStatusDTO;
import resto.edi.transfer.parser.dto.QuantityDTO;
import resto.edi.transfer.parser.dto.ReceivingAdviceDTO;
import resto.edi.transfer.parser.dto.ReceivingAdviceItemDTO;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сборщик объектов-сообщений EDI на основе объектов-документов ресто.
 * Применяется для отправки заказов, ответов на заказы, уведомлений об отгрузке и о приёмке.
 */
public class KonturMessageAssembler {
    /**
     * Shared logger. It traces which source supplied the buyer and warns about invoice lines that
     * cannot be matched to an order line or container.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Собирает документ EDIMessage по полученному DTO документа.
     *
     * @param document DTO документа
     * @param senderGln GLN отправителя
     * @param recipientGln GLN получателя
     * @param isTest флаг пометки тестового сообщения
     * @return сообщение ЭДО на основе документа
     * @throws EdiDocumentException в случае неподдерживаемого типа документа
     */
    public static EDIMessage assembleEDIMessage(@NotNull Object document, @NotNull String senderGln, @NotNull String recipientGln, boolean isTest) throws EdiDocumentException {
        // Создаем фабрику
        ObjectFactory dtoFactory = new ObjectFactory();
        // Создаем заголовок
        EDIMessage message = dtoFactory.createEDIMessage();
        // A fresh Guid is generated on every call, so wrapping the same DTO twice produces two
        // messages with different ids.
        message.setId(Guid.next().toString());
        // The creation time is the current server time, not the date of the wrapped document.
        message.setCreationDateTime(new Date());
        // Создаем шапку заголовка
        EDIMessage.InterchangeHeader header = dtoFactory.createEDIMessageInterchangeHeader();
        // Sender and recipient GLNs are copied as given. Nothing here checks their format or that
        // they are non-empty.
        header.setSender(senderGln);
        header.setRecipient(recipientGln);
        // The test flag is written as "1" only when isTest is true. Otherwise the field is left
        // unset rather than set to a false value.
        if (isTest) {
            header.setIsTest("1");
        }
        // Проставляем тип документа в шапке и добавляем в сообщение именно этот документ с этим типом
        if (document instanceof OrderDTO) {
            header.setDocumentType(DocumentTypeDTO.ORDERS);
            message.setOrder((OrderDTO)document);
        } else if (document instanceof ReceivingAdviceDTO) {
            header.setDocumentType(DocumentTypeDTO.RECADV);
            message.setReceivingAdvice((ReceivingAdviceDTO)document);
        } else if (document instanceof OrderResponseDTO) {
            header.setDocumentType(DocumentTypeDTO.ORDRSP);
            message.setOrderResponse((OrderResponseDTO)document);
        } else if (document instanceof DespatchAdviceDTO) {
            header.setDocumentType(DocumentTypeDTO.DESADV);
            message.setDespatchAdvice((DespatchAdviceDTO)document);
        } else if (document instanceof InvoiceDTO) {
            header.setDocumentType(DocumentTypeDTO.INVOIC);
            message.setInvoice((InvoiceDTO)document);
        } else {
            // Any other object is rejected. The exception carries a localized message built from
            // the simple class name and the brand, plus a technical text with the full class.
            throw new EdiDocumentException(
                    LocalizationUtil.getMessage(RestoServerErrors.BadMessageType, document.getClass().getSimpleName(), BrandInfo.BRAND),
                    RestoException.format("Unsupported type of document: %s", document.getClass()));
        }
        // Присоединяем шапку
        message.setInterchangeHeader(header);
        // The message is only assembled and returned; sending it is left to the caller.
        return message;
    }

    /**
     * Собирает документ для отправки заказа на основе документа ресто.
     *
     * @param order документ для конвертации
     * @return DTO для отправки данным EDI провайдером
     * @throws EdiDocumentException в случае ошибки
     */
    @NotNull
    public static OrderDTO assembleOrder(@NotNull EdiOrderDocument order) throws EdiDocumentException {
        // Настраиваем dao, фабрику получения объектов
        EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        // Candidate order identifiers are checked for uniqueness only within this EDI system's
        // documents.
        EdiSystem konturEdiSystem = ediDocumentsDao.getKonturEdiSystem();
        // Создаем фабрику объектов
        ObjectFactory dtoFactory = new ObjectFactory();
        // Создаем заказ
        OrderDTO dto = dtoFactory.createOrderDTO();
        // Если у заказа еще нет EdiId, подбираем свободный идентификатор вида номер[_суффикс] + дата (не более 100 попыток)
        if (order.getEdiId() == null) {
            // Up to 100 candidates are tried. For document number "123", the candidates are "123",
            // then "123_1", "123_2" and so on up to "123_99". Each candidate is paired with the
            // incoming date cut to the start of the day, so two orders with the same number on the
            // same day collide whatever their times.
            for (int i = 0; i < 100 ; i++) {
                String sfx = i == 0 ? "" : "_" + i;
                // An existing EDI order with the same number and day means the candidate is taken,
                // and the loop moves on to the next suffix.
                EdiOrderDocument existingOrder = ediDocumentsDao.getEdiOrder(konturEdiSystem, new EdiDocumentIdentifier(order.getDocumentNumber() + sfx, DateUtils.toStartOfTheDay(order.getDateIncoming())));
                if (existingOrder == null) {
                    // The free identifier is written back into the order, and the order is flagged
                    // as an EDI document. These changes remain on the object even if a later step
                    // of this method throws.
                    order.setEdiId(new EdiDocumentIdentifier(order.getDocumentNumber() + sfx, DateUtils.toStartOfTheDay(order.getDateIncoming())));
                    order.setIsEdiDocument(true);
                    break;
                }
            }
        }
        // Если свободный идентификатор не нашёлся, сигнализируем об ошибке
        if (order.getEdiId() == null) {
            // This is reached only when all 100 candidates are taken. An order that already had an
            // EdiId skips the search and keeps its existing id.
            throw new EdiDocumentException(order,
                    LocalizationUtil.getMessage(RestoServerErrors.ErrorToSendEdiOrderDocumentNumberConflict,
                            order.getDocumentNumber(),
                            order.getDateIncoming()));
        }
        // Устанавливаем номер и дату из EDI-идентификатора
        dto.setNumber(order.getEdiId().getNumber());
        // Number and date come from the EDI id rather than from the document itself, so a suffix
        // such as "_1" appears in the sent order.
        dto.setDate(order.getEdiId().getDate());
        // Поставщик -- продавец из заказа
        dto.setSeller(KonturHelper.toContractorDTO(order.getSeller()));
        // Устанавливаем покупателя
        ContractorDTO buyerDto = getBuyerDTO(order);
        // getBuyerDTO throws when no GLN source exists, which aborts the whole order assembly
        // before any line is built.
        dto.setBuyer(buyerDto);
        // Устанавливаем плательщика, если он определён
        ContractorDTO invoiceeDTO = getInvoiceeDTO(order);
        // The invoicee is added only when the order's payer has a GLN; otherwise the field is
        // omitted.
        if (invoiceeDTO != null) {
            dto.setInvoicee(invoiceeDTO);
        }
        // Проверяем статус -- если заказ отменён, остальное не заполняем
        if (order.getEdiStatus() == EdiOrderStatus.CANCELED) {
            // A cancelled order carries only its identity, parties and status. Delivery info,
            // comment and lines are never filled.
            dto.setStatus(OrderStatusDTO.CANCELED);
            return dto;
        }
        dto.setStatus(OrderStatusDTO.ORIGINAL);
        // Устанавливаем номер промо-акции
        if (order.getPromoAction() != null) {
            // The promotion number is optional and is copied only when present.
            dto.setPromotionDealNumber(order.getPromoAction());
        }
        // Устанавливаем данные о доставке
        OrderDTO.DeliveryInfo delivery = dtoFactory.createOrderDTODeliveryInfo();
        ContractorDTO shipFromDTO = getShipFromDTO(order);
        if (shipFromDTO != null) {
            delivery.setShipFrom(shipFromDTO);
        }
        ContractorDTO shipToDTO = getShipToDTO(order);
        if (shipToDTO != null) {
            delivery.setShipTo(shipToDTO);
        }
        if (order.getDeliveryDate() != null) {
            delivery.setRequestedDeliveryDateTime(order.getDeliveryDate());
        }
        // The requested delivery date stays unset when the order has none.
        dto.setDeliveryInfo(delivery);
        // Если комментарий есть, вводим его
        if (order.getComment() != null) {
            dto.setComment(order.getComment());
        }
        // Добавляем данные об элементах заказа
        OrderDTO.LineItems itemsDTO = dtoFactory.createOrderDTOLineItems();
        // Добавляем код валюты
        itemsDTO.setCurrencyISOCode(CorporationService.getCorporation().getCurrency().getIsoName());
        // totalSum accumulates only lines that have a sum with VAT. totalSumWithoutNds accumulates
        // each line's net amount as chosen below.
        BigDecimal totalSumWithoutNds = BigDecimal.ZERO;
        BigDecimal totalSum = BigDecimal.ZERO;
        // Добавляем некоторые данные по каждой строке
        for (EdiOrderItem item : order.getItems()) {
            OrderItemDTO itemDTO = dtoFactory.createOrderItemDTO();
            // Устанавливаем уникальный код товара
            Product product = item.getSupplierProduct() == null ? item.getProduct() : item.getSupplierProduct();
            if (product.getGtin() != null) {
                itemDTO.setGtin(product.getGtin());
            }
            // Устанавливаем внутренние коды товара для покупателя,поставщика и описание
            Triplet<String, String, String> productDescription = getBuyerCodeSupplierCodeAndDescription(order, item, item.getSupplierProduct());
            item.setSavedInternalProductCode(productDescription.getValue0());
            itemDTO.setInternalBuyerCode(productDescription.getValue0());
            item.setSavedExternalProductCode(productDescription.getValue1());
            itemDTO.setInternalSupplierCode(productDescription.getValue1());
            itemDTO.setDescription(productDescription.getValue2());
            // Номер строки внутри заказа устанавливаем
            itemDTO.setLineNumber(BigInteger.valueOf(item.getNum()));
            // Если комментарий к строке есть, устанавливаем его
            if (item.getComment() != null) {
                itemDTO.setComment(item.getComment());
            }
            // Устанавливаем единицу измерения и требуемое количество
            MeasureUnit amountUnit = item.getEdiAmountUnit();
            // Every line must have an EDI unit. A single line without one fails the whole order,
            // and the error message names that line's number.
            if (amountUnit == null) {
                throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.FailedToDetermineAmountUnit, item.getNum()));
            }

            MeasureUnitDTO amountUnitDTO = KonturHelper.toMeasureUnitDTO(amountUnit);
            QuantityDTO requestedQuantity = dtoFactory.createQuantityDTO();
            requestedQuantity.setUnitOfMeasure(amountUnitDTO);
            // The requested amount is sent as stored, with no unit conversion here. It is assumed
            // to already be in the EDI unit.
            requestedQuantity.setValue(item.getAmount());
            itemDTO.setRequestedQuantity(requestedQuantity);

            // Количество в одном месте передаётся только если оно задано, в основной единице товара
            if (item.getOnePlaceAmount() != null) {
                // The one-place quantity is expressed in the product's main unit, while the
                // requested quantity is expressed in the EDI unit.
                MeasureUnit onePlaceAmountUnit = item.getProduct().getMainUnit();
                MeasureUnitDTO onePlaceAmountUnitDTO = KonturHelper.toMeasureUnitDTO(onePlaceAmountUnit);
                QuantityDTO onePlaceQuantity = dtoFactory.createQuantityDTO();
                onePlaceQuantity.setUnitOfMeasure(onePlaceAmountUnitDTO);
                onePlaceQuantity.setValue(item.getOnePlaceAmount());
                itemDTO.setOnePlaceQuantity(onePlaceQuantity);
            }

            // Считаем сумму с НДС и без НДС
            if (item.getSumWithVAT() != null) {
                // The gross line amount is the sum with VAT. Only this value feeds the order's
                // gross total.
                itemDTO.setAmount(item.getSumWithVAT());
                totalSum = totalSum.add(item.getSumWithVAT());
            }
            if (item.getSum() != null) {
                // The net amount prefers the sum without VAT.
                itemDTO.setNetAmount(item.getSum());
            }
            else if (item.getSumWithVAT() != null) {
                // Without a net sum, the gross sum is used as the net amount, so the line adds no
                // VAT. For example, sumWithVAT 118 with no sum gives net 118 and VAT 0.
                itemDTO.setNetAmount(item.getSumWithVAT());
            }
            // The net total is taken from the DTO, after the fallback above has been applied.
            if (itemDTO.getNetAmount() != null) {
                totalSumWithoutNds = totalSumWithoutNds.add(itemDTO.getNetAmount());
            }
            // Устанавливаем стоимость за единицу товара
            if (item.getPriceWithVAT() != null) {
                // An explicit price with VAT wins. The net price then uses the price without VAT,
                // or falls back to the price with VAT when that is missing.
                itemDTO.setNetPriceWithVAT(item.getPriceWithVAT());
                if (item.getPrice() != null) {
                    itemDTO.setNetPrice(item.getPrice());
                }
                else {
                    itemDTO.setNetPrice(item.getPriceWithVAT());
                }
            }
            else if (!DecimalUtils.isNullOrZero(requestedQuantity.getValue())) {
                if (itemDTO.getNetAmount() != null) {
                    // The division uses the money rounding strategy. For example, net amount 100
                    // over quantity 4 gives a net price of 25.
                    itemDTO.setNetPrice(DecimalUtils.MATH_MONEY_STRATEGY.divide(itemDTO.getNetAmount(), requestedQuantity.getValue()));
                }
                if (itemDTO.getAmount() != null) {
                    // The gross unit price is derived the same way, from the gross amount, and
                    // only when that amount is set.
                    itemDTO.setNetPriceWithVAT(DecimalUtils.MATH_MONEY_STRATEGY.divide(itemDTO.getAmount(), requestedQuantity.getValue()));
                }
            }
            // Lines are added in the order the document returns them.
            itemsDTO.getLineItem().add(itemDTO);
        }
        // Итоговые суммы заказа с НДС и без НДС и размер НДС
        itemsDTO.setTotalSumExcludingTaxes(totalSumWithoutNds);
        // VAT is the difference between the two running totals. For example, gross 118 and net 100
        // give 18.
        itemsDTO.setTotalVATAmount(totalSum.subtract(totalSumWithoutNds));
        itemsDTO.setTotalAmount(totalSum);
        // Устанавливаем поля с элементами заказа
        dto.setLineItems(itemsDTO);
        // The order DTO is returned; the caller wraps it with assembleEDIMessage.
        return dto;
    }

    /**
     * Shared by assembleOrder and assembleReceivingAdvice, so both documents name the buyer by the
     * same rules. All three candidates are read before the checks, so the store and its department
     * must be non-null.
     */
    @NotNull
    private static ContractorDTO getBuyerDTO(@NotNull EdiOrderDocument order) {
        // Покупатель берётся по первому источнику с GLN: юрлицо отдела склада, плательщик,
        // первая сущность иерархии отдела с GLN, сам склад.
        // Если GLN не нашёлся нигде, выбрасывается исключение.
        JurPerson jurPerson = order.getStore().getDepartment().getJurPerson();
        JurPerson payerPerson = order.getPayer();
        CorporatedEntity glnCorporatedEntity = order.getStore().getDepartment().getFirstNotNullGlnEntity();
        if (jurPerson != null && jurPerson.getGln() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Set buyer by department JurPerson %s", jurPerson));
            }
            return KonturHelper.toContractorDTOForJurPerson(jurPerson);
        }
        else if (payerPerson != null && payerPerson.getGln() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Set buyer by payer JurPerson %s", payerPerson));
            }
            return KonturHelper.toContractorDTOForJurPerson(payerPerson);
        }
        else if (glnCorporatedEntity != null && glnCorporatedEntity.getGln() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Set buyer by CorporatedEntity %s", glnCorporatedEntity));
            }
            return KonturHelper.toContractorDTO(glnCorporatedEntity);
        }
        else if (order.getStore().getGln() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Set buyer by Store %s", order.getStore()));
            }
            return KonturHelper.toContractorDTO(order.getStore());
        }
        // When no source has a GLN, the localized error stops document assembly.
        throw new EdiDocumentException(LocalizationUtil.getMessage(RestoServerErrors.FailedToDetermineBuyerGln));
    }

    /**
     * Returns the payer as the invoicee only when the payer has a GLN. A null result tells callers
     * to leave the invoicee field empty.
     */
    @Nullable
    private static ContractorDTO getInvoiceeDTO(@NotNull EdiOrderDocument order) {
        JurPerson payerPerson = order.getPayer();
        if (payerPerson != null && payerPerson.getGln() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Set invoicee by payer JurPerson %s", order.getStore()));
            }
            return KonturHelper.toContractorDTOForJurPerson(payerPerson);
        }
        return null;
    }
    /**
     * Ship-from is the order's seller. The seller must be non-null, and null is returned when the
     * seller has no GLN.
     */
    @Nullable
    private static ContractorDTO getShipFromDTO(@NotNull EdiOrderDocument order) {
        // Грузоотправитель -- продавец, если у него есть GLN
        User seller = order.getSeller();
        if (seller.getGln() != null) {
            return KonturHelper.toContractorDTO(seller);
        }
        else return null;
    }
    /**
     * Ship-to prefers the store's own GLN and only then falls back to the department hierarchy.
     * This is the reverse of the buyer lookup, where legal persons come before the store.
     */
    @Nullable
    private static ContractorDTO getShipToDTO(@NotNull EdiOrderDocument order) {
        Store store = order.getStore();
        CorporatedEntity glnCorporatedEntity = store.getDepartment().getFirstNotNullGlnEntity();
        // Грузополучатель -- склад с GLN, иначе первая сущность иерархии отдела с GLN
        if (store.getGln() != null) {
            return KonturHelper.toContractorDTO(store);
        }
        else if (glnCorporatedEntity != null){
            // The hierarchy entity is used whenever getFirstNotNullGlnEntity returns one.
            return KonturHelper.toContractorDTO(glnCorporatedEntity);
        }
        return null;
    }

    /**
     * Собирает DTO ответа поставщика на полученную заявку заказа.
     * <p> Данные полей ответа копируются из заявки, для удобства анализа и тестирования
     * при статусе CHANGED происходит простенькая модификация значений для 1-го и 2-го товаров.
     *
     * @param order заявка заказа
     * @param responseStatus статус ответа на заказ
     * @return DTO ответа на заказ
     */
    public static OrderResponseDTO assembleOrderResponse(OrderDTO order, OrderResponseStatusDTO responseStatus) {
        // Создаем фабрику объектов
        ObjectFactory dtoFactory = new ObjectFactory();
        // Создаем документ ответа
        OrderResponseDTO dto = dtoFactory.createOrderResponseDTO();
        // Номер и дата ответа
        dto.setNumber("response_" + order.getNumber());
        // The response number is the order number with a "response_" prefix, for example
        // "response_123". The response date is the current time.
        dto.setDate(new Date());
        // Статус ответа
        dto.setStatus(responseStatus);
        // Ссылка на заявку заказа
        DocumentIdentifierDTO orderIdentifier = dtoFactory.createDocumentIdentifierDTO();
        // The origin reference repeats the order's own number and date, which lets the order side
        // match the response to the order.
        orderIdentifier.setNumber(order.getNumber());
        orderIdentifier.setDate(order.getDate());
        dto.setOriginOrder(orderIdentifier);
        // Продавец
        dto.setSeller(order.getSeller());
        // Покупатель
        dto.setBuyer(order.getBuyer());
        // Информация о доставке: через сутки после даты заказа
        OrderResponseDTO.DeliveryInfo deliveryInfo = dtoFactory.createOrderResponseDTODeliveryInfo();
        // The estimated delivery is exactly 24 hours after the order date: 24 × 60 × 60 × 1000 =
        // 86,400,000 ms. The order date must be non-null.
        deliveryInfo.setEstimatedDeliveryDateTime(new Date(order.getDate().getTime() + 24L * 60 * 60 * 1000));
        dto.setDeliveryInfo(deliveryInfo);
        // Данные для позиций документа ответа, не заполняются, если документ отклонён
        if (responseStatus == OrderResponseStatusDTO.REJECTED)
            return dto;
        // This point is reached only for non-rejected statuses, so a rejected response never
        // carries line items.
        OrderResponseDTO.LineItems itemsDto = dtoFactory.createOrderResponseDTOLineItems();
        // Трансфер данных об элементах документа заявки заказа
        OrderDTO.LineItems orderItemsDto = order.getLineItems();
        // The currency is copied from the order's line block, which must be present.
        itemsDto.setCurrencyISOCode(orderItemsDto.getCurrencyISOCode());
        // Each order line yields exactly one response line, in the same order.
        for (OrderItemDTO orderItemDto : orderItemsDto.getLineItem()) {
            OrderResponseItemDTO itemDTO = dtoFactory.createOrderResponseItemDTO();
            // По умолчанию все позиции ответа определяются как принятые целиком!
            itemDTO.setStatus(OrderResponseItemStatusDTO.ACCEPTED);
            // Трансфер данных о номере строки заказа в документе заказа, комментарии, описании и кодах позиций
            itemDTO.setGtin(orderItemDto.getGtin());
            itemDTO.setInternalBuyerCode(orderItemDto.getInternalBuyerCode());
            itemDTO.setInternalSupplierCode(orderItemDto.getInternalSupplierCode());
            itemDTO.setOrderLineNumber(orderItemDto.getLineNumber());
            itemDTO.setDescription(orderItemDto.getDescription());
            itemDTO.setComment(orderItemDto.getComment());
            // Трансфер данных о подтверждённых количестве и единице измерения позиции
            QuantityDTO confirmedQuantityDTO = dtoFactory.createQuantityDTO();
            // A new quantity object receives the requested unit and value. Scaling the confirmed
            // value below therefore leaves the order's requested quantity unchanged.
            confirmedQuantityDTO.setUnitOfMeasure(orderItemDto.getRequestedQuantity().getUnitOfMeasure());
            confirmedQuantityDTO.setValue(orderItemDto.getRequestedQuantity().getValue());
            itemDTO.setConfirmedQuantity(confirmedQuantityDTO);
            // Трансфер данных о количестве в одном месте
            itemDTO.setOnePlaceQuantity(orderItemDto.getOnePlaceQuantity());
            // Трансфер данных о стоимостных параметрах позиции
            itemDTO.setNetPrice(orderItemDto.getNetPrice());
            itemDTO.setNetPriceWithVAT(orderItemDto.getNetPriceWithVAT());
            itemDTO.setNetAmount(orderItemDto.getNetAmount());
            itemDTO.setExciseDuty(orderItemDto.getExciseDuty());
            itemDTO.setVATRate(orderItemDto.getVATRate());
            itemDTO.setAmount(orderItemDto.getAmount());
            // Для 1-го товара заявки заказа формируется незначительное отличие со стороны поставщика:
            // сумма чуть больше, количество чуть меньше
            if ((responseStatus == OrderResponseStatusDTO.CHANGED) &&
                (itemDTO.getOrderLineNumber().intValue() == 1) &&
                (itemDTO.getAmount() != null)) {
                itemDTO.setAmount(itemDTO.getAmount().multiply(BigDecimal.valueOf(1.1)));
                itemDTO.getConfirmedQuantity().setValue(itemDTO.getConfirmedQuantity().getValue().multiply(BigDecimal.valueOf(0.9)));
            }
            // Для 2-го товара заявки заказа формируется отличие со стороны поставщика в виде полного его отклонения!
            if ((responseStatus == OrderResponseStatusDTO.CHANGED) &&
                (itemDTO.getOrderLineNumber().intValue() == 2)) {
                itemDTO.setStatus(OrderResponseItemStatusDTO.REJECTED);
            }
            // Lines with other numbers, and every line of an ACCEPTED response, remain fully
            // accepted.
            itemsDto.getLineItem().add(itemDTO);
        }
        // Устанавливаем данные об элементах документа
        dto.setLineItems(itemsDto);
        // Возвращаем документ ответа
        return dto;
    }

    /**
     * Собирает DTO уведомления об отгрузке на основе заявки заказа.
     * <p> ATTENTION: Документ отправки формируется на все запрошенное в заказе для проверки и тестирования,
     * в реальности тут может быть частичное подтверждение поставщиком.
     *
     * @param order заявка заказа
     * @return DTO уведомления об отгрузке
     */
    public static DespatchAdviceDTO assembleDespatchAdvice(@NotNull OrderDTO order) {
        // Создаем фабрику объектов
        ObjectFactory dtoFactory = new ObjectFactory();
        // Создаем документ уведомления
        DespatchAdviceDTO dto = dtoFactory.createDespatchAdviceDTO();
        // Номер и дата уведомления
        dto.setNumber("despatch_" + order.getNumber());
        // The advice number is the order number with a "despatch_" prefix. The advice date is the
        // current time.
        dto.setDate(new Date());
        // Ссылка на заявку заказа
        DocumentIdentifierDTO orderId = dtoFactory.createDocumentIdentifierDTO();
        // The origin reference copies the order's number and date.
        orderId.setNumber(order.getNumber());
        orderId.setDate(order.getDate());
        dto.setOriginOrder(orderId);
        // Идентификатор контракта
        dto.setContractIdentificator(order.getContractIdentificator());
        // Идентификатор рамочного заказа
        dto.setBlanketOrderIdentificator(order.getBlanketOrderIdentificator());
        // Продавец
        dto.setSeller(order.getSeller());
        // Покупатель
        dto.setBuyer(order.getBuyer());
        // Информация о доставке: через двое суток после даты заказа
        DespatchAdviceDTO.DeliveryInfo deliveryInfo = dtoFactory.createDespatchAdviceDTODeliveryInfo();
        // The estimated delivery is 48 hours after the order date: 48 × 60 × 60 × 1000 =
        // 172,800,000 ms.
        deliveryInfo.setEstimatedDeliveryDateTime(new Date(order.getDate().getTime() + 48L * 60 * 60 * 1000));
        dto.setDeliveryInfo(deliveryInfo);
        // Unlike the order response, the despatch advice has no status and always lists every
        // order line.
        DespatchAdviceDTO.LineItems itemsDto = dtoFactory.createDespatchAdviceDTOLineItems();
        // Трансфер данных об элементах документа заявки заказа
        OrderDTO.LineItems orderItemsDto = order.getLineItems();
        itemsDto.setCurrencyISOCode(orderItemsDto.getCurrencyISOCode());
        for (OrderItemDTO orderItemDto : orderItemsDto.getLineItem()) {
            DespatchAdviceItemDTO itemDTO = dtoFactory.createDespatchAdviceItemDTO();
            // Трансфер данных о кодах товара, номере строки заказа, описании и комментарии документа отправки
            itemDTO.setGtin(orderItemDto.getGtin());
            itemDTO.setInternalBuyerCode(orderItemDto.getInternalBuyerCode());
            itemDTO.setInternalSupplierCode(orderItemDto.getInternalSupplierCode());
            itemDTO.setOrderLineNumber(orderItemDto.getLineNumber());
            itemDTO.setDescription(orderItemDto.getDescription());
            itemDTO.setComment(orderItemDto.getComment());
            // Отгружаемое количество равно запрошенному
            QuantityDTO despatchedQuantityDTO = dtoFactory.createQuantityDTO();
            // A new quantity object receives the requested unit and value, so the 0.9 scaling
            // below does not touch the order's quantity.
            despatchedQuantityDTO.setUnitOfMeasure(orderItemDto.getRequestedQuantity().getUnitOfMeasure());
            despatchedQuantityDTO.setValue(orderItemDto.getRequestedQuantity().getValue());
            itemDTO.setDespatchedQuantity(despatchedQuantityDTO);
            // Трансфер данных о количестве в одном месте
            itemDTO.setOnePlaceQuantity(orderItemDto.getOnePlaceQuantity());
            // Трансфер данных о стоимости и налогах
            itemDTO.setNetPrice(orderItemDto.getNetPrice());
            // Price and tax fields are copied unchanged from the order line.
            itemDTO.setNetPriceWithVAT(orderItemDto.getNetPriceWithVAT());
            itemDTO.setNetAmount(orderItemDto.getNetAmount());
            itemDTO.setExciseDuty(orderItemDto.getExciseDuty());
            itemDTO.setVATRate(orderItemDto.getVATRate());
            itemDTO.setAmount(orderItemDto.getAmount());
            // Для 1-го товара заявки заказа сумма чуть увеличивается, а количество чуть уменьшается
            if ((itemDTO.getOrderLineNumber().intValue() == 1) &&
                (itemDTO.getAmount() != null)) {
                itemDTO.setAmount(itemDTO.getAmount().multiply(BigDecimal.valueOf(1.1)));
                itemDTO.getDespatchedQuantity().setValue(itemDTO.getDespatchedQuantity().getValue().multiply(BigDecimal.valueOf(0.9)));
            }
            // All other lines are despatched exactly as ordered.
            itemsDto.getLineItem().add(itemDTO);
        }
        // Устанавливаем данные об элементах документа
        dto.setLineItems(itemsDto);
        // Возвращаем документ уведомления
        return dto;
    }

    /**
     * Builds the receipt report for an incoming invoice. It requires both the invoice's EDI id and
     * its linked order, and takes parties from the order and quantities, sums and VAT from the
     * invoice lines.
     */
    @NotNull
    public static ReceivingAdviceDTO assembleReceivingAdvice(@NotNull EdiIncomingInvoice invoice) {
        ObjectFactory dtoFactory = new ObjectFactory();
        ReceivingAdviceDTO dto = dtoFactory.createReceivingAdviceDTO();
        // The invoice's EDI id is mandatory. It later serves as the reference to the despatch
        // advice, and a missing id fails immediately with a message naming the invoice.
        EdiDocumentIdentifier konturId = Objects.requireNonNull(invoice.getEdiId(), String.format("Failed to assemble RECADV for invoice %s: null konturId", invoice));

        // Проставляем номер и дату накладной
        dto.setNumber(invoice.getDocumentNumber());
        // Number and date come from the invoice document itself, not from its EDI id.
        dto.setDate(invoice.getDateIncoming());
        // Берем связанный с накладной заказ
        EdiOrderDocument ediOrder = invoice.getEdiOrder();
        // Without a linked order, the buyer, invoicee, delivery parties and line matching cannot
        // be resolved, so assembly stops.
        if (ediOrder == null) {
            throw RestoException.format("Failed to assemble RECADV document for EdiInvoice %s. Null invoice order", invoice);
        }
        // The origin-order reference is added only when the linked order has an EDI id.
        if (ediOrder.getEdiId() != null) {
            dto.setOriginOrder(KonturHelper.toDocumentIdentifierDTO(ediOrder.getEdiId()));
        }
        // Ссылка на уведомление об отгрузке -- EDI-идентификатор накладной; продавец -- поставщик накладной
        dto.setDespatchIdentificator(KonturHelper.toDocumentIdentifierDTO(konturId));
        // The seller is optional here and comes from the invoice's supplier, not from the order's
        // seller.
        if (invoice.getSupplier() != null) {
            dto.setSeller(KonturHelper.toContractorDTO(invoice.getSupplier()));
        }
        // Устанавливаем покупателя
        ContractorDTO buyerDTO = getBuyerDTO(ediOrder);
        // The buyer is resolved from the linked order with the same rules used when that order was
        // sent, and it throws if no GLN is found.
        dto.setBuyer(buyerDTO);
        // Устанавливаем плательщика, если он определён
        ContractorDTO invoiceeDTO = getInvoiceeDTO(ediOrder);
        // The invoicee also comes from the order's payer and is omitted when the payer has no GLN.
        if (invoiceeDTO != null) {
            dto.setInvoicee(invoiceeDTO);
        }
        // Устанавливаем данные о доставке
        if (invoice.getDeliveryInfo() != null) {
            // The delivery block is built only when the invoice has delivery info. Its parties
            // still come from the linked order.
            InvoiceDeliveryInfo deliveryInfo = invoice.getDeliveryInfo();
            ReceivingAdviceDTO.DeliveryInfo deliveryInfoDTO = dtoFactory.createReceivingAdviceDTODeliveryInfo();
            ContractorDTO shipFromDTO = getShipFromDTO(ediOrder);
            if (shipFromDTO != null) {
                deliveryInfoDTO.setShipFrom(shipFromDTO);
            }
            ContractorDTO shipToDTO = getShipToDTO(ediOrder);
            if (shipToDTO != null) {
                deliveryInfoDTO.setShipTo(shipToDTO);
            }
            // The reception time prefers the shipping date and falls back to the estimated
            // delivery date. When both are null, it stays unset.
            if (deliveryInfo.getShippingDate() != null) {
                deliveryInfoDTO.setReceptionDateTime(deliveryInfo.getShippingDate());
            }
            else if(deliveryInfo.getEstimatedDeliveryDate() != null) {
                deliveryInfoDTO.setReceptionDateTime(deliveryInfo.getEstimatedDeliveryDate());
            }
            dto.setDeliveryInfo(deliveryInfoDTO);
        }
        // Добавляем данные об элементах накладной
        dto.setLineItems(dtoFactory.createReceivingAdviceDTOLineItems());
        // Both running totals start at zero, so an invoice without lines reports zero net, VAT and
        // gross totals.
        BigDecimal totalSumWithoutNds = BigDecimal.ZERO;
        BigDecimal totalSum = BigDecimal.ZERO;
        // Добавляем некоторые данные по каждой строке
        for (IncomingInvoiceItem item : invoice.getItems()) {
            ReceivingAdviceItemDTO itemDTO = dtoFactory.createReceivingAdviceItemDTO();
            // Строка заказа ищется по номеру строки заказа, указанному в позиции накладной
            Integer orderNum = item.getOrderNum();
            // A missing order line number is only logged. The invoice line is still reported,
            // without a link to an order line.
            if (orderNum == null) {
                LOG.warn.format("Null orderNum in invoiceItem %s, invoice %s", item, invoice);
            }
            // The order line is looked up by its number. The result is null when the number is
            // missing or no line has that number.
            EdiOrderItem orderItem = orderNum == null ? null : ediOrder.getItemByNum(orderNum);

            // Устанавливаем внутренние коды товара для покупателя,поставщика и описание
            Triplet<String, String, String> productDescription =
                    getBuyerCodeSupplierCodeAndDescription(ediOrder,
                                                           item,
                                                           item.getSupplierProduct());
            // Codes are recomputed from the order and the invoice line. Unlike assembleOrder, they
            // are not saved back to the item.
            itemDTO.setInternalBuyerCode(productDescription.getValue0());
            itemDTO.setInternalSupplierCode(productDescription.getValue1());
            itemDTO.setDescription(productDescription.getValue2());
            // Номер строки в заказе передаётся, только если строка заказа найдена
            if (orderItem == null) {
                // An unmatched invoice line is logged and still sent, but without an order line
                // number or a one-place quantity.
                LOG.warn.format("Failed to determine orderItem for invoiceItem %s, invoice %s", item, invoice);
            }
            // The order line number is taken from the matched order line rather than copied from
            // the invoice line.
            if (orderItem != null) {
                itemDTO.setOrderLineNumber(BigInteger.valueOf(orderItem.getNum()));
            }
            if (item.getComment() != null) {
                // The comment is copied only when the invoice line has one.
                itemDTO.setComment(item.getComment());
            }

            // Количество в одном месте берётся из строки заказа: подтверждённое, иначе заказанное
            BigDecimal onePlaceAmount = null;
            // The one-place quantity is sent only when the matched order line has one, and it is
            // expressed in the product's main unit.
            if (orderItem != null && orderItem.getOnePlaceAmount() != null) {
                MeasureUnit onePlaceAmountUnit = item.getProduct().getMainUnit();
                MeasureUnitDTO onePlaceAmountUnitDTO = KonturHelper.toMeasureUnitDTO(onePlaceAmountUnit);
                QuantityDTO onePlaceQuantity = dtoFactory.createQuantityDTO();
                onePlaceQuantity.setUnitOfMeasure(onePlaceAmountUnitDTO);
                // The confirmed one-place amount wins over the ordered one. For example, ordered
                // 12 and confirmed 10 gives 10. When this block is skipped, onePlaceAmount stays
                // null, which later disables the price recalculation.
                onePlaceAmount = orderItem.getConfirmedOnePlaceAmount() == null ? orderItem.getOnePlaceAmount() : orderItem.getConfirmedOnePlaceAmount();
                onePlaceQuantity.setValue(onePlaceAmount);
                itemDTO.setOnePlaceQuantity(onePlaceQuantity);
            }

            // Устанавливаем количества: в EDI-единице строки заказа, если она есть, иначе в основной единице товара
            if (!(orderItem != null && orderItem.getEdiAmountUnit() != null)) {
                // Без EDI-единицы количества передаются в основной единице, цена не пересчитывается
                MeasureUnit productMainUnit = item.getProduct().getMainUnit();
                // Without an EDI unit, the despatched quantity is the invoice amount in the main
                // unit. No ordered quantity and no recalculated price are sent.
                itemDTO.setDespatchedQuantity(KonturHelper.toQuantityDTO(productMainUnit, item.getAmount()));
                // Delivered and accepted quantities are both set to the actual amount. Both are
                // omitted when the actual amount is null.
                if (item.getActualAmount() != null) {
                    itemDTO.setDeliveredQuantity(KonturHelper.toQuantityDTO(productMainUnit, item.getActualAmount()));
                }
                // Accepted uses the same actual amount as delivered.
                if (item.getActualAmount() != null) {
                    itemDTO.setAcceptedQuantity(KonturHelper.toQuantityDTO(productMainUnit, item.getActualAmount()));
                }
            } else {
                // From here on, the matched order line is known to exist and to have an EDI unit.
                MeasureUnit ediUnit = orderItem.getEdiAmountUnit();
                MeasureUnit mainUnit = item.getProduct().getMainUnit();
                // Найдем контейнер
                Guid containerId = orderItem.getContainerId();
                // Пустой Guid означает отсутствие контейнера
                if (Objects.equals(containerId, Guid.EMPTY)) containerId = null;
                // A container id equal to Guid.EMPTY is treated as no container. The container is
                // looked up on the order line's product and is used only for the price
                // recalculation below.
                Container container = containerId == null ? null : orderItem.getProduct().getContainerById(containerId);

                // The ordered quantity is sent only in this branch, as the order line's amount in
                // the EDI unit.
                itemDTO.setOrderedQuantity(KonturHelper.toQuantityDTO(ediUnit, orderItem.getAmount()));

                // The invoice amount, in the product's main unit, is converted into the EDI unit
                // by the helper. The helper is given the product, both units and the order line's
                // ordered one-place amount.
                itemDTO.setDespatchedQuantity(KonturHelper.toQuantityDTO(ediUnit, KonturHelper.calculateOrderAmountByInvoiceAmount(item.getProduct(),
                                                                                                                                    ediUnit,
                                                                                                                                    mainUnit,
                                                                                                                                    item.getAmount(),
                                                                                                                                    orderItem.getOnePlaceAmount())));
                if (item.getActualAmount() != null) {
                    // The delivered quantity uses the same conversion, applied to the actual
                    // amount.
                    itemDTO.setDeliveredQuantity(KonturHelper.toQuantityDTO(ediUnit, KonturHelper.calculateOrderAmountByInvoiceAmount(item.getProduct(),
                                                                                                                                      ediUnit,
                                                                                                                                      mainUnit,
                                                                                                                                      item.getActualAmount(),
                                                                                                                                      orderItem.getOnePlaceAmount())));
                }
                if (item.getActualAmount() != null) {
                    // The accepted quantity equals the delivered quantity, computed by an
                    // identical conversion.
                    itemDTO.setAcceptedQuantity(KonturHelper.toQuantityDTO(ediUnit, KonturHelper.calculateOrderAmountByInvoiceAmount(item.getProduct(),
                                                                                                                                      ediUnit,
                                                                                                                                      mainUnit,
                                                                                                                                      item.getActualAmount(),
                                                                                                                                      orderItem.getOnePlaceAmount())));

                }

                // Цена в EDI-единице пересчитывается из цены накладной, только если известно количество в одном месте
                if (onePlaceAmount != null) {
                    // The price with VAT in the EDI unit is recalculated from the invoice price
                    // only when a one-place amount was determined above. The net price is never
                    // set by this method.
                    itemDTO.setNetPriceWithVAT(KonturHelper.calculateEdiPriceByInvoicePrice(item.getProduct(),
                                                                                            container,
                                                                                            ediUnit,
                                                                                            item.getPrice(),
                                                                                            onePlaceAmount));
                }
            }

            // Срок годности
            if (item.getExpireDate() != null) {
                // The expiry date is sent as its type's string form.
                itemDTO.setExpireDate(item.getExpireDate().toString());
            }
            // Считаем сумму с НДС и без НДС
            itemDTO.setNetAmount(item.getSumWithoutNds());
            // Net and gross come straight from the invoice line, with no fallback between them.
            // Both must be non-null, because they feed the totals directly.
            totalSumWithoutNds = totalSumWithoutNds.add(item.getSumWithoutNds());
            // The VAT rate is the VAT percentage's string form, which must be non-null.
            itemDTO.setVATRate(item.getNdsPercent().toString());
            itemDTO.setAmount(item.getSum());
            // The invoice line's sum is sent as the gross amount and accumulated into the gross
            // total.
            totalSum = totalSum.add(item.getSum());
            // Номер таможенной декларации
            if (item.getCustomsDeclarationNumber() != null) {
                // The customs declaration number is copied only when present.
                itemDTO.setCustomsDeclarationNumber(item.getCustomsDeclarationNumber());
            }
            // Lines are appended in invoice order, into the block created before the loop.
            dto.getLineItems().getLineItem().add(itemDTO);
        }
        // Итоговые суммы с НДС и без НДС и размер НДС
        dto.getLineItems().setTotalSumExcludingTaxes(totalSumWithoutNds);
        // VAT is the gross total minus the net total. For example, gross 236 and net 200 give 36.
        dto.getLineItems().setTotalVATAmount(totalSum.subtract(totalSumWithoutNds));
        dto.getLineItems().setTotalAmount(totalSum);
        // The DTO is returned unwrapped; assembleEDIMessage adds the header.
        return dto;
    }

    /**
     * Returns, in this order, the buyer code, the supplier code and the description for a line.
     * The buyer code is the product number with the container number appended when a container is
     * found. The supplier code and description come from a distinct supplier product when one is
     * given. Otherwise the supplier code is null and the description is the product name plus the
     * container name.
     */
    @NotNull
    private static Triplet<String, String, String> getBuyerCodeSupplierCodeAndDescription(@NotNull EdiOrderDocument order,
                                                                                  @NotNull AbstractProductWithUnitDocumentItem item,
                                                                                  @Nullable Product itemSupplierProduct) {
        String containerNum = null;
        String containerName = null;
        // A null id and Guid.EMPTY both mean the line has no container.
        Guid containerGuid = item.getContainerId();
        // Если есть id контейнера, найдем сам контейнер
        if (containerGuid != null && !Objects.equals(Guid.EMPTY, containerGuid)) {
            // The container is searched among the containers of the item's own product, not the
            // supplier product.
            Container container = item.getProduct().getContainerById(containerGuid);
            if (container != null) {
                containerNum = container.getNum();
                containerName = container.getName();
            } else {
                // An unknown container is only logged. The codes are then built as if the line had
                // no container.
                LOG.warn.format("Failed to find container with guid=%s for document %s, item num %d", containerGuid, order, item.getNum());
            }
        }
        // The buyer code starts as the product number. It must be non-null for the container
        // suffix to be added.
        String buyerCode = item.getProduct().getNum();
        // Выцепим код и имя товара для поставщиков, если это нужно
        if (itemSupplierProduct != null && !Objects.equals(item.getProduct(), itemSupplierProduct)) {
            if (containerNum != null && buyerCode != null) {
                // For example, product number "A100" with container number "2" gives "A100_2".
                buyerCode = String.format("%s_%s", buyerCode, containerNum);
            }
            String supplierCode = itemSupplierProduct.getNum();
            String productDescription = itemSupplierProduct.getName();
            // In this path, the description is the supplier product's name without the container
            // name.
            return Triplet.with(buyerCode, supplierCode, productDescription);
        }
        if (containerNum != null && buyerCode != null) {
            // The buyer code gets the same container suffix rule as in the supplier-product path.
            buyerCode = String.format("%s_%s", buyerCode, containerNum);
        }
        // Собираем имя товара в поставке, добавив к нему имя контейнера, если необходимо
        String productDescription = item.getProduct().getName();
        if (containerName != null) {
            // For example, the name "Milk" with the container "box" becomes "Milk (box)".
            productDescription = String.format("%s (%s)", productDescription, containerName);
        }
        // The supplier code is null here, so assembleOrder saves a null external code and sends no
        // internal supplier code for such lines.
        return Triplet.with(buyerCode, null, productDescription);
    }
}

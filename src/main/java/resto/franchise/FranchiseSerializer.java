/*
 * Turns franchise messages into XML text and back with JAXB. The context knows every message and
 * DTO class and the entity classes sent in update messages. DICTIONARY_CLASSES are the reference
 * entities sent as a full snapshot to a newly connected group; UPDATE_CLASSES are the entity
 * classes an update message may carry at all.
 */
package resto.franchise;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AccountingCategory;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.TaxCategory;
import resto.chain.production.ProductionOrderBlank;
import resto.config.CookingPlaceType;
import resto.db.PersistedEntity;
import resto.devices.CashRegister;
import resto.franchise.dto.AccountingCategoryDto;
import resto.franchise.dto.AlcoholClassDto;
import resto.franchise.dto.AlcoholClassGroupDto;
import resto.franchise.dto.AllergenGroupDto;
import resto.franchise.dto.AssemblyChartDto;
import resto.franchise.dto.ContainerDto;
import resto.franchise.dto.CookingPlaceTypeDto;
import resto.franchise.dto.DocFlowMessageDto;
import resto.franchise.dto.ErrorMessageDto;
import resto.franchise.dto.FranchiseRequestDataDto;
import resto.franchise.dto.MeasureUnitDto;
import resto.franchise.dto.MenuTemplateDto;
import resto.franchise.dto.ModifierSchemaDto;
import resto.franchise.dto.OuterEconomicActivityNomenclatureCodeDto;
import resto.franchise.dto.OutgoingInvoiceDto;
import resto.franchise.dto.PeriodScheduleDto;
import resto.franchise.dto.PingMessageDto;
import resto.franchise.dto.PriceCategoryDto;
import resto.franchise.dto.ProductCategoryDto;
import resto.franchise.dto.ProductDto;
import resto.franchise.dto.ProductGroupDto;
import resto.franchise.dto.ProductItemCategoryDto;
import resto.franchise.dto.ProductScaleDto;
import resto.franchise.dto.ProductSizeDto;
import resto.franchise.dto.ProductionOrderBlankDto;
import resto.franchise.dto.ProductionOrderDocumentDto;
import resto.franchise.dto.ReplicationWrapperDto;
import resto.franchise.dto.TaxCategoryDto;
import resto.franchise.dto.UpdateWrapperDto;

/**
 * Each instance builds one JAXB context in its constructor; serialize and deserialize make a new
 * marshaller or unmarshaller from it on every call, since a JAXB context may be shared between
 * threads but marshallers and unmarshallers may not.
 */
public class FranchiseSerializer {

    /**
     * Справочники, отправляемые целиком при подключении группы.
     */
    public static final List<Class<? extends PersistedEntity>> DICTIONARY_CLASSES = ImmutableList.of(
            MeasureUnit.class,
            AccountingCategory.class,
            ProductCategory.class,
            TaxCategory.class,
            CookingPlaceType.class,
            ProductGroup.class,
            Product.class);

    /**
     * Классы сущностей, которые могут передаваться в сообщениях обновления.
     */
    public static final Set<Class<?>> UPDATE_CLASSES = ImmutableSet.<Class<?>>builder()
            .addAll(DICTIONARY_CLASSES)
            .add(CashRegister.class)
            .add(ProductionOrderBlank.class)
            .add(OrderPaymentEvent.class)
            .add(ItemSaleEvent.class)
            .build();

    private static final List<Class<?>> MESSAGE_CLASSES = ImmutableList.of(
            PingMessageDto.class, FranchiseRequestDataDto.class, ErrorMessageDto.class,
            ReplicationWrapperDto.class, DocFlowMessageDto.class, UpdateWrapperDto.class,
            AccountingCategoryDto.class, AlcoholClassDto.class, AlcoholClassGroupDto.class, AllergenGroupDto.class,
            AssemblyChartDto.class, ContainerDto.class, CookingPlaceTypeDto.class, MeasureUnitDto.class,
            MenuTemplateDto.class, ModifierSchemaDto.class, OuterEconomicActivityNomenclatureCodeDto.class,
            PeriodScheduleDto.class, PriceCategoryDto.class, ProductCategoryDto.class, ProductDto.class,
            ProductGroupDto.class, ProductItemCategoryDto.class, ProductScaleDto.class, ProductSizeDto.class,
            ProductionOrderBlankDto.class, ProductionOrderDocumentDto.class, OutgoingInvoiceDto.class,
            TaxCategoryDto.class);

    @NotNull
    private final JAXBContext context;

    public FranchiseSerializer() {
        // Message and DTO classes come first, then UPDATE_CLASSES, which already holds every
        // DICTIONARY_CLASSES entry, so all the entity classes are added through this one call.
        List<Class<?>> classes = new ArrayList<>(MESSAGE_CLASSES);
        classes.addAll(UPDATE_CLASSES);
        try {
            // Building the context fails if any listed class cannot be mapped; the exception goes
            // through RestoException.rethrow, and because the constructor declares no checked
            // exception, a bad mapping shows up when the serializer is created, before it handles
            // any message.
            context = JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
        } catch (JAXBException e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    public String serialize(@NotNull Object message) {
        try {
            Marshaller marshaller = context.createMarshaller();
            // The marshaller writes characters to a StringWriter, so this setting only puts UTF-8
            // into the XML declaration; the code that turns the returned string into bytes has to
            // use UTF-8 for that declaration to be true.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            // The message must belong to a class the context knows that has a root element
            // annotation; otherwise JAXB raises a JAXBException, which is rethrown like the
            // others.
            marshaller.marshal(message, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    public Object deserialize(@NotNull Reader reader) {
        try {
            // The root element name picks the class, so the result may be any root class of the
            // context, and callers have to check its type; an unknown root element or malformed
            // XML ends in a JAXBException.
            return context.createUnmarshaller().unmarshal(reader);
        } catch (JAXBException e) {
            throw RestoException.rethrow(e);
        }
    }
}

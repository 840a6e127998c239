/*
 * These helpers build a new OlapReportSetting entity for a shared deliveries OLAP report. The
 * entity holds a name, the report type, the row, column and aggregate field lists, a filter
 * limited to deliveries, and an optional owner. Subclasses call createSalesOlapSetting, which in
 * turn calls the overridable addFilter before setting the owner. The entity is only built and
 * returned; saving it is left to the caller.
 */
package resto.db.upgrade.script;

import com.google.common.collect.Collections2;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoOlapResources;

/**
 * Скрипт для создания стандартных отчетов по доставкам
 * Отчеты могут быть нескольких типов:
 * общие - видны всем всегда;
 * привязанные непосредственно к менедежеру (owner) - видны только ему.
 */
public abstract class AddPredefinedDeliveryOlapReportScript extends UpgradeScript {

    /**
     * Создать настройки для OLAP отчета по пролученным заказам
     * @param ownerId - если указан назначить как необходимого владельца
     * @param systemNameMessage если указан присвоить ему этот системный ключ локализации
     * @param systemName необходим для того чтобы отчет воспринимался сервером
     * как стандартный (predefined) то есть для ключа локализации создать реверансы
     * @param groupByRowFields поля отчета по которым идет группировка строк
     * @param groupByColFields поля отчета по которым идет группировка колон
     * @param aggregateFields поля которые требуется агрегировать
     * @return созданная сущность настроек отчета
     */
    protected final XMLEntity createSalesOlapSetting(@Nullable Guid ownerId,
                                                     @Nullable LocalizedMessages systemNameMessage,
                                                     @NotNull String systemName,
                                                     @NotNull List<String> groupByRowFields,
                                                     @NotNull List<String> groupByColFields,
                                                     @NotNull List<String> aggregateFields) {
        // A fresh Guid on each call means repeated calls produce separate report settings, never
        // an update of an existing one.
        XMLEntity olapReportSetting = XMLEntity.newEntity("OlapReportSetting", Guid.next());

        XMLValue name = olapReportSetting.createProperty("name");

        // Without a message, the name is the plain text for the key "OlapReportSettings_" plus
        // systemName. For example, systemName "X" looks up "OlapReportSettings_X".
        if (systemNameMessage == null) {
            name.setStringValue(LocalizationUtil.getMessage("OlapReportSettings_" + systemName));
        } else {
            // With a message, the name becomes a nested value: the default and current resource
            // ids are both the message's id, and customValue holds its current localized text.
            name.createProperty("defaultResourceId").setStringValue(systemNameMessage.getResId());
            name.createProperty("currentResourceId").setStringValue(systemNameMessage.getResId());
            name.createProperty("customValue").setStringValue(LocalizationUtil.getMessage(systemNameMessage));
        }

        olapReportSetting.createProperty("reportType").setStringValue("DELIVERIES");
        // Every report built here is marked shared, even when an owner is also set below.
        olapReportSetting.createProperty("isShared").setBooleanValue(true);
        // The server relies on systemName to treat the report as predefined.
        olapReportSetting.createProperty("systemName").setStringValue(systemName);
        // Each field name is wrapped as a collection item through
        // XMLValue.FUNCTION_TO_COLLECTION_ITEM. The same is done for the column and aggregate
        // fields below.
        olapReportSetting.createProperty("groupByRowFields").setCollectionValue(Collections2.transform(groupByRowFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        olapReportSetting.createProperty("groupByColFields").setCollectionValue(Collections2.transform(groupByColFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));
        olapReportSetting.createProperty("aggregateFields").setCollectionValue(Collections2.transform(aggregateFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));

        // Subclasses may override addFilter to change or drop the delivery filter.
        addFilter(olapReportSetting);

        // With a null ownerId no owner property is written at all.
        if (ownerId != null) {
            olapReportSetting.createProperty("owner").setGuidValue(ownerId);
        }

        return olapReportSetting;
    }

    /**
     * Добавляем фильтр в столбце filters
     * @param olapReportSetting сущность настроек отчета для фильтра
     */
    protected void addFilter(XMLEntity olapReportSetting) {
        // Создаем всё необходимое для фильтра
        XMLValue filterValue = XMLValue.newEmptyValue("v");
        // The concrete class name marks which criteria type the filter value is read as.
        filterValue.setConcreteClassName("FilterIncludeValuesCriteria");
        XMLValue filterValuesProperty = filterValue.createProperty("values");
        // The single included value is the localized text for a delivery order.
        XMLValue itemValue = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply(LocalizationUtil.getMessage(RestoOlapResources.OlapReportValue_delivery_order));
        // Tags the item as a String so it is read back as text.
        itemValue.setConcreteClassName("java.lang.String");
        // A one-element list means the filter includes only this one value.
        filterValuesProperty.setCollectionValue(Collections.singletonList(itemValue));
        // Добавляем фильтр к отчету
        olapReportSetting.createProperty("filters")
                .setMapValue(Collections.singletonMap(XMLValue.newStringValue("k", "Delivery.IsDelivery"), filterValue));
    }
}

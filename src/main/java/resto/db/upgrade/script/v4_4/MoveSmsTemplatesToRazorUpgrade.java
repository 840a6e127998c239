/*
 * Rewrites the SMS message templates stored in the singleton DeliverySmsSendingSettings entity,
 * turning old @Field placeholders into @-prefixed expressions over Model. The entity is loaded
 * through the XML DAO, and every entry of its eventSettings map has its template passed through a
 * fixed list of replacements. The entity is saved once at the end. When the settings have no
 * eventSettings property, nothing is changed or saved.
 */
package resto.db.upgrade.script.v4_4;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class MoveSmsTemplatesToRazorUpgrade extends UpgradeScript
{
    private static final String DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME = "DeliverySmsSendingSettings";
    private static final String EVENT_SETTINGS_TAG_NAME = "eventSettings";

    @Override
    public void runUpgradeScript() throws Exception
    {
        XMLEntityDao dao = getXmlDao();
        XMLEntity deliverySmsSettings = dao.loadSingleton(DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME);

        final XMLValue eventsSettingsProperty = deliverySmsSettings.tryGetProperty(EVENT_SETTINGS_TAG_NAME);

        if (eventsSettingsProperty == null)
        {
            //Настройка уведомлений заказов недоступна, заменять нечего
            return;
        }

        // Every map value is expected to have a template property. Templates are changed in place
        // on the loaded entity, which is why the single update afterwards persists all of them.
        for (XMLValue value : eventsSettingsProperty.getMapValue().values())
        {
            final XMLValue templateProperty = value.getProperty("template");
            String templateText = templateProperty.getStringValue();
            String newTemplateText = replaceOldFields(templateText);
            templateProperty.setStringValue(newTemplateText);
        }

        dao.update(deliverySmsSettings);
    }

    @Nullable
    private static String replaceOldFields(@Nullable String template)
    {
        // Null and empty templates are returned unchanged.
        if (StringUtils.isEmpty(template))
        {
            return template;
        }

        // Order matters because matching is by prefix with no word boundary. If Courier ran before
        // CourierPhoneNumber, @CourierPhoneNumber would become the Courier expression followed by
        // the literal PhoneNumber.
        template = replaceField(template, "DeliveryNumber", "Model.Number");
        template = replaceField(template, "IndexInCourierRoute", "(Model.IndexInCourierRoute != null ? (Model.IndexInCourierRoute + 1).ToString() : string.Empty)");
        template = replaceField(template, "CustomerNameAndPatronymic", "Model.Customer.Name");
        final String getCustomerFullNameExpression = "(string.IsNullOrWhiteSpace(Model.Customer.Surname)? Model.Customer.Name: string.Format(\"{0} {1}\", Model.Customer.Surname, Model.Customer.Name))";
        template = replaceField(template, "CustomerFullname", getCustomerFullNameExpression);
        template = replaceField(template, "PhoneNumber", "Model.Phone");
        template = replaceField(template, "DiscountCardNumber", "(Model.Customer.CardNumber ?? string.Empty)");
        template = replaceField(template, "DeliveryOperator", "(Model.DeliveryOperator != null ? Model.DeliveryOperator.Name : string.Empty)");
        template = replaceField(template, "DeliveryTime", "SmsTemplatesHelper.GeneralShortDateFormat(Model.ExpectedDeliverTime)");
        template = replaceField(template, "CourierPhoneNumber", "(Model.Courier != null && Model.Courier.CellPhone != null ? Model.Courier.CellPhone : string.Empty)");
        template = replaceField(template, "Courier", "(Model.Courier != null ? Model.Courier.Name : string.Empty)");
        template = replaceField(template, "Address", "(Model.Address != null ? Model.Address.AddressInStringView : string.Empty)");
        template = replaceField(template, "OrderInfo.ResultSum", "(SmsTemplatesHelper.RoundMoney(Model.Order.FullSum))");
        template = replaceField(template, "OrderInfo.ChangeSum", "(SmsTemplatesHelper.RoundMoney(Model.Order.ChangeSum))");
        template = replaceField(template, "OrderInfo.SubTotal", "(SmsTemplatesHelper.RoundMoney(Model.Order.ResultSum))");

        return template;
    }

    private static String replaceField(@NotNull String template, @NotNull String oldValue, @NotNull final String newValue)
    {
        final String formattedOldField = String.format("@%s", oldValue);
        final String formattedNewField = String.format("@%s", newValue);
        // The (?i) flag makes the match case-insensitive and every occurrence is replaced. For
        // example, "Hi @deliveryNumber" becomes "Hi @Model.Number".
        return template.replaceAll("(?i)" + formattedOldField, formattedNewField);
    }
}

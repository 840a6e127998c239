/*
 * Saves a batch of cheque template edits together with the cafe's bill header, bill footer and
 * report header. createOrUpdateTemplates first builds the set of templates as they would stand
 * after saving and checks each edited template against it for another template with the same name
 * and type. The uniqueness assertion runs before the cafe is marked as updating, so no print
 * setting is touched until it has passed. The edited templates are then dropped from the main
 * templates, saved one by one, and those flagged main and not deleted are set as main again before
 * the final cafe update.
 */
package resto.front.print.cheque;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.print.cheque.dto.ChequeTemplateUpdateDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

@RemoteService(name = "chequeTemplateService")
public class ChequeTemplateService {

    @Op
    public static void createOrUpdateTemplates(@Arg("templates") @NotNull Collection<ChequeTemplateUpdateDto> templates,
                                               @Arg("billFooter") @NotNull String billFooter, @Arg("billHeader") @NotNull String billHeader,
                                               @Arg("reportHeader") @NotNull String reportHeader) {

        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        // The uniqueness check uses this merged view rather than stored data alone, so a template
        // renamed in this same batch is judged by its new name.
        Set<ChequeTemplate> templatesAfterSave = getTemplatesIfSave(templates);
        for (ChequeTemplateUpdateDto templateUpdateDto : templates) {
            ChequeTemplate chequeTemplate = templateUpdateDto.getChequeTemplateByValue().value();
            validateTemplateUnique(validationInfo, chequeTemplate, templatesAfterSave);
        }
        // Runs before cafe.updating() so the uniqueness check completes before any header, footer
        // or template is changed.
        ValidationInfoUtils.assertNoErrors(validationInfo);
        CafeSetup cafe = CafeSetup.getCafe();
        cafe.updating();
        cafe.getChequePrintSettings().setBillFooter(billFooter);
        cafe.getChequePrintSettings().setBillHeader(billHeader);
        cafe.getChequePrintSettings().setReportHeader(reportHeader);
        cafe.getChequePrintSettings().validateHeaderAndFooter();
        // Every edited template leaves the main templates here, and the loop below sets as main
        // again only those flagged main and not deleted; so clearing the flag or deleting a
        // template removes it from the main templates.
        clearChangedMainChequePrintSettings(templates, cafe.getChequePrintSettings());
        for (ChequeTemplateUpdateDto templateUpdateDto : templates) {
            ChequeTemplate chequeTemplate = saveOrUpdateChequeTemplate(templateUpdateDto);
            boolean isMain = templateUpdateDto.isMain();
            // Reads the deleted flag of the saved entity, which saveOrUpdateChequeTemplate has
            // aligned with the incoming value.
            if (!chequeTemplate.isDeleted() && isMain) {
                cafe.getChequePrintSettings().setMainTemplate(chequeTemplate);
            }
        }
        cafe.update();
    }

    /**
     * Starts from every stored template keyed by id, then lets each incoming template replace the
     * entry with its id or add a new one. Example: stored A and B plus a batch holding edited B
     * and new C gives A, edited B and C. If two entries in the batch share an id, the later one
     * wins.
     */
    private static Set<ChequeTemplate> getTemplatesIfSave(@NotNull Collection<ChequeTemplateUpdateDto> chequeTemplateUpdateDtos) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Map<Guid, ChequeTemplate> chequeTemplateMap = Maps.newHashMap();
        for (ChequeTemplate chequeTemplate : em.getAll(ChequeTemplate.class)) {
            chequeTemplateMap.put(chequeTemplate.getId(), chequeTemplate);
        }
        for (ChequeTemplateUpdateDto templateUpdateDto : chequeTemplateUpdateDtos) {
            ChequeTemplate chequeTemplate = templateUpdateDto.getChequeTemplateByValue().value();
            chequeTemplateMap.put(chequeTemplate.getId(), chequeTemplate);
        }
        return Sets.newHashSet(chequeTemplateMap.values());
    }

    private static void clearChangedMainChequePrintSettings(@NotNull Collection<ChequeTemplateUpdateDto> chequeTemplateUpdateDtos,
                                                            @NotNull ChequePrintSettings chequePrintSettings) {
        for (ChequeTemplateUpdateDto templateUpdateDto : chequeTemplateUpdateDtos) {
            Guid chequeTemplateId = templateUpdateDto.getChequeTemplateByValue().value().getId();
            chequePrintSettings.removeFromMainTemplates(chequeTemplateId);
        }
    }

    /**
     * Returns the entity produced by EntityUtil.saveOrUpdateEntity; the caller sets that entity,
     * not the incoming value, as main.
     */
    @NotNull
    private static ChequeTemplate saveOrUpdateChequeTemplate(@NotNull ChequeTemplateUpdateDto template) {
        ByValue<ChequeTemplate> chequeTemplateByValue = template.getChequeTemplateByValue();
        ChequeTemplate chequeTemplate = EntityUtil.saveOrUpdateEntity(chequeTemplateByValue);

        if (chequeTemplateByValue.value().isDeleted() != chequeTemplate.isDeleted()) {
            // Сохранённая сущность может иметь иное значение isDeleted, берём его из обновления
            chequeTemplate.setDeleted(chequeTemplateByValue.value().isDeleted());
        }
        return chequeTemplate;
    }

    /**
     * Ids are compared first, so a template never clashes with itself. Names are compared through
     * Objects.equal, so two null names count as equal. Each other template with the same name and
     * type adds one error, worded differently when the clashing template is deleted. Since every
     * batch entry is checked against the whole set, two edited templates that clash each get an
     * error.
     */
    private static void validateTemplateUnique(
            @NotNull ValidationInfo validationInfo,
            @NotNull ChequeTemplate validatedTemplate,
            @NotNull Set<ChequeTemplate> chequeTemplateUpdates
    ) {
        Guid validationTemplateId = validatedTemplate.getId();
        for (ChequeTemplate template : chequeTemplateUpdates) {
            if (!template.getId().equals(validationTemplateId)) {
                if (Objects.equal(template.getName(), validatedTemplate.getName()) &&
                        template.getType() == validatedTemplate.getType()) {
                    validationInfo.error(
                            String.format(
                                    template.isDeleted() ?
                                            LocalizationUtil.getMessage(RestoServerErrors.ChequeTemplateService_ALREADY_EXISTS_DELETED) :
                                            LocalizationUtil.getMessage(RestoServerErrors.ChequeTemplateService_ALREADY_EXISTS),
                                    validatedTemplate.getName()
                            )
                    );
                }
            }
        }
    }
}

/*
 * Keeps the texts for the bill header, bill footer and report header, plus one main ChequeTemplate
 * per ChequeType in an EnumMap. The texts may hold property placeholders, which are filled from
 * company and legal-entity data assembled by getProperties, either to validate them or to return
 * the filled text. Each template must sit under the key of its own type. validateMainTemplates
 * reports each mismatch, setMainTemplates refuses a whole map that contains one, and
 * setMainTemplate keys by the template's type so it cannot create one.
 */
package resto.front.print.cheque;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.NotNull;

import resto.DisplayableException;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Exceptions;
import resto.utils.PropertiesUtils;
import resto.validate.SimpleValidationInfo;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Настройки печати чека.
 */
@DataClassEntityField
public class ChequePrintSettings implements Validatable
{
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String billHeader;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String billFooter;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String reportHeader;

    /**
     * Основные шаблоны печати чеков, по одному на тип чека (ключи - значения {@link ChequeType}).
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ChequeType, ChequeTemplate> mainTemplates;

    /**
     * Leaves the three texts null and the map empty until they are set.
     */
    @ConstructorWithoutArgs
    protected ChequePrintSettings()
    {
        this.mainTemplates = Maps.newEnumMap( ChequeType.class );
        this.billHeader = null;
        this.billFooter = null;
        this.reportHeader = null;
    }

    public ChequePrintSettings( @org.jetbrains.annotations.NotNull String billHeader,
                                @org.jetbrains.annotations.NotNull String billFooter,
                                @org.jetbrains.annotations.NotNull String reportHeader ) {
        mainTemplates = Maps.newEnumMap( ChequeType.class );
        this.billHeader = billHeader;
        this.billFooter = billFooter;
        this.reportHeader = reportHeader;
    }

    @Override
    public void validate( @org.jetbrains.annotations.NotNull ValidationInfo info )
    {
        validateMainTemplates( info, mainTemplates );
    }

    private static void validateMainTemplates( ValidationInfo info, Map<ChequeType, ChequeTemplate> mainTemplates )
    {
        for ( Map.Entry<ChequeType, ChequeTemplate> entry : mainTemplates.entrySet() )
        {
            ChequeType key = entry.getKey();
            ChequeTemplate template = entry.getValue();
            // Compared by identity, which is exact for enum constants; the message names the key,
            // the template and its actual type.
            if ( key != template.getType() )
            {
                info.error(
                    LocalizationUtil.getMessage(
                        RestoServerErrors.ForTypeOfChecksSetBasicTemplate,
                        key,
                        template.getName(),
                        template.getType() ) );
            }
        }
    }

    public void validateHeaderAndFooter() throws DisplayableException {
        // The substitution output is discarded, so only a DisplayableException from the call made
        // with the flag true affects the caller. Each line rebuilds the properties.
        PropertiesUtils.substituteProperties( billHeader, getProperties(), true );
        PropertiesUtils.substituteProperties( billFooter, getProperties(), true );
        PropertiesUtils.substituteProperties( reportHeader, getProperties(), true );
    }

    private static Properties getProperties() {
        final Properties p = new Properties();
        // Company data is read only outside the chain edition; in the chain edition every property
        // below is an empty string.
        final CorporatedHierarchy chr = !(EditionManager.INSTANCE.current().isChain()) ?
                CorporationService.getRMSCorporatedHierarchy() : null;
        p.setProperty( "CompanyName", chr != null ? chr.getDepartment().getName() : "" );
        p.setProperty( "CompanyAddress", chr != null ? chr.getDepartment().getAddress() : "" );
        p.setProperty( "LegalName", chr != null ? chr.getJurPerson().getName() : "" );
        p.setProperty( "LegalAddress", chr != null ? chr.getJurPerson().getAddress() : "" );
        p.setProperty( "TaxId", chr != null ? chr.getJurPerson().getInn() : "" );
        // Properties rejects null values, so a missing phone becomes an empty string.
        final String phone = chr != null ? chr.getJurPerson().getPhone() :null;
        p.setProperty( "Phone", phone != null ? phone : "");

        return p;
    }

    @org.jetbrains.annotations.NotNull
    public String getBillHeader()
    {
        return billHeader;
    }

    @org.jetbrains.annotations.NotNull
    public String getFilledBillHeader()
    {
        // The properties are rebuilt on each call and substitution runs with the flag false; the
        // stored header is not changed.
        return PropertiesUtils.substituteProperties( billHeader, getProperties(), false );
    }

    public void setBillHeader( @org.jetbrains.annotations.NotNull String billHeader )
    {
        this.billHeader = billHeader;
    }

    @org.jetbrains.annotations.NotNull
    public String getReportHeader()
    {
        return reportHeader;
    }

    public void setReportHeader( @org.jetbrains.annotations.NotNull String reportHeader )
    {
        this.reportHeader = reportHeader;
    }

    @org.jetbrains.annotations.NotNull
    public String getBillFooter()
    {
        return billFooter;
    }

    @org.jetbrains.annotations.NotNull
    public String getFilledBillFooter()
    {
        // Same as getFilledBillHeader, applied to the footer.
        return PropertiesUtils.substituteProperties( billFooter, getProperties(), false );
    }

    public void setBillFooter( @org.jetbrains.annotations.NotNull String billFooter )
    {
        this.billFooter = billFooter;
    }

    @org.jetbrains.annotations.NotNull
    public Map<ChequeType, ChequeTemplate> getMainTemplates()
    {
        // A read-only view over the live map, so callers see later changes but must go through the
        // setters to make them.
        return Collections.unmodifiableMap( mainTemplates );
    }

    public void setMainTemplates( @org.jetbrains.annotations.NotNull Map<ChequeType, ChequeTemplate> mainTemplates )
    {
        SimpleValidationInfo info = new SimpleValidationInfo();
        // Checked before clearing, so a rejected map leaves the current templates untouched. For
        // example, a map that puts a template of one type under another type's key throws with the
        // collected errors.
        validateMainTemplates( info, mainTemplates );
        if ( info.isError() )
        {
            throw Exceptions.illegalArgument( info.getErrors() );
        }
        // Entries are copied, so later changes to the argument do not reach these settings.
        this.mainTemplates.clear();
        this.mainTemplates.putAll( mainTemplates );
    }

    public void setMainTemplate( @org.jetbrains.annotations.NotNull ChequeTemplate template )
    {
        // Replaces any template already held for that type.
        mainTemplates.put( template.getType(), template );
    }

    public void removeFromMainTemplates( @org.jetbrains.annotations.NotNull Guid id )
    {
        // Removes every entry whose template has this id, going through the iterator so removal
        // during the loop is allowed; if nothing matches, the map is unchanged.
        for ( Iterator<Map.Entry<ChequeType, ChequeTemplate>> iterator = mainTemplates.entrySet().iterator();
              iterator.hasNext(); )
        {
            ChequeTemplate testedTemplate = iterator.next().getValue();
            if ( testedTemplate.getId().equals( id ) )
            {
                iterator.remove();
            }
        }
    }
}

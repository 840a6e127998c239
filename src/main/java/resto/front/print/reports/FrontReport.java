/*
 * Persistent, cached definition of a printable front report: localized category name, source,
 * type, data requirements, optional template, parameter pages, engine version and a
 * print-on-cafe-session-close flag. Instances come either from a ReportSource constant, which
 * supplies category, type and requirements, or from explicit values with a free-text name. Every
 * constructor starts with an empty pages list.
 */
package resto.front.print.reports;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class FrontReport extends LocalizableNamePersistedEntity {
    @Updatable
    @NotNull
    private LocalizableValue categoryName;
    @Updatable
    @DefaultBool(false)
    private boolean printOnCafeSessionClose;
    @Updatable
    @NotNull
    private ReportType reportType;
    @Updatable
    @NotNull
    private ReportSource reportSource;
    @Updatable
    @NotNull
    private ReportRequirements reportRequirements;
    @Updatable
    @Nullable
    private String template;
    @Updatable
    private List<ReportParametersPage> pages;
    @Updatable
    @DefaultNumber(0)
    private int engineVersion;

    @ConstructorWithoutArgs(publicInSharp = true)
    public FrontReport() {
        pages = new ArrayList<>();
    }

    /**
     * Throws NullPointerException for a source whose type or requirements are null, such as
     * CUSTOM_TEMPLATE_REPORT, so only the predefined sources pass through here; each call takes a
     * fresh id from Guid.next() and starts with printing on session close turned off.
     */
    public FrontReport(@NotNull ReportSource reportSource) {
        this(Guid.next(),
                reportSource,
                reportSource.getCategory(),
                false,
                Objects.requireNonNull(reportSource.getType()),
                Objects.requireNonNull((reportSource.getRequirements())));
    }

    private FrontReport(Guid id, @NotNull ReportSource reportSource, @NotNull ReportCategory category,
                        @NotNull Boolean printOnCafeSessionClose, @NotNull ReportType reportType,
                        @NotNull ReportRequirements reportRequirements) {
        super(id, reportSource);
        this.categoryName = new LocalizableValue(category);
        this.printOnCafeSessionClose = printOnCafeSessionClose;
        this.reportType = reportType;
        this.reportSource = reportSource;
        this.reportRequirements = reportRequirements;
        this.pages = new ArrayList<>();
    }

    /**
     * printOnCafeSessionClose is a Boolean unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public FrontReport(Guid id, @NotNull String name, @NotNull ReportCategory category,
                       @NotNull Boolean printOnCafeSessionClose, @NotNull ReportType reportType,
                       @NotNull ReportSource reportSource, @NotNull ReportRequirements reportRequirements) {
        super(id, name);
        this.categoryName = new LocalizableValue(category);
        this.printOnCafeSessionClose = printOnCafeSessionClose;
        this.reportType = reportType;
        this.reportSource = reportSource;
        this.reportRequirements = reportRequirements;
        this.pages = new ArrayList<>();
    }

    /**
     * A real change is wrapped in updating() before the assignment and update() after it; setting
     * the value already held makes neither call.
     */
    public void setPrintOnCafeSessionClose(boolean printOnCafeSessionClose) {
        if (this.printOnCafeSessionClose != printOnCafeSessionClose) {
            updating();
            this.printOnCafeSessionClose = printOnCafeSessionClose;
            update();
        }
    }
}

/*
 * Converts the current department's quick-label layout (the express menu) to and from a list of
 * external pages. Each page has a name and a flat list of cells holding external ids of products
 * or product groups. Import resolves each cell id, first as a Product and then as a ProductGroup,
 * and places it on a grid three cells wide for all seven days. Export walks the stored labels,
 * groups them by page and writes each external id back into its cell slot. A cell's index is its
 * position, so empty cells keep later cells in place.
 */
package resto.transfer.menu;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.setup.QuickLabels;
import resto.replication.ServerInstance;
import resto.transfer.ExportContext;
import resto.transfer.ImportResolvingStrategy;

/**
 * Страница экспресс-меню
 * */
@DataClass
public class ExternalFastMenuPage {

    public static final String DEF_PAGE_NAME = "Page ";
    /**
     * Number of cells in an exported page: eight rows of three.
     */
    public static final int PAGE_LENGTH = 24;
    /**
     * Fallback names for the first five pages when an imported page has no name. Later unnamed
     * pages get an empty name.
     */
    public static final String[] DEFAULT_PAGE_NAMES = {"I", "II", "III", "IV", "V"};

    /**
     * Наименование страницы
     * */
    private String name;
    /**
     * Список ячеек. Значение каждой ячейки - внешний идентификатор продукта или группы продуктов
     * */

    private @NotNull @org.jetbrains.annotations.NotNull List<String> cells;

    public static QuickLabels toInternal(List<ExternalFastMenuPage> extPages, ImportResolvingStrategy resolvingStrategy) {
        // The layout belongs to the department of the current server node, so import always
        // rewrites that department's layout.
        final DepartmentEntity department = RestoServiceLocator.get(EntityManager.class)
                .getSingleton(ServerInstance.class).getCurrentNode().getRmsDepartment();
        final QuickLabels quickLabels = QuickLabels.getInstance(department, null);
        quickLabels.updating();
        // A layout that was deleted before is restored on import.
        quickLabels.setDeleted(false);

        if (extPages != null) {
            // Built only from the imported pages, then handed to setLabels as a whole.
            HashMap<QuickLabels.LabelPosition, Guid> labels = Maps.newHashMap();
            List<String> nameList = Lists.newArrayList();
            int pageNo = 0;
            for (ExternalFastMenuPage page : extPages) {
                if (page.name != null) {
                    nameList.add(page.name);
                } else if (pageNo < DEFAULT_PAGE_NAMES.length) {
                    nameList.add(DEFAULT_PAGE_NAMES[pageNo]);
                }
                else {
                    nameList.add("");
                }

                if (page.cells != null) {
                    for (int i = 0; i < page.cells.size(); i++) {
                        final String strId = page.cells.get(i);
                        if (StringUtils.hasText(strId)) {
                            // Products are tried first, so an id that resolves to both a product
                            // and a group binds to the product.
                            PersistedEntity pe = resolvingStrategy.tryGetEntity(Product.class, strId);
                            if (pe == null) {
                                pe = resolvingStrategy.tryGetEntity(ProductGroup.class, strId);
                            }
                            if (pe == null) {
                                // One unknown id stops the whole import with an exception.
                                throw RestoException.format("Can't find fastMenu item for id=%s", strId);
                            }
                            for (int day = 0; day < 7; day++) {
                                // The cell index maps row by row onto a grid three wide, so index
                                // 7 goes to x = 1, y = 2. The same entry is written for days 0 to
                                // 6.
                                labels.put(new QuickLabels.LabelPosition(day, pageNo, i % 3, i / 3), pe.getId());
                            }
                        }
                    }
                }
                // Also advanced for pages without cells, so page numbers stay aligned with
                // nameList.
                pageNo++;
            }
            quickLabels.setPageNames(nameList);
            quickLabels.setLabels(labels);
        }
        //пусто, очищаем
        else {
            // A null page list clears both names and labels instead of keeping the old layout.
            quickLabels.setPageNames(Lists.newArrayList());
            quickLabels.clearLabels();
        }
        resolvingStrategy.onInitialized(quickLabels);
        return quickLabels;
    }

    public static List<ExternalFastMenuPage> toExternal(@Nullable QuickLabels quickLabels, ExportContext mapping) {
        List<ExternalFastMenuPage> extMenuPages = new ArrayList<>();
        if(quickLabels == null) {
            return extMenuPages;
        }
        List<String> names = quickLabels.getPageNames();
        // Pages are written in page order, up to the last page that has at least one label. Pages
        // with no labels before it are written empty, so page numbers stay aligned on import.
        Map<Integer, ExternalFastMenuPage> pages = new HashMap<>();
        for (Map.Entry<QuickLabels.LabelPosition, Guid> item : quickLabels.getLabels().entrySet()) {
            ExternalFastMenuPage extPage;
            int pageNo = item.getKey().getPage();
            if (pages.containsKey(pageNo)) {
                extPage = pages.get(pageNo);
            } else {
                extPage = new ExternalFastMenuPage();
                pages.put(pageNo, extPage);
                // Pages beyond the stored name list export with a null name, which import then
                // replaces with a default name.
                extPage.name = names != null && pageNo < names.size() ? names.get(pageNo) : null;
                // Fills the page with 24 empty strings so that cells can be set by position.
                extPage.initDefCells();
            }
            final String id = mapping.getExternalKey(RestoServiceLocator.get(EntityManager.class).getStrict(PersistedEntity.class, item.getValue()));
            // This reverses the import mapping: x = 1, y = 2 gives position 7. The day is ignored,
            // so labels for different days at the same spot overwrite each other, and the last one
            // iterated wins. Positions outside 0..23 are dropped.
            final int position = item.getKey().getY() * 3 + item.getKey().getX();
            if(position >= 0 && position < PAGE_LENGTH) {
                extPage.cells.set(position, id);
            }
        }
        final int lastPage = pages.isEmpty() ? -1 : Collections.max(pages.keySet());
        for (int p = 0; p <= lastPage; p++) {
            ExternalFastMenuPage extPage = pages.get(p);
            if (extPage == null) {
                extPage = new ExternalFastMenuPage();
                extPage.name = names != null && p < names.size() ? names.get(p) : null;
                extPage.initDefCells();
            }
            extMenuPages.add(extPage);
        }
        return extMenuPages;
    }

    public void initDefCells() {
        cells = new ArrayList<>(PAGE_LENGTH);
        for (int i = 0; i < PAGE_LENGTH; i++) {
            cells.add("");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public @org.jetbrains.annotations.NotNull List<String> getCells() {
        return cells;
    }

    public void setCells(@org.jetbrains.annotations.NotNull List<String> cells) {
        this.cells = cells;
    }
}

/*
 * Stores the floor-plan layout of one restaurant section: its placed objects, display colours,
 * canvas size, a pre-rendered image, and who changed it last and when. Only getImageIds holds
 * logic: for the WithSavedImage contract it reports every saved image the layout refers to,
 * meaning the rendered image plus the images of image objects. All other members are plain
 * accessors. Setters store references as given, except the modification date, which goes through
 * DateUtils.copyDate.
 */
package resto.config.tableseditor;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.config.RestaurantSection;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@OldName("RestorauntSectionSchema")
public class RestaurantSectionSchema extends LocalizableNamePersistedEntity implements WithSavedImage {

    /**
     * Stays null under the set-based, id-only and no-arg constructors; only the three-argument
     * constructor and setSection fill it in.
     */
    @Updatable
    private RestaurantSection section;

    /**
     * Shared by reference: the getter returns this very set and setObjects stores the caller's
     * set, so edits made through either reach the schema directly.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private Set<RestaurantSectionObject> objects = new HashSet<>();

    /**
     * Colours are plain int values; these defaults stand unless the set-based constructor or a
     * setter replaces them.
     */
    @Updatable
    private int colorBack = 0xDFDFD9;

    @Updatable
    private int colorUnoccupiedTable = 0xC6C6C6;

    @Updatable
    private int colorOccupiedTable = 0x0000FF;

    @Updatable
    private int colorTableNumber = 0x000000;

    @Updatable
    private int colorPrechekedTable = 0xFF0000;

    @Updatable
    private SavedImageInfo renderedImage;

    /**
     * The canvas is 810 by 550 under every constructor, because none of them takes a size.
     */
    @Updatable
    private int width = 810;

    @Updatable
    private int height = 550;

    @Updatable
    private User modifier;

    @Updatable
    private Date modificationDate;

    /**
     * Sets only the objects, colours and rendered image; id, name, section and modifier stay
     * unset, and the size keeps its defaults.
     */
    public RestaurantSectionSchema(@org.jetbrains.annotations.NotNull Set<RestaurantSectionObject> objects, int colorBack, int colorUnoccupiedTable, int colorOccupiedTable, int colorTableNumber, int colorPrechekedTable, SavedImageInfo renderedImage) {
        this.objects = objects;
        this.colorBack = colorBack;
        this.colorUnoccupiedTable = colorUnoccupiedTable;
        this.colorOccupiedTable = colorOccupiedTable;
        this.colorTableNumber = colorTableNumber;
        this.colorPrechekedTable = colorPrechekedTable;
        this.renderedImage = renderedImage;
    }

    public RestaurantSectionSchema(Guid id, String name) {
        super(id, name);
    }

    public RestaurantSectionSchema(Guid id, String name, RestaurantSection section) {
        super(id, name);
        this.section = section;
    }

    public RestaurantSectionSchema() {
    }

    @Override
    public Set<Guid> getImageIds() {
        // Starts from the set built for renderedImage and then adds to it, so makeImageIdSet must
        // return a mutable set.
        Set<Guid> result = SavedImageUtil.makeImageIdSet(renderedImage);
        // Only RestaurantSectionImage objects add an id, and null ids are skipped; the set keeps
        // an image shared by several objects only once.
        for (RestaurantSectionObject object : objects) {
            if (object instanceof RestaurantSectionImage) {
                Guid imageId = SavedImageUtil.extractImageId(((RestaurantSectionImage)object).getImage());
                if (imageId != null) {
                    result.add(imageId);
                }
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSectionObject> getObjects() {
        return objects;
    }

    public void setObjects(@org.jetbrains.annotations.NotNull Set<RestaurantSectionObject> objects) {
        this.objects = objects;
    }

    public int getColorBack() {
        return colorBack;
    }

    public void setColorBack(int colorBack) {
        this.colorBack = colorBack;
    }

    public int getColorUnoccupiedTable() {
        return colorUnoccupiedTable;
    }

    public void setColorUnoccupiedTable(int colorUnoccupiedTable) {
        this.colorUnoccupiedTable = colorUnoccupiedTable;
    }

    public int getColorOccupiedTable() {
        return colorOccupiedTable;
    }

    public void setColorOccupiedTable(int colorOccupiedTable) {
        this.colorOccupiedTable = colorOccupiedTable;
    }

    public int getColorTableNumber() {
        return colorTableNumber;
    }

    public void setColorTableNumber(int colorTableNumber) {
        this.colorTableNumber = colorTableNumber;
    }

    public int getColorPrechekedTable() {
        return colorPrechekedTable;
    }

    public void setColorPrechekedTable(int colorPrechekedTable) {
        this.colorPrechekedTable = colorPrechekedTable;
    }

    public SavedImageInfo getRenderedImage() {
        return renderedImage;
    }

    public void setRenderedImage(SavedImageInfo renderedImage) {
        this.renderedImage = renderedImage;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Pairs with setModifier, which accepts null to clear the modifier.
     */
    public User getLastModifier() {
        return modifier;
    }

    public void setModifier(@Nullable User modifier) {
        this.modifier = modifier;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = DateUtils.copyDate(modificationDate);
    }

    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(RestaurantSection section) {
        this.section = section;
    }
}

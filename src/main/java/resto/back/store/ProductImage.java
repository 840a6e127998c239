/*
 * An image of a product shown in a period (from dateStart to dateEnd, either end open), with the
 * kind of image it is; the picture itself is a saved image it refers to.
 */
package resto.back.store;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.DateUtils;

@DataClass
public class ProductImage {

    @DefaultNull
    @Nullable
    private SavedImageInfo image;
    @DefaultNull
    @Nullable
    private String type;
    @DefaultNull
    @Nullable
    private Date dateStart;
    @DefaultNull
    @Nullable
    private Date dateEnd;

    @Nullable
    public SavedImageInfo getImage() {
        return image;
    }

    public void setImage(@Nullable SavedImageInfo image) {
        this.image = image;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(@Nullable Date dateStart) {
        this.dateStart = DateUtils.copyDate(dateStart);
    }

    @Nullable
    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(@Nullable Date dateEnd) {
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }
}

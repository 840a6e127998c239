/*
 * Carries one batch of organizations, products and form A replies to be loaded into the database,
 * tagged with a revision range from revisionFrom to revisionTo and an optional cut-off date. The
 * three collections are kept by reference exactly as given. The two alcohol-code maps start empty
 * and are exposed as live maps through the WithEgaisMappings getters, so whoever processes the
 * batch fills them in place. toString reports sizes, not contents.
 */
package resto.external.egais.model;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.service.WithEgaisMappings;
import resto.utils.DateUtils;

/**
 * Набор загружаемых сущностей для загрузки в БД.
 */
@DataClass
public class EgaisEntitiesUpdate implements WithEgaisMappings {

    private final int revisionFrom;
    private final int revisionTo;

    @Nullable
    private final Date dateTo;

    @NotNull
    private final Collection<EgaisOrganizationEntity> organizations;

    @NotNull
    private final Collection<EgaisProductEntity> products;

    @NotNull
    private final Collection<EgaisReplyFormA> replyFormAs;

    /**
     * Maps a product Guid to its alc codes; the field is final but the map is mutable, and nothing
     * in this class writes to it.
     */
    @NotNull
    private final Map<Guid, Set<String>> alcCodeByProduct = new HashMap<>();

    /**
     * Reverse index from alc code to product Guids; keeping it in step with alcCodeByProduct is
     * left to the code that fills both, so a consistent pair holds P mapped to {X} in one and X
     * mapped to {P} in the other.
     */
    @NotNull
    private final Map<String, Set<Guid>> productByAlcCode = new HashMap<>();

    /**
     * Sets the revisions to -1 and the three collections to null, while the maps still get their
     * empty initializers; toString handles this state by printing null for the missing sizes.
     */
    protected EgaisEntitiesUpdate() {
        this.revisionFrom = -1;
        this.revisionTo = -1;
        this.dateTo = null;

        this.organizations = null;
        this.products = null;
        this.replyFormAs = null;
    }

    public EgaisEntitiesUpdate(final int revisionFrom, final int revisionTo,
                               @Nullable final Date dateTo,
                               @NotNull final Collection<EgaisOrganizationEntity> organizations,
                               @NotNull final Collection<EgaisProductEntity> products,
                               @NotNull final Collection<EgaisReplyFormA> replyFormAs) {
        this.revisionFrom = revisionFrom;
        this.revisionTo = revisionTo;
        // dateTo goes through DateUtils.copyDate, while the collections are stored as the caller's
        // own objects.
        this.dateTo = DateUtils.copyDate(dateTo);
        this.organizations = organizations;
        this.products = products;
        this.replyFormAs = replyFormAs;
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public @Nullable Date getDateTo() {
        return dateTo;
    }

    public @NotNull Collection<EgaisOrganizationEntity> getOrganizations() {
        return organizations;
    }

    public @NotNull Collection<EgaisProductEntity> getProducts() {
        return products;
    }

    public @NotNull Collection<EgaisReplyFormA> getReplyFormAs() {
        return replyFormAs;
    }

    @Override
    public @NotNull Map<Guid, Set<String>> getAlcCodeByProduct() {
        return alcCodeByProduct;
    }

    @Override
    public @NotNull Map<String, Set<Guid>> getProductByAlcCode() {
        return productByAlcCode;
    }

    @Override
    public String toString() {
        // For a batch with two organizations and no products the output contains organizations=2
        // and products=0; counts stand in for contents.
        return MoreObjects.toStringHelper(this)
                .add("revisionFrom", revisionFrom)
                .add("revisionTo", revisionTo)
                .add("dateTo", DateUtils.format(DateUtils.DATE_ISO_FORMAT, dateTo))
                .add("organizations", organizations == null ? null : organizations.size())
                .add("products", products == null ? null: products.size())
                .add("replyFormAs", replyFormAs == null ? null : replyFormAs.size())
                .add("alcCodeByProducts", alcCodeByProduct == null ? null : alcCodeByProduct.size())
                .add("productByAlcCodes", productByAlcCode == null ? null : productByAlcCode.size())
                .toString();
    }
}

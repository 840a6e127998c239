/*
 * Builds a JSON view of a product scale and its sizes, with each size turned into a ProductSizeDto
 * sorted by ascending priority. A private constructor copies the scale's id, deleted flag and
 * name, and two public constructors add the size list. The list alone marks which size is the
 * scale's default. Given a product too, each size also gets whether that product disables it and
 * the product's factors for it.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductScaleDto
{
   private UUID id;
   private boolean deleted;
   private String name;
   @NotNull
   private List<ProductSizeDto> productSizes = Collections.emptyList();

   protected ProductScaleDto()
   {
   }

   private ProductScaleDto(ProductScale productScale)
   {
      this.id = productScale.getId().toUUID();
      this.deleted = productScale.isDeleted();
      this.name = productScale.getName();
   }

   public ProductScaleDto(@NotNull ProductScale productScale, @NotNull List<ProductSize> productSizes)
   {
      this(productScale);
      // Sorting is ascending by getPriority() and stable, so sizes with priorities 2, 0, 1 come
      // out as 0, 1, 2, and equal priorities keep their input order. The default flag relies on
      // ProductSize.equals against the scale's default size.
      this.productSizes = productSizes.stream().sorted((s1, s2) -> Integer.compare(s1.getPriority(), s2.getPriority())).map(s -> new ProductSizeDto(s, s.equals(productScale.getDefaultProductSize()))).collect(Collectors.toList());
   }

   public ProductScaleDto(@NotNull ProductScale productScale, @NotNull List<ProductSize> productSizes, @NotNull Product product)
   {
      this(productScale);
      // The disabled flag is false when the product has no disabled-size collection, and is
      // otherwise looked up by the size's id. Factors are null when the product has none;
      // otherwise the entry keyed by the size object itself is cast to a raw Map and passed on as
      // is.
      this.productSizes = productSizes.stream().sorted((s1, s2) -> Integer.compare(s1.getPriority(), s2.getPriority()))
                                      .map(s -> new ProductSizeDto(s, s.equals(productScale.getDefaultProductSize()),
                                                                   product.getDisabledProductSizes() != null && product.getDisabledProductSizes().contains(s.getId()),
                                                                   product.getProductSizeFactors() == null ? null : (Map) product.getProductSizeFactors().getFactors().get(s)))
                                      .collect(Collectors.toList());
   }

   public UUID getId()
   {
      return id;
   }

   public void setId(UUID id)
   {
      this.id = id;
   }

   public boolean isDeleted()
   {
      return deleted;
   }

   public void setDeleted(boolean deleted)
   {
      this.deleted = deleted;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   @NotNull
   public List<ProductSizeDto> getProductSizes()
   {
      return productSizes;
   }

   public void setProductSizes(@NotNull List<ProductSizeDto> productSizes)
   {
      this.productSizes = productSizes;
   }
}

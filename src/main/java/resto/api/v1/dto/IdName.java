/*
 * API DTO that has an id and a name; DtoComparators orders such DTOs by name.
 */
package resto.api.v1.dto;

import java.util.UUID;

public interface IdName {
    UUID getId();

    String getName();
}

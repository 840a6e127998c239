/*
 * API DTO that has an id, a code and a name; DtoComparators orders such DTOs by name, then code.
 */
package resto.api.v1.dto;

public interface IdCodeName extends IdName {
    String getCode();
}

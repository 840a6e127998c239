/*
 * Checks each key/value entry of an object's public external data against length limits. It adds
 * an error to the ValidationInfo for every violation instead of stopping at the first one.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

import resto.validate.ValidationInfo;

public class PublicExternalDataValidator {

    /**
     * The limits are inclusive: a 256-character key passes and a 257-character key fails.
     */
    private static final int PUBLIC_EXTERNAL_DATA_KEY_COLUMN_MAX_LENGTH = 256;
    private static final int PUBLIC_EXTERNAL_DATA_VALUE_COLUMN_MAX_LENGTH = 32000;

    public static void validate(@NotNull WithPublicExternalData publicExternalDataHolder, @NotNull ValidationInfo info)
    {
        publicExternalDataHolder.getPublicExternalData().forEach((key, value) -> {
            // Key and value are checked independently, so one entry can add two errors; a null
            // value is allowed.
            if (key == null || key.isEmpty()) {
                info.error("Entry key cannot be null or empty.");
            } else if (key.length() > PUBLIC_EXTERNAL_DATA_KEY_COLUMN_MAX_LENGTH) {
                info.error(String.format("Length of entry key must be less than or equal to %d. Length of key '%s' is %d",
                        PUBLIC_EXTERNAL_DATA_KEY_COLUMN_MAX_LENGTH,
                        key,
                        key.length()));
            }

            if (value != null && value.length() > PUBLIC_EXTERNAL_DATA_VALUE_COLUMN_MAX_LENGTH) {
                info.error(String.format("Length of entry value must be less than or equal to %d. Length of value %s is %d",
                        PUBLIC_EXTERNAL_DATA_VALUE_COLUMN_MAX_LENGTH,
                        value,
                        value.length()));
            }
        });
    }
}

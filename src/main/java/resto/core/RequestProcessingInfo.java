/*
 * What the runtime manager needs to know of an incoming request before letting it through:
 * whether it needs a valid licence and how it is handled while the server starts.
 */
package resto.core;

public interface RequestProcessingInfo {

    boolean isLicenseRequired();

    RequestProcessingType getProcessingType();
}

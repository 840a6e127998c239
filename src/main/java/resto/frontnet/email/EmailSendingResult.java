/*
 * Outcome of sending an e-mail, as the front gets it back.
 */
package resto.frontnet.email;

public interface EmailSendingResult {

    EmailSendingResultDto convertToDto();
}

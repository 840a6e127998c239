/*
 * Outcome of sending a text message: whether it failed, whether it went as a push message, and
 * its form for the front.
 */
package resto.frontnet.sms;

public interface SmsSendingResult {

    boolean isError();

    boolean getSentByPush();

    SmsSendingResultDto convertToDto();
}

/*
 * Carries the outcome of a replica's registration with the back office: a status, which defaults
 * to SUCCESS, and an optional error text. A static check decides whether a failed result is worth
 * retrying. Only results of the ReplicationResultWithException subtype that have status ERROR and
 * a cause can qualify.
 */
package resto.replication.backoffice;

import java.util.concurrent.TimeoutException;

import resto.RestoException;
import resto.db.DataClass;
import resto.replication.RemoteServiceCaller;

/**
 * Результат регистрации реплики на бэкофисе.
 */
@SuppressWarnings("UnusedDeclaration")
@DataClass
public class BackRegistrationResult {

    /**
     * Статус регистрации на сервере бэкофиса.
     */
    private SlaveRegistrationStatus status = SlaveRegistrationStatus.SUCCESS;

    /**
     * Сообщение, если регистрация не успешна.
     */
    private String errorMsg;

    /**
     * Конструктор по умолчанию.
     */
    public BackRegistrationResult() {
    }

    /**
     * Конструктор с заданным статусом регистрации.
     *
     * @param status статус регистрации
     */
    public BackRegistrationResult(SlaveRegistrationStatus status) {
        this.status = status;
    }

    /**
     * Конструктор с заданным статусом и сообщением ошибки.
     *
     * @param status статус регистрации
     * @param errorMsg сообщение ошибки
     */
    public BackRegistrationResult(SlaveRegistrationStatus status, String errorMsg) {
        this.status = status;
        this.errorMsg = errorMsg;
    }

    /**
     * Определяет, что результат в некоторой форме содержит ошибку, которую можно обойти
     * последующими повторными попытками.
     *
     * @param replicationResult объект, содержащий результат репликации
     * @return <code>true</code>, если нужно повторить, <code>false</code> - в противном случае
     */
    public static boolean isNeededToRetryReplication(BackRegistrationResult replicationResult) {
        // Only this subtype carries a cause; a plain result and null both fail the instanceof
        // check and get false.
        if (replicationResult instanceof ReplicationResultWithException) {
            ReplicationResultWithException replicationResultWExc
                    = (ReplicationResultWithException) replicationResult;
            if (replicationResultWExc.getStatus() == SlaveRegistrationStatus.ERROR
                    && replicationResultWExc.getCause() != null) {
                // A retry is allowed when RemoteServiceCaller accepts the cause, or when a
                // TimeoutException is found among its causes.
                return RemoteServiceCaller.isRetryAllowed(replicationResultWExc.getCause()) ||
                        RestoException.hasCauseOfType(replicationResultWExc.getCause(), TimeoutException.class);
            }
        }
        return false;
    }

    /**
     * Возвращает статус регистрации на сервере бэкофиса.
     *
     * @return статус регистрации
     */
    public SlaveRegistrationStatus getStatus() {
        return status;
    }

    /**
     * Сообщение, если регистрация не успешна.
     *
     * @return текст ошибки
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(status);
        // Prints the status alone, or the status, a space and the message, for example ERROR
        // followed by the error text.
        if (errorMsg != null) {
            builder.append(" ").append(errorMsg);
        }
        return builder.toString();
    }
}

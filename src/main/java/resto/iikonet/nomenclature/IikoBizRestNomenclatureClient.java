/*
 * Sends nomenclature data and product images to upload endpoints built on the inherited main
 * upload address. Images go as JSON through sendInternal with a fixed number of retries. A whole
 * nomenclature request goes through the inherited gzipped-send helper, whose result is required to
 * be non-null.
 */
package resto.iikonet.nomenclature;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.iikonet.authorization.IikoBizRestAuthorizationClient;
import resto.iikonet.nomenclature.upload.NomenclatureUploadRequest;
import resto.iikonet.nomenclature.upload.SingleImageUpload;
import resto.rpc.ServiceMethodCallStatistic;

public class IikoBizRestNomenclatureClient extends IikoBizRestAuthorizationClient {
    @NotNull
    private final String imagesUploadAddress;
    @NotNull
    private final String nomenclatureUploadAddress;
    private final int attemptsNumber;
    private final int delayBetweenAttempts;

    /**
     * Both endpoints are derived from mainUploadAddress, so the superclass constructor must have
     * set it before these lines run.
     */
    protected IikoBizRestNomenclatureClient(RestoProperties restoProperties) {
        super(restoProperties);

        imagesUploadAddress = createUploadAddress("images/internalUploadImage", mainUploadAddress);
        nomenclatureUploadAddress = createUploadAddress("rmsExchange/uploadNomenclature", mainUploadAddress);
        attemptsNumber = restoProperties.getNomenclatureImagesExportAttemptsNumber();
        delayBetweenAttempts = restoProperties.getNomenclatureImagesExportAttemptsDelay();
    }

    public void sendImage(SingleImageUpload imageUpload) {
        // The JSON is built once, outside the retry loop, so every attempt sends identical content
        // and serialization time is logged only once.
        long startTimeJson = System.nanoTime();
        String jsonString = gson.toJson(imageUpload);
        ServiceMethodCallStatistic.logWriteTime((System.nanoTime() - startTimeJson));

        // Failures from earlier attempts, kept so they can be attached to the final exception.
        final List<Throwable> exceptions = new ArrayList<>();
        int currentAttempt = 0;
        while (true) {
            currentAttempt++;
            try {
                sendInternal(imagesUploadAddress, jsonString, restoProperties.getNomenclatureImagesExportSoTimeout());
                return;
            } catch (Exception e) {
                LOG.warn(String.format("%d of %d image upload attempt failed: %s", currentAttempt, attemptsNumber, e), e);
                // With attemptsNumber 3, attempts 1 and 2 are stored and followed by a sleep, and
                // attempt 3's exception is thrown with those two attached as suppressed.
                if (currentAttempt == attemptsNumber) {
                    exceptions.forEach(e::addSuppressed);
                    throw e;
                }

                exceptions.add(e);
                try {
                    // The pause between attempts uses delayBetweenAttempts from the properties,
                    // passed straight to Thread.sleep as milliseconds.
                    Thread.sleep(delayBetweenAttempts);
                } catch (InterruptedException e1) {
                    // The log records the upload failure that led to the wait, while the thrown
                    // exception wraps the interruption.
                    LOG.info("images upload wait interrupted", e);
                    throw RestoException.rethrow(e1);
                }
            }
        }

    }

    @NotNull
    public NomenclatureReplicationResult sendNomenclature(@NotNull NomenclatureUploadRequest request) {
        String address = nomenclatureUploadAddress;
        // The time-to-live comes from the RestoProperties held by the service locator, not from
        // the restoProperties field used for the image timeout.
        NomenclatureReplicationResult result  = sentGzippedDataWithStatistics(request, address, RestoServiceLocator.get(RestoProperties.class).getNomenclatureTimeToLive(), NomenclatureReplicationResult.class);

        // A missing response is turned into a RestoException, so callers never receive null.
        if (result == null) {
            throw RestoException.format("Nomenclature replication result is null");
        }

        return result;
    }
}

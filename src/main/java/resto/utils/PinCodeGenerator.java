/*
 * Generates random numeric PIN codes that must not clash with a set of already known PINs.
 * generatePin draws candidates from generateRandomPin, whose length grows with the number of known
 * PINs, and checks each one against every known PIN using the supplied comparator. It retries up
 * to twenty times, then logs how many known PINs exist per length and either throws or returns
 * "0". The two comparator constants define what counts as a clash: an exact match only, or also
 * one PIN being a prefix of the other.
 */
package resto.utils;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class PinCodeGenerator {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Blank or null input on either side is never a match, so an empty known PIN never blocks a
     * candidate.
     */
    public static final BiFunction<String, String, PinCodeComparatorResult> FULLY_EQUALS_PIN_CODE_COMPARATOR = (pin1, pin2) -> {
        if (!(StringUtils.hasText(pin1) && StringUtils.hasText(pin2))) {
            return PinCodeComparatorResult.PIN_CODES_NOT_EQUALS;
        }

        if (pin1.equals(pin2)) {
            return PinCodeComparatorResult.PIN_CODES_EQUALS;
        }

        return PinCodeComparatorResult.PIN_CODES_NOT_EQUALS;
    };

    /**
     * Same-length PINs match only if identical. With different lengths, the shorter being a prefix
     * of the longer gives PART_OF_PIN_CODES_EQUALS, e.g. "12" against "1234".
     */
    public static final BiFunction<String, String, PinCodeComparatorResult> WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR = (pin1, pin2) -> {
        if (!(StringUtils.hasText(pin1) && StringUtils.hasText(pin2))) {
            return PinCodeComparatorResult.PIN_CODES_NOT_EQUALS;
        }

        if (pin1.length() == pin2.length()) {
            if (pin1.equals(pin2)) {
                return PinCodeComparatorResult.PIN_CODES_EQUALS;
            }
        } else {
            String longPin = pin1.length() > pin2.length() ? pin1 : pin2;
            String shortPin = pin1.length() > pin2.length() ? pin2 : pin1;

            if (longPin.startsWith(shortPin)) {
                return PinCodeComparatorResult.PART_OF_PIN_CODES_EQUALS;
            }
        }

        return PinCodeComparatorResult.PIN_CODES_NOT_EQUALS;
    };

    private static final int PIN_GENERATION_COEFF_1 = 3;
    private static final int PIN_GENERATION_COEFF_2 = 5;
    private static final int MAX_ATTEMPTS = 20;


    private static final int MIN_GENERATED_PIN_LENGTH = 4;
    private static final int MAX_PIN_LENGTH = 8;
    private Collection<String> knownPins;
    private BiFunction<String, String, PinCodeComparatorResult> pinsEqualComparator;
    private boolean throwExceptionIfCannotGeneratePin;
    private int minimalPinLength;

    /**
     * @param knownPins Pin-коды, известные системе перед генерацией pin-кода
     * @param pinsEqualComparator Компаратор для сравнения pin'ов
     * @param minimalPinLength минимальная длина pin-кода, который может быть получен
     */
    public PinCodeGenerator(@NotNull Collection<String> knownPins, @Nullable BiFunction<String, String, PinCodeComparatorResult> pinsEqualComparator, boolean throwExceptionIfCannotGeneratePin,
                            int minimalPinLength) {
        this.knownPins = knownPins;
        this.pinsEqualComparator = pinsEqualComparator != null ? pinsEqualComparator : FULLY_EQUALS_PIN_CODE_COMPARATOR;
        this.throwExceptionIfCannotGeneratePin = throwExceptionIfCannotGeneratePin;
        this.minimalPinLength = minimalPinLength;
    }

    public String generatePin() {
        int attempts = 1;
        do {
            String pin = generateRandomPin(knownPins.size());

            // Any result other than PIN_CODES_NOT_EQUALS counts as a conflict, so with the partial
            // comparator a candidate is also rejected when it is a prefix of a known PIN or has
            // one as its prefix.
            final boolean knownPinConflict = knownPins.stream().anyMatch(knownPin -> pinsEqualComparator.apply(knownPin, pin) != PinCodeComparatorResult.PIN_CODES_NOT_EQUALS);

            if (!knownPinConflict) {
                return pin;
            }
        } while (++attempts <= MAX_ATTEMPTS);

        // Reached only after every attempt failed; logs the number of known PINs of each length
        // from the generated minimum to eight, skipping lengths with none.
        IntStream.range(getMinGeneratedPinLength(), MAX_PIN_LENGTH + 1)
                .boxed()
                .forEach(pinLength -> {
                    final long pinCount = knownPins.stream()
                            .filter(knownPin -> knownPin.length() == pinLength)
                            .count();

                    if (pinCount > 0) {
                        LOG.info(String.format("PIN length: %d; user(s) count: %d", pinLength, pinCount));
                    }
                });

        if (throwExceptionIfCannotGeneratePin)
            throw RestoException.format("Unable to generate pin code.");

        // Заглушка
        return "0";
    }

    private int getMinGeneratedPinLength() {
        return Math.max(minimalPinLength, MIN_GENERATED_PIN_LENGTH);
    }

    private String generateRandomPin(int knownPinsCount) {
        // The length is this exponent plus three, clamped between the minimum and eight digits:
        // 5000 known PINs give 5000 / 5 = 1000 and log10 = 3, so six digits. For 1 to 4 known PINs
        // the integer division yields 0 and log10 gives negative infinity, which the cast turns
        // into Integer.MIN_VALUE; the clamp then lifts it to the minimum length.
        final int pinExponent = (int) Math.floor(knownPinsCount == 0 ? 0 : StrictMath.log10(knownPinsCount / PIN_GENERATION_COEFF_2));

        final int uncheckedPinLength = pinExponent + PIN_GENERATION_COEFF_1;

        int pinLength = Math.min(Math.max(uncheckedPinLength, getMinGeneratedPinLength()), MAX_PIN_LENGTH);
        // At most 10^8, which still fits an int. nextInt draws from zero to one less than this,
        // and the format pads with leading zeros, so 42 at length 6 becomes "000042".
        final int maxPinValue = (int) StrictMath.pow(10.0d, pinLength);

        final int pin = RANDOM.nextInt(maxPinValue);

        return String.format("%0" + pinLength + "d", pin);
    }
}

/*
 * Represents a 128-bit identifier as two longs and converts it to and from java.util.UUID, dashed
 * hex text, MD5-derived names and a 16-byte array. New values come from next(), which pairs a
 * per-JVM node value, computed once in the static initializer, with a time-plus-counter sequence
 * kept in a static field under the class lock. parseUUID is the single string entry point:
 * named(), fromString, PARSE_FUNCTION and the EMPTY constant all go through it. toByteArray and
 * fromByteArray are exact inverses, and format() goes through UUID, so text output uses the
 * standard dashed lowercase hex form.
 */
package resto.db;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.internal.util.BytesHelper;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

@JsonSerialize(using = GuidSerializer.class)
@JsonDeserialize(using = GuidDeserializer.class)
@XmlJavaTypeAdapter(GuidXmlStringAdapter.class)
@NonNls
public final class Guid implements Serializable, Comparable<Guid> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Matches the dashed 8-4-4-4-12 hex form in any letter case; parseUUID does not use it and
     * accepts more than this pattern.
     */
    public static final Pattern PATTERN_GUID = Pattern.compile("(?i)^([0-9A-F]){8}-([0-9A-F]){4}-([0-9A-F]){4}-([0-9A-F]){4}-([0-9A-F]){12}$");
    private static final Pattern PATTERN_MINUS = Pattern.compile("-");
    private static final int BYTE_ARRAY_LENGTH = 16;
    /**
     * Length of the dashed text form: 32 hex digits plus 4 dashes.
     */
    public static final int ID_STR_LENGTH = 36;
    public static final Guid EMPTY;
    /**
     * Node value used as the most significant bits of every Guid from next(); it is fixed for the
     * life of the class.
     */
    private static final long IPJVM;

    public static final Function<String, Guid> PARSE_FUNCTION = str -> parseUUID(str);

    static {
        // Node part: IP address, MAC addresses and a random value, mixed with the JVM start time in the upper bits
        final Random random = new Random();
        // Both values start random, so a failed lookup below still leaves a varying value.
        int ipadd = random.nextInt();
        int mac = random.nextInt();
        try {
            // On success the random IP value is replaced by an int taken from the local address
            // bytes.
            ipadd = BytesHelper.toInt(InetAddress.getLocalHost().getAddress ());
        } catch(Exception e){
            LOG.error.format(e, "Cannot determine IP address, guid's may be not unique across network");
        }
        try {
            Enumeration<NetworkInterface> iface = NetworkInterface.getNetworkInterfaces ();
            while(iface.hasMoreElements ()){
                byte[] macbuf = iface.nextElement().getHardwareAddress ();
                // Interfaces without a hardware address return null and are skipped; every usable
                // MAC is added, so all interfaces contribute.
                if ( macbuf != null && macbuf.length  >= 4 )
                    mac+=BytesHelper.toInt (macbuf);
            }
        } catch(Exception e){
            LOG.error.format(e, "Cannot determine MAC address, guid's may be not unique across network");
        }
        // The int mix is sign-extended to long, and nanoTime shifted left 24 bits is added so the
        // upper bits differ between JVM starts on one host; for example, a nanoTime of 1 adds
        // 0x1000000.
        IPJVM = (( ipadd ^ mac ^ random.nextInt() ) + (( System.nanoTime() << 24 ) & ~0xFFFFFFL ));
        EMPTY = parseUUID("00000000-0000-0000-0000-000000000000");
    }

    private final long mostSignificantBits;

    private final long leastSignificantBits;

    public Guid(long mostSignificantBits, long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    public long getMostSignificantBits() {
        return mostSignificantBits;
    }

    public long getLeastSignificantBits() {
        return leastSignificantBits;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Guid guid = (Guid) o;

        if (leastSignificantBits != guid.leastSignificantBits) return false;
        if (mostSignificantBits != guid.mostSignificantBits) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // XOR of the four 32-bit halves, truncated to int; equal Guids hash alike because equals
        // compares both longs.
        return (int) (mostSignificantBits >> 32 ^ mostSignificantBits ^ (leastSignificantBits >> 32 ^ leastSignificantBits));
    }

    @Override
    public int compareTo(@NotNull Guid val) {
        // Orders by the high long, then the low long, both as signed values, so Guids from next()
        // in one JVM sort in creation order.
        final int result = Long.compare(mostSignificantBits, val.mostSignificantBits);
        return result == 0 ? Long.compare(leastSignificantBits, val.leastSignificantBits) : result;
    }

    @Override
    public String toString() {
        return format ();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
    
    /**
     * The low 16 bits count ids within one millisecond and the upper bits hold currentTimeMillis
     * << 16; only next() touches it, under the class lock.
     */
    private static long counter = 0;

    /**
     * The most significant bits are the node part computed at class load,
     * the least significant bits are the current time in ms shifted by 16 bits plus a counter.
     * Guid value is strictly monotonically increasing, waiting for the next millisecond if necessary.
     */
    public synchronized static Guid next(){
        // Resyncs with the clock only when the low 16 bits are 0, which happens on the first call
        // and after a wrap. Example: once 65536 ids share one millisecond base, the low bits
        // return to 0; while the clock still shows that millisecond, newCounter is below counter
        // and the loop yields until the clock moves on.
        if ( ( counter & 0xFFFFL ) == 0L ) {
            while ( true ) {
                long newCounter = ( System.currentTimeMillis () << 16 ) & 0xFFFFFFFFFFFF0000L;
                // Accepting only >= keeps values strictly increasing if the clock steps back: the
                // loop waits rather than reuse a smaller base.
                if ( newCounter >= counter ) {
                    counter = newCounter;
                    break;
                } else {
                    Thread.yield ();
                }
            }
        }
        // Incrementing after the resync means the first id after a resync has low bits 1, never 0.
        counter++;
        return new Guid(IPJVM,counter);
    }

    @Nullable
    public static String formatUUID(@Nullable Guid id) {
        return id == null ? null : id.format();
    }

    @Nullable
    public static String formatUUID(@Nullable UUID id) {
        return id == null ? null : id.toString();
    }

    public static UUID toUUID(Guid id) {
        return new UUID(id.getMostSignificantBits(), id.getLeastSignificantBits());
    }

    @Nullable
    public static UUID toUuidNullable(@Nullable Entity entity) {
        Guid id = EntityUtil.getIdSafe(entity);
        return id == null ? null : id.toUUID();
    }

    @NotNull
    public static Guid named(String name) {
        // Quoting the name forces parseUUID into its MD5 branch, so equal names always give equal
        // Guids.
        Guid guid = parseUUID("'" + name + "'");
        if (LOG.isTraceEnabled()) {
            LOG.trace("Guid named " + name + ": " + guid);
        }
        // The quotes make the string non-empty, so parseUUID cannot return null here.
        assert guid != null;
        return guid;
    }

    @NotNull
    public static Guid parseUUID(@NotNull UUID uuid) {
        return fromUUID(uuid);
    }

    /**
     * @param str formats with name argument: {@link #named(String)}, null and empty argument return null, others parsed as UUID
     */
    @Nullable
    @Contract("!null -> !null")
    public static Guid parseUUID(@Nullable String str) {
        // null and "" return null; any other input either yields a Guid or throws RestoException.
        if ( StringUtils.isEmpty(str) ) {
            return null;
        } else {
            BigInteger intGuid;
            // A leading apostrophe selects the name branch: the hex digest from Util.md5, taken
            // over the whole string including the quotes, becomes a 128-bit integer.
            if ( str.charAt(0) == '\'' ) {
                try {
                    intGuid = new BigInteger (Util.md5(str), 16);
                } catch(Exception e) {
                    throw RestoException.wrap(e).format ("Could not generate named guid: %s", str);
                }
            } else {
                // Dashes are removed wherever they appear, so the only checks are that 32
                // characters remain and that they parse as hex.
                final String strClean = PATTERN_MINUS.matcher(str).replaceAll("" );
                if (strClean.length () != 32) {
                    throw RestoException.format ("Can't parse guid: %s", str);
                }
                try {
                    intGuid = new BigInteger (strClean, 16);
                } catch(NumberFormatException ex) {
                    throw RestoException.wrap (ex).format ("Can't parse guid: %s", str);
                }
            }
            // longValue keeps the low 64 bits and the shifted value gives the high 64, both
            // two's-complement; for example, "00000000-0000-0001-0000-00000000000a" gives most = 1
            // and least = 10.
            final long leastSignificantBits = intGuid.longValue();
            final long mostSignificantBits = intGuid.shiftRight(64).longValue();
            return new Guid(mostSignificantBits, leastSignificantBits);
        }
    }

    /**
     * The last 8 bytes hold leastSignificantBits big-endian, while the most significant long is
     * split 4-2-2 with each group stored little-endian; for example, a high long of
     * 0x0011223344556677 yields bytes 0 to 7 as 33 22 11 00 55 44 77 66.
     */
    public static byte[] toByteArray(@NotNull Guid id) {
        byte[] result = new byte[BYTE_ARRAY_LENGTH];

        long l;
        l = id.getLeastSignificantBits();
        for (int i = 0; i < 8; ++i, l >>= 8) {
            result[BYTE_ARRAY_LENGTH - 1 - i] = (byte) (l & 0xFF);
        }
        l = id.getMostSignificantBits();
        result[6] = (byte) (l & 0xFF);
        l >>= 8;
        result[7] = (byte) (l & 0xFF);
        l >>= 8;
        result[4] = (byte) (l & 0xFF);
        l >>= 8;
        result[5] = (byte) (l & 0xFF);
        l >>= 8;
        result[0] = (byte) (l & 0xFF);
        l >>= 8;
        result[1] = (byte) (l & 0xFF);
        l >>= 8;
        result[2] = (byte) (l & 0xFF);
        l >>= 8;
        result[3] = (byte) (l & 0xFF);

        return result;
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    public static Guid fromByteArray(@Nullable byte[] byteArray) {
        if ( byteArray == null ) {
            return null;
        }
        // Any length other than 16 throws, showing the bytes as hex in the message.
        if ( byteArray.length != BYTE_ARRAY_LENGTH ) {
            throw RestoException.format ("Illegal uuid identifier length: %s", new BigInteger (byteArray).toString (16));
        }

        long leastSignificantBits = 0L;
        for (int i = 0; i < 8; i++) {
            leastSignificantBits <<= 8;
            leastSignificantBits |= byteArray[8 + i] & 0xFF;
        }

        long mostSignificantBits = 0L;
        // Reads bytes 3 down to 0, then 5, 4, then 7, 6, undoing the group reversal done by
        // toByteArray.
        mostSignificantBits |= byteArray[3] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[2] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[1] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[0] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[5] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[4] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[7] & 0xFF; mostSignificantBits <<= 8;
        mostSignificantBits |= byteArray[6] & 0xFF;

        return new Guid(mostSignificantBits, leastSignificantBits);
    }

    @NotNull
    public String format() {
        return toUUID ().toString ();
    }
    
    /**
     * Generate random guid. Will create non-valid UUID.
     */
    @NotNull
    public static Guid randomGuid(Random rnd) {
        // Every byte comes from rnd, so a seeded Random reproduces the same Guid; fromByteArray
        // never returns null for a non-null array.
        byte []bytes = new byte[BYTE_ARRAY_LENGTH];
        rnd.nextBytes(bytes);
        return Objects.requireNonNull(fromByteArray(bytes));
    }

    /**
     * @return Same as {@link #toByteArray(Guid)} but null safe
     */
    @Nullable
    public static byte[] nullSafeToByteArray(@Nullable Guid id) {
        return id == null ? null : toByteArray(id);
    }

    public UUID toUUID(){
        return toUUID(this);
    }

    public static Guid fromUUID(UUID uuid) {
        return new Guid(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    @Nullable
    public static Guid fromString(String string) {
        return parseUUID(string);
    }

}

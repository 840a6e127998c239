/*
 * The server's own error codes. The prefix of a constant names its group: CONNECT_ codes are
 * connection failures, FATAL_ codes fatal failures, the others (RMS_, API_) internal errors. The
 * class literal Err.class is also the marker the full exception constructors take.
 */
package resto;

import org.jetbrains.annotations.NotNull;

public enum Err implements ErrorCode {
    API_SERVER_TOO_OLD,

    CONNECT_ASSIGNATION,
    CONNECT_EGAIS_PROXY,
    CONNECT_EGAIS_UTM,
    CONNECT_FRANCHISE,
    CONNECT_KONTUR_FTP,
    CONNECT_RMS_44702_3,

    FATAL_LICENSE,
    FATAL_MEMORY,

    RMS_36365_1,
    RMS_36365_2,
    RMS_38584_1,
    RMS_40864_1,
    RMS_40864_2,
    RMS_40864_3,
    RMS_40864_4,
    RMS_40864_5,
    RMS_40864_8,
    RMS_40864_9,
    RMS_41715_1,
    RMS_42393_1,
    RMS_43751_1,
    RMS_44702_1,
    RMS_49293_1,
    RMS_54628;

    @NotNull
    @Override
    public String getErrorCode() {
        return name();
    }

    @NotNull
    @Override
    public ErrorGroup getErrorGroup() {
        if (name().startsWith("CONNECT_")) {
            return ErrorGroup.CONNECT;
        }
        if (name().startsWith("FATAL_")) {
            return ErrorGroup.FATAL;
        }
        return ErrorGroup.ERROR;
    }
}

/*
 * Protocol version this server speaks for one kind of exchange, reported to the cloud service with
 * the exchange check.
 */
package resto.iikonet.checkExchange;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.protocol.IikoBizExchangeType;

public class ExchangeProtocolVersionDto {
    @NotNull
    private final IikoBizExchangeType exchangeType;
    @NotNull
    private final String protocolVersion;

    public ExchangeProtocolVersionDto(@NotNull IikoBizExchangeType exchangeType, @NotNull String protocolVersion) {
        this.exchangeType = exchangeType;
        this.protocolVersion = protocolVersion;
    }
}

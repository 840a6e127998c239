/*
 * The cloud service RPC service "iikoBiz": the check-exchange status. Behind the licence gate the server has no
 * licence and so no CRM id: the exchange is not allowed and the cloud service is not asked.
 */
package resto.iikobiz;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IikoBizServiceTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void exchangeNotAllowedWithoutCrmId() {
        final HttpResponse<String> answer = fixture.rpc("iikoBiz", "getCheckExchange", "");
        assertEquals("true", RpcXml.text(answer.body(), "success"), answer.body());
        assertEquals(CheckExchange.NOT_ALLOWED.name(), RpcXml.text(answer.body(), "returnValue"), answer.body());
    }
}

/*
 * Boots the library's MicroTxClientMain alone on a random port, with a coordinator URL on local
 * port 9, an rmid and a timeout of 42. The test checks that the library's named beans exist, that
 * the timeout and rmid are bound, and how the prepare callback answers a branch of an unknown rmid
 * and a body that is not JSON.
 */
package com.oracle.microtx.springboot;

import static org.assertj.core.api.Assertions.assertThat;

import com.oracle.microtx.common.MicroTxConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The service starts with every bean of the library, bound to spring.microtx.*, and answers
 * the coordinator's callbacks.
 */
@SpringBootTest(classes = MicroTxClientMain.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.microtx.coordinator-url=http://localhost:9/api/v1",
                "spring.microtx.participant-url=http://localhost:8081", "spring.microtx.xa-resource-manager-id=rm-start",
                "spring.microtx.xa-transaction-timeout=42"})
class MicroTxClientMainTest {

    @Autowired
    ApplicationContext context;

    @Autowired
    TestRestTemplate http;

    @Test
    void startsWithTheLibraryBeansAndAnswersPrepare() {
        // Each name is asserted on its own with as(bean), so a failure names the missing bean.
        for (String bean : new String[] {"microTxTransactionManager", "MicroTxXaRestTemplate", "MicroTxXaWebClientBuilder",
                "microTxSqlConnection", "microTxEntityManager", "microTxNonXASqlConnection", "microTxCoordinatorClient",
                "microTxUserTransactionService", "xaCallBackService", "microTxXaServerInterceptor", "responseBodyFilter"}) {
            assertThat(context.containsBean(bean)).as(bean).isTrue();
        }
        MicroTxClientMain main = context.getBean(MicroTxClientMain.class);
        // The timeout of 42 from the test properties comes back from xaTransactionTimeout, and the
        // rmid is published in the static MicroTxConfig.resourceManagerId.
        assertThat(main.xaTransactionTimeout()).isEqualTo(42);
        assertThat(MicroTxConfig.resourceManagerId).isEqualTo("rm-start");

        // A branch naming an rmid with no registered resource is answered 412, with a body echoing
        // its bqual and status NonXA_Exception.
        ResponseEntity<String> unknownRmid = prepare("{\"branches\":[{\"resourceManagerId\":\"unknown\",\"bqual\":\"b1\"}]}");
        assertThat(unknownRmid.getStatusCode().value()).isEqualTo(412);
        assertThat(unknownRmid.getBody()).contains("\"bqual\":\"b1\"").contains("\"status\":\"NonXA_Exception\"");

        // A body that is not JSON is answered 500, not 412, with text starting Prepare operation
        // failed.
        ResponseEntity<String> unparseable = prepare("not json");
        assertThat(unparseable.getStatusCode().value()).isEqualTo(500);
        assertThat(unparseable.getBody()).startsWith("Prepare operation failed");
    }

    // Sends a PUT to the prepare callback of transaction g1 with a JSON content type, whatever the
    // body holds.
    private ResponseEntity<String> prepare(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return http.exchange("/microtx/g1/prepare", HttpMethod.PUT, new HttpEntity<>(body, headers), String.class);
    }
}

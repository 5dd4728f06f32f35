/*
 * Runs the whole import against one local HTTP server that answers as SP-Data and perview and
 * records each post. perview is seeded with one employee of the file altered and one as built. The
 * run made at context start-up must create one person, update one, leave one alone and report one
 * error. A second run must then post nothing, because perview now holds what was posted.
 */
package de.beldefen.sp.schedulers;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.beldefen.sp.dto.PersonDto;

import generated.Mitarbeiter.Daten;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The import as a user starts it: at start-up, against SP-Data and perview served over HTTP by
 * this test, and GreenMail for the report.
 */
@SpringBootTest(properties = { "import.schedule.cron.enabled=true", "runImportOnStartup=true" })
class ImportFromSPDataToPerviewSchedulerTest {

    static final String DATA = "src/test/resources/spdata.xml";

    // The per-class lifecycle keeps one mail server for the whole class, so the report sent while
    // the context starts is still there when the test method reads it.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    @TempDir
    static Path dir;

    static HttpServer server;

    // A plain mapper of its own, used to seed perview and to inspect the posted bodies.
    static final ObjectMapper json = new ObjectMapper();

    /** perview's persons by id, and the bodies posted to it. */
    static final Map<String, String> perviewPersons = new LinkedHashMap<>();
    // Every POST body in the order received, so the test can count the posts and check their
    // order.
    static final List<String> posted = new ArrayList<>();

    @Autowired
    ImportFromSPDataToPerviewScheduler scheduler;

    @BeforeAll
    static void startHosts() throws IOException {
        // The keys are static on PersonDto, so they are set before the first PersonDto is built,
        // and they hold for the start-up import in the same JVM.
        PersonDto.customFieldKeySyncId = "syncId";
        PersonDto.customFieldKeyMandantennummer = "Mandantennummer";
        Daten spdata = SPDataUtils.readSpDataFromFile(DATA);
        // perview holds the file's first employee with its phone and email changed, which the
        // import must post as an update, answered 200.
        PersonDto differs = new PersonDto(spdata.getMitarbeiter().get(0));
        differs.setPhone("089 999");
        differs.setEmail("anna@privat.example");
        perviewPersons.put(differs.getId(), json.writeValueAsString(differs));
        // The third employee as built from the file, which the import must count as unchanged; the
        // second is absent, so it is created with 201.
        PersonDto unchanged = new PersonDto(spdata.getMitarbeiter().get(2));
        perviewPersons.put(unchanged.getId(), json.writeValueAsString(unchanged));

        // Port 0 takes a free port, which the property suppliers below read.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/mitarbeiter", exchange -> answer(exchange, 200, "application/xml", Files.readString(Path.of(DATA))));
        server.createContext("/api/persons", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posted.add(body);
                // put returns the replaced body or null, so a new id gets 201 and a known one 200;
                // the stored body is what the next GET returns.
                String previous = perviewPersons.put(json.readTree(body).get("id").asText(), body);
                answer(exchange, previous == null ? 201 : 200, "application/json", body);
            }
            else {
                // Any method other than POST gets all stored persons as one JSON array, in the
                // order they were first stored.
                answer(exchange, 200, "application/json", "[" + String.join(",", perviewPersons.values()) + "]");
            }
        });
        server.start();
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // The length sent is the byte count, which differs from the string length for non-ASCII
        // text such as umlauts.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) {
        // The suppliers are evaluated when Spring resolves the properties, after startHosts has
        // bound the port.
        registry.add("spdata.url", () -> "http://localhost:" + server.getAddress().getPort() + "/mitarbeiter");
        registry.add("perview.url", () -> "http://localhost:" + server.getAddress().getPort() + "/api");
        registry.add("spring.mail.port", () -> greenMail.getSmtp().getPort());
        // The import's XML output goes to the temporary folder, and the test reads it back.
        registry.add("spdataImportXmlFileOut", () -> dir.resolve("spdata-out.xml").toString());
    }

    @AfterAll
    static void stopHosts() {
        server.stop(0);
    }

    @Test
    void importsAtStartUpAndReportsEachRunOnItsOwn() throws Exception {
        // The start-up run posted twice: first the update of the first employee, whose work email
        // replaces the seeded one, then the new second employee.
        assertThat(posted).hasSize(2);
        assertThat(json.readTree(posted.get(0)).get("email").asText()).isEqualTo("anna.meier@firma.example");
        assertThat(json.readTree(posted.get(1)).get("email").asText()).isEqualTo("bernd.schulz@firma.example");
        assertThat(json.readTree(posted.get(1)).get("privEmail").asText()).isEqualTo("bernd@privat.example");
        // All four employees of the file are written out, although only two were posted.
        assertThat(SPDataUtils.readSpDataFromFile(dir.resolve("spdata-out.xml").toString()).getMitarbeiter()).hasSize(4);

        String report = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
        // appendList writes "Created persons: 1" followed by one indented line per person, so each
        // count and name is checked as a fragment; the error carries the number parser's message
        // for the text zwei.
        assertThat(report).contains("Created persons: 1", "Bernd Schulz 200/2000", "Updated persons: 1", "Anna Meier 100/2000",
                "Unchanged persons: 1", "Errors: 1", "For input string: \"zwei\"");

        // Runs again in the test thread, against perview as the first run left it.
        scheduler.importFromSPDataToPerview();

        assertThat(posted).hasSize(2);
        String secondReport = GreenMailUtil.getBody(greenMail.getReceivedMessages()[1]);
        // All three persons now match, so nothing is created or updated, and one error is still
        // reported, with neither name in the text.
        assertThat(secondReport).contains("Created persons: 0", "Updated persons: 0", "Unchanged persons: 3", "Errors: 1")
                .doesNotContain("Anna", "Bernd");
    }
}

/*
 * Stand-in for the transaction coordinator, a server that commands other machines and is not
 * rebuilt here. It keeps its transactions in memory and answers exactly what the library's
 * MicroTxCoordinatorClient sends, driving two-phase commit through the participants' callback
 * endpoints. Start it with: mvn -q compile exec:java -Dexec.mainClass=standin.CoordinatorStandIn
 * -Dcoordinator.port=9000 ; the coordinator URL is then http://localhost:9000/api/v1 (any path
 * before /xa-transaction is accepted).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Transactions live under {base}/xa-transaction/{gtrid}: POST there enlists, PUT commits, DELETE
 * rolls back, GET tells the status; POST {base}/xa-transaction begins (or, with an enlist payload,
 * begins and enlists). A participant enlisted with callback URL C is called back at
 * C/microtx/{gtrid}/prepare, /commit?onePhase=..., and /rollback. LLR and LRC branches are the last
 * resource: committed in one phase after the XA branches are prepared and before they commit.
 */
public class CoordinatorStandIn {
    private static final String ROOT = "/xa-transaction";

    /**
     * A participant's branch: its rmid, bqual, callback URL and whether it is the last resource.
     */
    public record Branch(String rmid, String bqual, String callbackUrl, boolean llr, boolean lrc) {
        boolean lastResource() {
            return llr || lrc;
        }
    }

    /**
     * A transaction: its status name, the timeout it began with, its branches and sync callbacks.
     */
    public static class Transaction {
        public final String gtrid;
        public final int timeout;
        public volatile String status = "Created";
        public final List<Branch> branches = new CopyOnWriteArrayList<>();
        public final List<String> syncCallbacks = new CopyOnWriteArrayList<>();

        Transaction(String gtrid, int timeout) {
            this.gtrid = gtrid;
            this.timeout = timeout;
        }
    }

    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * What was asked of it, in order: "begin gtrid", "enlist gtrid rmid", "commit gtrid",
     * "rollback gtrid".
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient client = HttpClient.newHttpClient();
    private final HttpServer server;

    public CoordinatorStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("coordinator.port", "9000"));
        new CoordinatorStandIn(port);
        System.out.println("Coordinator stand-in at http://localhost:" + port + "/api/v1");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf(ROOT);
            String tail = at < 0 ? "" : path.substring(at + ROOT.length());
            String[] rest = tail.isEmpty() ? new String[0] : tail.split("/");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + (at < 0 ? "" : path.substring(0, at)) + ROOT;
            String method = exchange.getRequestMethod();
            JsonNode body = readBody(exchange);
            if (at < 0) {
                reply(exchange, 404, error("IllegalStateException", "not a transaction path: " + path));
            } else if (rest.length == 0 && method.equals("POST")) {
                begin(exchange, base, body);
            } else if (rest.length == 3 && rest[2].equals("registersync") && method.equals("POST")) {
                registerSync(exchange, rest[1]);
            } else if (rest.length == 2) {
                Transaction transaction = transactions.get(rest[1]);
                if (transaction == null) {
                    reply(exchange, 404, error("IllegalStateException", "no transaction " + rest[1]));
                    return;
                }
                switch (method) {
                    case "POST" -> enlist(exchange, base, transaction, body);
                    case "PUT" -> commit(exchange, transaction);
                    case "DELETE" -> rollback(exchange, transaction);
                    default -> reply(exchange, 200, mapper.createObjectNode().put("status", transaction.status));
                }
            } else {
                reply(exchange, 404, error("IllegalStateException", "unknown request " + method + " " + path));
            }
        }
    }

    private void begin(HttpExchange exchange, String base, JsonNode body) throws IOException {
        String gtrid = body.path("gtrid").asText(UUID.randomUUID().toString());
        Transaction transaction = new Transaction(gtrid, body.path("timeout").asInt(0));
        transactions.put(gtrid, transaction);
        events.add("begin " + gtrid);
        if (body.has("resourceManagers")) {
            enlist(exchange, base, transaction, body);
        } else {
            reply(exchange, 201, urls(base, gtrid));
        }
    }

    private void enlist(HttpExchange exchange, String base, Transaction transaction, JsonNode body) throws IOException {
        if (!transaction.status.equals("Created")) {
            reply(exchange, 409, error("IllegalStateException", "transaction " + transaction.gtrid + " is " + transaction.status));
            return;
        }
        if (!body.path("resourceManagers").isArray() || body.path("resourceManagers").isEmpty()) {
            reply(exchange, 400, error("IllegalStateException", "no resource manager to enlist"));
            return;
        }
        ObjectNode answer = urls(base, transaction.gtrid);
        ArrayNode branches = answer.putArray("branches");
        for (JsonNode resourceManager : body.path("resourceManagers")) {
            Branch branch = new Branch(resourceManager.path("resourceManagerId").asText(),
                    UUID.randomUUID().toString().replace("-", ""), body.path("callbackUrl").asText(),
                    resourceManager.path("llrSupport").asBoolean(), resourceManager.path("lrcSupport").asBoolean());
            transaction.branches.add(branch);
            events.add("enlist " + transaction.gtrid + " " + branch.rmid());
            branches.addObject().put("resourceManagerId", branch.rmid()).put("bqual", branch.bqual());
        }
        reply(exchange, 201, answer);
    }

    /**
     * Prepares the XA branches, commits the last resource in one phase, then commits the XA
     * branches; a single XA branch alone is committed in one phase. A failure before the commit
     * point rolls all branches back and answers RollbackException.
     */
    private void commit(HttpExchange exchange, Transaction transaction) throws IOException {
        events.add("commit " + transaction.gtrid);
        List<Branch> xa = new ArrayList<>();
        List<Branch> last = new ArrayList<>();
        transaction.branches.forEach(branch -> (branch.lastResource() ? last : xa).add(branch));
        if (xa.size() == 1 && last.isEmpty()) {
            last.add(xa.remove(0));
        }
        transaction.status = "Preparing";
        List<Branch> toCommit = new ArrayList<>();
        for (Branch branch : xa) {
            String status = callback(transaction, branch, "prepare");
            if (status == null) {
                rollbackAll(transaction, "prepare of branch " + branch.bqual() + " failed", exchange);
                return;
            }
            if (!status.equals("XA_RDONLY")) {
                toCommit.add(branch);
            }
        }
        transaction.status = "Prepared";
        for (Branch branch : last) {
            if (callback(transaction, branch, "commit?onePhase=true") == null) {
                rollbackAll(transaction, "commit of the last resource " + branch.bqual() + " failed", exchange);
                return;
            }
        }
        transaction.status = "Committing";
        boolean allCommitted = true;
        for (Branch branch : toCommit) {
            allCommitted &= callback(transaction, branch, "commit?onePhase=false") != null;
        }
        if (allCommitted) {
            transaction.status = "Committed";
            reply(exchange, 200, mapper.createObjectNode().put("status", transaction.status));
        } else {
            transaction.status = "HeuristicallyCompleted";
            reply(exchange, 500, error("HeuristicMixedException", "some branches of " + transaction.gtrid + " did not commit"));
        }
    }

    private void rollbackAll(Transaction transaction, String reason, HttpExchange exchange) throws IOException {
        rollbackBranches(transaction);
        reply(exchange, 409, error("RollbackException", reason));
    }

    private void rollback(HttpExchange exchange, Transaction transaction) throws IOException {
        events.add("rollback " + transaction.gtrid);
        rollbackBranches(transaction);
        reply(exchange, 200, mapper.createObjectNode().put("status", transaction.status));
    }

    private void rollbackBranches(Transaction transaction) {
        transaction.status = "Rollingback";
        for (Branch branch : transaction.branches) {
            callback(transaction, branch, "rollback");
        }
        transaction.status = "Rolledback";
    }

    private void registerSync(HttpExchange exchange, String gtrid) throws IOException {
        Transaction transaction = transactions.get(gtrid);
        String link = exchange.getRequestHeaders().getFirst("Link");
        if (transaction == null || link == null) {
            reply(exchange, 404, error("IllegalStateException", "no transaction " + gtrid + " or no Link header"));
            return;
        }
        transaction.syncCallbacks.add(link);
        reply(exchange, 200, mapper.createObjectNode().put("status", transaction.status));
    }

    /**
     * Calls a participant back for one branch; answers the branch's status when the participant
     * answered 200 with XA_OK or XA_RDONLY, else null.
     */
    private String callback(Transaction transaction, Branch branch, String operation) {
        ObjectNode payload = mapper.createObjectNode();
        ObjectNode entry = payload.putArray("branches").addObject()
                .put("resourceManagerId", branch.rmid()).put("bqual", branch.bqual());
        if (branch.llr() && operation.startsWith("commit")) {
            entry.put("commitRecord", transaction.gtrid);
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(branch.callbackUrl() + "/microtx/" + transaction.gtrid + "/" + operation))
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload))).build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            String status = response.statusCode() == 200 ? mapper.readTree(response.body()).path("status").asText() : "";
            return status.equals("XA_OK") || status.equals("XA_RDONLY") ? status : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private ObjectNode urls(String base, String gtrid) {
        return mapper.createObjectNode().put("internal", base + "/" + gtrid).put("external", base + "/" + gtrid);
    }

    private ObjectNode error(String exception, String message) {
        return mapper.createObjectNode().put("exception", exception).put("error", message);
    }

    private JsonNode readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? mapper.createObjectNode() : mapper.readTree(text);
        } catch (IOException e) {
            return mapper.createObjectNode();
        }
    }

    private void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

package team.chain.monitor.supervisor.listener;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import team.chain.monitor.Args;

/**
 * Catches the notices on loopback: ding.host points DingUtil at it, and Args is set to devnet once
 * for the whole test run, before BlockChain loads. Only the notices sent to the first of the three
 * devnet URLs are kept, each as "INFO:content" or "ALERT:content".
 */
public class DingReceiver {

    static final List<String> notices = new CopyOnWriteArrayList<>();
    static HttpServer server;

    static synchronized void start() throws Exception {
        notices.clear();
        if (server != null) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/robot/send", exchange -> {
            JsonNode body = mapper.readTree(exchange.getRequestBody());
            if (exchange.getRequestURI().getQuery().endsWith("_1>")) {
                notices.add((body.at("/at/isAtAll").asBoolean() ? "ALERT:" : "INFO:") + body.at("/text/content").asText());
            }
            byte[] answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("ding.host", "http://127.0.0.1:" + server.getAddress().getPort());
        Args.setEnv("devnet");
    }

    /**
     * The notices of one kind ("INFO" or "ALERT") that contain the text.
     */
    static List<String> find(String kind, String text) {
        return notices.stream().filter(n -> n.startsWith(kind + ":") && n.contains(text)).collect(Collectors.toList());
    }
}

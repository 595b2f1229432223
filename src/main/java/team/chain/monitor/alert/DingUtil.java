/*
 * Posts DingTalk robot text messages by building one JSON body and posting it to each configured
 * webhook in turn, with a 3 s connect timeout and a 5 s request timeout. A reply whose errcode is
 * not 0, or any exception, is only logged, and the loop moves on to the next URL.
 */
package team.chain.monitor.alert;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.Args;

/**
 * 钉钉机器人通知：向Args.getDingURL()中的每个地址发送text消息，告警消息@所有人。
 * 系统属性ding.host(如http://127.0.0.1:8090)在发送时替换地址中的https://oapi.dingtalk.com。
 * 发送失败只记录日志，不抛出异常。
 */
public class DingUtil {

    private static final Logger logger = LoggerFactory.getLogger(DingUtil.class);

    private static final String DING_HOST = "https://oapi.dingtalk.com";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).build();

    private DingUtil() {
    }

    public static void sendInfo(String content) {
        send(content, false);
    }

    public static void sendAlert(String content) {
        send(content, true);
    }

    private static void send(String content, boolean atAll) {
        Map<String, Object> body = new HashMap<>();
        body.put("msgtype", "text");
        body.put("text", Map.of("content", content));
        body.put("at", Map.of("isAtAll", atAll));

        // Read on every send, so the override can be changed while the program runs.
        String host = System.getProperty("ding.host");
        for (String url : Args.getDingURL()) {
            if (host != null) {
                url = url.replace(DING_HOST, host);
            }
            try {
                // 多参数构造会转义access_token中不合法的字符
                URL u = new URL(url);
                URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null);
                HttpRequest request = HttpRequest.newBuilder(uri)
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json;charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                        .build();
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // readValue throws if the reply is not JSON, and the catch below logs it.
                Map<?, ?> result = MAPPER.readValue(response.body(), Map.class);
                // Jackson reads a small JSON number as an Integer, so errcode 0 matches here; a
                // reply with no errcode counts as a failure.
                if (!Integer.valueOf(0).equals(result.get("errcode"))) {
                    logger.warn("钉钉消息发送失败: {}", response.body());
                }
            } catch (Exception e) {
                logger.warn("钉钉消息发送失败: {}", e.toString());
            }
        }
    }
}

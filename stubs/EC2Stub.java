// Stand-in for EC2 and the instance-metadata address, for runs on this machine only; started by
// stubs/start as `java stubs/EC2Stub.java <port>`, on loopback. It makes one instance id at start,
// answers it at /1.0/meta-data/instance-id, and takes EC2's TerminateInstances for that id.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class EC2Stub {

	private static final String instanceId = "i-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/1.0/meta-data/instance-id", exchange -> answer(exchange, 200, instanceId));
		server.createContext("/", EC2Stub::handleEC2);
		server.start();
		System.out.println("Instance Id: " + instanceId);
	}

	// EC2's query protocol: a form with Action=TerminateInstances and InstanceId.N=...
	private static void handleEC2(HttpExchange exchange) throws IOException {
		// No signature or credentials are checked here, unlike EC2, which rejects requests not
		// signed with valid credentials.
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getRawQuery() != null)
			form = form + "&" + exchange.getRequestURI().getRawQuery();
		String action = null;
		String requested = null;
		// Only the last InstanceId.N value is kept, so a request naming several instances is
		// checked against that one, whereas EC2 terminates every listed id.
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
			if (nameValue[0].equals("Action"))
				action = value;
			else if (nameValue[0].startsWith("InstanceId."))
				requested = value;
		}
		String requestId = UUID.randomUUID().toString();
		// Every action but TerminateInstances gets InvalidAction here, whereas EC2 serves many
		// other actions.
		if (!"TerminateInstances".equals(action)) {
			answer(exchange, 400, error("InvalidAction", "The action " + action + " is not valid for this web service.", requestId));
		} else if (!instanceId.equals(requested)) {
			answer(exchange, 400, error("InvalidInstanceID.NotFound", "The instance ID '" + requested + "' does not exist", requestId));
		} else {
			System.out.println("Instance " + instanceId + " terminated");
			answer(exchange, 200, "<TerminateInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
					+ "<requestId>" + requestId + "</requestId><instancesSet><item>"
					+ "<instanceId>" + instanceId + "</instanceId>"
					+ "<currentState><code>32</code><name>shutting-down</name></currentState>"
					+ "<previousState><code>16</code><name>running</name></previousState>"
					+ "</item></instancesSet></TerminateInstancesResponse>");
		}
	}

	private static String error(String code, String message, String requestId) {
		return "<Response><Errors><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error></Errors>"
				+ "<RequestID>" + requestId + "</RequestID></Response>";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}

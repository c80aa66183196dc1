/*
 * Holds an unchanging HTTP method, URL and body and hands itself to the matching ApiClient method.
 * execute runs the call on the calling thread and returns whatever the client returns, including
 * null.
 */
package app.remote;

import java.io.IOException;

public class ApiRequest {

    private final String url;
    private final String body;
    private final ApiClient.HttpMethod method;

    public ApiRequest(ApiClient.HttpMethod method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    private ApiClient.HttpMethod getMethod() {
        return this.method;
    }

    public String getBody() {
        return this.body;
    }

    public ApiClient.ApiResponse execute(ApiClient client) throws IOException {
        ApiClient.ApiResponse response = null;

        // A null method makes this switch throw NullPointerException.
        switch (getMethod()) {
            case GET:
                response = client.get(this);
                break;
            case POST:
                // Only POST is checked for a missing body, failing before any connection is
                // opened; a null PUT body instead fails inside put and yields null.
                if (this.body == null) throw new IOException("Empty Body Message");
                response = client.post(this);
                break;
            case PUT:
                response = client.put(this);
                break;
            case DELETE:
                response = client.delete(this);
                break;

        }

        return response;
    }

    public String getUrl() {
        return url;
    }
}

// Stand-in for the maker's application links library: a link whose requests go straight over HTTP to its URL,
// without credentials of its own (basic authentication when a request adds it).
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseTimeoutException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class HttpApplicationLink implements ApplicationLink {
    private final ApplicationId id;
    private final String name;
    private final URI url;

    public HttpApplicationLink(ApplicationId id, String name, URI url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public ApplicationId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return url;
    }

    public URI getDisplayUrl() {
        return url;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory() {
            public ApplicationLinkRequest createRequest(Request.MethodType methodType, String requestUrl) {
                return request(methodType, requestUrl);
            }

            public URI getAuthorisationURI(URI callback) {
                // Both overloads give the link's own URL and ignore the callback, where the
                // library gives null when nothing is to be authorised.
                return url;
            }

            public URI getAuthorisationURI() {
                return url;
            }
        };
    }

    /** A request to the URL, or to a path relative to the link's URL. */
    ApplicationLinkRequest request(Request.MethodType methodType, String requestUrl) {
        String base = url.toString().replaceAll("/+$", "");
        return new HttpRequest(methodType, requestUrl.startsWith("http:") || requestUrl.startsWith("https:")
                ? requestUrl : base + "/" + requestUrl.replaceAll("^/+", ""));
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<?> providerClass) {
        // The provider class is ignored, so every factory is the same one without credentials,
        // where the library picks the named authentication provider.
        return createAuthenticatedRequestFactory();
    }

    private static ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.getDeserializationConfig().setAnnotationIntrospector(new JaxbAnnotationIntrospector());
        mapper.getSerializationConfig().setAnnotationIntrospector(new JaxbAnnotationIntrospector());
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private static class HttpRequest implements ApplicationLinkRequest {
        private final Request.MethodType method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private String body;
        private int timeout = 30000;

        HttpRequest(Request.MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        public ApplicationLinkRequest setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public ApplicationLinkRequest setRequestBody(String body, String contentType) {
            this.body = body;
            headers.put("Content-Type", contentType);
            return this;
        }

        public ApplicationLinkRequest setEntity(Object entity) {
            try {
                return setRequestBody(mapper().writeValueAsString(entity), "application/json");
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public ApplicationLinkRequest setSoTimeout(int millis) {
            timeout = millis;
            return this;
        }

        public ApplicationLinkRequest addBasicAuthentication(String hostname, String username, String password) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
            // Every answer goes to handle, a 401 too; credentialsRequired is never called, where
            // the library calls it when the remote application asks for credentials.
            return handler.handle(send());
        }

        public <R> R executeAndReturn(ReturningResponseHandler<? super Response, R> handler) throws ResponseException {
            return handler.handle(send());
        }

        private Response send() throws ResponseException {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null && method != Request.MethodType.GET) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                String text = connection.getResponseMessage();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String content = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                if (in != null) {
                    in.close();
                }
                return new HttpResponse(status, text, content);
            } catch (SocketTimeoutException e) {
                throw new ResponseTimeoutException(e.getMessage(), e);
            } catch (IOException e) {
                throw new ResponseException(e.toString(), e);
            }
        }
    }

    private static class HttpResponse implements Response {
        private final int status;
        private final String text;
        private final String body;

        HttpResponse(int status, String text, String body) {
            this.status = status;
            this.text = text;
            this.body = body;
        }

        public int getStatusCode() {
            return status;
        }

        public String getStatusText() {
            return text;
        }

        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }

        public String getResponseBodyAsString() {
            return body;
        }

        public <T> T getEntity(Class<T> type) throws ResponseException {
            try {
                return mapper().readValue(body, type);
            } catch (IOException e) {
                throw new ResponseException("Not a " + type.getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }
}

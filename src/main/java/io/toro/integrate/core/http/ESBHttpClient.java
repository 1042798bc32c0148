/*
 * Sends one HTTP request and returns its response body as a UTF-8 string. Every invoke overload
 * funnels into the byte[] form. That form picks the HTTP method from an optional "method" entry in
 * params, or else from whether a body, form params or a query string are present. It then builds
 * the request through getRequestBase and attaches either the body or the URL-encoded params. A new
 * client is built for each call and closed with its response.
 */
package io.toro.integrate.core.http;

import io.toro.integrate.core.exception.ToroException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ESBHttpClient extends AbstractHttpClient {
    public ESBHttpClient() {
    }

    public String invoke(String uri) throws ToroException {
        // The cast selects the byte[] overload, since a bare null would be ambiguous between
        // String and byte[].
        return this.invoke(uri, null, null, (byte[]) null);
    }

    public String invoke(String uri, String body) throws ToroException {
        return this.invoke(uri, null, null, body);
    }

    public String invoke(String uri, Map params) throws ToroException {
        return this.invoke(uri, params, null, (byte[]) null);
    }

    public String invoke(String uri, Map params, Map headers) throws ToroException {
        return this.invoke(uri, params, headers, (byte[]) null);
    }

    public String invoke(String uri, Map params, Map headers, String body) throws ToroException {
        // String.getBytes() with no argument encodes using the platform default charset.
        return this.invoke(uri, params, headers, body == null ? null : body.getBytes());
    }

    public String invoke(String uri, Map params, Map headers, byte[] body) throws ToroException {
        // A null or empty URI is rejected before any client is built.
        if (StringUtils.isEmpty(uri)) {
            throw new ToroException("Invalid or missing URL!");
        } else {
            HttpClientBuilder client = HttpClientBuilder.create();
            List<NameValuePair> list = new ArrayList<>();
            // The "method" entry in params names the HTTP verb. Its value must be a String, or
            // this cast throws.
            String method = params != null ? (String) params.get("method") : null;
            // A body without a method is posted, whatever the params or the URI hold.
            if (StringUtils.isEmpty(method) && body != null && body.length > 0) {
                method = "POST";
            }

            try {
                if (params != null) {
                    // constructParams leaves out the "method" entry, so it is never sent as a form
                    // field.
                    list = this.constructParams(params);
                    // Form params without a method are posted, as a body is.
                    if (StringUtils.isEmpty(method) && !list.isEmpty()) {
                        method = "POST";
                    }
                } else if (uri.indexOf('?') != -1) {
                    if (StringUtils.isEmpty(method)) {
                        method = "GET";
                    }
                } else if (body != null && body.length > 0) {
                    if (StringUtils.isEmpty(method)) {
                        method = "POST";
                    } else if (!"POST".equals(method) && !"GET".equals(method) && !"PUT".equals(method)) {
                        throw new ToroException("Cannot %s to url %s when there's a body", method, uri);
                    }
                }

                // For example, a plain URI with no params and no body ends up as GET.
                if (StringUtils.isEmpty(method)) {
                    method = "GET";
                }

                HttpRequestBase request = this.getRequestBase(method, uri);
                // Only request types that can carry an entity get one. A non-empty raw body takes
                // precedence over form params.
                if (request instanceof HttpEntityEnclosingRequestBase) {
                    if (body != null && body.length > 0) {
                        ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(body));
                    } else if (list != null && !list.isEmpty()) {
                        ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(list));
                    }
                }

                if (headers != null) {
                    // setHeaders replaces any headers already set on the request with the map's
                    // entries.
                    request.setHeaders(this.constructHeaders(headers));
                }

                // The response body is always decoded as UTF-8. All three I/O failures are wrapped
                // in ToroException. The client and its response are closed once it is read.
                try (CloseableHttpClient httpClient = client.build();
                     CloseableHttpResponse response = httpClient.execute(request)) {
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new ToroException(e);
            } catch (ClientProtocolException e) {
                throw new ToroException(e);
            } catch (IOException e) {
                throw new ToroException(e);
            }
        }
    }

    /**
     * Turns every map entry except "method" into a form field. Keys and values are cast to String,
     * so non-String entries throw ClassCastException.
     */
    private List<NameValuePair> constructParams(Map maps) {
        List<NameValuePair> list = new ArrayList<>();
        Iterator iterator = maps.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!entry.getKey().toString().equals("method")) {
                BasicNameValuePair basicNameValuePair = new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue());
                list.add(basicNameValuePair);
            }
        }

        return list;
    }

    /**
     * Unlike constructParams, this keeps every entry, including any "method" key. Values must be
     * Strings.
     */
    private Header[] constructHeaders(Map maps) {
        List<Header> list = new ArrayList<>();
        Iterator iterator = maps.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            BasicHeader header = new BasicHeader((String) entry.getKey(), (String) entry.getValue());
            list.add(header);
        }

        return list.toArray(new Header[0]);
    }
}

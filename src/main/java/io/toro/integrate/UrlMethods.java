package io.toro.integrate;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public final class UrlMethods {

  private UrlMethods() {
    // Throwing here means even a reflective call cannot create an instance. The class holds only
    // static helpers.
    throw new AssertionError("Intentionally unimplemented");
  }

  /**
  * Takes the HttpServletRequest and creates a full URL appended with a slash ('/') representing a route to your API.
  *
  */
  public static String constructUrl(HttpServletRequest request) {
    return constructUrl(request, false);
  }

  /**
  * Takes the HttpServletRequest and creates a full URL appended with a slash ('/') representing a route to your API,
  * optionally including the context path.
  *
  */
  public static String constructUrl(final HttpServletRequest request, final boolean includeContextPath) {
    String apiUrl = (request.isSecure() ? "https://" : "http://") + request.getServerName();
    if (request.getServerPort() != (request.isSecure() ? 443 : 80)) {
      apiUrl += ":" + request.getServerPort();
    }
    String contextPath = "/";
    if (includeContextPath) {
      contextPath = !request.getContextPath().isEmpty() ? request.getContextPath() : "/";
      if (!contextPath.endsWith("/")) {
        contextPath += "/";
      }
    }

    apiUrl += contextPath;
    return apiUrl;
  }

  /**
  * Returns the base URL of the given request, with the protocol and servername (and port if other than 80/443),
  * but without a trailing "/".
  */
  public static String getBaseUrl(final HttpServletRequest req) {
    return getBaseUrl(req, true);
  }

  /**
  * Returns the base URL of the given request, with the protocol and servername (and port if other than 80/443),
  * but without a trailing "/".
  */
  public static String getBaseUrl(final HttpServletRequest req, boolean withProtocol) {
    String uri = "";
    // With withProtocol false the result is "host" or "host:port" with no scheme. The port rule
    // still applies.
    if (withProtocol) {
      if (req.isSecure()) {
        uri = "https://";
      } else {
        uri = "http://";
      }
    }
    uri += req.getServerName();
    if ((req.isSecure() && req.getServerPort() != 443) || (!req.isSecure() && req.getServerPort() != 80)) {
      uri += ":" + req.getServerPort();
    }
    return uri;
  }

  /**
  * When you have a RESTful service through a URL, you can match a provided {@code uri} against
  * a defined {@code from}. It is expected that from matches the entry point of the URL, for example:
  *
  * http://localhost/orders
  *
  * With that in mind, an example client could then request <code>http://localhost/orders/ABC123/detail</code>, we can
  * then extract <code>ABC123/detail</code>.
  *
  * @param from the entry point of the RESTful-like service.
  * @param uri the request URI.
  *
  * @return a string representing the remainder of the request after the {@code from} base has
  * been matched.
  */
  public static String extractRemainder(String from, final String uri) {
    String path = StringMethods.substringAfter(uri, from + "/");
    if (uri.endsWith("/") && !path.endsWith("/")) {
      path += "/";
    }
    return path;
  }

  /**
  * Attempts to extract the {@code filename} from a provided string. Possible values
  * are in the form of:
  * <pre>{@code
    Content-Disposition: inline
    Content-Disposition: attachment
    Content-Disposition: attachment; filename="filename.jpg"

    Content-Disposition: form-data
    Content-Disposition: form-data; name="fieldName"
    Content-Disposition: form-data; name="fieldName"; filename="filename.jpg"
  * }</pre>
  *
  * The results for the above will then be:
  * <pre>{@code
    filenameFromContentDisposition( "inline" )      => null
    filenameFromContentDisposition( "attachment" )  => null
    filenameFromContentDisposition( "attachment; filename=\"filename.jpg\"" )      => "filename.jpg"

    filenameFromContentDisposition( "form-data" ) => null
    filenameFromContentDisposition( "form-data; name="fieldName"" ) => null
    filenameFromContentDisposition( "form-data; name="fieldName"; filename=\"filename.jpg\"" ) => "filename.jpg"
  * }</pre>
  *
  * @param name the value of the {@code Content-Disposition} header
  * @return the extracted filename based from {@code name}, or null
  */
  @GloopParameter("the extracted filename based from {@code name}, or {@code name}")
  @GloopComment("Attempts to extract the {@code filename} from a provided string. Possible values\n"
              + "are in the form of:\n"
              + "<pre>{@code\n"
              + " Content-Disposition: inline\n"
              + " Content-Disposition: attachment\n"
              + " Content-Disposition: attachment; filename=\"filename.jpg\"\n"
              + "\n"
              + " Content-Disposition: form-data\n"
              + " Content-Disposition: form-data; name=\"fieldName\"\n"
              + " Content-Disposition: form-data; name=\"fieldName\"; filename=\"filename.jpg\"\n"
              + "}</pre>\n"
              + "\n"
              + "The results for the above will then be:\n"
              + "<pre>{@code\n"
              + " filenameFromContentDisposition( \"inline\" )      => null\n"
              + " filenameFromContentDisposition( \"attachment\" )  => null\n"
              + " filenameFromContentDisposition( \"attachment; filename=\\\"filename.jpg\\\"\" )      => \"filename.jpg\"\n"
              + "\n"
              + " filenameFromContentDisposition( \"form-data\" ) => null\n"
              + " filenameFromContentDisposition( \"form-data; name=\"fieldName\"\" ) => null\n"
              + " filenameFromContentDisposition( \"form-data; name=\"fieldName\"; filename=\\\"filename.jpg\\\"\" ) => \"filename.jpg\"\n"
              + "}</pre>")
  public static String filenameFromContentDisposition(@GloopParameter("the value of the {@code Content-Disposition} header")
                                                          final String name) {
    String marker = "filename=";
    // Null, empty or marker-free values return null before any splitting. A header carrying only
    // "filename*=" also lands here, because it never contains "filename=".
    if (Strings.isNullOrEmpty(name) || !name.contains(marker)) {
      return null;
    }
    // Parts are split on ';' and trimmed. The first part that starts with "filename=" wins, so any
    // later filename parameter is ignored.
    return Splitter
      .on(";")
      .omitEmptyStrings()
      .trimResults()
      .splitToList(name)
      .stream()
      .filter(s -> s.startsWith(marker))
      .findFirst()
      .map(s -> s.substring(marker.length()))
      .map(s -> {
          // Each quote is stripped on its own, so an unbalanced value such as "\"a.jpg" still
          // yields "a.jpg". Quotes inside the value are left as they are.
          if (s.startsWith("\"")) {
            s = s.substring(1);
          }
          if (s.endsWith("\"")) {
            s = s.substring(0, s.length()-1);
          }
          return s;
        })
      .filter(s -> !s.isEmpty())
      .orElse(null);
  }

  /**
  * Attempts to extract a filename based from the provided {@code url}.
  *
  * This method simply takes the last path segment of the URL, stripping
  * query parameters, if any.
  *
  * @param url the string-based URL to resolve a filename
  * @return the extracted filename from the {@code url}, or null
  */
  @GloopParameter("the extracted filename from the {@code url}, or null")
  @GloopComment("Attempts to extract a filename based from the provided {@code url}.\n\n"
              + "This method simply takes the last path segment of the URL, stripping\n"
              + "query parameters, if any.")
  public static String filenameFromUrl(@GloopParameter("the string-based URL to resolve a filename")
                                                final String url) {
    if (Strings.isNullOrEmpty(url)) {
      return null;
    }
    try {
      // URI.create throws on malformed input, for example input containing spaces, and that ends
      // in null. getPath drops the query and fragment and decodes percent escapes.
      URI uri = URI.create(url);
      return Splitter
          .on("/")
          .omitEmptyStrings()
          .splitToList(uri.getPath())
          .stream()
          .reduce((l, r) -> r)
          .orElse(null);
    } catch (Exception ex) {
      return null;
    }
  }

}

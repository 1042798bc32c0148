/*
 * Exposes RSS reading and writing as static service methods. The readRss overloads call the hidden
 * rss overloads, which read a ROME SyndFeed through RSSUtils.readRss. They then wrap that feed in
 * a fresh model parsed from GLOOP_RSS_OUTPUT. rssToString and rssToWriter go the other way: they
 * pull a SyndFeed out of a model and serialize it with ROME's SyndFeedOutput. The class keeps no
 * state.
 */
package io.toro.integrate;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedOutput;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.rss.RSSUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public final class RssMethods {

  /**
   * Declares the output shape: an "output" model whose only child, "RSSFeed", has the Feed type.
   * It serves both as the annotation's output declaration and as the template parsed at runtime,
   * so the child name must match the "RSSFeed" lookups below.
   */
  private static final String GLOOP_RSS_OUTPUT = "" +
      "output{\n" +
      "  RSSFeed#io.toro.integrate.rss.Feed{\n" +
      "  }\n" +
      "}";

  /**
   * Package-private and empty, since every member is static.
   */
  RssMethods()  {

  }

  @GloopComment("Used to read RSS feeds. Note: TORO Integrate will cache previously loaded entries for any RSS URL loaded at <esb.home>/data/rss - This will only load new entries")
  @GloopObjectParameter(GLOOP_RSS_OUTPUT)
  public static GloopModel readRss(@GloopParameter(allowNull = false) String url) throws ToroException {
    // The cast relies on the top level of GLOOP_RSS_OUTPUT being a model.
    GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(GLOOP_RSS_OUTPUT);
    GloopModel rssModel = (GloopModel) outputModel.get("RSSFeed");
    // rss(url) passes true as the onlyNew flag, so this overload behaves like readRss(url, true).
    rssModel.setValue(rss(url));
    return outputModel;
  }

  @GloopComment("Used to read RSS feeds. Note: TORO Integrate will cache previously loaded entries for any RSS URL loaded at <esb.home>/data/rss")
  @GloopObjectParameter(GLOOP_RSS_OUTPUT)
  public static GloopModel readRss(@GloopParameter(allowNull = false) String url, boolean onlyNew) throws ToroException {
    GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(GLOOP_RSS_OUTPUT);
    GloopModel rssModel = (GloopModel) outputModel.get("RSSFeed");
    // Same as the one-argument form, except the caller picks the onlyNew flag.
    rssModel.setValue(rss(url, onlyNew));
    return outputModel;
  }

  @GloopComment("Used to output Gloop RSS models to strings.")
  public static String rssToString(@GloopParameter(allowNull = false) GloopModel feedModel) throws IOException, FeedException {
    // Buffers the serialized feed in memory by reusing rssToWriter.
    StringWriter sw = new StringWriter();
    rssToWriter(feedModel, sw);
    return sw.toString();
  }

  @GloopComment("Used to output Gloop RSS models to a writer.")
  public static void rssToWriter(@GloopParameter(allowNull = false) GloopModel feedModel, @GloopParameter(allowNull = false) Writer writer) throws IOException, FeedException {
    SyndFeedOutput feedOutput = new SyndFeedOutput();
    // readRss stores the feed on its RSSFeed child, so that child is the model holding the
    // SyndFeed value to pass here.
    SyndFeed feed = feedModel.getValue(SyndFeed.class);
    // The writer is neither flushed nor closed here; that stays with the caller.
    feedOutput.output(feed, writer);
  }

  @GloopParameter("the value passed in")
  @GloopComment(
      "<p>Used to read RSS feeds. <strong>Note:</strong>TORO Integrate will cache previously loaded entries for any RSS\n" +
          "URL loaded at &lt;esb.home&gt;/data/rss.</p> <p><b>Example Usage:</b></p\n" +
          "<pre>\n" +
          "    def feed = 'http://news.google.com/?output=rss'.rss()\n" +
          "    feed.entries.each {\n" +
          "        println it.title\n" +
          "    }\n" +
          "</pre>"
  )
  @GloopHide
  public static SyndFeed rss(@GloopParameter("The URL to parse") String url) throws ToroException {
    // Same as rss(url, true).
    return RSSUtils.readRss(url, true);
  }


  @GloopParameter("the value passed in")
  @GloopComment(
      "<p>Used to read RSS feeds.</p> <p><strong>Note:</strong>TORO Integrate will cache previously loaded entries for\n" +
          "any RSS URL loaded at &lt;esb.home&gt;/data/rss.</p> <p><b>Example Usage:</b></p>\n" +
          "<pre>\n" +
          "    def feed = 'http://news.google.com/?output=rss'.rss(false)\n" +
          "    feed.entries.each {\n" +
          "        println it.title\n" +
          "    }\n" +
          "</pre>"
  )
  @GloopHide
  public static SyndFeed rss(@GloopParameter("the RSS URL to parse") String url, @GloopParameter("filter out previously loaded RSS items.") boolean onlyNew) throws ToroException {
    return RSSUtils.readRss(url, onlyNew);
  }

}

package org.raltanix.rss;

import java.io.InputStream;

/**
 * A parser that turns a feed document into an RSSFeed, reporting failures as RSSFault.
 */
public interface RSSParserSPI {

    RSSFeed parse(InputStream inputStream);
}

/*
 * Three helpers that a caller chains: fetch the body as UTF-8 text, parse it into a DOM, then read
 * element text. Nothing is caught here, so every failure reaches the caller.
 */
package media.audio.mp3.music.player.service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an RSS feed: fetches its text, parses it into a DOM and reads child element values. Call
 * fetchText off the main thread.
 */
public class RssClient {

    public String fetchText(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read may return fewer than 4096 bytes, so only n bytes are written each pass; -1
            // marks the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    public Document parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The text of the first child element named tag, or null when the element has none.
     */
    public String getElementValue(Element element, String tag) {
        // getElementsByTagName matches descendants at any depth in document order, so a nested
        // element with the same name can be the one returned.
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent();
    }
}

package iaik.xml.crypto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * J12: URI parsing and resolution, distinguished-name matching and the debug output of processed
 * data.
 */
public class UtilsTest {

  /**
   * The base carries a query and a fragment; the table shows neither is carried into a resolved
   * reference.
   */
  static final String BASE = "http://www.example.org/a/b/c.xml?q=1#f";

  /** Absolute, relative and same-document references parse into their components. */
  @Test
  public void parsesAbsoluteRelativeAndSameDocumentReferences() throws Exception {
    URI abs = new URI(BASE);
    assertTrue(abs.isAbsolute());
    assertEquals(Arrays.asList("http", "www.example.org", "/a/b/c.xml", "q=1", "f"), Arrays.asList(
        abs.getScheme(), abs.getAuthority(), abs.getPath(), abs.getQuery(), abs.getReference()));
    URI rel = new URI("../d.xml");
    // A relative path is neither absolute nor a same-document reference.
    assertFalse(rel.isAbsolute() || rel.isSameDocument());
    assertEquals("../d.xml", rel.getPath());
    URI same = new URI("#id");
    assertTrue(same.isSameDocument());
    assertEquals("id", same.getReference());
    assertTrue(new URI("").isSameDocument());
  }

  /**
   * A relative reference resolves against the base (RFC 2396); a reference to the current
   * document stays one. Joining keeps escaped characters as they are.
   */
  @Test
  public void absolutizeResolvesAgainstBase() throws Exception {
    // Each row is a reference and its expected resolution; the base's last segment c.xml is
    // replaced.
    String[][] table = {
      { "d.xml", "http://www.example.org/a/b/d.xml" },
      { "../d.xml#x", "http://www.example.org/a/d.xml#x" },
      { "./d.xml", "http://www.example.org/a/b/d.xml" },
      { "/x/y?z", "http://www.example.org/x/y?z" },
      { "//other.org/p", "http://other.org/p" },
      { "urn:example:x", "urn:example:x" },
      { "#id", "#id" },
    };
    for (String[] row : table) {
      URI resolved = URI.absolutizeURI(new URI(BASE), new URI(row[0]));
      assertEquals(row[0], row[1], resolved.toString());
      assertEquals(row[0], row[0].startsWith("#"), resolved.isSameDocument());
    }
    // %20 must come out as written, neither decoded nor escaped again.
    assertEquals("http://www.example.org/a/b/my%20dir/a%20b.xml",
        new URI(BASE).joinUriReference(new URI("my%20dir/a%20b.xml")).toString());
  }

  /** Malformed URIs, and a relative path climbing above the root, are refused. */
  @Test
  public void malformedURIsAreRefused() throws Exception {
    for (String bad : new String[] { ":x", "a\"b", "#a#b", "http://[::g]/", "http://[1:2]/" }) {
      assertThrows(bad, URIException.class, () -> new URI(bad));
    }
    URI up = new URI("../../../x");
    // The base directory is /a/, so three ".." steps climb above the root; this throws rather than
    // stopping at the root.
    assertThrows(URIException.class, () -> URI.absolutizeURI(new URI("http://h/a/b"), up));
  }

  /** A principal matches its RFC 2253 name in another spacing and case, and no other name. */
  @Test
  public void distinguishedNameMatchesInAnotherSpelling() {
    X500Principal p = new X500Principal("CN=Alice Example,O=Example Org,C=AT");
    // Extra spaces inside and around values, and differences in case, are ignored.
    assertTrue(MatchDistinguishedName.equals(p, "cn=alice  example,  O=EXAMPLE ORG , c=at"));
    // The same RDNs in reverse order do not match, so order counts; a string that is no DN gives
    // false, not an exception.
    for (String other : new String[] { "CN=Bob,O=Example Org,C=AT",
        "C=AT,O=Example Org,CN=Alice Example", "no name" }) {
      assertFalse(other, MatchDistinguishedName.equals(p, other));
    }
  }

  /** Data passing through Debug comes out unchanged and is copied to the debug stream. */
  @Test
  public void debugCopiesDataToStream() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    byte[] bytes = "<a>text</a>".getBytes(StandardCharsets.UTF_8);
    OctetStreamData octets = (OctetStreamData) Debug.data(
        new OctetStreamData(new ByteArrayInputStream(bytes), "urn:u", "text/xml"), log);
    // The returned data still yields every byte, so logging does not use up the stream.
    assertArrayEquals(bytes, octets.getOctetStream().readAllBytes());
    assertEquals("urn:u", octets.getURI());
    assertTrue(log.toString("UTF-8").contains("<a>text</a>"));

    log.reset();
    Document doc = DOMUtils.newDocument(Boolean.TRUE, null, "a");
    List<Node> nodes = Arrays.asList(doc.getDocumentElement(), doc.createTextNode("t"));
    NodeSetData<?> set = (NodeSetData<?>) Debug.data((NodeSetData<Node>) nodes::iterator, log);
    List<Object> passed = new ArrayList<>();
    set.iterator().forEachRemaining(passed::add);
    assertEquals(nodes, passed);
    // With two nodes the log reaches "Node 2".
    assertTrue(log.toString().contains("Node 2"));

    log.reset();
    assertArrayEquals(bytes, Debug.inputStreamCopyAdapter(new ByteArrayInputStream(bytes), log).readAllBytes());
    // The adapter logs what is read as Base64.
    assertTrue(log.toString().contains(Base64.getEncoder().encodeToString(bytes)));
  }

  /** Receives the top-level log when its class is named by the system property. */
  public static class Capture extends PrintStream {
    /**
     * Static because Debug creates the instance by class name through the public no-argument
     * constructor, so the test cannot reach that instance.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    public Capture() {
      // Autoflush makes each printed line reach OUT at once.
      super(OUT, true);
    }
  }

  /** The top-level log goes to the PrintStream class the system property names. */
  @Test
  public void topLevelLogGoesToConfiguredStream() {
    String old = System.getProperty(Debug.TOP_LEVEL_LOG_PROP);
    System.setProperty(Debug.TOP_LEVEL_LOG_PROP, Capture.class.getName());
    // Clearing the cached log makes Debug read the property again. It is cleared again in finally
    // so later tests do not keep writing to Capture.
    Debug.TOP_LEVEL_LOG = null;
    try {
      Debug.topLevelLog(new Object[] { "failed: ", 42 });
      // The parts are joined with no separator and end with one line separator.
      assertEquals("failed: 42" + System.lineSeparator(), Capture.OUT.toString());
    } finally {
      if (old == null) {
        System.clearProperty(Debug.TOP_LEVEL_LOG_PROP);
      } else {
        System.setProperty(Debug.TOP_LEVEL_LOG_PROP, old);
      }
      Debug.TOP_LEVEL_LOG = null;
    }
  }
}

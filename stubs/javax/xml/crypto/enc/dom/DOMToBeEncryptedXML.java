// Stand-in for the JSR 106 XML Encryption API (DOMToBeEncryptedXML), written from this project's callers.
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncrypted;

import org.w3c.dom.NodeList;

/** DOM nodes to be encrypted into an EncryptedData, which replaces them in their document. */
public class DOMToBeEncryptedXML extends ToBeEncrypted {

  protected NodeList nodes_;

  protected CanonicalizationMethod c14n_;

  /** Wraps one element or adjacent sibling nodes; a null c14n means plain serialization. */
  public DOMToBeEncryptedXML(NodeList nodes, CanonicalizationMethod c14n, String type,
      String mimeType, String encoding) {
    super(type, mimeType, encoding);
    nodes_ = nodes;
    c14n_ = c14n;
  }

  /** Returns the nodes to be encrypted. */
  public NodeList getNodeList() {
    return nodes_;
  }

  /** Returns the canonicalization method, or null. */
  public CanonicalizationMethod getCanonicalizationMethod() {
    return c14n_;
  }
}

/*
 * Builds an XML Encryption EncryptedData element from plain data and encrypts it, or reads one
 * from an existing DOM element and decrypts it back into the document. An instance made from plain
 * data accepts only octet-stream or DOM XML input. encrypt() checks that input, gets a key from
 * selectKey, runs the encryption method, stores the cipher text in cipherData_ and then marshals
 * the element into the DOM. decryptAndReplace() does the reverse: it decrypts the cipher data,
 * parses the result as XML and puts it in place of this element's node. The replaced flag and the
 * cleared node let that happen only once per instance.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl implements EncryptedData {

  /**
   * Set once decryptAndReplace has swapped this element out of its document, so that a second call
   * is rejected.
   */
  private boolean replaced = false;

  /**
   * Lazily filled by loadClass and used only to build error message text.
   */
  static Class toBeEncryptedOctetStreamClass;

  static Class domToBeEncryptedXMLClass;

  /**
   * Unmarshalling constructor. If cipherData_ is still null after unmarshal, no CipherData child
   * was read, and the element is reported as incomplete.
   */
  public EncryptedDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) { // unmarshalling was unsuccessful
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Constructor for encryption. Any ToBeEncrypted other than an octet stream or DOM XML is
   * rejected after the superclass has stored it.
   */
  public EncryptedDataImpl(
      ToBeEncrypted toBeEncrypted,
      EncryptionMethodImpl encryptionMethod,
      KeyInfo keyInfo,
      EncryptionProperties properties,
      String id,
      CipherReferenceImpl cipherReference) {
    super(toBeEncrypted, encryptionMethod, keyInfo, properties, id, cipherReference);  
    if (!(toBeEncrypted instanceof ToBeEncryptedOctetStream) && !(toBeEncrypted instanceof DOMToBeEncryptedXML)) {
      throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '" + 
          ((toBeEncryptedOctetStreamClass == null) ? (toBeEncryptedOctetStreamClass = loadClass("javax.xml.crypto.enc.ToBeEncryptedOctetStream")) : toBeEncryptedOctetStreamClass).getName() + 
          "' or '" + 
          ((domToBeEncryptedXMLClass == null) ? (domToBeEncryptedXMLClass = loadClass("javax.xml.crypto.enc.dom.DOMToBeEncryptedXML")) : domToBeEncryptedXMLClass).getName() + "'.");
    }
  }
  
  public String getLocalName() {
    return "EncryptedData";
  }
  
  /**
   * Needs a DOM context, a marshalled node that has not yet been replaced, a parent for that node,
   * and a Type that is either absent or names Element or Content.
   */
  public void decryptAndReplace(XMLDecryptContext context)
    throws XMLEncryptionException {
    if (!(context instanceof DOMDecryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }
    if (replaced) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has already been replaced.");
    }
    if (getNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has not yet been marshaled or has already been replaced.");
    }
    if (getNode().getParentNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not applicable if EncryptedData has no parent node.");
    }
    // A missing Type is handled like Element or Content. Any other Type value is rejected because
    // the plain text is parsed as XML below.
    if (type_ != null) { // "Type" is optional regarding XMLEnc.
      if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type_) ||
          "http://www.w3.org/2001/04/xmlenc#Content".equals(type_)) {
        // ok
      } else {
        throw new XMLEncryptionException("Method decryptAndReplace() is not applicable for EncryptedData of type '" + type_ + "'.");
      }
    }

    // The false flag is passed on this decrypt path, while encrypt() passes true.
    Key key = selectKey(context, false); 

    // get cipher data and decrypt
    InputStream csIn = cipherData_.getCipherData(context);

    InputStream replacementStream = encryptionMethod_.decrypt(key, csIn);

    Node parent = getNode().getParentNode();
    // When the parent is the Document, the decrypted text must itself be one root element.
    // Otherwise it is wrapped in the parent so that content with several top-level nodes still
    // parses as a single document.
    boolean parentIsDocument = (parent.getNodeType() == Node.DOCUMENT_NODE);

    if (!parentIsDocument) {
      // wrap the decrypted data into the parent element, so that it may
      // reference the parent's namespace declarations and parses as well-formed XML
      replacementStream = new WrapInputStream(replacementStream, parent);
    } 

    // The debug stream is optional. If writing the label fails, the error is logged and the stream
    // goes on unwrapped.
    OutputStream debugOutputStream = Debug.getOutputStreamFrom(context);
    if (debugOutputStream != null) {
      try {
        OutputStreamWriter output = new OutputStreamWriter(debugOutputStream);
        output.write("Replacement Stream:");
        output.flush();
        replacementStream = Debug.inputStream(replacementStream, debugOutputStream);
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }

    Document document;

    try {
      document = DOMUtils.parse(replacementStream, (String) null, (String) null, context);
    } catch (SAXException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(), e);
    } catch (IOException e) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " + e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new XMLEncryptionException("Failed to get XML Parser for parsing the decrypted data.", e);
    }
    
    // With wrapping, this is the wrapper that stands for the parent. Without wrapping, it is the
    // decrypted element itself.
    Element decryptedNode = document.getDocumentElement();

    Node replacementNode;
    Document ownerDocument = getNode().getOwnerDocument();
    
    if (parentIsDocument) {
      replacementNode = ownerDocument.importNode(decryptedNode, true);
    } else {
      // the document element is the wrapping parent; use its children only
      DocumentFragment fragment = ownerDocument.createDocumentFragment();
      NodeList nl = decryptedNode.getChildNodes();
      // Nodes from the parsed document cannot be inserted into another document, so each child is
      // imported. For example, Content that decrypts to "a<b/>c" gives a text node, an element and
      // a text node, which the fragment keeps in that order.
      for (int i = 0; i < nl.getLength(); i++) {
        fragment.appendChild(ownerDocument.importNode(nl.item(i), true));
      }
      replacementNode = fragment;
    }

    // Replacing with a fragment inserts its children at the old node's position.
    parent.replaceChild(replacementNode, getNode());
    
    // Clearing the node makes any later call fail the getNode() check. A MarshalException raised
    // here is discarded.
    try {
      setNode(null);
    } catch (MarshalException e) {
    }

    replaced = true;
  }

  /**
   * Validates the plain data and the context first, then encrypts along one of two paths: DOM XML
   * or octet stream.
   */
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException {
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }

    DOMEncryptContext dcontext = (DOMEncryptContext) context;

    // tbe_ is null when the instance was built by unmarshalling.
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
    }
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      String type = ((DOMToBeEncryptedXML)tbe_).getType();
      NodeList nl = ((DOMToBeEncryptedXML) tbe_).getNodeList();
      if (nl.getLength() == 0) {
        throw new XMLEncryptionException("DOMToBeEncrypted must not contain an empty node list.");
      }
      // Type Element needs exactly one element node. Any other type needs consecutive siblings,
      // checked through getNextSibling. For example, A and B pass when B directly follows A, but A
      // and C fail when B lies between them.
      if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
        if (nl.getLength() != 1 || nl.item(0).getNodeType() != Node.ELEMENT_NODE) {
          throw new XMLEncryptionException("If EncryptedData is of type 'http://www.w3.org/2001/04/xmlenc#Element' "
              + "DOMToBeEncrypted must contain a single element node.");
        }
      } else {
        // nl must contain an array of siblings
        Node n = nl.item(0);
        if (n.getParentNode() == null) {
          throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
        }
        for (int i = 1; i < nl.getLength(); i++) {
          if (n.getNextSibling() != nl.item(i)) {
            throw new XMLEncryptionException("DOMToBeEncrypted nodes must be siblings.");
          } else {
            n = nl.item(i);
          }
        }
      }
    } else { // nodes of a DOMToBeEncryptedXML have parent nodes, so for that type
             // no parent or next sibling has to be specified 
      if (dcontext.getParent() == null) {
        // DOM nodes already sit in a document, so their position can be reused. Octet streams have
        // no position, so the context must provide a parent.
        throw new MarshalException("If the data to be encrypted is not of type '" + 
            (domToBeEncryptedXMLClass == null  ? (domToBeEncryptedXMLClass = loadClass("javax.xml.crypto.enc.dom.DOMToBeEncryptedXML")) : domToBeEncryptedXMLClass).getName() + 
            "' a parent node for marshaling the EncryptedData must be provided in the DOMEncryptContext.");
      }
    }

    // select key
    Key key = selectKey(context, true);
    
      
    // The parent and the node after the last plain node are captured before anything is removed,
    // so the EncryptedData can be marshalled at the same place.
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DOMToBeEncryptedXML dtbe = (DOMToBeEncryptedXML) tbe_;
      NodeList nl = dtbe.getNodeList();
      Node nodeListParent = nl.item(0).getParentNode();
      Node nodeListNextSibling = nl.item(nl.getLength() - 1).getNextSibling();
      CanonicalizationMethod canonMethod = dtbe.getCanonicalizationMethod();
      // Without canonicalization, the nodes are serialized straight into the encrypting stream.
      // eos is closed before out is read, so everything written through it has reached out.
      if (canonMethod == null) {
        OutputStream eos = encryptionMethod_.encrypt(key, out);
        Serializer serializer = new Serializer(dtbe.getNodeList(), eos);
        try {
          serializer.serialize();
          eos.close();
        } catch (IOException e) {
          throw new XMLEncryptionException("Failed to serialize to-be encrypted data. " + e.getMessage(), e);
        }
      } else {
        // get the context node set..
        Element e = (nodeListParent.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) nodeListParent).getDocumentElement() : (Element) nodeListParent;
        // The context element's namespace declarations are distributed before canonicalization and
        // withdrawn again below.
        List distributedNodes = DOMUtils.distributeNSDeclarations(e);
        SequenceTraverser st = new SequenceTraverser(Nodes.iterator(nl), true, true);
        Data d = null;
        try {
          d = canonMethod.transform(new DOMNodeSetData(st), context);
        } catch (TransformException e1) {
          throw new XMLEncryptionException("Failed to canonicalize plain text, " + e1.getMessage(), e1);
        }
        // Assumes the canonicalization method returns octet-stream data.
        InputStream is = ((OctetStreamData) d).getOctetStream();
        try {
          Object debugOutputStreamObject = context.getProperty("iaik.xml.crypto.debug.OutputStream");
          OutputStream debugOutputStream = (debugOutputStreamObject instanceof OutputStream) ? (OutputStream) debugOutputStreamObject : null;
          if (debugOutputStream != null) {
            is = Debug.inputStream(is, debugOutputStream);
          }
          InputStream encryptedDataStream = encryptionMethod_.encrypt(key,is);

          byte[] buffer = new byte[1024];
          int len = 0;
          while ((len = encryptedDataStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
          }
          out.flush();
        } catch (IOException e1) {
          throw new XMLEncryptionException("Failed to encrypt. " + e1.getMessage(),e1);
        }
        // Reverts the namespace distribution made before canonicalization.
        DOMUtils.withdrawDistributedNSDeclarations(e, distributedNodes);
      }
      cipherData_.setCipherText(out.toByteArray());
      // Without a parent in the context, the plain nodes are removed and the EncryptedData is
      // marshalled before nodeListNextSibling. A null sibling appends it at the end of the parent.
      if (dcontext.getParent() == null) {
        // replace the plain text by the EncryptedData (first removed, so that a document parent
        // takes the EncryptedData in place of its element)
        List children = new ArrayList();
        // The nodes are copied to a list before removal, in case the NodeList is live and would
        // shrink while being walked.
        for (int i = 0; i < nl.getLength(); i++) {
          children.add(nl.item(i));
        }
        for (Iterator it = children.iterator(); it.hasNext(); ) {
          Node n = (Node) it.next();
          nodeListParent.removeChild(n);
        }
        // marshal the EncryptedData into the parent of the plain text nodes, at their place
        marshal(dcontext, nodeListParent, nodeListNextSibling);
      } else {
        // insert EncryptedData at the position given by the context
        marshal(dcontext, dcontext.getParent(), dcontext.getNextSibling());
      }
    } else if (tbe_ instanceof ToBeEncryptedOctetStream) {
      // The whole cipher text is collected in memory before it is stored.
      InputStream in = ((ToBeEncryptedOctetStream) tbe_).getInputStream();  

      InputStream encryptedDataStream = encryptionMethod_.encrypt(key, in);

      ByteArrayOutputStream  out = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = encryptedDataStream.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
        out.flush();
      } catch (IOException e) {
        String exc = "Failed to encrypt. "; 
        if (encryptionMethod_ != null) {
          // An algorithm without a colon does not look like a URI, so a hint is added to the
          // message.
          if (encryptionMethod_.getAlgorithm().indexOf(":") == -1) {
            exc += "XSECT WARNING: " + encryptionMethod_.getAlgorithm() + " may not be a valid URI. (e.g. " + "http://www.w3.org/2001/04/xmlenc#aes128-cbc" + " would be a valid identifier)";
          }
        }
        throw new XMLEncryptionException(exc + " " + e.getMessage(),e);
      }
      cipherData_.setCipherText(out.toByteArray());
      // Without a parent, nothing is inserted.
      if (dcontext.getParent() != null) {
        // automatically insert EncryptedData into the parent
        marshal(dcontext, dcontext.getParent(), dcontext.getNextSibling());
      }
    } else {
      throw new XMLEncryptionException("Failed to encrypt. " +
          "ToBeEncrypted type '" + tbe_ + "' is not supported by EncryptedData.");
    } 
  }

  // resolves a class by name for use in error messages
  static Class loadClass(String className) {
    // A missing class becomes a NoClassDefFoundError. It is unchecked, so the constructor and
    // encrypt() need no extra throws clause.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

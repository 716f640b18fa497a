/*
 * Models the RSAPSSParams element of RSASSA-PSS signatures. It holds an optional digest method, a
 * mask generation function URI with its own optional digest method, a salt length and a trailer
 * field, and each of these may be null. Marshalling writes the present values as children in a
 * fixed order: DigestMethod, MaskGenerationFunction, SaltLength, TrailerField. Unmarshalling walks
 * the child elements, reading the last three from this class's namespace. The top-level
 * DigestMethod arrives through putChildStructure instead.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSASSAPSSParameterImpl extends AlgorithmParameterImpl implements SignatureMethodParameterSpec {
    /**
     * Parses an existing RSAPSSParams node. No field is required, so any of them may be null
     * afterwards.
     */
    public RSASSAPSSParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }

    public RSASSAPSSParameterImpl(DigestMethod digestMethod, Integer saltLength, Integer trailerField,
                                  DigestMethod mgfDigestMethod, String mgf)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // A digest method that is not a DigestMethodImpl is rebuilt as one from its algorithm URI
        // and parameter spec, so it can marshal itself. Null stays null and means the element is
        // omitted.
        digestMethod_ = (digestMethod == null || digestMethod instanceof DigestMethodImpl)
                ? (DigestMethodImpl) digestMethod
                : new DigestMethodImpl(digestMethod.getAlgorithm(),
                (DigestMethodParameterSpec) digestMethod.getParameterSpec());
        this.saltLength_ = saltLength;
        this.trailerField_ = trailerField;
        // The MGF digest method is converted in the same way as the top-level digest method.
        mgfDigestMethod_ = (mgfDigestMethod == null || mgfDigestMethod instanceof DigestMethodImpl)
                ? (DigestMethodImpl) mgfDigestMethod
                : new DigestMethodImpl(mgfDigestMethod.getAlgorithm(),
                (DigestMethodParameterSpec) mgfDigestMethod.getParameterSpec());
        this.mgf_ = mgf;
    }

    public String getLocalName() {
        return "RSAPSSParams";
    }

    public String getNamespace() {
        return "http://www.w3.org/2007/05/xmldsig-more#";
    }

    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }

    public String getMGF() {
        return mgf_;
    }

    public DigestMethod getMGFDigestMethod() {
        return mgfDigestMethod_;
    }

    public Integer getSaltLength() {
        return saltLength_;
    }

    public Integer getTrailerField() {
        return trailerField_;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
            throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);

        // The top-level DigestMethod is marshalled first, so it is the first child of the element.
        if (digestMethod_ != null) {
            digestMethod_.marshal(context, element, null);
        }

        Document document = DOMUtils.getOwnerDocument(parent);
        // Uses the prefix the context maps to this namespace, or the context's default prefix when
        // none is mapped. The element names built below then match the parent element.
        String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());

        // MaskGenerationFunction is written whenever either part is present. For example, with
        // only mgf_ set it carries just the Algorithm attribute and has no DigestMethod child.
        if (mgf_ != null || mgfDigestMethod_ != null) {
            Element mgfElement = document.createElementNS(getNamespace(), getQualifiedName(prefix, "MaskGenerationFunction"));
            element.appendChild(mgfElement);

            if (mgf_ != null) {
                Attr attr = document.createAttributeNS("", "Algorithm");
                attr.setValue(mgf_);
                mgfElement.setAttributeNode(attr);
            }

            if (mgfDigestMethod_ != null) {
                mgfDigestMethod_.marshal(context, mgfElement, null);
            }
        }

        // Salt length and trailer field are written as decimal text. For example a salt length of
        // 32 becomes <SaltLength>32</SaltLength>.
        if (saltLength_ != null) {
            Element saltLengthElement = document.createElementNS(getNamespace(), getQualifiedName(prefix, "SaltLength"));
            DOMUtils.addTextToElement(saltLengthElement, saltLength_.toString());
            element.appendChild(saltLengthElement);
        }

        if (trailerField_ != null) {
            Element trailerFieldElement = document.createElementNS(getNamespace(), getQualifiedName(prefix, "TrailerField"));
            DOMUtils.addTextToElement(trailerFieldElement, trailerField_.toString());
            element.appendChild(trailerFieldElement);
        }

        return element;
    }

    /**
     * Any DigestMethodImpl registered as a child structure becomes the top-level digest method. If
     * several are registered, the last one wins.
     */
    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        if (structure instanceof DigestMethodImpl) {
            digestMethod_ = (DigestMethodImpl) structure;
        }
    }

    /**
     * Reads the MaskGenerationFunction, SaltLength and TrailerField children after the base class
     * has handled its own structures.
     */
    protected void unmarshalStructures(NodeList nl, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalStructures(nl, context);

        if (nl == null) {
            return;
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            // Text, comment and other non-element children are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            String ns = getNamespace();
            // Elements in other namespaces, including the top-level xmldsig DigestMethod, are
            // skipped here.
            if (!ns.equals(element.getNamespaceURI())) {
                // ignore anything with unknown namespace
                continue;
            }

            if ("MaskGenerationFunction".equals(element.getLocalName())) {
                NamedNodeMap attrs = element.getAttributes();

                if (attrs != null) {
                    Node namedItem = attrs.getNamedItemNS(null, "Algorithm");
                    if (namedItem != null) {
                        mgf_ = namedItem.getNodeValue();
                    }
                }

                // getElementsByTagNameNS searches all descendants, so a DigestMethod nested deeper
                // inside MaskGenerationFunction also counts.
                NodeList digestMethodNodes = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");

                // More than one DigestMethod inside the function is rejected. With zero,
                // mgfDigestMethod_ keeps its previous value, which is null for a fresh instance.
                if (digestMethodNodes.getLength() > 1) {
                    throw new MarshalException("Only one Digest Method allowed in MaskGenerationFunction");
                }

                if (digestMethodNodes.getLength() > 0) {
                    node = digestMethodNodes.item(0);
                    mgfDigestMethod_ = new DigestMethodImpl(context, node);
                }
            } else if ("SaltLength".equals(element.getLocalName())) {
                // The text must parse as a decimal integer. For example "20" gives 20, and
                // "twenty" raises MarshalException with the cause attached.
                String nodeText = DOMUtils.getAllTextFromChildren(element);
                try {
                    saltLength_ = new Integer(nodeText);
                } catch (NumberFormatException e) {
                    throw new MarshalException("SaltLength must be an integer: " + nodeText, e);
                }
            } else if ("TrailerField".equals(element.getLocalName())) {
                String nodeText = DOMUtils.getAllTextFromChildren(element);
                try {
                    trailerField_ = new Integer(nodeText);
                } catch (NumberFormatException e) {
                    throw new MarshalException("TrailerField must be an integer: " + nodeText, e);
                }
            }
        }
    }

    /**
     * The fields below stay null when the matching element or constructor argument is absent.
     */
    protected DigestMethodImpl digestMethod_;
    protected Integer saltLength_;
    protected Integer trailerField_;
    protected DigestMethodImpl mgfDigestMethod_;
    protected String mgf_;
}

/*
 * Converts an elliptic-curve public key to and from an ECDSAKeyValue XML element. The curve is
 * given either by OID or as explicit domain parameters over a prime field or a trinomial or
 * pentanomial binary field. marshal extends the element built by the superclass with
 * DomainParameters and a PublicKey point. It writes prime-field numbers in decimal and
 * binary-field numbers as even-length hex, tagging each with an xsi:type. unmarshalStructures
 * reads that layout back, resolving a NamedCurve URN through the standardized parameter factory or
 * rebuilding the parameters from field, curve, base point, order and cofactor, then decodes the
 * key point against the resulting field. Both directions reject keys or documents without domain
 * parameters, and private helpers find elements, read their text and convert hex.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldElement;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.utils.Util;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EccelerateDSAKeyValue contains a EC-DSA public key.
 */
public class EccelerateDSAKeyValueImpl extends ECDSAKeyValueTypeImpl 
{

     
    /**
     * Codes shared by unmarshalStructures: its paramsType state uses these two plus 3 for a
     * trinomial and 4 for a pentanomial, and its fieldType local uses only these two.
     */
    public static final int PRIMEFIELD_TYPE=1;
    public static final int BINARYFIELD_TYPE=2;
    
    /**
     * The XML Schema instance namespace, bound to the prefix "xsi" for the span of marshal so the
     * xsi:type attributes it writes resolve.
     */
    public static final String xsiNS="http://www.w3.org/2001/XMLSchema-instance";    
    
    /**
     * Constructs a EccelerateDSAKeyValueImpl from a DOM element.
     * @param context the XMLCryptoContext.
     * @param node the node representing the ECDSAKeyValue contents
     */
    public EccelerateDSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException 
    {
        // super(node) must run first, so the null check on context comes after it; unmarshal then
        // parses the stored node with that context.
        super(node);
        if (context == null) 
        {
            throw new NullPointerException
                ("Argument 'context' must not be null");
        }
        unmarshal(context);
    }
    
    /*
     * Constructs an EccelerateDSAKeyValueImpl from the specified EC public key.
     *
     * @throws IllegalArgumentException if key is not an ECPublicKey
     */
    public EccelerateDSAKeyValueImpl(PublicKey key) 
    {
        // super(key) runs before the type test, so a key of any other type is rejected only after
        // the superclass has seen it; the class name in the message is loaded lazily and cached in
        // ecPublicKeyClass.
        super(key);
        if (! (key instanceof ECPublicKey)) 
        {
            throw new IllegalArgumentException
                ("Argument 'ecdsaPublicKey' must be of type '" + 
                 ((ecPublicKeyClass == null) ? (ecPublicKeyClass = loadClass("iaik.security.ec.common.ECPublicKey")) : ecPublicKeyClass).getName()
                 + "'.");
        }
        
    }
    
    /**
     * Together with getNamespace, names the root element; every child that marshal creates and
     * every lookup in unmarshalStructures uses this namespace.
     */
    public String getLocalName() {
    	return "ECDSAKeyValue";
    }
    
    public String getNamespace() {
        return "http://www.w3.org/2001/04/xmldsig-more#";
    }

    /**
     * Adds no attributes of its own; the root's attributes come wholly from the superclass.
     */
    @Override
    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException
    {
       super.marshalAttributes(context, element);
    }
    
    //Return the Node in a EccelerateDSAKeyValue
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
    {
        // The superclass creates the root element and this method only appends children to it; the
        // xsi prefix registered next is unregistered again before the method returns.
        Node rootNode = super.marshal(context, parent, nextSibling);
        context.putNamespacePrefix(xsiNS, "xsi");
        
        Document doc = DOMUtils.getOwnerDocument(parent);
        // Uses whatever prefix the context maps to the namespace, falling back to the context's
        // default prefix, so every created element shares one prefix.
        String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
        String ns = getNamespace();
                
        // The key constructor rejects other key types and unmarshalStructures assigns an
        // ECPublicKey, so this cast holds for both construction paths.
        ECPublicKey pk = (ECPublicKey)this.publicKey_;
        
        ECParameterSpec params = pk.getParams();
        // Implicit parameters are refused here just as unmarshalStructures refuses a missing
        // DomainParameters element, so both directions require explicit or named parameters.
        if (params == null) throw new MarshalException("Domain parameters must not be implicit.");
        EllipticCurve curve = params.getCurve();
        Field field = curve.getField();
        FieldTypes fieldType = field.getFieldType();
        
        if(params != null)
        {
        	Element domainParams = doc.createElementNS
            (ns, getQualifiedName(prefix, "DomainParameters"));
	        
	        // A known OID takes priority: only a NamedCurve element is written and the explicit
	        // field, curve and base point values are left out, so the OID 1.2.3 becomes the URN
	        // "urn:oid:1.2.3".
	        if(params.getOID() != null)
	        {
	        	Element namedCurve = doc.createElementNS
	                (ns, getQualifiedName(prefix, "NamedCurve"));
                Attr namedCurveURN = doc.createAttributeNS("","URN");

                namedCurveURN.setValue("urn:oid:"+params.getOID());
                namedCurve.setAttributeNodeNS(namedCurveURN);
                domainParams.appendChild(namedCurve);
                rootNode.appendChild(domainParams);
                 
	        }
	        else
	        {
	        	Element explicitParams = doc.createElementNS(ns, getQualifiedName(prefix, "ExplicitParams"));
	        	Element fieldParams = doc.createElementNS( ns, getQualifiedName(prefix, "FieldParams"));
	        	
	        	// For a prime field the field cardinality is the prime P, written as the single
	        	// child of FieldParams.
	        	if(fieldType == FieldTypes.PRIME_FIELD)
	        	{
	        		Element P = doc.createElementNS( ns, getQualifiedName(prefix, "P"));
	        		DOMUtils.addBigIntegerToElement(P, field.getCardinality());
                        fieldParams.appendChild(P);
                        
	        		fieldParams.setAttributeNS(xsiNS, "xsi:type", getQualifiedName(prefix, "PrimeFieldParamsType"));
	        		DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
	        	}
	        	else if(fieldType == FieldTypes.BINARY_FIELD)
	        	{
	        		// The term count adds the x^m and constant terms to the middle terms, so a
	        		// trinomial such as x^233 + x^74 + 1 has one middle term and is written as
	        		// M=233, K=74, while a pentanomial writes its three middle terms as K1, K2 and
	        		// K3.
	        		BinaryField castField = (BinaryField)field; 
	        		BigInteger reductionPolynomial = castField.getReductionPolynomial();
	        		int m = castField.getM();
	        		int[] midTerms = castField.getMidTermsOfReductionPolynomial();
	        		int numTerms = 2 + midTerms.length;
	        		
	        		switch(numTerms)
	        		{
				        case 3:
				        {
				        	Element M = doc.createElementNS( ns, getQualifiedName(prefix, "M"));
			                DOMUtils.addTextToElement(M, Integer.toString(castField.getM()));
			                fieldParams.appendChild(M);
			                Element K = doc.createElementNS( ns, getQualifiedName(prefix, "K"));
			                DOMUtils.addTextToElement(K, Integer.toString(midTerms[0], 10));
			                fieldParams.appendChild(K);
			                fieldParams.setAttributeNS(xsiNS, "xsi:type", getQualifiedName(prefix, "TnBFieldParamsType"));
			                DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
			                break;
				        }
				        case 5:
				        {
				        	Element M = doc.createElementNS( ns, getQualifiedName(prefix, "M"));
			                DOMUtils.addTextToElement(M, Integer.toString(castField.getM()));
			                fieldParams.appendChild(M);

			                Element K1 = doc.createElementNS( ns, getQualifiedName(prefix, "K1"));
			                DOMUtils.addTextToElement(K1, Integer.toString(midTerms[0], 10));
			                fieldParams.appendChild(K1);
			                Element K2 = doc.createElementNS( ns, getQualifiedName(prefix, "K2"));
			                DOMUtils.addTextToElement(K2, Integer.toString(midTerms[1], 10));
			                fieldParams.appendChild(K2);
			                Element K3 = doc.createElementNS( ns, getQualifiedName(prefix, "K3"));
			                DOMUtils.addTextToElement(K3, Integer.toString(midTerms[2], 10));
			                fieldParams.appendChild(K3);
			                
			                fieldParams.setAttributeNS(xsiNS, "xsi:type", getQualifiedName(prefix, "PnBFieldParamsType"));
			                DOMUtils.createNSDeclAttribute(context, fieldParams, xsiNS);
			                
			                break;
				        }		                
			        }
                                
                }
	        else
	        {
	        	throw new MarshalException("Field type not supported!");
	        }
	        explicitParams.appendChild(fieldParams);
	        	
	        Element curveParams = doc.createElementNS( ns, getQualifiedName(prefix, "CurveParams"));
	        Element A = doc.createElementNS( ns, getQualifiedName(prefix, "A"));
                // Prime-field elements are written in decimal and binary-field elements in hex
                // padded to whole bytes, so a binary coefficient of 1 becomes "01";
                // unmarshalStructures parses them back with the matching radix.
                A.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? curve.getA().toString(10) : padHex(curve.getA().toString(16)));
	        curveParams.appendChild(A);
	        A.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));
	        // Follows each xsi:type attribute, passing the context and the xsi namespace for this
	        // element, so the prefix used in the attribute value is available on the element
	        // itself.
	        DOMUtils.createNSDeclAttribute(context, A, xsiNS);
	        
	        Element B = doc.createElementNS( ns, getQualifiedName(prefix, "B"));
	        B.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? curve.getB().toString(10) : padHex(curve.getB().toString(16)));
	        curveParams.appendChild(B);
	        B.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));	        
	        DOMUtils.createNSDeclAttribute(context, B, xsiNS);
	        
	        // The seed is optional; its text, padded to an even length, is decoded by hexToBytes
	        // in unmarshalStructures.
	        if(params.getCurve().getSeed() != null)
	        {
	        	Element seed = doc.createElementNS( ns, getQualifiedName(prefix, "Seed"));
                seed.appendChild(doc
		                .createTextNode(padHex(Util.toString(params.getCurve().getSeed()))));
                curveParams.appendChild(seed);
	        }
                
                explicitParams.appendChild(curveParams);
	        
	        Element basePointParams = doc.createElementNS( ns, getQualifiedName(prefix, "BasePointParams"));
	        
	        ECPoint p = params.getGenerator();	        
	        Element basePoint = doc.createElementNS( ns, getQualifiedName(prefix, "BasePoint"));
                basePointParams.appendChild(basePoint);
	        
                // A generator at infinity leaves BasePoint without X and Y children.
                if(p != ECPoint.POINT_INFINITY)
                {                    
                    Element x = doc.createElementNS( ns, getQualifiedName(prefix, "X"));
                    Element y = doc.createElementNS( ns, getQualifiedName(prefix, "Y"));
                    
                    basePoint.appendChild( x );
                    basePoint.appendChild( y );

                    // In the binary case the coordinates are read again from
                    // params.getGenerator(), which is the same point p.
                    x.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? p.getAffineX().toString(10) : padHex(params.getGenerator().getAffineX().toString(16)));
                    x.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));
                    DOMUtils.createNSDeclAttribute(context, x, xsiNS);
                    
                    y.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? p.getAffineY().toString(10) : padHex(params.getGenerator().getAffineY().toString(16)));
                    y.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));
                    DOMUtils.createNSDeclAttribute(context, y, xsiNS);
                }
                
	        Element order = doc.createElementNS( ns, getQualifiedName(prefix, "Order"));
                basePointParams.appendChild(order);
                // Order and Cofactor are read back in unmarshalStructures as decimal text.
                DOMUtils.addBigIntegerToElement(order, params.getOrder());
                
                Element cofactor = doc.createElementNS( ns, getQualifiedName(prefix, "Cofactor"));
                basePointParams.appendChild(cofactor);
		// The cofactor is an int in the parameter spec and is widened to a BigInteger only for
		// writing.
		DOMUtils.addBigIntegerToElement(cofactor, BigInteger.valueOf(params.getCofactor()));
                	        
	        explicitParams.appendChild(basePointParams);
	        domainParams.appendChild(explicitParams);
                
                
            rootNode.appendChild(domainParams);
	        }
      }
        
    // now the public key values         
    ECPoint p = pk.getW();
      // The public point W uses the same encoding as the base point, chosen by the field type
      // found above; the point at infinity yields an empty PublicKey element.
      Element publicKey = doc.createElementNS( ns, getQualifiedName(prefix, "PublicKey"));
      
      if(p != ECPoint.POINT_INFINITY)
      {
              Element x = doc.createElementNS( ns, getQualifiedName(prefix, "X"));
              Element y = doc.createElementNS( ns, getQualifiedName(prefix, "Y"));          
                     
              x.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? p.getAffineX().toString(10) : padHex(p.getAffineX().toString(16)));
              x.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));
              DOMUtils.createNSDeclAttribute(context, x, xsiNS);
              
              y.setAttributeNS("", "Value", (fieldType == FieldTypes.PRIME_FIELD) ? p.getAffineY().toString(10) : padHex(p.getAffineY().toString(16)));
              y.setAttributeNS(xsiNS, "xsi:type", (fieldType == FieldTypes.PRIME_FIELD) ? getQualifiedName(prefix, "PrimeFieldElemType") : getQualifiedName(prefix, "CharTwoFieldElemType"));
              DOMUtils.createNSDeclAttribute(context, y, xsiNS);
              
              publicKey.appendChild( x );
              publicKey.appendChild( y );
      }
      
      // PublicKey is appended after DomainParameters, the order in which unmarshalStructures
      // expects to find them.
      rootNode.appendChild(publicKey);
      
      // Mapping the namespace to null makes later getNamespacePrefix calls on this context fall
      // back to their default, so the xsi binding does not outlive this call.
      context.putNamespacePrefix(xsiNS, null);
        
        return rootNode;
    }
    
    /**
     * Unmarshals ECDSA public key and parameters from the ECDSAKeyValue element
     */
    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException 
    {
        // A null node list parses nothing and leaves publicKey_ as it was.
        if(nodes == null)
        {
            return;
        }

        String ns = getNamespace();
        BigInteger p = null;
        // -1 marks a field parameter that has not been read; only the values matching the final
        // paramsType are used.
        int m = -1, k1 = -1, k2 = -1, k3 = -1, k = -1;
        int fieldType = -1;
        byte[] seed = null;
        
        ECParameterSpec paramSpec;
        
        // The element stored by the superclass constructor; every lookup below searches its
        // descendants by namespace and local name.
        Element EcValueNode = (Element)getNode();
        // findElement searches all descendants, not only direct children, and returns the first
        // match in document order or null.
        Element domainParamsNode = findElement(EcValueNode, ns, "DomainParameters", 1);

        if(domainParamsNode == null)
        {
            throw new MarshalException("Domain parameters must not be implicit.");
        }
        
        // NamedCurve is checked before ExplicitParams, so when both are present the explicit
        // values are ignored.
        Element namedCurveNode = findElement(domainParamsNode, ns, "NamedCurve", 1);
        if(namedCurveNode != null)
        {
        	try
        	{
        		// substring(4) drops the leading "oid:" of the URN path
        		URI uri = new URI(namedCurveNode.getAttributeNS(null, "URN"));
        		// For the URN "urn:oid:1.2.3" the URI path is "oid:1.2.3" and the OID looked up is
        		// "1.2.3"; any other path leaves paramSpec null, which fails when the key is built
        		// below and becomes a MarshalException.
        		paramSpec = uri.getPath().startsWith("oid:") ? ECStandardizedParameterFactory.getParametersByOID(uri.getPath().substring(4)) : null;        		
        	}
        	catch(URIException ue)
        	{
        		throw new MarshalException("Error when producing a URI from OID: ", ue );
        	}
        }        
        else
        {
            // we have to build the ECParams from explicit values
            Element explicitParamsTag = findElement(domainParamsNode, ns, "ExplicitParams", 1);            
            // All three parameter groups are looked up under ExplicitParams; field and curve
            // parsing below dereference these without null checks.
            Element fieldParamsTag = findElement(explicitParamsTag, ns, "FieldParams", 1);
            Element curveParamsTag = findElement(explicitParamsTag, ns, "CurveParams", 1);
            Element basePointParamsTag = findElement(explicitParamsTag, ns, "BasePointParams", 1);
            
            String prefix = context.getNamespacePrefix(ns, null);
            
            //gather field params
            NodeList fieldParamsList = fieldParamsTag.getChildNodes();
            
            // 0: none, 1: prime field, 2: binary field (M only), 3: trinomial, 4: pentanomial
            int paramsType = 0;
            
            // Walks the element children as a small state machine: P is accepted only first and
            // sets the prime state; M is accepted only first and sets the binary state; K after M
            // gives 3; K1 after M gives 4; K2 and K3 need state 4. So M, K1, K2, K3 moves 2, 4, 4,
            // 4, and a second P or M in any position throws.
            for(int ii = 0; ii < fieldParamsList.getLength(); ++ii)
            {
            	Node tmpNode = fieldParamsList.item(ii);
            	if(tmpNode.getNodeType() != Node.ELEMENT_NODE)
            		continue;
            	
            	if(((Element)tmpNode).getLocalName().equals("P"))
                {
                	if(paramsType != 0)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = PRIMEFIELD_TYPE;
	                	// The value is fetched again by namespace from FieldParams rather than
	                	// from tmpNode, so the first P in the namespace supplies the number even
	                	// though the name test above ignores namespaces.
	                	p = new BigInteger(getElementText(fieldParamsTag, ns, "P", 1), 10);
                	
                	}
                }
                else if(((Element)tmpNode).getLocalName().equals("M"))
                {
                	if(paramsType != 0)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = BINARYFIELD_TYPE;
	                	m = Integer.parseInt(getElementText(fieldParamsTag, ns, "M", 1));
                	}
                }
                else if(((Element)tmpNode).getLocalName().equals("K"))
                {
                	if(paramsType != BINARYFIELD_TYPE)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = 3;
	                	k = Integer.parseInt(getElementText(fieldParamsTag, ns, "K", 1));
                	}
                }
                else if(((Element)tmpNode).getLocalName().equals("K1"))
                {
                	if(paramsType != BINARYFIELD_TYPE)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = 4;                	
	                	k1 = Integer.parseInt(getElementText(fieldParamsTag, ns, "K1", 1));
	                }
                }
                else if(((Element)tmpNode).getLocalName().equals("K2"))
                {
                	if(paramsType != 4)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = 4;                	
	                	k2 = Integer.parseInt(getElementText(fieldParamsTag, ns, "K2", 1));
                	}
                }
                else if(((Element)tmpNode).getLocalName().equals("K3"))
                {
                	if(paramsType != 4)
                	{
                		throw new MarshalException("Illegal FieldParameters supplied");
                	}
                	else
                	{
	                	paramsType = 4;                	
	                	k3 = Integer.parseInt(getElementText(fieldParamsTag, ns, "K3", 1));
	                }
                }
            }
            
            // An empty FieldParams, or one holding only unrecognized children, leaves the state at
            // 0 and is rejected.
            if(paramsType == 0)
            {
            	throw new MarshalException("No valid FieldParams found!");
            }
            
        	//gather curve params
            Element curveTag = findElement(curveParamsTag, ns, "A", 1);
            // A and B are kept as strings because their radix, decimal or hex, depends on the
            // field type decided below.
            String a = curveTag.getAttributeNS(null, "Value");
            //handle B
            
            curveTag = findElement(curveParamsTag, ns, "B", 1);
            String b = curveTag.getAttributeNS(null, "Value");
            
            //handle seed (optional)
            String seedString = getElementText(curveParamsTag, ns, "Seed", 1);            
            
            // getElementText returns null when Seed is absent or has no text child, in which case
            // the curve is built with a null seed.
            if(seedString != null)
            {
                seed = hexToBytes(seedString);
            }
            
            //gather basepoint params
            curveTag = findElement(basePointParamsTag, ns, "BasePoint", 1);
            // X and Y are each read from the first BasePoint element, found afresh for each
            // coordinate.
            curveTag = findElement(curveTag, ns, "X", 1);
            String basepointX = curveTag.getAttributeNS(null, "Value");
            curveTag = findElement(basePointParamsTag, ns, "BasePoint", 1);
            curveTag = findElement(curveTag, ns, "Y", 1);
            String basepointY = curveTag.getAttributeNS(null, "Value");
            
            //gather Order            
            String orderString = getElementText(basePointParamsTag, ns, "Order", 1);
            // The order text is parsed as decimal, matching how marshal writes it, and serves both
            // as the curve order and as the base point order.
            BigInteger curveOrder = new BigInteger(orderString, 10);
            
            //gather cofactor            
            String cofactorString = getElementText(basePointParamsTag, ns, "Cofactor", 1);
            int cofactor = Integer.parseInt(cofactorString, 10);
            
            try
            {
	            // Prime case: all values are decimal, the field comes from the prime p, and the
	            // curve and base point together with order and cofactor form the parameter spec.
	            if(paramsType == PRIMEFIELD_TYPE)
	            {
	                //reconstruct ECParams
	                BigInteger bigA = new BigInteger(a, 10);
	                BigInteger bigB = new BigInteger(b, 10);
	                BigInteger bigX = new BigInteger(basepointX, 10);
	                BigInteger bigY = new BigInteger(basepointY, 10);
	                ECPoint basePoint = new ECPoint(bigX, bigY);
	
	                byte[] curveSeed = seed;
	
	                paramSpec = ECParameterSpec.getParameterSpec(                
	                    EllipticCurve.getCurve(PrimeFieldByPrimeFactory.getField(p), bigA, bigB, curveOrder, curveSeed),
	                    basePoint,
	                    curveOrder,
	                    cofactor, null, null);            	
	            }
	            else
	            {
	            	// Each set bit is a term of the reduction polynomial: m=233 with k=74 sets
	            	// bits 0, 74 and 233, giving x^233 + x^74 + 1.
	            	BigInteger irreduciblePolynomial = null;
	            	//build the reduction polynomial of GF(2^m)
	                if(paramsType == 3)
	                {
	                	//set tri nomials               
	                	irreduciblePolynomial = BigInteger.ZERO.setBit(0).setBit(k).setBit(m);
	                }
	                else
	                {
	                	//set penta nomials
	                	irreduciblePolynomial = BigInteger.ZERO.setBit(0).setBit(k1).setBit(k2).setBit(k3).setBit(m);         	
	                }
	                	
	                //reconstruct ECParams
	                BigInteger bigA = new BigInteger(a, 16);
	                // Binary-field values are hex, matching the padded hex that marshal writes for
	                // CharTwoFieldElemType.
	                BigInteger bigB = new BigInteger(b, 16);
	                BigInteger bigX = new BigInteger(basepointX, 16);
	                BigInteger bigY = new BigInteger(basepointY, 16);
	                ECPoint basePoint = new ECPoint(bigX, bigY);
	
	                byte[] curveSeed = seed;
	                	
	                paramSpec = ECParameterSpec.getParameterSpec(                
	                        EllipticCurve.getCurve(BinaryFieldByIrreducibleFactory.getField(irreduciblePolynomial), bigA, bigB, curveOrder, curveSeed),
	                        basePoint,
	                        curveOrder,
	                        cofactor, null, null);
	            }
            }
            catch(InvalidCurveException ice)
            {
            	// Curve and parameter-spec failures from the factory are wrapped so callers see
            	// only MarshalException.
            	throw new MarshalException("Invalid curve!", ice);
            }
            catch(InvalidCurveParameterSpecException ice)
            {
            	throw new MarshalException("Invalid curve parameters!", ice);
            }
        }
        
        // now, unmarshal PublicKey
        Element pkNode = findElement((Element)getNode(), ns, "PublicKey", 1);

        // The key coordinates come from the first X and Y under PublicKey, searched among its
        // descendants.
        Element XElement = findElement(pkNode, ns, "X", 1);
        Element YElement = findElement(pkNode, ns, "Y", 1);
        
        String pubX = XElement.getAttributeNS(null, "Value");
        String pubY = YElement.getAttributeNS(null, "Value");
        
        try
        {
            ECParameterSpec parameters = paramSpec;

            Field curveField = parameters.getCurve().getField();
            
            // The field type is taken from the built parameters rather than from FieldParams, so
            // it is also known for named curves.
            if(parameters.getCurve().getField().getFieldType() == FieldTypes.PRIME_FIELD)
            	fieldType = PRIMEFIELD_TYPE; 
            else
            	fieldType = BINARYFIELD_TYPE; 

            FieldElement newGXPrime;
            FieldElement newGYPrime;
            
            if(fieldType == PRIMEFIELD_TYPE)
            {
                // Prime coordinates are decimal integers and binary coordinates are hex byte
                // strings; both go through the curve field and are turned back into BigIntegers
                // for the ECPoint.
                newGXPrime = curveField.newElement(new BigInteger (pubX, 10));
                newGYPrime = curveField.newElement(new BigInteger (pubY, 10));
            }
            else
            {
                newGXPrime = curveField.newElement(hexToBytes(pubX));
                newGYPrime = curveField.newElement(hexToBytes(pubY));
            }
            
            ECPoint W = new ECPoint(newGXPrime.toBigInteger(), newGYPrime.toBigInteger());
            // Assigning publicKey_ is the result of unmarshalling; it happens only after every
            // value above parsed without error.
            publicKey_ = new ECPublicKey(parameters, W);
            
        }
        catch(Exception e)
        {
            // Catches every exception, including a null paramSpec and number-format errors, and
            // rethrows it as a MarshalException with the cause attached.
            throw new MarshalException("An error occured during Unmarshaling the ECDSAKeyValue", e);
        }
        
    }
    
    /**
     * Prepends one zero to odd-length hex so the text always encodes whole bytes: "abc" becomes
     * "0abc", while "0abc" is returned unchanged.
     */
    private static String padHex (String str)
    {
        if(str.length() %2 != 0)
        {
            return "0" + str;
        }
        
        return str;
    }
    
    
    
    /**
     * cnt is 1-based: cnt 1 returns the first matching descendant, and null is returned when there
     * are fewer than cnt matches.
     */
    private static Element findElement(Element refNode, String namespace, String tagname, int cnt)
    {
        NodeList elements = refNode.getElementsByTagNameNS(namespace, tagname);

        if(elements.getLength() < cnt)
            return null;

        return (Element)elements.item(cnt-1);
    }
    
    /**
     * Returns the value of the first direct text child only, so CDATA sections are skipped, and
     * returns null when the element is missing or has no text child.
     */
    private static String getElementText(Element refNode, String namespace, String tagname, int cnt)
    {
        Element element = findElement(refNode, namespace, tagname, cnt);

        if(element == null)
            return null;

        NodeList children = element.getChildNodes();

        for(int i=0; i< children.getLength(); i++)
        {
            Node node = children.item(i);
            if(node.getNodeType() == Node.TEXT_NODE)
            {
                return node.getNodeValue();
            }
        }

        return null;
    }
    
    // decodes hex pairs from the end of the string backwards
    private static byte[] hexToBytes(String hexEncodedData)
    {
    	// Decodes two characters per byte from the end backwards, so "0a1b" yields 0x0a then 0x1b;
    	// with an odd length the first character is not read.
    	byte[] retByte = new byte[hexEncodedData.length()/2];
    	
    	for(int ii = 0; ii < (retByte.length); ++ii)
    	{
    		int retIndex = (retByte.length -1) -ii; 
    		// For "0a1b" the first pass reads "1b" into index 1 and the second reads "0a" into
    		// index 0.
    		int startIndex = (hexEncodedData.length() ) - ((ii+1)*2);
    		String temp = hexEncodedData.substring(startIndex,(startIndex) +2);
    		
    		// parseInt gives 0 to 255 and the cast keeps the low eight bits, so "ff" is stored as
    		// -1.
    		retByte[retIndex] = (byte) Integer.parseInt(temp,16);
    	}
    	
    	return retByte;
    }
    
    /**
     * Holds the key class named in the constructor's error message, loaded on first use and reused
     * afterwards.
     */
    static Class	ecPublicKeyClass 		= null;
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so it can be called
     * inside an expression without a throws clause.
     */
    static Class loadClass(String name)
    {
    	try
    	{
    		return Class.forName(name);
    	}
    	catch(ClassNotFoundException classNotFound)
    	{
    		throw new NoClassDefFoundError(classNotFound.getMessage());
    	}
    }
    
}

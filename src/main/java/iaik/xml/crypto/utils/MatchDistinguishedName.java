package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * Utility class to compare distinguished names.
 *
 */
public final class MatchDistinguishedName {

    /** RFC 2253 parser iaik.utils.RFC2253NameParser class, if on classpath */
    private static Class rfc2253ParserClass;
    /** Intended to hold the iaik.utils.RFC2253NameParser(String) constructor, if on classpath. */
    private static Constructor rfc2253ParserConstructor;
    /**
     * Reflectively retrieved iaik.utils.RFC2253NameParser.parse(), if on classpath.
     */
    private static Method parseMethod;
    /** Implementation of iaik.asn1.structures.Name, if on classpath */
    private static Class nameClass;
    /** Implementation of javax.security.auth.x500.X500Principal, if on classpath */
    private static Class x500PrincipalClass;
    /**
     * Intended to hold javax.security.auth.x500.X500Principal instance constructor, if the class is on the classpath.
     */
    static Constructor x500PrincipalConstructor;
    /** Reflectively retrieved via iaik.asn1.structures.Name.getRFC2253String(), if on classpath. */
    static Method getRfc2253StringMethod;
    static Class stringClass;

    static {
        // Each optional library is probed in its own try so the absence of one still leaves the
        // other comparison methods available.
        try {
            nameClass = XSecProvider.classForName("iaik.asn1.structures.Name");
            getRfc2253StringMethod = nameClass.getMethod("getRFC2253String", new Class[0]);
        } catch (Throwable t) {
            nameClass = null;
            getRfc2253StringMethod = null;
        }
        try {
            rfc2253ParserClass = XSecProvider.classForName("iaik.utils.RFC2253NameParser");
            Class[] nameConstrParams = new Class[] { stringClass == null ? ( stringClass = loadClass("java.lang.String") ) : stringClass };
            rfc2253ParserConstructor = rfc2253ParserClass.getConstructor(
                    nameConstrParams);
            parseMethod = rfc2253ParserClass.getMethod("parse", new Class[0]);
        } catch (Throwable t) {
            rfc2253ParserClass = null;
            rfc2253ParserConstructor = null;
            parseMethod = null;
        }
        try {
            x500PrincipalClass = XSecProvider.classForName("javax.security.auth.x500.X500Principal");
            Class[] nameConstrParams = new Class[] { stringClass == null ? ( stringClass = loadClass("java.lang.String") ) : stringClass };
            x500PrincipalConstructor = x500PrincipalClass.getConstructor(nameConstrParams);
        } catch (Throwable t) {
            x500PrincipalClass = null;
            x500PrincipalConstructor = null;
        }
    }

    /**
     * Private constructor as this is a stateless utility class.
     */
    private MatchDistinguishedName() {
        // nothing to do
    }

    /**
     * Check if Principal p matches DistinguishedName dn.
     *
     * @param p
     * @param dn
     * @return <code>true</code> if the DistinguishedName dn matches the Principal p
     */
    public static boolean equals(Principal p, String dn) {
        boolean match = false;

        // case1 - using the RFC2253 string of the principal
        try {
            // Fast path: the principal's RFC 2253 string is compared as text; if the principal is
            // not the expected name type, invoke throws and match stays false.
            match |= getRfc2253StringMethod != null && getRfc2253StringMethod.invoke(p, new Object[0]).equals(dn);
        } catch (Throwable t) {
            // if an error occurs, match will keep unchanged
        }
        if (match) {
            // if we found a match, we can return!
            return true;
        }
        // case1 continued - parse dn with the RFC2253 parser
        Object rfc2253Name = null;
        try {
            // Throws NullPointerException when the parser is unavailable; the catch turns that
            // into a skipped step.
            Object parser = rfc2253ParserConstructor.newInstance(dn);
            rfc2253Name = parseMethod.invoke(parser, new Object[0]);

            // This compares a String with a Principal, so equals cannot return true for a String
            // with a Principal argument; the later rfc2253Name.equals(p) step does the real
            // comparison.
            match |= getRfc2253StringMethod.invoke(rfc2253Name, new Object[0]).equals(p);
        } catch (Throwable t) {
            // if an error occurs, the parsed name is discarded
            rfc2253Name = null;
        }
        if (!match) {
        // this will be the default implementation of Name class rfc2253 comparison
            if (rfc2253Name != null) {
                match |= rfc2253Name.equals(p);
            }
        }

        // case 2 - compare as X500Principal
        try {
            // Both sides are rebuilt as X500Principal from their string forms, so equality follows
            // that class's canonical comparison rather than exact text; a malformed name throws
            // and is skipped.
            if (!match && (x500PrincipalConstructor != null)) {
                Object x500Name = x500PrincipalConstructor.newInstance(dn);
                Object x500SubjectPrincipal = x500PrincipalConstructor.newInstance(p.getName());
                match |= x500Name.equals(x500SubjectPrincipal);
            }
        } catch (Throwable t) {
            // if an error occurs, match will keep unchanged
        }

        // finally compare the string representation of the principal
        if (!match && p != null) {
            // Last resort is plain string equality; a null principal stops here and yields false,
            // although earlier steps may already have thrown and been caught.
            match |= p.toString().equals(dn);
        }
        return match;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}

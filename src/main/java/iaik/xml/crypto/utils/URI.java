package iaik.xml.crypto.utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Class representing a URI according to RFC 2396.
 * The four URI components scheme, authority, path, query as well as the fragment identifier
 * (reference) are supported. The restriction on specific characters in the components are not
 * considered, but rather unreserved and reserved characters are escaped only. That implies
 * that illegal URIs (according to RFC 2396) as for instance
 * "http://www.host.example:8d/path#fra%gment" are considered a valid URI.
 * <p>
 * For referencing fragments located in a (trusted) source other than the signing party
 * application it might be necessary to allow for illegal characters in the fragment identifier.
 * The static method <code>setAdditionalFragmentChars</code> allows to add some legal and some
 * additional illegal characters to the character set for fragment identifiers.
 */
public class URI
{
  /**
   * A string representing the unreserved characters according to RFC 2396
   */
  protected static final String UNRESERVED_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890-_.!~*\'()"; //$NON-NLS-1$

  /**
   * A string representing the reserved characters according to RFC 2396
   */
  protected static final String RESERVED_ = ";/?:@&=+$,"; //$NON-NLS-1$

  /**
   * A string representing the valid scheme characters according to RFC 2396
   */
  protected static final String SCHEME_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" //$NON-NLS-1$
    + "1234567890-_.!~*\'()+-."; //$NON-NLS-1$

  /**
   * A string representing the valid authority characters according to RFC 2396
   */
  protected static final String AUTHORITY_CHARS_ = UNRESERVED_ + ";:@&=+$,"; //$NON-NLS-1$

  /**
   * A string representing the valid path characters according to RFC 2396
   */
  protected static final String PATH_CHARS_ = UNRESERVED_ + ";/:@&=+$,"; //$NON-NLS-1$

  /**
   * A string representing the valid query characters according to RFC 2396
   */
  protected static final String QUERY_CHARS_ = UNRESERVED_ + RESERVED_;

  /**
   * The valid (fragment) reference characters which by default equal the query characters
   */
  protected static final String REFERENCE_CHARS_ = QUERY_CHARS_;

  /**
   * Additional characters that are to be legal characters for the fragment identifier of the URI
   * but are not according to RFC 2396
   */
  protected static String ADDITIONAL_REFERENCE_CHARS_ = ""; //$NON-NLS-1$

  /**
   * The scheme of this URI
   */
  protected String scheme_ = null;

  /**
   * The authority of this URI
   */
  protected String authority_ = null;

  /**
   * The path of this URI
   */
  protected String path_ = null;

  /**
   * The query of this URI
   */
  protected String query_ = null;

  /**
   * The fragment identifier (reference) of this URI
   */
  protected String reference_ = null;

  /**
   * Set some additional characters that are legal in the fragment identifier of a URI
   * (e.g., http://host.example#ALIAS).
   *
   * @param fragmentChars Characters that form a legal addition to the fragment identifier.
   *                      The set is empty by default.
   */
  public static void setAdditionalFragmentChars (String fragmentChars) {
    // This field is static and shared, so it affects every URI parsed or built afterwards. Passing
    // null resets the set to empty.
    ADDITIONAL_REFERENCE_CHARS_ = (fragmentChars == null) ? "" : fragmentChars; //$NON-NLS-1$
  }

  /**
   * Transforms a relative URI to an absolute one using a base URI to resolve it.
   *
   * @param base              The base URI on which to apply the relative URI. May not be <code>null</code>.
   * @param relativeUri   The relative URI to be transformed to an absolute one. May not be <code>null</code>.
   *
   * @return          The new URI where all relative paths and references are resolved.
   * @exception   URIException            If the resolution of some relative or absolute path fails.
   */
  public static URI absolutizeURI (URI base, URI relativeUri) throws URIException {
    if (base == null) {
      throw new NullPointerException ("Argument 'base' can not be null"); //$NON-NLS-1$
    }
    if (relativeUri == null) {
      throw new NullPointerException ("Argument 'candidate' can not be null"); //$NON-NLS-1$
    }
    // Works on a reparsed copy, so relativeUri itself is left unchanged.
    URI cloneRelativeUri = new URI (relativeUri.toString());
    //--if empty or just fragment
    if (relativeUri.scheme_ == null && relativeUri.authority_ == null &&
      (relativeUri.path_ == null || relativeUri.path_.length() == 0) && relativeUri.query_ == null) {
      // A reference to the current document (RFC 2396, 5.2 step 2) is kept as it is.
    }
    else if (relativeUri.scheme_ != null) {
      //--implicitly is not relative
    } else {
      //--merge
      boolean absoluteAuthorityPath = false;
      // The scheme always comes from the base. The authority does too, unless the relative URI has
      // its own, in which case its path is kept as it is.
      cloneRelativeUri.scheme_ = base.scheme_;
      if (relativeUri.authority_ != null) {
        absoluteAuthorityPath = true;
      }
      else {
        cloneRelativeUri.authority_ = base.authority_;
      }
      if (!absoluteAuthorityPath && relativeUri.path_ != null && !relativeUri.path_.startsWith("/")) { //$NON-NLS-1$
        // Only a relative path without a leading '/' is resolved against the base path. Query and
        // fragment stay those of the relative URI.
        cloneRelativeUri.path_ = absolutizePath (base.path_, relativeUri.path_, '/');
      }
      //--query and anchor are provided by relative path or already adopted
    }
    return cloneRelativeUri;
  }

  /**
   * Transforms a relative path to an absolute path from an absolute base path by resolving
   * filename components as "." (current directory) or ".." (parent directory).
   * The last segment of the base path (after its last separator) is dropped before the
   * relative path is appended.
   *
   * @param absoluteBasePath          The absolute path on which to apply the relative path. May not be <code>null</code>.
   * @param relativePath          The relative path to be transformed to an absolute one. May not be <code>null</code>.
   * @param separator                 The file separator character used in the two paths.
   *
   * @return                      The new absolute path.
   * @exception   URIException            If the resolution of some relative or absolute path fails.
   */
  public static String absolutizePath (String absoluteBasePath, String relativePath, char separator)
                                                                                throws URIException {
    //--not robust processing downrelative/father/../paths
    if (absoluteBasePath == null) {
      throw new NullPointerException ("Argument 'basePath' can not be null"); //$NON-NLS-1$
    }
    if (relativePath == null) {
      throw new NullPointerException ("Argument 'candidatePath' can not be null"); //$NON-NLS-1$
    }

    // Whether a path is absolute follows the java.io.File rules of the running platform. Such a
    // path is returned without any dot-segment processing.
    if (new File (relativePath).isAbsolute()) {
      //--this corresponds to a file uri or a mountpath
      return relativePath;
    }

    StringBuffer path = new StringBuffer();
    // The base is cut after its last separator. i is never -1: with no separator it is 0, and the
    // base contributes nothing. Example: "a/b/c.xml" with "d.xml" gives "a/b/d.xml".
    int i = absoluteBasePath.lastIndexOf (separator) + 1;
    if (i != -1) {
      path.append (absoluteBasePath.substring (0, i));
    }
    path.append (relativePath);
    String mergedPath = path.toString();
    String toReplace = new StringBuffer(".").append (new Character (separator).toString()).toString(); //$NON-NLS-1$
    //--pp/./p -> pp/p
    int start = 0;
    // Removes each "./" that forms a whole segment, e.g. "a/./b" becomes "a/b". A "./" preceded by
    // '.' belongs to "../" and is skipped; any other preceding character throws.
    while ((i = mergedPath.indexOf (toReplace, start)) != -1) {
      if (i != 0 && mergedPath.charAt (i - 1) == '.') {
        start = i + toReplace.length();
      }
      else if (i == 0 || mergedPath.charAt (i - 1) == separator) {
        path.delete (i, i + toReplace.length());
        mergedPath = path.toString();
        start = i;
      }
      else { //--error
        throw new URIException ("Further canonicalization of path '" + mergedPath + "' failed."); //$IAIK-MESSAGE //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    //--processing pp/../p
    toReplace = new StringBuffer(".").append (toReplace).toString(); //$NON-NLS-1$
    start = 0;
    // Each "../" removes itself and the segment before it. start stays 0, so nested ones collapse:
    // "a/b/../../c" becomes "a/../c" and then "c". A "../" at the start has nothing to cancel and
    // throws.
    while ((i = mergedPath.indexOf (toReplace, start)) != -1) {
      int end = i + toReplace.length();
      if (i >= 2 && mergedPath.charAt (i - 1) == separator) {
        int e = i - 1;
        // s is never -1 here. With no earlier separator it is 0, and the deletion starts at the
        // beginning, e.g. "b/../c" becomes "c".
        int s = mergedPath.substring (0, e).lastIndexOf (separator) + 1;
        if (s == -1) {
          s = 0;
        }
        path.delete (s, end);
        mergedPath = path.toString();
      }
      else { //--error
        throw new URIException ("Further canonicalization of path '" + mergedPath + "' failed."); //$IAIK-MESSAGE //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    //--eliminate '..' at end of path
    toReplace = new StringBuffer (new Character (separator).toString()).append ("..").toString(); //$NON-NLS-1$
    // A trailing "/.." removes the last segment together with its preceding separator, e.g.
    // "a/b/.." becomes "a". A path of just "/.." throws.
    if (mergedPath.endsWith (toReplace)) {
      int e = mergedPath.length();
      int s = e - toReplace.length();
      if (s == 0) { //--error
        throw new URIException ("Further canonicalization of path '" + mergedPath + "' failed."); //$IAIK-MESSAGE //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
        s = mergedPath.substring (0, s).lastIndexOf (separator);
        if (s == -1) {
          s = 0;
        }
        path.delete (s, e);
      }
      mergedPath = path.toString();
    }
    return mergedPath;
  }

  /**
   * Creates an URI from its components. Each component that is not <code>null</code> is
   * escaped according to the characters allowed for it; <code>null</code> components
   * remain undefined.
   *
   * @param scheme   The scheme of the constructed URI. Can be <code>null</code>.
   * @param authority   The authority of the constructed URI. Can be <code>null</code>.
   * @param path      The path of the constructed URI. Can be <code>null</code>.
   * @param query    The query of the constructed URI. Can be <code>null</code>.
   * @param fragmentIdentifier   The fragment identifier of the constructed URI. Can be <code>null</code>.
   */
  public URI (String scheme, String authority, String path, String query, String fragmentIdentifier) {
    if (scheme != null)
      scheme_ = escape (scheme, SCHEME_CHARS_);
    if (authority != null)
      authority_ = escape (authority, AUTHORITY_CHARS_);
    if (path != null)
      path_ = escape(path, PATH_CHARS_);
    if (query != null)
      query_ = escape(query, QUERY_CHARS_);
    if (fragmentIdentifier != null)
      reference_ = escape(fragmentIdentifier, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
  }

  /**
   * Parses the passed string representing an URI and builds
   * the internal representation of the URI. The components of the URI may only contain
   * legal characters according to RFC 2396. Note, that escaped representations of single
   * characters ('%' followed by the hexadecimal representation) are accepted as they are,
   * while spaces and non-printable characters are escaped before parsing.
   * That is, the URI is accepted for both of the following
   * representations: "A%20URI" and "A URI".
   *
   * @param uri   The URI as a string representation.
   * @exception URIException            If the URI contains illegal character according to RFC2396.
   */
  public URI (String uri) throws URIException {
    if (uri == null) {
      throw new NullPointerException("Argument 'uri' can not be null"); //$NON-NLS-1$
    }

    // This is only an initial capacity; escaping may grow the buffer beyond it.
    StringBuffer nonEscapedUri = new StringBuffer ((int) (1.2*uri.length()));
    for (int n=0; n<uri.length(); n++) {
      char currentChar = uri.charAt(n);
      // Spaces become "%20" here because URLEncoder would turn them into '+'.
      if (currentChar == ' ') {
        nonEscapedUri.append("%20"); //$NON-NLS-1$
      }
      else {
        // Printable ASCII passes through to the component checks. Everything else goes through the
        // one-argument URLEncoder.encode, which uses the platform default charset.
        if (currentChar > 31 && currentChar < 127) {
          nonEscapedUri.append(currentChar);
        }
        else {
          nonEscapedUri.append(URLEncoder.encode(""+currentChar)); //$NON-NLS-1$
        }
      }
    }

    uri = nonEscapedUri.toString();

    int endIndex = 0;
    // The scheme is scanned greedily and kept only if a ':' follows it; otherwise parsing restarts
    // at index 0 as a path. Example: "C:/x" gives scheme "C", while "a/b" has no scheme and path
    // "a/b".
    scheme_ = parseComponent (uri, endIndex, SCHEME_CHARS_);
    endIndex += scheme_.length();
    // An empty scheme followed by ':' means the string starts with ':', which is rejected.
    if (scheme_.length() == 0) {
      if (endIndex < uri.length() && uri.charAt(endIndex) == ':') {
        throw new URIException ("URI '" + uri + "' can not be parsed successfully.");   //$IAIK-MESSAGE //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
        scheme_ = null;
      }
    }
    else if (endIndex == uri.length() || uri.charAt (endIndex) != ':') {
      endIndex = 0;
      scheme_ = null;
    }
    else {
      endIndex ++;
    }

    // Only "//" right after the scheme, or at the start, introduces an authority.
    if (endIndex <= uri.length()-2) {
      String part1 = uri.substring (endIndex, endIndex+2);
      if (part1.equals ("//")) { //$NON-NLS-1$
        endIndex += 2;
        authority_ = parseComponent (uri, endIndex, AUTHORITY_CHARS_);
        endIndex += authority_.length();
      }
    }

    // After string parsing the path is never null, though it may be empty; isEmpty and isReference
    // rely on that.
    path_ = parseComponent (uri, endIndex, PATH_CHARS_);
    endIndex += path_.length();

    if (endIndex <= uri.length()-1) {
      String part2 = uri.substring (endIndex, endIndex+1);
      if (part2.equals ("?")) { //$NON-NLS-1$
        //--this is the query
        endIndex += 1;
        query_ = parseComponent (uri, endIndex, QUERY_CHARS_);
        endIndex += query_.length();
      }
    }

    if (endIndex <= uri.length()-1) {
      String part3 = uri.substring (endIndex, endIndex+1);
      if (part3.equals ("#")) { //$NON-NLS-1$
        //--this is the reference Identifier
        endIndex += 1;
        reference_ = parseComponent (uri, endIndex, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
        endIndex += reference_.length();
      }
    }

    // A character that no component accepted ends parsing early and is rejected here. Examples are
    // '"', or a second '#' unless it was added through setAdditionalFragmentChars.
    if (endIndex < uri.length()) {
      throw new URIException ("URI '" + uri + "' can not be parsed successfully.");   //$IAIK-MESSAGE //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Returns a string representing the URI without the fragment component (reference).
   *
   * @return The string representation of this URI without the fragment component (reference).
   */
  public String getURIWithoutReference () {
    StringBuffer buffer = new StringBuffer();
    if (scheme_ != null) {
      buffer.append (scheme_ + ":"); //$NON-NLS-1$
    }
    if (authority_ != null) {
      buffer.append ("//" + authority_); //$NON-NLS-1$
    }
    if (path_ != null) {
      buffer.append (path_);
    }
    if (query_ != null) {
      buffer.append ("?" + query_); //$NON-NLS-1$
    }
    return buffer.toString();
  }

  /**
   * Returns the string representation of this URI.
   *
   * @return  The URIs string representation.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (scheme_ != null) {
      buffer.append (scheme_ + ":"); //$NON-NLS-1$
    }
    if (authority_ != null) {
      buffer.append ("//" + authority_); //$NON-NLS-1$
    }
    if (path_ != null) {
      buffer.append (path_);
    }
    if (query_ != null) {
      buffer.append ("?" + query_); //$NON-NLS-1$
    }
    if (reference_ != null) {
      buffer.append ("#" + reference_); //$NON-NLS-1$
    }

    return buffer.toString();
  }

  /**
   * Returns an unescaped string representation of this URI.
   * Replaces escaped characters ('%' followed by the hexadecimal representation)
   * by their character representation.
   *
   * @return  This URIs unescaped string representation.
   */
  public String toUnescapedString () {
    return unescape (toString());
  }

  /**
   * Checks if this URI is empty.
   *
   * @return    <code>true</code> if this URI is empty (the path is empty and all other URI
   *          components are <code>null</code>), <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    // Only a URI with an empty, not null, path counts as empty, which is what parsing "" gives. A
    // URI built with all components null is not empty.
    return (scheme_ == null)
      && (authority_ == null)
      && ("".equals (path_))
      && (query_ == null)
      && (reference_ == null)
      ;
  }

  /**
   * Checks if this URI is a reference URI (only fragment part).
   *
   * @return    <code>true</code> if this URI is an (only) reference URI
   *          (only the fragment part is not <code>null</code>), <code>false</code> otherwise.
   */
  public boolean isReference() {
    // Example: the parsed string "#id" is a reference.
    return (scheme_ == null)
      && (authority_ == null)
      && ("".equals (path_))
      && (query_ == null)
      && (reference_ != null)
      ;
  }

  /**
   * Checks if this URI represents a reference to the current document.
   * This is the case iff this URI is empty OR
   * {@link URI#isReference()}.
   *
   * @return    <code>true</code> if this URI represents a reference to the current document,
   *          <code>false</code> otherwise.
   */
  public boolean isSameDocument() {
    return isReference() || isEmpty();
  }

  /**
   * Obtains the scheme of this URI. If the URI's scheme is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return    This URI's escaped scheme or <code>null</code> if undefined.
   */
  public String getScheme () {
    return scheme_;
  }

  /**
   * Obtains the unescaped scheme of this URI. If the URI's scheme is <code>null</code>, this
   * method returns <code>null</code>.
   *
   * @return    This URI's scheme or <code>null</code> if undefined.
   */
  public String getSchemeUnescaped() {
    return scheme_ == null ? null : unescape (scheme_);
  }

  /**
   * Obtains the authority of this URI. If the URI's authority is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return    This URI's escaped authority or <code>null</code> if undefined.
   */
  public String getAuthority() {
    return authority_;
  }

  /**
   * Obtains the unescaped authority of this URI. If the URI's authority is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return    This URI's authority or <code>null</code> if undefined.
   */
  public String getAuthorityUnescaped() {
    return authority_ == null ? null : unescape (authority_);
  }

  /**
   * Obtains the path of this URI. If the URI's path is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return    This URI's escaped path or <code>null</code> if undefined.
   */
  public String getPath() {
    return path_;
  }

  /**
   * Obtains the unescaped path of this URI. If the URI's path is <code>null</code>, this
   * method returns <code>null</code>.
   *
   * @return    This URI's path or <code>null</code> if undefined.
   */
  public String getPathUnescaped() {
    return path_ == null ? null : unescape (path_);
  }

  /**
   * Obtains the query of this URI. If the URI's query is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return    This URI's escaped query or <code>null</code> if undefined.
   */
  public String getQuery() {
    return query_;
  }

  /**
   * Obtains the unescaped query of this URI. If the URI's query is <code>null</code>, this
   * method returns <code>null</code>.
   *
   * @return    This URI's query or <code>null</code> if undefined.
   */
  public String getQueryUnescaped() {
    return query_ == null ? null : unescape (query_);
  }

  /**
   * Obtains the fragment identifier (reference) of this URI. If the URI's fragment
   * identifier is <code>null</code>, this method
   * returns <code>null</code>.
   *
   * @return This URI's escaped fragment identifier (reference) or <code>null</code> if undefined.
   */
  public String getReference() {
    return reference_;
  }

  /**
   * Obtains the unescaped fragment identifier (reference) of this URI.
   * If the URI's fragment identifier is <code>null</code>, this method returns <code>null</code>.
   * @return    This URI's fragment identifier (reference) or <code>null</code> if
   *          undefined.
   */
  public String getReferenceUnescaped() {
    return (reference_ == null) ? null : unescape (reference_);
  }

  /**
   * Checks whether this URI is an absolute URI or not,
   * i.e. checks whether the scheme component of this URI is not <code>null</code>.
   *
   * @return    <code>true</code> if this URI has a scheme, <code>false</code> otherwise.
   */
  public boolean isAbsolute () {
    return (scheme_ != null);
  }

  /**protected methods*/

  /**
   * Escapes a string containing all allowed characters according to the passed
   * string and all disallowed characters as HEX preceeded by a '%'.
   *
   * @param original   The string to be escaped.
   * @param allowedChars    A string containing the characters that are not to be escaped.
   *
   * @return        The string with escaped characters represented as HEX preceeded by '%'.
   */
  protected String escape(String original, String allowedChars) {
    if (original == null) {
      throw new NullPointerException("Argument 'original' can not be null"); //$NON-NLS-1$
    }
    if (allowedChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null"); //$NON-NLS-1$
    }
    StringBuffer buffer = new StringBuffer();
    byte[] input;
    try {
      // Characters are escaped byte by byte from their UTF-8 form, which is the form unescape
      // decodes.
      input = original.getBytes ("UTF8"); //$NON-NLS-1$
    } catch (Exception ex) {
      throw new RuntimeException (ex.getMessage());
    }
    for (int n=0; n<input.length; n++) {
      int b = input[n];
      // Java bytes are signed. Masking gives 0..255, so a byte of a multi-byte character escapes
      // as e.g. "%c3" and not as a negative value.
      b &= 255;
      // Only ASCII bytes can stay literal. Hex digits come out lowercase, so 'é' becomes "%c3%a9".
      if (b<128 && allowedChars.indexOf((char) b) != -1) {
        buffer.append((char) b);
      } else {
        buffer.append('%');
        // always two hex digits, as expected by unescape
        if (b < 16) {
          buffer.append('0');
        }
        buffer.append(Integer.toHexString(b));
      }
    }
    return buffer.toString();
  }

  /**
   * Unescapes a string containing UTF8 coded characters starting with '%'.
   *
   * @param escaped   The string to be unescaped.
   *
   * @return    The string with unescaped characters represented as decoded UTF8.
   */
  protected String unescape (String escaped) {
    if (escaped == null) {
      throw new NullPointerException("Argument 'escpaed' can not be null"); //$NON-NLS-1$
    }

    StringBuffer buffer = new StringBuffer (escaped.length());

    for (int n=0; n<escaped.length(); n++) {
      char currentChar = escaped.charAt (n);
      if (currentChar != '%') {
        buffer.append (currentChar);
      }
      else {
        int parts[] = new int[3];
        // The two characters after '%' are read as one hex byte. A '%' too near the end throws
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        parts[0] = Integer.parseInt (escaped.substring (n+1, n+3), 16);
        // A lead byte 1110xxxx starts a three-byte UTF-8 sequence, written as three consecutive
        // "%xx" triplets. The '%' signs at n+3 and n+6 are skipped, not checked. This test must
        // come before the two-byte one because such bytes also match the 0xC0 mask.
        if ((parts[0] & 0xE0) == 0xE0) {
          parts[1] = Integer.parseInt (escaped.substring (n+4, n+6), 16);
          parts[2] = Integer.parseInt (escaped.substring (n+7, n+9), 16);
          int byteArray = ((parts[0]&0x0f)<<12) + ((parts[1]&0x3f)<<6) + (parts[2]&0x3f);
          buffer.append ((char)byteArray);
          // Together with the loop increment, this skips all nine characters of the three
          // triplets.
          n += 8;
        }
        else if ((parts[0] & 0xC0) == 0xC0) {
          // A lead byte 110xxxxx means two triplets. Example "%c3%a9": ((0xC3 & 0x1F) << 6) +
          // (0xA9 & 0x3F) = 192 + 41 = 233, which is 'é'.
          parts[1] = Integer.parseInt (escaped.substring (n+4, n+6), 16);
          int byteArray = ((parts[0] & 0x1F) << 6) + (parts[1] & 0x3F);
          buffer.append ((char)byteArray);
          n += 5;
        }
        else if ((parts[0] & 0x80) == 0) {
          buffer.append ((char) parts[0]);
          n += 2;
        }
        else {
          // A continuation byte (10xxxxxx) cannot start a sequence.
          throw new RuntimeException();
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Parses a component of a URI. The component ends before the first character
   * that is neither in <code>allowedChars</code> nor '%'.
   *
   * @param uri   The unparsed URI (or a part of it).
   * @param startIndex  The start index from which the component is to be processed.
   * @param allowedChars  The allowed characters for this component.
   *
   * @return            The parsed and accepted string of the component
   *                      or an empty string if none could be parsed.
   * @exception URIException    If an IPv6 address given as authority is malformed.
   */
  protected String parseComponent (String uri, int startIndex, String allowedChars) throws URIException {
    if (uri == null) {
      throw new NullPointerException("Argument 'uri' can not be null"); //$NON-NLS-1$
    }
    // A startIndex equal to the length is allowed and yields "".
    if (startIndex < 0 || startIndex > uri.length()) {
      throw new IllegalArgumentException ("Argument 'fromIndex' must me be in [0, uri.legnth()]"); //$NON-NLS-1$
    }
    if (allowedChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null"); //$NON-NLS-1$
    }

    // Identity comparison with the AUTHORITY_CHARS_ constant selects the bracketed IPv6 form,
    // since only the authority may start with '['. Without a closing ']' the normal scan runs
    // instead. It stops at '[' and yields an empty component.
    if ((allowedChars == AUTHORITY_CHARS_) && startIndex < uri.length() && uri.charAt (startIndex) == '[') {
      //IPv6Address as authority
      int endIndex = uri.indexOf (']', startIndex+1);
      if (endIndex != -1) {
        //--IPv6Address
        return checkIpv6Address (uri.substring (startIndex, endIndex+1));
      }
    }

    int i = startIndex;
    // '%' is always accepted so that escaped triplets pass; the characters after it are not
    // checked here.
    String localAllowedChars = allowedChars + "%"; //$NON-NLS-1$
    while (i < uri.length() && localAllowedChars.indexOf (uri.charAt(i)) != -1) {
      i++;
    }
    return uri.substring (startIndex, i);
  }

  /**
   * Validates a bracketed IPv6 literal and returns it unchanged. The tokenizer also returns the
   * delimiters '[', '.', ':' and ']'. sS holds the previous token, so each block is checked when
   * the separator after it arrives. Example "[::1]": the leading pair of ':' counts as the single
   * "::", and block "1" is checked as hex when ']' arrives. That leaves maxBlocks at 7, which the
   * "::" permits.
   */
  private static String checkIpv6Address(String uri) throws URIException{

    //RFC2732 / RFC2396
    /*
    ipv6address = hexpart [ ":" ipv4address ]
       hexpart     = hexseq | hexseq "::" [ hexseq ] | "::" [ hexseq ]
       hexseq      = hex4 *( ":" hex4)
       hex4        = 1*4hexdig
    */

    StringTokenizer sk = new StringTokenizer(uri, "[.:]", true); //$NON-NLS-1$
    boolean ipv4 = false;
    int temp = 0;         // "::" max = 1
    int maxBlocks = 8;          // 8 blocks of 16 bit separated by ":"
    int maxOctets = 0;         // 4 octets / "."
    boolean singleColoumn = false;
    String sS = sk.nextToken();
    if(!sS.equals("[")){   // uri has to start with "[" //$NON-NLS-1$
      throw new URIException("ipv6 has top start in URI with '[' " + uri); //$NON-NLS-1$
    }
    while(sk.hasMoreTokens()){
      String s = sk.nextToken();

      // a leading ':' has to be part of "::"
      if(sS.equals("[") && s.equals(":")){ //$NON-NLS-1$ //$NON-NLS-2$
        singleColoumn = true;
        sS = s;
        continue;
      }
      else if(singleColoumn && !s.equals(":")) //$NON-NLS-1$
          throw new URIException("ipv6 leading single ':' not allowed, has to be \"::\" " + uri); //$NON-NLS-1$
      else
        singleColoumn = false;

      // A ':' directly after ':' is the "::" abbreviation. temp counts it, and a second one is
      // rejected.
      if((sS.equals(":")) && (s.equals(":"))){ //$NON-NLS-1$ //$NON-NLS-2$
        if(temp != 0)
          throw new URIException("ipv6 only one appearance of \"::\" allowed " + uri); //$NON-NLS-1$
        temp++;
        sS = s;
        continue;
      }
      // ":." not allowed
      else if((sS.equals(":")) && (s.equals("."))){ //$NON-NLS-1$ //$NON-NLS-2$
        throw new URIException("\":.\" not allowed " + uri); //$NON-NLS-1$
      }
      // a trailing ':' has to be part of "::"
      else if((sS.equals(":")) && (s.equals("]"))){ //$NON-NLS-1$ //$NON-NLS-2$
        // A ':' directly before ']' is accepted only as the end of "::]", e.g. "[1::]".
        if(uri.endsWith("::]")){ //$NON-NLS-1$
          sS = s;
          continue;
        }
        else
          throw new URIException("not allowed ipv6 ending " + uri); //$NON-NLS-1$

      }
      else if(!((s.equals(":")) || (s.equals(".")) || (s.equals("]")))){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A token that is not a separator is a block. It is only remembered here and is checked at
        // the next separator.
        sS = s;
        continue;
      }

      String sC = sS; // the block in front of the current separator

      // an embedded ipv4 address takes the place of two ipv6 blocks
      if((s.equals(".")) && (maxOctets == 0)){ //$NON-NLS-1$
        maxBlocks -= 2;
        maxOctets += 4;
      }

      if((maxOctets > 0) && ((s.equals(".") || s.equals("]")))){ //$NON-NLS-1$ //$NON-NLS-2$

        int i=-1;
        try{
          i = Integer.parseInt(sC); // are all characters between 0 .. 9
        }
        catch (Exception ex){
          throw new URIException(" ! (0 <= dec-octet <= 255) irregular ipv4 ipv6 mixed address" + uri, ex); //$NON-NLS-1$
        }
        // Each octet must parse as decimal in 0..255.
        if((!((0 <= i) && (i <= 255))))
          throw new URIException(" ! (0 <= dec-octet <= 255) irregular ipv4 ipv6 mixed address" + uri); //$NON-NLS-1$

        maxOctets--;
        sS = s;
        continue;
      }
      try{
        Integer.parseInt(sC, 16); // in all cases real hex (0..f)
      }
      catch(Exception ex){
        throw new URIException(" irregular ipv6 address" + uri, ex); //$NON-NLS-1$
      }
      // A hex block may have 1 to 4 digits; parseInt alone would accept longer runs.
      if(sC.length() > 4) // hex has to in 1..4 (hexdig)
        throw new URIException("irregular ipv6 address" + uri); //$NON-NLS-1$
      maxBlocks--;
      sS = s;
    }
    if(!sS.equals("]")) //$NON-NLS-1$
      throw new URIException("ipv6 has to stop in URI with ']' " + uri); //$NON-NLS-1$
    if(maxOctets < 0)
      throw new URIException("irregular ipv4 address part, too many ipv4 bytes " + uri); //$NON-NLS-1$
    if(maxOctets > 0)
      throw new URIException("irregular ipv4 address part, 4 ipv4 bytes needed " + uri); //$NON-NLS-1$
    if(maxBlocks < 0)
      throw new URIException("irregular ipv6 address, too many ipv6 double bytes " + uri); //$NON-NLS-1$
    // Without "::", all eight blocks (or six plus an IPv4 tail) must be present.
    if((temp == 0) && (maxBlocks > 0))
      throw new URIException("irregular ipv6 address part, more ipv6 double bytes needed " + uri); //$NON-NLS-1$

    return uri;
  }

  /**
   * Checks if this URI is equal to the one passed as the parameter by comparing
   * the unescaped bytes of the URIs string representation.
   *
   * @param   anotherURI    The URI to check equality with this one.
   *
   * @return    <code>true</code> if the unescaped string of another URI is equal to this one,
   *        <code>false</code> otherwise.
   */
  public boolean equals(Object anotherURI) {
    if (super.equals(anotherURI)) {
      return true;
    }
    if (anotherURI == null) {
      return false;
    }

    if(anotherURI instanceof URI) {
      URI addressURI = (URI) anotherURI;
      // Compares the unescaped forms ignoring case, so "%41" and "a" are equal.
      return this.toUnescapedString().equalsIgnoreCase(addressURI.toUnescapedString());
    } else {
      // Other objects are compared by their toString against both the escaped and the unescaped
      // form of this URI.
      return this.toString().equalsIgnoreCase(anotherURI.toString()) ||
          this.toUnescapedString().equalsIgnoreCase(anotherURI.toString());
    }
  }

  /**
   * Get the hash value for this URI.
   *
   * @return The hash value of this URI.
   */
  public int hashCode(){
    // Lowercased to go with the case-insensitive comparison in equals.
    return toUnescapedString().toLowerCase().hashCode();
  }

  /**
   * Join this URI with another URI reference.
   * 
   * @param uri the uri reference to join
   * @return the resulting URI
   */
  public URI joinUriReference(URI uri) {
    // This is the base URI
    String transformedScheme;
    String transformedAuthority;
    String transformedPath;
    String transformedQuery;
    
    // An empty scheme or authority counts as absent. The result never has a fragment, because null
    // is passed as the reference.
    if (uri.scheme_ == null || uri.scheme_.length() == 0) {
      if (uri.authority_ != null && uri.authority_.length() != 0) {
        transformedAuthority = uri.authority_;
        transformedPath = removeDotSegments(uri.path_);
        transformedQuery = uri.query_;
      } else {
        // An empty reference path keeps the base path. It also keeps the base query, unless the
        // reference has one.
        if (uri.path_ == null || uri.path_.length() == 0) {
          transformedPath = path_;
          if (uri.query_ == null || uri.query_.length() == 0) {
            transformedQuery = query_;
          } else {
            transformedQuery = uri.query_;
          }
        } else {
          if (uri.path_.charAt(0) == '/') {
            transformedPath = removeDotSegments(uri.path_);
          } else {
            // A relative reference path is merged with the base path before dot segments are
            // removed.
            transformedPath = mergePath(uri.path_);
            transformedPath = removeDotSegments(transformedPath);
          }

          transformedQuery = uri.query_;
        }

        transformedAuthority = authority_;
      }

      transformedScheme = scheme_;
    } else {
      // A reference with its own scheme is taken over as it is, without dot-segment removal.
      transformedScheme = uri.scheme_;
      transformedAuthority = uri.authority_;
      transformedPath = uri.path_;
      transformedQuery = uri.query_;
    }
    // URI transformed to be returned; its components are already escaped and are set as they are
    URI transformedURI = new URI(null, null, null, null, null);
    transformedURI.scheme_ = transformedScheme;
    transformedURI.authority_ = transformedAuthority;
    transformedURI.path_ = transformedPath;
    transformedURI.query_ = transformedQuery;
    
    return transformedURI;
  }

  /**
   * Merge the path of this URI with a relative path.
   * 
   * @param uriPath a relative URI path to merge
   * @return the merged URI path
   */
  private String mergePath(String uriPath) {
    // Without a base path, the relative path is returned unchanged.
    if (path_ == null) {
      return uriPath;
    }
    int lastSlash = path_.lastIndexOf('/');
    int endDotDot = path_.lastIndexOf("..");
    if (uriPath == null || uriPath.length() == 0) {
      // Base path is the path to return
      return path_;
    } else if (uriPath.startsWith("/")) {
      // If uri has an absolute path, ignore base path
      return uriPath;
    } else if ((endDotDot + 2) == path_.length() 
        && (lastSlash == -1 || lastSlash + 3 == path_.length())) {
      // base path ends with a ".." segment: keep it and append the URI path
      String basePath = path_.substring(0, endDotDot + 2);
      // Example: base "a/.." with "b" gives "a/../b". The last-slash rule below would give "a/b".
      basePath += "/" + uriPath;
      return basePath;
    } else {
      // append the URI path to the base path up to last /
      String basePath = path_.substring(0, lastSlash + 1);
      // With no '/' in the base, the base contributes nothing. Example: "/x/y.html" with "z" gives
      // "/x/z".
      basePath += uriPath;
      return basePath;
    }
  }

  /**
   * Removes ".", ".." and "./" and "../" segments from path.
   * 
   * @param path
   *            the path to remove segments from
   * @return the path with segments removed
   */
  private static String removeDotSegments(String path) {
    if (path == null || path.length() == 0) {
      return path;
    }
    //--collapse double slashes
    StringBuffer urlNoDots = new StringBuffer (path);

    int n = 0;
    while (n < urlNoDots.length()) {
      // "a//b" becomes "a/b". n is not advanced after a deletion, so "///" collapses to a single
      // '/'. The input keeps at least one character, so charAt(0) below is valid.
      if ( n+1 < urlNoDots.length() && urlNoDots.charAt (n) == '/' && urlNoDots.charAt (n+1) == '/') {
        urlNoDots.deleteCharAt (n);
      } else {
        n++;
      }
    }

    StringBuffer outputBuffer = new StringBuffer (path.length());

    // 0. Move a leading "/" to the output
    if (urlNoDots.charAt (0) == '/') {
      urlNoDots.deleteCharAt (0);
      outputBuffer.append ('/');
    }

    int lastSep = 0;
    // loop through the buffer
    while (urlNoDots.length() != 0) {
      // A. if input starts with a prefix of "./" then remove it
      if (urlNoDots.length() >= 2 && urlNoDots.charAt (0) == '.' && urlNoDots.charAt (1) == '/') {
        urlNoDots.delete (0,2);
      }
      // B. if input starts with a prefix of "../" then remove it
      else if (urlNoDots.length() >= 3 && urlNoDots.charAt (0) == '.' && 
                  urlNoDots.charAt (1) == '.' && urlNoDots.charAt (2) == '/') {
        urlNoDots.delete (0,3);
        // A leading "../" is kept in the output, except directly after a root '/', where it is
        // dropped. So "../a" stays, while "/../a" becomes "/a".
        if (outputBuffer.length() == 1 && outputBuffer.charAt (0) == '/') {
          //--nothing
        }
        else {
          outputBuffer.append ("../"); //$NON-NLS-1$
        }
      }
      // C. if input starts with a prefix of "/./" or is "/." then replace it by "/"
      else if  (urlNoDots.length() >= 2 && urlNoDots.charAt (0) == '/' && 
                  urlNoDots.charAt (1) == '.' && ((urlNoDots.length() < 3) || urlNoDots.charAt (2) == '/')) {
        urlNoDots.delete (1,(urlNoDots.length() < 3) ? 2 : 3);
      }
      // remove "/../" or "/.." together with the last output segment
      else if  (urlNoDots.length() >= 3 && urlNoDots.charAt (0) == '/' && urlNoDots.charAt (1) == '.' && 
                  urlNoDots.charAt (2) == '.' && ((urlNoDots.length() < 4) || urlNoDots.charAt (3) == '/')) {
        String lastseg = urlNoDots.substring (1,3);
        urlNoDots.delete (1,(urlNoDots.length() < 4) ? 3 : 4);
        lastSep = outputBuffer.length();
        // A "/.." cannot cancel anything when the output is empty or already ends in "../", so it
        // is appended.
        if (lastSep == 0 || (lastSep >= 3 && (lastSep < 4 || outputBuffer.charAt (lastSep-4) == '/') && 
            outputBuffer.charAt (lastSep-3) == '.' && outputBuffer.charAt (lastSep-2) == '.' && 
            outputBuffer.charAt (lastSep-1) == '/')) {
          //--leave ../ in result path
          outputBuffer.append (lastseg);
        }
        else if (lastSep >= 2 && (lastSep < 3 || outputBuffer.charAt (lastSep-3) == '/') &&
            outputBuffer.charAt (lastSep-2) == '.' && outputBuffer.charAt (lastSep-1) == '.') {
          // The same applies when the output ends in a ".." segment without a trailing '/'.
          outputBuffer.append ("/" + lastseg); //--leave /../ in result path
        }
        else {
          //--only the last path part is deleted
          lastSep --;
          // Deletes the last output segment back to and including its preceding '/', skipping one
          // trailing '/'. Example: output "/a/b" with input "/../c" leaves "/a", and then "/a/c".
          if (lastSep >= 0) {
            if (outputBuffer.charAt (lastSep) == '/') {
              lastSep --;
            }
            while (lastSep >= 0) {
              if (outputBuffer.charAt (lastSep) == '/') {
                outputBuffer.deleteCharAt (lastSep);
                break;
              }
              else {
                outputBuffer.deleteCharAt (lastSep);
              }
              lastSep --;
            }
            // When the whole output was deleted, the leading '/' of the remaining input is dropped
            // so the result stays relative: "a/../b" gives "b".
            if (lastSep<0 && (urlNoDots.length()) >= 1 && urlNoDots.charAt (0) == '/') {
              urlNoDots.deleteCharAt (0);
            }
          }
        }
      }
      // D. input is "."
      else if  (urlNoDots.length() == 1 && urlNoDots.charAt (0) == '.') {
        urlNoDots.deleteCharAt (0);
      }
      // input is ".."
      else if (urlNoDots.length() == 2 && urlNoDots.charAt (0) == '.' && urlNoDots.charAt (1) == '.') {
        // delete clamps its end index to the length, so this empties the two-character input.
        urlNoDots.delete (0,3);
        if (outputBuffer.length() == 1 && outputBuffer.charAt (0) == '/') {
          //--nothing
        }
        else {
          outputBuffer.append ("..");
        }
      }
      // E. move the first path segment in the input to the end of output
      else {
        // Copies the first segment, including its leading '/', and stops before the next '/'.
        int i=0;
        for (i=0; i<urlNoDots.length(); i++) {
          char currentChar = urlNoDots.charAt (i);
          if (i > 0 && currentChar == '/') break;
          outputBuffer.append (currentChar);
        }
        urlNoDots.delete (0,i);
      }
    }
    //--a final ".." segment gets a trailing '/'
    lastSep = outputBuffer.length();
    if (lastSep >= 2 && (lastSep < 3 || outputBuffer.charAt (lastSep-3) == '/') &&
      outputBuffer.charAt (lastSep-2) == '.' && outputBuffer.charAt (lastSep-1) == '.') {
      // Example: "../.." ends as "../../".
      outputBuffer.append ('/');
    }

    return outputBuffer.toString();
  }

}

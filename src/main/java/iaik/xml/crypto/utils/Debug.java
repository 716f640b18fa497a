/*
 * Tees XML-crypto data to a debug output stream while handing the caller an equivalent copy, finds
 * that stream in a crypto context's properties, and prints top-level log messages to a destination
 * picked by a system property. data() dispatches on the data kind to nodeIterator or inputStream,
 * which write a header, the content and a footer. They then return a fresh iterator or in-memory
 * stream, because the original input has been consumed. inputStreamCopyAdapter instead returns a
 * wrapper that logs lazily as the caller reads. topLevelLog resolves its destination once and
 * caches it in TOP_LEVEL_LOG.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Node;

public class Debug {

    public static final String
        SYS_ERR = "System.err".intern(),
        SYS_OUT = "System.out".intern(),
        TOP_LEVEL_LOG_PROP =
            "iaik.xml.crypto.utils.Debug.TOP_LEVEL_LOG".intern();
    /**
     * Null means the destination is not yet resolved; once topLevelLog fills it in, later changes
     * to the system property are ignored unless this field is reset.
     */
    public static String TOP_LEVEL_LOG = null;

    /**
     * <code>data</code>
     * 
     * @param data - Data
     * @param os - OutputStream
     * @return Data
     * @exception IOException
     */
    public static Data data(Data data, OutputStream os) throws IOException {
        // The octet stream is drained and replaced by an in-memory copy, keeping the original URI
        // and MIME type so the result can stand in for the input.
        if (data instanceof OctetStreamData) {
            OctetStreamData d = (OctetStreamData) data;
            return new OctetStreamData(
                inputStream(d.getOctetStream(), os), d.getURI(), d.getMimeType()
            );
        }
        if (data instanceof NodeSetData) {
            return new DOMNodeSetData(nodeIterator(
                ((NodeSetData) data).iterator(), os
            ));
        }
        // Any other Data kind is returned unchanged and nothing is logged for it.
        return data;
    }

    /**
     * <code>nodeIterator</code>
     * 
     * @param iter - Iterator
     * @param os - OutputStream
     * @return Iterator
     * @exception IOException
     */
    public static Iterator nodeIterator(Iterator iter, OutputStream os)
        throws IOException {

        OutputStreamWriter w = new OutputStreamWriter(os);
        w.write("------------------------------ " +
                "NodeSetData -------------------------------\n");
        w.flush();
        
        int i = 0;
        
        // The source iterator can only be walked once, so the nodes are collected here and a new
        // iterator over the same nodes is returned.
        List list = new ArrayList();
        while (iter.hasNext()) {
            Node n = (Node) iter.next();
            list.add(n);
            // Nodes are numbered from 1, so three nodes print as Node 1, Node 2 and Node 3.
            w.write("Node " + (++i) + " : " + n.toString() +"\n");
        }
        
        w.write("--------------------------" +
                "------------------------------------------------\n");
        w.flush();
        
        return list.iterator();
    }

    /**
     * <code>inputStream</code>
     * 
     * @param is - InputStream
     * @param os - OutputStream
     * @return InputStream
     * @exception IOException
     */
    public static InputStream inputStream(InputStream is, OutputStream os)
        throws IOException {

        OutputStreamWriter w = new OutputStreamWriter(os);
        w.write("--------------------------- OctetStreamData " +
                "------------------------------\n");
        // The header must be flushed before raw bytes go straight to os, or buffered writer text
        // could land after the data.
        w.flush();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rd;
        // Each chunk goes both to the in-memory copy and to the debug stream; a 2500-byte input
        // might arrive as reads of 1024, 1024 and 452.
        while ((rd = is.read(buff)) != -1) {
            baos.write(buff, 0, rd);
            os.write(buff, 0, rd);
        }
        
        // The leading newline separates the footer from raw data that may not end in a line break.
        w.write("\n--------------------------" +
                "----------------------------------------------\n");
        w.flush();
        
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * <code>inputStreamCopyAdapter</code>
     * 
     * @param is - InputStream
     * @param os - OutputStream
     * @return InputStream
     * @exception IOException
     */
    public static InputStream inputStreamCopyAdapter(InputStream is,
                                                     OutputStream os) throws IOException {

        // Unlike inputStream, nothing is buffered here; the wrapper logs bytes base64-encoded as
        // they are read, and prints its footer only when a read reaches end of stream.
        return new DebugInputStream(is, os);
    }

    /**
     * <code>getOutputStreamFrom</code>
     * 
     * @param xmlctx - XMLCryptoContext
     * @return OutputStream
     */
    public static OutputStream getOutputStreamFrom(XMLCryptoContext xmlctx) {

        Object obj = xmlctx
                .getProperty("iaik.xml.crypto.debug.OutputStream");
        // Returns null when the property is unset or holds anything other than an OutputStream.
        return
                (obj instanceof OutputStream)
                        ? (OutputStream) obj
                        : null;
    }

    /**
     * <code>getOutputStreamWriterFrom</code>
     * 
     * @param xmlctx - XMLCryptoContext
     * @return OutputStreamWriter
     */
    public static OutputStreamWriter getOutputStreamWriterFrom(
            XMLCryptoContext xmlctx) {

        Object obj = xmlctx
                .getProperty("iaik.xml.crypto.debug.OutputStream");
        // A stored writer is returned as is, while a raw stream is wrapped in a new
        // default-charset writer on every call.
        return
                obj instanceof OutputStreamWriter
                    ? (OutputStreamWriter) obj
                    : obj instanceof OutputStream
                      ? new OutputStreamWriter((OutputStream) obj)
                      : null;
    }

    /**
     * <code>topLevelLog</code>
     * 
     * @param msg - Object
     */
    public static void topLevelLog(Object msg) {
        topLevelLog(new Object[] { msg });
    }

    /**
     * <code>topLevelLog</code>
     * 
     * @param msg - Object[]
     */
    public static void topLevelLog(Object[] msg) {
        
        // The property is read only on the first call, with System.err as its default.
        TOP_LEVEL_LOG = (TOP_LEVEL_LOG != null)
                            ? TOP_LEVEL_LOG
                            : XSecProvider.getSysProperty(TOP_LEVEL_LOG_PROP, SYS_ERR);
        PrintStream ps;
        if (SYS_ERR.equals(TOP_LEVEL_LOG)) {
            ps = System.err;
        } else if (SYS_OUT.equals(TOP_LEVEL_LOG)) {
            ps = System.out;
        } else if ("".equals(TOP_LEVEL_LOG)) {
            // An empty value turns top-level logging off entirely.
            return;
        } else { // the value is a class to be instantiated
            try {
                // Any other value must name a PrintStream class with a public no-argument
                // constructor; if it cannot be loaded or created, the error is printed and the
                // process exits.
                ps = (PrintStream)Class.forName(TOP_LEVEL_LOG).getConstructor(new Class[0]).newInstance(null);
            } catch (Throwable e) {
                System.err.println("Problem with " + TOP_LEVEL_LOG);
                e.printStackTrace();
                ps = null;
                System.exit(1);
            }
        }
        for (int i = 0; i < msg.length; i++) {
            // Elements are printed back to back with no separator and must be non-null, followed
            // by a single line break.
            ps.print(msg[i].toString());
        }
        ps.println();
    }
}

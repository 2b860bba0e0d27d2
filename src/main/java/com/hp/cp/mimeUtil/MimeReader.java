package com.hp.cp.mimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Extracts a multipart/related MIME package written by MimePackager. The JDF and JMF parts go to
 * outputDir as baseFileName.jdf and baseFileName.jmf, every other part goes to assetDir under its
 * file name, and each cid: URL is turned back into the file: URL of the extracted part.
 */
public class MimeReader {
    
    public MimeReader() {}
    
    /**
     * Reads every part before writing anything. Only the last JDF or JMF part is kept, and nothing
     * is written for a kind of part the package does not hold.
     */
    public void extractMimePackage(InputStream mimeInputStream, String outputDir, String baseFileName, String assetDir) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities while parsing the parts
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session, mimeInputStream);
        Multipart packageMultipart = (Multipart) message.getContent();
        
        File jdfFile = new File(outputDir, baseFileName + ".jdf");
        File jmfFile = new File(outputDir, baseFileName + ".jmf");
        File assetFileDir = new File(assetDir);
        new File(outputDir).mkdirs();
        assetFileDir.mkdirs();
        
        Document jdftDoc = null;
        Document jmfDoc = null;
        // Content-ID, angle brackets included, to the file: URL of the extracted part
        Map<String, String> cidUrls = new HashMap<String, String>();
        
        // All parts are extracted first, so a FileSpec can point at an asset part that comes after
        // the JDF part.
        for (int i = 0; i < packageMultipart.getCount(); i++) {
            MimeBodyPart bodyPart = (MimeBodyPart) packageMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("application/vnd.cip4-jdf+xml")) {
                jdftDoc = builder.build(bodyPart.getInputStream());
                // The JDF part is mapped too, so the JMF QueueSubmissionParams cid: URL can point
                // at the extracted JDF file.
                cidUrls.put(bodyPart.getContentID(), jdfFile.toURI().toString());
            } else if (bodyPart.isMimeType("application/vnd.cip4-jmf+xml")) {
                jmfDoc = builder.build(bodyPart.getInputStream());
            } else {
                // file names were RFC 2047 encoded by MimePackager
                File assetFile = new File(assetFileDir, MimeUtility.decodeText(bodyPart.getFileName()));
                bodyPart.saveFile(assetFile);
                cidUrls.put(bodyPart.getContentID(), assetFile.toURI().toString());
            }
        }
        
        // Rewriting waits until the loop ends, so the map holds every part whatever the part
        // order.
        if (jdftDoc != null) {
            replaceContentIDs(jdftDoc, "FileSpec", cidUrls);
            writeDocument(jdftDoc, jdfFile);
        }
        if (jmfDoc != null) {
            replaceContentIDs(jmfDoc, "QueueSubmissionParams", cidUrls);
            writeDocument(jmfDoc, jmfFile);
        }
    }
    
    /**
     * Sets the URL attribute of each element named elementName from cid:X to the URL of the part
     * whose Content-ID is &lt;X&gt;. Other URLs, such as urn: ones, are kept.
     */
    private void replaceContentIDs(Document doc, String elementName, Map<String, String> cidUrls) {
        Iterator elementIterator = doc.getDescendants(new ElementFilter(elementName));
        while (elementIterator.hasNext()) {
            Element currElem = (Element) elementIterator.next();
            String url = currElem.getAttributeValue("URL");
            if (url != null && url.startsWith("cid:")) {
                // The map keys keep their angle brackets, so cid:abc is looked up as <abc>.
                String fileUrl = cidUrls.get("<" + url.substring("cid:".length()) + ">");
                // A cid: URL with no matching part is left unchanged.
                if (fileUrl != null) {
                    currElem.setAttribute("URL", fileUrl);
                }
            }
        }
    }
    
    /**
     * The stream is closed even when writing fails.
     */
    private void writeDocument(Document doc, File file) throws Exception {
        OutputStream outStream = new FileOutputStream(file);
        try {
            new XMLOutputter().output(doc, outStream);
        } finally {
            outStream.close();
        }
    }
}

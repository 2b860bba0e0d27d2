package com.hp.cp.mimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.rmi.server.UID;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Builds a multipart/related MIME package from a JDF ticket, an optional JMF message and the asset
 * files named by the ticket's FileSpec elements. Each of those references is replaced by a cid:
 * URL that points to its part.
 */
public class MimePackager {
    private String jmfFilePath = null;
    private String jdfFilePath = null;
    private String assetFileDirPath = null;
    
    private Document jdftDoc = null;
    private Document jmfDoc = null;
    
    private Multipart packageMultipart = null;
    private String outputFilePath = null;
    
    //using MimeMessage instead of MimeBodyPart to write out the package
    private MimeMessage message = null;
    
    private FileSystemManager fsManager = null;
        
    /**
     * Default constructor.  Initialize jdftDoc and jmfDoc with null.
     */
    public MimePackager() {}
    
    /**
     * The JMF file is parsed only when outputFilePath ends with ".mjm" (case-sensitive). Otherwise
     * jmfDoc stays null and jmfFilePath may be null. Both XML files are parsed here, so a missing
     * or malformed input fails construction.
     */
    public MimePackager(String jmfFilePath, String jdfFilePath, String assetFileDirPath, String outputFilePath) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities while parsing the input files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
        jdftDoc = builder.build(new FileInputStream(jdfFilePath));
        if (outputFilePath.endsWith(".mjm")) {
        	jmfDoc = builder.build(new FileInputStream(jmfFilePath));
        }
        
        this.jmfFilePath = jmfFilePath;
        this.jdfFilePath = jdfFilePath;
        this.assetFileDirPath = assetFileDirPath;
        this.outputFilePath = outputFilePath;
        
        // encode the file names written to the content disposition header
        System.setProperty("mail.mime.encodefilename", "true");
        
        // creating a multipart related message package
        packageMultipart = new MimeMultipart("related");
        // create a message for the mulitpart message package
        Session session = Session.getInstance(new Properties());
        message = new MimeMessage(session);
        
        // set the multipart message package as the content of the message
        message.setContent(packageMultipart);
    }
    
    /**
     * Order matters. addAssets rewrites FileSpec URLs in jdftDoc before addJDF serializes it, and
     * addJDF rewrites the JMF queue URL before addJMF serializes jmfDoc. JDF and JMF are each
     * inserted at index 0, so the parts end up as JMF, JDF, then the assets.
     */
    public void createMIMEPackage() throws JDOMException, IOException, MessagingException, URISyntaxException {        
        addAssets();
        addJDF();
        //only add JMF content if it is a mjm file, not a mjd file.
        if (jmfDoc != null) {
        	addJMF();
        }
        
        // save all the changes we have made
        message.saveChanges();
        
        // saveChanges assigns a Message-ID, and removing it afterwards keeps it out of the written
        // file.
        message.removeHeader("Message-ID");
        
        // write the MimeMessage to a file
        FileSystemManager fileManager = VFS.getManager();

        // a relative path is taken from user.dir
        FileObject mimeFo = fileManager.resolveFile(new File(System.getProperty("user.dir")), outputFilePath);
        OutputStream mimeOutputStream = mimeFo.getContent().getOutputStream();
        try {
            message.writeTo(mimeOutputStream);
        } finally {
            mimeOutputStream.close();
        }
       
    }
    
    private void addJMF() throws JDOMException, IOException, MessagingException {
        //add jmf part
        MimeBodyPart JMFMimeBodyPart = new MimeBodyPart();
        // write the JMF document to a stream        
        XMLOutputter outputter = new XMLOutputter();
        ByteArrayOutputStream JMFDocOutStream = new ByteArrayOutputStream();
        outputter.output(jmfDoc, JMFDocOutStream);
        
        // use a DataSource to feed the JMF Document to a part
        
        DataSource JMFDocDataSource = new ByteArrayDataSource(JMFDocOutStream
                .toByteArray(), "application/vnd.cip4-jmf+xml");
        JMFMimeBodyPart.setDataHandler(new DataHandler(JMFDocDataSource));
        
        // set the file name for the content disposition header field
        JMFMimeBodyPart.setFileName("SubmitQueueEntry.jmf");
        
        //set a content-ID
		JMFMimeBodyPart.setContentID("<" + getUniqueContentID() +">");
        
        // set the content disposition to indicate an attachment
        JMFMimeBodyPart.setDisposition("attachment");
        
		// The part must already be in the message before getContentSize runs, because its
		// saveChanges fills in this part's transfer encoding.
		packageMultipart.addBodyPart(JMFMimeBodyPart, 0);

		JMFMimeBodyPart.setHeader("Content-Length",
				Integer.toString(getContentSize(JMFMimeBodyPart)));
    }
    
    private void addJDF() throws JDOMException, IOException, MessagingException {
    	//add jdf part
        MimeBodyPart JDFMimeBodyPart = new MimeBodyPart();
        // write the JDF document to a stream        
        XMLOutputter outputter = new XMLOutputter();
        ByteArrayOutputStream JDFDocOutStream = new ByteArrayOutputStream();
        outputter.output(jdftDoc, JDFDocOutStream);

        DataSource JDFDocDataSource = new ByteArrayDataSource(JDFDocOutStream
                .toByteArray(), "application/vnd.cip4-jdf+xml");
        JDFMimeBodyPart.setDataHandler(new DataHandler(JDFDocDataSource));

        // set the file name for the content disposition header field
        JDFMimeBodyPart.setFileName(jdfFilePath.substring(jdfFilePath
                .lastIndexOf(File.separator) + 1));

        //set a content-ID
        String ticketCID = getUniqueContentID();
		JDFMimeBodyPart.setContentID("<" + ticketCID +">");

        // set the content disposition to indicate an attachment
        JDFMimeBodyPart.setDisposition("attachment");
        
        packageMultipart.addBodyPart(JDFMimeBodyPart, 0);

		// Only the first QueueSubmissionParams element is rewritten. A JMF without one makes
		// next() throw NoSuchElementException.
		if (jmfDoc != null) {
			// replace the URL attribute of <QueueSubmissionParams> with
			// Content-ID cid:
            Iterator queueSubParamsIter = jmfDoc
                    .getDescendants(new ElementFilter("QueueSubmissionParams"));

			Element queueSubParamsElem = (Element) queueSubParamsIter.next();

            queueSubParamsElem.setAttribute("URL", "cid:" + ticketCID);
			
		}

        JDFMimeBodyPart.setHeader("Content-Length", Integer.toString(
                getContentSize(JDFMimeBodyPart)));
    }
    
    private void addAssets() throws IOException, MessagingException, URISyntaxException {
        //add assets if any
        String elementName = "FileSpec";
        String attributeName = "URL";
        
        File assetFileDir = new File(assetFileDirPath);
        
        Iterator elementIterator = jdftDoc.getDescendants(new ElementFilter(
                elementName));
        Element currElem = null;

        String url = null;
        String urlFileName = null;
        String assetFilePath = null;
        
        MimeBodyPart assetMimeBodyPart = null;
        String assetCID = null;
        
		while (elementIterator.hasNext()) {

            currElem = (Element) elementIterator.next();
            url = currElem.getAttributeValue(attributeName);
			// a FileSpec without a URL names no file, so it gets no part
			if (url == null) {
				continue;
			}

			// a URL without a scheme is taken whole as the file's path
			int colonIndex = url.indexOf(':');
            String scheme = colonIndex < 0 ? "" : url.substring(0, colonIndex);
			System.out.print("asset: scheme=" + scheme + "\t");

			String rest = url.substring(colonIndex + 1);

			System.out.println("ssp=" + rest);

			// urn: URLs name no local file, so they get no part and keep their original URL.
			if (scheme.equalsIgnoreCase("urn")) {

				continue;

			}

			// keep only the last path segment as the file name
			urlFileName = rest.substring(rest.lastIndexOf("/") + 1);

            assetFilePath = assetFileDir.getAbsolutePath() + File.separator
                    + urlFileName;
        
            File assetFile = new File(assetFilePath);
            // A missing asset aborts the whole package before anything is written to
            // outputFilePath.
            if (!assetFile.exists()) {
                throw new FileNotFoundException("Asset file '" + urlFileName + "'" + " not found in '" + assetFileDirPath + "'");
            }
            assetMimeBodyPart = new MimeBodyPart();
            assetMimeBodyPart.attachFile(assetFilePath);

			// set a content-ID for the asset part
            assetCID = getUniqueContentID();
			assetMimeBodyPart.setContentID("<" + assetCID + ">");

			// set the URL with the CID in the JDF document
            currElem.setAttribute(attributeName, "cid:" + assetCID);

			// set the content disposition to indicate an attachment
			assetMimeBodyPart.setDisposition("attachment");
			
			// add the part containing the asset file to the multipart message package
			packageMultipart.addBodyPart(assetMimeBodyPart);

			// force base64 encoding for .jlt files
            if (assetFilePath.endsWith(".jlt")) {
				// Set before getContentSize so the length is measured with base64 applied.
				assetMimeBodyPart.setHeader("Content-Transfer-Encoding",
						"base64");
			}

			assetMimeBodyPart.setHeader("Content-Length", Integer.toString(
                    getContentSize(assetMimeBodyPart)));

		}	    
    }
    
    /**
     * Returns the byte count of the part's content after transfer encoding, which is what
     * Content-Length records here. Headers are not counted. saveChanges runs first so
     * getEncoding() reports the encoding the written part will use. Each call re-saves the whole
     * message.
     */
    private int getContentSize(MimeBodyPart bodyPart) throws IOException, MessagingException {
        // save all the changes we have made
        message.saveChanges();

        // get a stream which encodes
        ByteArrayOutputStream encodedBAOutputStream = new ByteArrayOutputStream();
        OutputStream encodedOutputStream = MimeUtility.encode(encodedBAOutputStream, bodyPart
                .getEncoding());

        // write the part's content to the encoded stream
        bodyPart.getDataHandler().writeTo(encodedOutputStream);
        encodedOutputStream.flush();
        
        return encodedBAOutputStream.size();
    }
    
    /**
     * UID is unique only on the host that generates it. The fixed domain gives the id@domain form,
     * and callers add the angle brackets.
     */
    private String getUniqueContentID() {
        UID uid = new UID();
        return uid.toString() + "@packager.example";
    }
}

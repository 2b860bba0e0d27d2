/*
 * Tests run MimeUtil.main end to end in a temporary folder and check the packages and files it
 * writes. Before each test, writeInputs writes a JDF, a JMF and two assets, and points user.dir at
 * the folder. The tests call pack or run, which capture everything main prints. They then reopen
 * the package with JavaMail, or parse the extracted files with JDOM, and compare part order,
 * Content-IDs and URL attributes. restoreUserDir puts user.dir back after each test so that later
 * tests see the real working directory.
 */
package com.hp.cp.mimeUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private String userDir = System.getProperty("user.dir");
    /**
     * Filled in writeInputs with i * 31 cut to a byte, so the content is neither all zero nor
     * plain text. For example, i = 9 gives 279, which is stored as 23.
     */
    private byte[] pdfBytes = new byte[3000];

    @Before
    public void writeInputs() throws Exception {
        dir = tmp.getRoot();
        // -pack is given relative -mime paths, which are taken from user.dir
        System.setProperty("user.dir", dir.getAbsolutePath());
        for (int i = 0; i < pdfBytes.length; i++) {
            pdfBytes[i] = (byte) (i * 31);
        }
        FileUtils.writeByteArrayToFile(new File(dir, "assets/doc.pdf"), pdfBytes);
        FileUtils.writeStringToFile(new File(dir, "assets/layout.jlt"), "layout", "UTF-8");
        // The four FileSpecs cover an absolute file URL whose name matches an asset, a relative
        // name, a urn: URL and an element with no URL attribute.
        FileUtils.writeStringToFile(new File(dir, "job.jdf"), "<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\">"
                + "<FileSpec URL=\"file:///elsewhere/doc.pdf\"/><FileSpec URL=\"layout.jlt\"/>"
                + "<FileSpec URL=\"urn:cip4:profile\"/><FileSpec/></JDF>", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "submit.jmf"), "<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\">"
                + "<Command><QueueSubmissionParams URL=\"http://host/job.jdf\"/></Command></JMF>", "UTF-8");
    }

    @After
    public void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    private String path(String name) {
        return new File(dir, name).getAbsolutePath();
    }

    /** Runs MimeUtil.main and returns what it printed to System.out and System.err. */
    private String run(String... args) {
        // Both streams are saved first, so the finally block can restore them even when main
        // throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        // System.out is already the capturing stream at this point, so errors and normal output go
        // into one buffer in the order they are printed.
        System.setErr(System.out);
        try {
            MimeUtil.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString();
    }

    /**
     * The -jdf and -assetdir paths are absolute, while mimeName stays relative. parts later reads
     * the package through path(mimeName), from the temporary folder.
     */
    private String pack(String mimeName, String... more) {
        List<String> args = new ArrayList<String>(Arrays.asList("-pack", "-mime", mimeName,
                "-jdf", path("job.jdf"), "-assetdir", path("assets")));
        args.addAll(Arrays.asList(more));
        return run(args.toArray(new String[0]));
    }

    private MimeMultipart parts(String mimeName) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new FileInputStream(path(mimeName)));
        return (MimeMultipart) message.getContent();
    }

    /**
     * Accepts either an extracted File or a MimeBodyPart. It returns each matching element's URL
     * attribute in document order, with null where the attribute is absent.
     */
    private List<String> urls(Object source, String elementName) throws Exception {
        org.jdom.Document doc = source instanceof File ? new SAXBuilder().build((File) source)
                : new SAXBuilder().build(((MimeBodyPart) source).getInputStream());
        List<String> urls = new ArrayList<String>();
        Iterator it = doc.getDescendants(new ElementFilter(elementName));
        while (it.hasNext()) {
            urls.add(((Element) it.next()).getAttributeValue("URL"));
        }
        return urls;
    }

    /**
     * Strips the angle brackets from the Content-ID, so "<abc>" becomes "cid:abc", the form the
     * packager writes into URL attributes.
     */
    private static String cid(MimeBodyPart part) throws Exception {
        String contentId = part.getContentID();
        return "cid:" + contentId.substring(1, contentId.length() - 1);
    }

    @Test
    public void packMjmLinksJmfJdfAndAssetsByContentId() throws Exception {
        pack("job.mjm", "-jmf", path("submit.jmf"));
        MimeMultipart multipart = parts("job.mjm");
        // Expected order: the JMF part, then the JDF part, then the two assets in FileSpec order.
        assertEquals(4, multipart.getCount());
        MimeBodyPart jmf = (MimeBodyPart) multipart.getBodyPart(0);
        MimeBodyPart jdf = (MimeBodyPart) multipart.getBodyPart(1);
        MimeBodyPart pdf = (MimeBodyPart) multipart.getBodyPart(2);
        MimeBodyPart jlt = (MimeBodyPart) multipart.getBodyPart(3);
        assertTrue(jmf.isMimeType("application/vnd.cip4-jmf+xml"));
        assertTrue(jdf.isMimeType("application/vnd.cip4-jdf+xml"));
        assertEquals("doc.pdf", pdf.getFileName());
        assertEquals("base64", jlt.getEncoding());
        assertEquals(cid(jdf), urls(jmf, "QueueSubmissionParams").get(0));
        List<String> fileSpecs = urls(jdf, "FileSpec");
        assertEquals(cid(pdf), fileSpecs.get(0));
        assertEquals(cid(jlt), fileSpecs.get(1));
        assertEquals("urn:cip4:profile", fileSpecs.get(2));
        // A FileSpec without a URL attribute must still have none after packing.
        assertEquals(null, fileSpecs.get(3));
    }

    @Test
    public void packMjdHasNoJmfPartEvenWithJmfOption() throws Exception {
        pack("job.mjd", "-jmf", path("submit.jmf"));
        MimeMultipart multipart = parts("job.mjd");
        // JMF part, JDF part and two assets make four parts for .mjm. For .mjd, the -jmf option
        // adds no part, leaving JDF plus two assets.
        assertEquals(3, multipart.getCount());
        assertTrue(multipart.getBodyPart(0).isMimeType("application/vnd.cip4-jdf+xml"));
    }

    @Test
    public void unpackMjmRestoresFilesAndFileUrls() throws Exception {
        pack("job.mjm", "-jmf", path("submit.jmf"));
        // The package is unpacked into "out", which the reader creates with mkdirs.
        run("-unpack", "-mime", path("job.mjm"), "-outdir", path("out"), "-assetdir", path("out/assets"));
        File pdf = new File(dir, "out/assets/doc.pdf");
        assertArrayEquals(pdfBytes, FileUtils.readFileToByteArray(pdf));
        List<String> fileSpecs = urls(new File(dir, "out/job.jdf"), "FileSpec");
        assertEquals(pdf.toURI().toString(), fileSpecs.get(0));
        assertEquals(new File(dir, "out/assets/layout.jlt").toURI().toString(), fileSpecs.get(1));
        assertEquals("urn:cip4:profile", fileSpecs.get(2));
        // The JMF reference resolves to the extracted JDF, because the reader maps the JDF part's
        // Content-ID to its output file.
        assertEquals(new File(dir, "out/job.jdf").toURI().toString(),
                urls(new File(dir, "out/job.jmf"), "QueueSubmissionParams").get(0));
    }

    @Test
    public void missingAssetWritesNoPackage() throws Exception {
        new File(dir, "assets/layout.jlt").delete();
        String printed = pack("job.mjd");
        // The printed text is passed as the assertion message, so a failure shows what main
        // actually printed.
        assertTrue(printed, printed.contains("Asset file 'layout.jlt' not found"));
        assertFalse(new File(dir, "job.mjd").exists());
    }

    @Test
    public void wrongInputPrintsUsage() {
        // The three cases are: both modes given at once, an unpack of a job.zip name, and a .mjm
        // pack without -jmf. Each must print both the error line and the usage text.
        String[][] wrongInputs = {
            {"-pack", "-unpack", "-mime", path("job.mjm")},
            {"-unpack", "-mime", path("job.zip")},
            {"-pack", "-mime", path("job.mjm"), "-jdf", path("job.jdf"), "-assetdir", path("assets")},
        };
        for (String[] args : wrongInputs) {
            String printed = run(args);
            assertTrue(printed, printed.contains("Wrong input.") && printed.contains("usage: MimeUtil"));
        }
    }
}

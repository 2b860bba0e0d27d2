/*
 * Command-line entry point that either builds a MIME package from JDF, JMF and asset files or
 * extracts one back into files. It parses the arguments with commons-cli and checks that exactly
 * one of pack or unpack is chosen. It resolves the mime path against user.dir through VFS and
 * requires an mjm or mjd extension. Pack hands the job files and asset directory to MimePackager,
 * which writes the package. Unpack opens the file's stream and passes it, with the output
 * directory, base file name and asset directory, to MimeReader.extractMimePackage.
 */
package com.hp.cp.mimeUtil;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;

public class MimeUtil {
    private static final String PACK_FLAG = "pack";
    private static final String UNPACK_FLAG = "unpack";
    private static final String MIME_FLAG = "mime";
    private static final String OUTDIR_FLAG = "outdir";
    private static final String ASSETDIR_FLAG = "assetdir";
    private static final String JMF_FLAG = "jmf";
    private static final String JDF_FLAG = "jdf";
    
    /**
     * Only the mime option is marked required, so parsing fails without it. Which of jmf, jdf,
     * outdir and assetdir are needed depends on the mode and is checked in main instead.
     */
    private static Options buildOptions() {
        Option pack = new Option(PACK_FLAG, "create mjm or mjd file");
        Option unpack = new Option(UNPACK_FLAG, "extract parts from mjm or mjd file");
        
        // OptionBuilder holds its settings in static state that create() consumes and resets, so
        // each group of settings must be followed directly by its own create call, or settings
        // would leak into the next option.
        OptionBuilder.withArgName("file path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("path to mjm or mjd file");
        OptionBuilder.isRequired(true);
        Option mimeFileOp = OptionBuilder.create(MIME_FLAG);
        
        OptionBuilder.withArgName("file path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("path to jmf file");
        Option jmfFileOp = OptionBuilder.create(JMF_FLAG);
        
        OptionBuilder.withArgName("file path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("path to jdf file");
        Option jdfFileOp = OptionBuilder.create(JDF_FLAG);        
        
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("directory to extract JDF and JMF mime parts to, default to 'user.dir' if not specified.");
        Option outDirOp = OptionBuilder.create(OUTDIR_FLAG);
        
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("directory to extract PDL asset mime parts to, default to 'outdir' if not specified.");
        Option assetDirOp = OptionBuilder.create(ASSETDIR_FLAG);
        
        Options options = new Options();
        
        options.addOption(pack);
        options.addOption(unpack);
        options.addOption(mimeFileOp);
        options.addOption(jmfFileOp);
        options.addOption(jdfFileOp);
        options.addOption(outDirOp);
        options.addOption(assetDirOp);
        
        return options;
    }
    
    private static void showUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("MimeUtil", options);
    }
	
	public static void main(String[] args) {
	    String mimeFilePath = null;
	    String jmfFilePath = null;
	    String jdfFilePath = null;
	    String outputDir = null;
	    String assetDir = null;
	    String userDir = System.getProperty("user.dir");
	    
	    Options options = buildOptions();
	    
	    CommandLineParser parser = new PosixParser();
	    try {
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);
            // The parser does not make pack and unpack exclusive, so both the both-given and
            // neither-given cases are rejected here by hand.
            if (line.hasOption(PACK_FLAG) && line.hasOption(UNPACK_FLAG)) {
                String errMsg = "Only one of the following options can be chosen: "
                        + PACK_FLAG + " or " + UNPACK_FLAG;
                throw new ParseException(errMsg);
            } else if (!line.hasOption(PACK_FLAG)
                    && !line.hasOption(UNPACK_FLAG)) {
                String errMsg = "At least one of the following options should be chosen: "
                        + PACK_FLAG + " or " + UNPACK_FLAG;
                throw new ParseException(errMsg);
            }
            mimeFilePath = line.getOptionValue(MIME_FLAG);
            FileSystemManager fileManager = VFS.getManager();

            // a relative path is taken from user.dir
            FileObject mimeFo = fileManager.resolveFile(new File(userDir), mimeFilePath);
            // VFS returns the extension without its dot, so one is prefixed to compare with the
            // literals below. The check is case-sensitive: "job.MJM" gives ".MJM" and is rejected,
            // and a name with no extension gives "." and is also rejected.
            String mimeFileExtension = "." + mimeFo.getName().getExtension();
            
            if (!mimeFileExtension.equals(".mjm") && !mimeFileExtension.equals(".mjd")) {
                String errMsg = "The MIME file (" + mimeFilePath + ") needs to have extension 'mjd' or 'mjm'.";
                throw new ParseException(errMsg);
            }
    
	        if (line.hasOption(PACK_FLAG)) {
                System.out.println("Start creating MIME file ...");
	            // A jmf file is needed only for mjm output; for mjd it may still be given, and
	            // MimePackager parses it only when the output path ends with ".mjm".
	            if (line.hasOption(JMF_FLAG)) {	    	        
	                jmfFilePath = line.getOptionValue(JMF_FLAG);
	            } else if (mimeFileExtension.equals(".mjm")) {
                    throw new ParseException(
                            "jmf file is required for creating mjm file.");
	            }
                	            
	            if (line.hasOption(JDF_FLAG)) {    	        
	    	        jdfFilePath = line.getOptionValue(JDF_FLAG);
	    	    } else {
                    throw new ParseException(
                            "jdf file is required for creating mjd or mjm file.");
	    	    }
	            
	            // Unlike unpack, packing has no default asset directory, because every FileSpec
	            // URL in the JDF must be found as a file there.
	            if (line.hasOption(ASSETDIR_FLAG)) {
	            	assetDir = line.getOptionValue(ASSETDIR_FLAG);
	            } else {
                    throw new ParseException(
                            "assetdir is required for creating mjd or mjm file.");
	            }
	            
	            try {
	                MimePackager mimePackager = new MimePackager(jmfFilePath, jdfFilePath, assetDir, mimeFilePath);
                    mimePackager.createMIMEPackage();
                    System.out.println(mimeFilePath
                            + " has been created successfully.");
	            } catch (Exception e) {
	                System.err.println("Error.  " + e.getMessage());
	                e.printStackTrace();
                }
	        }
	        
	        else if (line.hasOption(UNPACK_FLAG)) {
                System.out.println("Start extracting MIME file ...");
	            if (line.hasOption(OUTDIR_FLAG)) {    	        
	                outputDir = line.getOptionValue(OUTDIR_FLAG);
                } else {
                    // With no outdir, parts are extracted to the working directory, and assetdir
                    // below falls back to this same directory.
                    outputDir = userDir;
                    System.out
                            .println("outdir is not provided, using the default directory: "
                                    + userDir);
                }
	            
	            if (line.hasOption(ASSETDIR_FLAG)) {
                    assetDir = line.getOptionValue(ASSETDIR_FLAG);
	            } else {
                    assetDir = outputDir;
					System.out
                            .println("assetdir is not provided, using the default directory"
                                    + outputDir);
	            }
	    	    
	            InputStream mimeInputStream = null;
	    	    
				try {
                    // For "out/job.mjm" the base name is "job.mjm", indexOf(".mjm") is 3 and
                    // baseFileName is "job". indexOf finds the first match, so "a.mjm.mjm" yields
                    // "a".
                    String fileName = mimeFo.getName().getBaseName();
                    int index = fileName.indexOf(mimeFileExtension);
                    String baseFileName = fileName.substring(0, index);
                    
	                // Opening the content is inside this try, so a failure to read the file is
	                // reported as an extraction failure rather than by the outer
	                // FileSystemException handler.
	                mimeInputStream = mimeFo.getContent().getInputStream();
	                
	                MimeReader mimeReader = new MimeReader();
	                mimeReader.extractMimePackage(mimeInputStream, outputDir, baseFileName, assetDir);
                    
                    System.out.println(mimeFilePath
                            + " has been extracted successfully.");
	            } catch (Exception e) {
	                System.err.println("Failed in extracting mime package.  " + e.getMessage());
	                e.printStackTrace();
	            } finally {
	                // The stream is closed even when extraction throws, and closeQuietly ignores
	                // errors raised while closing.
	                if (mimeInputStream != null) {
	                    IOUtils.closeQuietly(mimeInputStream);
	                }
	            }
	        }
    	    
    	    
	    } catch (ParseException exp) {
            // oops, something went wrong
            System.err.println("Wrong input.  " + exp.getMessage());
            // Only input errors show the usage text, after the reason has been printed.
            showUsage(options);
        } catch (FileSystemException fsExp) {
            // Reached when VFS cannot resolve the mime path or read its name, before either mode
            // runs; no usage is shown.
            System.err.println("Error.  " + fsExp.getMessage());
	    }

	}
	
}

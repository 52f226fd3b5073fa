/*
 * Downloads a zip archive from the web API's /api/certificate path and writes the bytes of its
 * certificate.jks entry to a fixed file in the system temp directory, replacing any earlier file;
 * if no entry has that name, it throws a ZipException.
 */
package com.rensator.authenticator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class LaunchEx
{
    /**
     * Resolved once, when the class loads, from java.io.tmpdir; the tests read this same field to
     * find the written keystore.
     */
    public static final String keyStore = new File( System.getProperty( "java.io.tmpdir" ), "certificate.jks" ).getPath();

    // Fetch the certificate archive from the web API and unpack its keystore where SparkServer reads it
    public static void Launch( String webApiUrl ) throws URISyntaxException, ZipException, IOException
    {
        // The suffix is appended with no separator, so webApiUrl must not end in a slash; any
        // scheme that URL can open works, and the tests use a file: URL.
        try( InputStream in = new URI( webApiUrl + "/api/certificate" ).toURL().openStream();
             ZipInputStream zip = new ZipInputStream( in ) )
        {
            for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
            {
                if( entry.getName().equals( "certificate.jks" ) )
                {
                    // After getNextEntry, the zip stream yields only this entry's bytes, so only
                    // that entry is copied.
                    Files.copy( zip, Paths.get( keyStore ), StandardCopyOption.REPLACE_EXISTING );
                    return;
                }
            }
        }
        // Reached when the archive has no entries or none with that exact name.
        throw new ZipException( "certificate.jks not found in the certificate archive" );
    } // Launch
}

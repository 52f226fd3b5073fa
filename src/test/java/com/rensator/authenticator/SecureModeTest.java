package com.rensator.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spark.Spark;

// Runs in a JVM of its own (Spark is one static server); needs Xvfb and trayer (see README)
class SecureModeTest
{
    @Test
    void defaultStartServesHttpsWithTheWebApiKeystore() throws Exception
    {
        // Deleting the file first means the test can pass only with a keystore freshly fetched in
        // this run, not one left from an earlier run.
        Files.deleteIfExists( Paths.get( LaunchEx.keyStore ) );
        Process webApi = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
            "stubs/webapi/WebApi.java" ).inheritIO().start();
        try
        {
            // Waits for port 8383 to accept connections, trying 202 times with 200 ms between
            // tries, about 40 s, and then rethrows the last error.
            for( int tries = 0; ; tries++ )
            {
                try( Socket socket = new Socket( "localhost", 8383 ) )
                {
                    break;
                }
                catch( IOException ex )
                {
                    if( tries > 200 )
                        throw ex;
                    Thread.sleep( 200 );
                }
            }
            // No arguments means the default, secure mode, which is expected to fetch the keystore
            // into LaunchEx.keyStore.
            Authenticator.main( new String[ 0 ] );
            Spark.awaitInitialization();

            KeyStore keyStore = KeyStore.getInstance( new File( LaunchEx.keyStore ), "KEYSTORE_PASSWORD".toCharArray() );
            TrustManagerFactory trust = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trust.init( keyStore );
            SSLContext ssl = SSLContext.getInstance( "TLS" );
            // Null key managers mean the client presents no certificate; only trust is configured.
            ssl.init( null, trust.getTrustManagers(), null );
            HttpsURLConnection connection = ( HttpsURLConnection ) new URL( "https://localhost:33553/" ).openConnection();
            connection.setSSLSocketFactory( ssl.getSocketFactory() );
            assertEquals( "Web server running on port: 33553", new String( connection.getInputStream().readAllBytes() ) );
        }
        finally
        {
            webApi.destroy();
        }
    }

    @Test
    void launchFailures( @TempDir Path dir ) throws IOException
    {
        // Nothing listens on 8384, so opening the stream fails with an IOException.
        assertThrows( IOException.class, () -> LaunchEx.Launch( "http://localhost:8384/rensator.webapi" ) );

        // Lays out dir so that "file:" + dir + "/api/certificate" opens a zip file whose only
        // entry has another name, which reaches the ZipException at the end of Launch.
        Files.createDirectory( dir.resolve( "api" ) );
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( dir.resolve( "api/certificate" ) ) ) )
        {
            zip.putNextEntry( new ZipEntry( "other.txt" ) );
        }
        assertThrows( ZipException.class, () -> LaunchEx.Launch( "file:" + dir ) );
    }
}

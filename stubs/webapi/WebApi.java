// Stand-in for the web API that hands out the keystore, a server this machine lacks.
// Start: java stubs/webapi/WebApi.java -> http://localhost:8383/rensator.webapi/api/certificate
// makes a keystore for CN=localhost with keytool and answers it zipped as certificate.jks.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebApi
{
    public static void main( String[] args ) throws Exception
    {
        Path jks = Files.createTempDirectory( "webapi" ).resolve( "certificate.jks" );
        String keytool = Paths.get( System.getProperty( "java.home" ), "bin", "keytool" ).toString();
        Process process = new ProcessBuilder( keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-validity", "365", "-storetype", "JKS", "-keystore", jks.toString(),
            "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD" ).inheritIO().start();
        if( process.waitFor() != 0 )
            throw new IllegalStateException( "keytool failed" );
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( archive ) )
        {
            zip.putNextEntry( new ZipEntry( "certificate.jks" ) );
            zip.write( Files.readAllBytes( jks ) );
        }

        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 8383 ), 0 );
        server.createContext( "/rensator.webapi/api/certificate", exchange -> {
            exchange.getResponseHeaders().set( "Content-Type", "application/zip" );
            exchange.sendResponseHeaders( 200, archive.size() );
            try( OutputStream out = exchange.getResponseBody() )
            {
                archive.writeTo( out );
            }
        });
        server.start();
        System.out.println( "Web API stand-in on http://localhost:8383/rensator.webapi" );
    } // main
}

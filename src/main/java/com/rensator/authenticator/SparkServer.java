/*
 * Configures and starts the embedded Spark web server. In secure mode it calls LaunchEx.Launch and
 * enables HTTPS with LaunchEx.keyStore, then picks the port by mode, adds a filter writing CORS
 * headers, and registers a status route and a route returning the Windows domain and login as
 * JSON. The static corsHeaders map is shared by start and the filter, so the origin entry set in
 * start is what the filter sends.
 */
package com.rensator.authenticator;

import com.sun.security.auth.module.NTSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import spark.Filter;
import spark.Request;
import spark.Response;
import spark.Spark;

public class SparkServer 
{
    private static final HashMap<String,String> corsHeaders = new HashMap<>();
    
    static 
    {
        corsHeaders.put( "Access-Control-Allow-Methods", "GET,PUT,POST,DELETE,OPTIONS" );
        corsHeaders.put( "Access-Control-Allow-Headers", "Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin," );
        corsHeaders.put( "Access-Control-Allow-Credentials", "true" );
    }
    
    public static void start( String webApiUrl, boolean secure )
    {
        if( secure ) 
        {
            try 
            { 
                LaunchEx.Launch( webApiUrl ); 
            } 
            catch ( URISyntaxException | ZipException ex) 
            {
                Logger.getLogger( SparkServer.class.getName() ).log( Level.SEVERE, null, ex );
            }
            catch( IOException ex )
            {
                Logger.getLogger( SparkServer.class.getName()).log( Level.SEVERE, null, ex );
            }
            
            // This runs even when Launch threw, because those exceptions are only logged; the two
            // null arguments leave the truststore unset.
            Spark.secure( LaunchEx.keyStore, "KEYSTORE_PASSWORD", null, null );
        
        }
        
        int port = secure ? 33553 : 33552;
        
        Spark.port( port );
            
        // Only pages served from the web API's origin may read the answers
        URI webApi = URI.create( webApiUrl );
        corsHeaders.put( "Access-Control-Allow-Origin", webApi.getScheme() + "://" + webApi.getRawAuthority() );
        // Each call of start registers one more after-filter through applyCors.
        applyCors();
        
        Spark.get( "/", (req, res) -> "Web server running on port: ".concat( Integer.toString( port ) ) );
        
        Spark.get("/getuser", (req, res) -> {
           
            NTSystem ntSystem = new NTSystem();

            InetAddress addr = InetAddress.getByName( InetAddress.getLocalHost().getHostName());
            String hostnameCanonical = addr.getCanonicalHostName();
            // The domain is everything after the first dot of the canonical host name, e.g.
            // pc1.corp.example.com gives corp.example.com; a name with no dot gives an empty
            // domain.
            String strDomainName = hostnameCanonical.contains( "." ) ? hostnameCanonical.substring(hostnameCanonical.indexOf(".") + 1) : "";

            return "{\"windowsDomain\": \"" + strDomainName + "\", \"windowsLogin\": \"" + ntSystem.getName() + "\", \"secret\":\"SECRET_PLACEHOLDER\"}";
           
        });
        
        System.out.println( "Started server on port: ".concat( Integer.toString( port ) ) );
    } // start
    
    public static final void  applyCors() 
    {
        Filter filter = new Filter()
        {
            @Override
            public void handle( Request request, Response response) throws Exception 
            {
                // The filter runs after each route has produced its answer, so every response, the
                // plain-text status one included, carries these headers.
                corsHeaders.forEach((key, value) -> {
                    response.header(key, value);
                });
            }
        };
        
        Spark.after(filter);
    } // applyCors
}

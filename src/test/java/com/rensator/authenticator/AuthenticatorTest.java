/*
 * Integration tests that start the whole Authenticator once in insecure mode, then drive it over
 * plain HTTP on port 33552 and through its tray menu and AWT windows. Every test shares the server
 * started in start(). trayStopAndStart stops it and starts it again before returning, so the
 * server is running afterwards if its assertions pass.
 */
package com.rensator.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Dialog;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spark.Spark;

// Needs a display with a system tray (Xvfb and trayer, see README)
class AuthenticatorTest
{
    @BeforeAll
    static void start()
    {
        // With secure=false the server answers over plain HTTP on 33552.
        Authenticator.main( new String[] { "secure=false", "ignored" } );
        // Blocks until the server is listening, so the first request is not refused.
        Spark.awaitInitialization();
    }

    /**
     * openConnection does not connect yet; the first read such as getResponseCode or
     * getInputStream does.
     */
    static HttpURLConnection get( String path ) throws IOException
    {
        return ( HttpURLConnection ) new URL( "http://localhost:33552" + path ).openConnection();
    }

    static String body( HttpURLConnection connection ) throws IOException
    {
        // getInputStream throws on an error status, so a call to body also fails on a non-success
        // response; bytes are decoded with the platform charset.
        return new String( connection.getInputStream().readAllBytes() );
    }

    static void click( MenuItem item )
    {
        // Builds the event AWT would send and calls each listener directly on the test thread, so
        // the menu action has finished before click returns.
        ActionEvent event = new ActionEvent( item, ActionEvent.ACTION_PERFORMED, item.getLabel() );
        for( ActionListener listener : item.getActionListeners() )
            listener.actionPerformed( event );
    }

    @Test
    void trayIconShown()
    {
        // Takes the first tray icon, so it assumes the Authenticator's icon is the only one or the
        // first one.
        assertEquals( "Adept Authenticator", SystemTray.getSystemTray().getTrayIcons()[0].getToolTip() );
    }

    @Test
    void statusPageWithCorsHeaders() throws IOException
    {
        HttpURLConnection connection = get( "/" );
        assertEquals( "Web server running on port: 33552", body( connection ) );
        assertEquals( "GET,PUT,POST,DELETE,OPTIONS", connection.getHeaderField( "Access-Control-Allow-Methods" ) );
        // The allowed origin is port 8383, the port where SecureModeTest runs the web API.
        assertEquals( "http://localhost:8383", connection.getHeaderField( "Access-Control-Allow-Origin" ) );
        assertEquals( "Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin,", connection.getHeaderField( "Access-Control-Allow-Headers" ) );
        assertEquals( "true", connection.getHeaderField( "Access-Control-Allow-Credentials" ) );
    }

    @Test
    void getUser() throws IOException
    {
        // Derives the expected domain the way the endpoint is expected to: the canonical host name
        // after its first dot, for example "pc1.corp.lan" gives "corp.lan", and a name without a
        // dot gives "".
        String host = InetAddress.getByName( InetAddress.getLocalHost().getHostName() ).getCanonicalHostName();
        String domain = host.contains( "." ) ? host.substring( host.indexOf( "." ) + 1 ) : "";
        assertEquals( "{\"windowsDomain\": \"" + domain + "\", \"windowsLogin\": \""
            + System.getProperty( "user.name" ) + "\", \"secret\":\"SECRET_PLACEHOLDER\"}", body( get( "/getuser" ) ) );
    }

    @Test
    void trayStopAndStart() throws IOException
    {
        click( TrayUI.stopItem );
        // Once the server is stopped, nothing listens on 33552 and connecting is refused.
        assertThrows( ConnectException.class, () -> get( "/" ).getResponseCode() );
        assertFalse( TrayUI.stopItem.isEnabled() );

        click( TrayUI.startItem );
        // Starting again is asynchronous, so the test waits before requesting.
        Spark.awaitInitialization();
        assertEquals( "Web server running on port: 33552", body( get( "/" ) ) );
        assertFalse( TrayUI.startItem.isEnabled() );
    }

    @Test
    void infoBoxShowsDialog() throws InterruptedException
    {
        // infoBox blocks until its dialog closes, so it runs on its own thread while the test
        // looks for the window.
        Thread box = new Thread( () -> Authenticator.infoBox( "message", "title" ) );
        box.start();
        Dialog dialog = null;
        // Polls every 100 ms for up to 100 tries, about 10 s; if no dialog appears, dialog stays
        // null and the next assertion fails with a NullPointerException.
        for( int tries = 0; tries < 100 && dialog == null; tries++ )
        {
            Thread.sleep( 100 );
            for( Window window : Window.getWindows() )
                if( window instanceof Dialog && window.isShowing() )
                    dialog = ( Dialog ) window;
        }
        assertEquals( "InfoBox: title", dialog.getTitle() );
        // Closing the dialog lets infoBox return, so join does not hang.
        dialog.dispose();
        box.join();
    }
}

/*
 * Builds the system tray icon with a Start, Stop and Exit menu and starts the Spark server once
 * the icon is shown; menu clicks come back to actionPerformed, which stops or restarts the server
 * or exits the process. The menu items and popup are static and so shared by all instances, while
 * the tray icon and web API URL belong to the instance. showSystemTray must run before Stop is
 * chosen, since Stop uses the tray icon it sets.
 */
package com.rensator.authenticator;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import spark.Spark;

public class TrayUI implements ActionListener, ItemListener
{
    /**
     * Base64 text of the icon image, turned into an Image by decodeToImage.
     */
    public final String iconImage = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAByUlEQVR42mNkwAH0DAzFVdXUTBgYGBnu3Lp55uKF8y+xqWNEF5CQlOSoa2ydoKymlvzt5w8WkBgXO8efe3duz22qqyl4/uzpD7wGLFq+eiO3AL/fy/dvf719/foQw///DMJiYnbigsJs3z993hQTHuyP04DQiCiPxLT07feePXm3dPYsx+MHD14CiZvb2urFpmfsV5KSEVo0d47niqWLd2A1oLalbYqihnr20UMH6+ZOmtSMLJeYnVNj6+jY/Oj2nakNleU5WA2oaWtcKSmvGnZo24rwlUs3rUJxXaRPmINP1MqXT+6taiqvCccw4OQSnvnP2RLi7n4yZHKRns+gwHsZJWwefNZl2PM0kUGZ7/w/mT8LFplEfUlEMeDjEf6/X39xM736KskgL3CXgYnxP4oB//4zMjz8oMwgxv2cgZvt6z9+m4/MKAZ8WiXwn+ETIwMjZsSggP9AyMD3n4Ev7AMjqgFzBP///sTB8PcXM14DmNn+MrDy/WDgS3mPasDnOUL///5kZvj3lwmvAUzM/xiY2f8y8Ka8o4EBvz6xE+UFNr6ftDHgL8iFDMSBf0ADUKPxZCPffC1pljgiDPl349nfRaZ1H8EJCQDvqckRsJue8gAAAABJRU5ErkJggg==";
    public static MenuItem startItem = new MenuItem("Start");
    public static MenuItem stopItem = new MenuItem("Stop");
    public static MenuItem exitItem = new MenuItem("Exit");
    final static PopupMenu popup = new PopupMenu();  
    TrayIcon trayIcon; 
    
    private String webApiUrl = "";
    
    public class ExitListener implements ActionListener 
    {
        @Override
        public void actionPerformed( ActionEvent event ) 
        {
            System.out.println( event.getActionCommand() ); 
        }  
    } // ExitListener 
    
    public TrayUI( ) { }
    
    public TrayUI( String url ) 
    {
        webApiUrl = url;
    }
    
    public void showSystemTray( Boolean secure ) 
    {
        // Without tray support nothing is shown and the server is never started.
        if ( !SystemTray.isSupported( ) ) 
        { 
            System.out.println( "SystemTray is not supported" );  
        }
        else 
        {
        
            trayIcon = new TrayIcon( createImage( "images/bulb.gif", "tray icon" ) );
            
            final SystemTray tray = SystemTray.getSystemTray();
            
            trayIcon.setToolTip( "Adept Authenticator" );
            
            popup.add( startItem );
            popup.add( stopItem );
            // All three items send their clicks to this object's actionPerformed, which tells them
            // apart by label.
            startItem.addActionListener( this );
            stopItem.addActionListener( this );
            // Start is disabled at first because the server is started at the end of this method,
            // leaving only Stop usable.
            startItem.setEnabled( false );
            
            popup.addSeparator();
                    
            popup.add( exitItem ); 
            
            exitItem.addActionListener( this );
            
            trayIcon.setPopupMenu( popup );
        
            try 
            { 
                tray.add( trayIcon ); 
            } 
            catch ( AWTException e ) 
            {  
                // A failure to add the icon is only printed; the server still starts below.
                System.out.println( "TrayIcon could not be added." ); 
            }
            
            startServer( secure );
        }
    } // showSystemTray

    // Decode the embedded Base64 icon; path and description are not used
    protected Image createImage( String path, String description )
    { 
        return decodeToImage( iconImage );
    } // createImage
    
    public static BufferedImage decodeToImage( String imageString ) 
    {
        BufferedImage image = null;
        byte[] imageByte;
        try 
        {
            // Any decode or read error is printed and null returned; ImageIO.read also returns
            // null for bytes in no format it knows.
            imageByte = Base64.getDecoder().decode( imageString );
            ByteArrayInputStream bis = new ByteArrayInputStream( imageByte );
            image = ImageIO.read( bis );
            bis.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }


    @Override
    public void itemStateChanged( ItemEvent ie ) 
    {
        
    }

    @Override
    public void actionPerformed( ActionEvent ae ) 
    {
        // A menu item's action command defaults to its label, so the cases must match the labels
        // given to the items above.
        String cmd = ae.getActionCommand();
        
        switch ( cmd ) 
        {
            // A restart from the menu always uses the plain server on port 33552, whatever mode
            // the application started in.
            case "Start":
                /* start server */
                startServer( false );
                startItem.setEnabled( false );
                stopItem.setEnabled( true );
                break;
            case "Stop":
                // awaitStop blocks until Spark has shut down, so a following Start finds the
                // server fully stopped.
                Spark.stop();
                Spark.awaitStop();
                startItem.setEnabled( true );
                stopItem.setEnabled( false );
                trayIcon.displayMessage( "AutoVue Convert", "Web server stopped", TrayIcon.MessageType.INFO );
                break;
            case "Exit":
                // Exits the whole JVM, ending the server along with the tray icon.
                System.exit( 0 );
                break;
            case "Settings":
                EventQueue.invokeLater(new Runnable() 
                {
                   @Override
                   public void run() 
                   {
                   }
                });
                
                break;
        }
    }
    
    private void startServer( Boolean secure ) 
    {
        // Uses the URL given to the constructor, which SparkServer turns into the allowed CORS
        // origin.
        SparkServer.start( webApiUrl, secure );
    } // startServer
}

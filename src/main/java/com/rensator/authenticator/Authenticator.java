/*
 * Reads key=value arguments, chooses secure mode and the web API URL, and passes both to a TrayUI,
 * whose showSystemTray call adds the tray icon and starts the server.
 */
package com.rensator.authenticator;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class Authenticator
{
    public static void main( String[] args )
    {
        Boolean secure = true;
        Map<String, String> params = new HashMap<>();
        for( String value : args ) 
        {
            // Only the parts around the first '=' are kept, so a=b=c stores key a with value b,
            // and arguments with no '=' are dropped.
            String[] arr = value.split( "=" );
            
            if( arr.length > 1 ) 
                params.put(arr[0], arr[1]);
        }
        
        // Secure stays true unless a secure argument is given whose value isn't exactly "true".
        if( params.get( "secure" ) != null ) 
            secure = params.get("secure").equals("true");
        
        System.out.println( "secured: " + params.get( "secure") );
    
        String webApiUrl = params.getOrDefault( "-paramWebApiURL", "http://localhost:8383/rensator.webapi" );
        
        System.out.println( "webapiurl: " + webApiUrl );
        
        TrayUI tray = new TrayUI( webApiUrl );
        
        tray.showSystemTray( secure );
    } // main

    public static void infoBox(String infoMessage, String titleBar)
    {
        JOptionPane.showMessageDialog(null, infoMessage, "InfoBox: " + titleBar, JOptionPane.INFORMATION_MESSAGE);
    }

}

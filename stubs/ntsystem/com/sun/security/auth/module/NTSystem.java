// Stand-in for Windows' account lookup behind NTSystem, which this host lacks; patched into
// the JDK module jdk.security.auth with --patch-module. getName() gives the account that runs the program.
package com.sun.security.auth.module;

public class NTSystem
{
    public String getName()
    {
        return System.getProperty( "user.name" );
    } // getName
}

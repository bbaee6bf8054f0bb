/*
 * Tests keys against four fixed reserved prefixes, case-insensitively after trimming whitespace.
 * The validate methods throw the exception that ExceptionManager.newException creates for
 * ReservedNamespaceException instead of returning true, and otherwise return the key unchanged.
 */
package galnofen.android.impl.util;

import galnofen.android.GalnofenException;
import galnofen.android.ReservedNamespaceException;
import galnofen.android.impl.ExceptionManager;

public class KeyValidation
{   
    /**
     * Prefix match: any key that begins with a reserved word, after trimming and lower-casing, is
     * reserved; null gives false.
     */
    public static boolean isReservedKey( String key )
    {
        boolean result = false;
        if ( key != null )
        {
            String lower = key.trim().toLowerCase();
            if ( lower.startsWith( "galnofen" )
                 || lower.startsWith( "playmoca" )
                 || lower.startsWith( "appxle" )
                 || lower.startsWith( "appshido" ) )
            {
                result = true;
            }
        }
        return result;
    }
    
    public static String validateReservedKey( String key ) throws GalnofenException
    {
        if ( isReservedKey( key ) )
        {
            throw ExceptionManager.newException( ReservedNamespaceException.class, "Prefix/namespace in '" + key + "' is reserved" );
        }
        return key;
    }
    
    /**
     * When a colon appears after the first character, only the text before the first colon is
     * tested; a key with no colon, or one starting with a colon, is tested whole.
     */
    public static boolean isReservedPrefix( String rawKey )
    {
        boolean result = false;
        if ( rawKey != null )
        {
            String key = rawKey.trim();
            int index = key.indexOf( ":" );
            if ( index > 0 )
            {
                result = isReservedKey( key.substring( 0, index )  );
            }
            else
            {
                result = isReservedKey( key );
            }
        }
        return result;
    }
    
    public static String validateReservedPrefix( String key ) throws GalnofenException
    {
        if ( isReservedPrefix( key ) )
        {
            throw ExceptionManager.newException( ReservedNamespaceException.class, "Prefix/namespace in '" + key + "' is reserved" );
        }
        return key;
    }
}

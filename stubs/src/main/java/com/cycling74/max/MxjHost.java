// Stands in for Max's mxj object, the host that loads a Java external: it creates the object
// named by the first argument, reads Max messages from standard input, one a line, and calls the
// object's public method of the message's name. Outlets print their messages on standard output.
package com.cycling74.max;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MxjHost {

  public static void main( String[] args ) throws Exception {
    Object object = Class.forName( args[0] ).getDeclaredConstructor().newInstance();
    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    String line;

    while ( ( line = in.readLine() ) != null ) {
      try {
        send( object, line );
      } catch ( Exception e ) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        System.err.println( args[0] + ": " + line.trim() + ": " + cause );
      }
    }
  }

  /**
   * A word is an int where it reads as one, else a float where it reads as one, else a symbol.
   */
  static Atom toAtom( String word ) {
    try {
      return Atom.newAtom( Integer.parseInt( word ) );
    } catch ( NumberFormatException notInt ) {
      try {
        return Atom.newAtom( Float.parseFloat( word ) );
      } catch ( NumberFormatException notFloat ) {
        return Atom.newAtom( word );
      }
    }
  }

  /**
   * Sends one message line: the first word names the method, which is called as mxj does, without
   * arguments, with the first atom as an int or a float, or with all the atoms.
   * @throws NoSuchMethodException when the object has no method for the message
   */
  public static void send( Object object, String line ) throws Exception {
    String[] words = line.trim().split( "\\s+" );
    if ( words[0].isEmpty() )
      return;

    Atom[] atoms = new Atom[ words.length - 1 ];
    for ( int i = 1; i < words.length; i++ )
      atoms[ i - 1 ] = toAtom( words[ i ] );

    for ( Method m : object.getClass().getMethods() ) {
      if ( ! m.getName().equals( words[0] ) )
        continue;

      Class<?>[] types = m.getParameterTypes();
      if ( types.length == 0 ) {
        m.invoke( object );
      } else if ( types.length != 1 ) {
        continue;
      } else if ( types[0] == Atom[].class ) {
        m.invoke( object, (Object) atoms );
      } else if ( types[0] == int.class && atoms.length > 0 ) {
        m.invoke( object, atoms[0].getInt() );
      } else if ( types[0] == float.class && atoms.length > 0 ) {
        m.invoke( object, atoms[0].getFloat() );
      } else {
        continue;
      }
      return;
    }
    throw new NoSuchMethodException( "doesn't understand \"" + words[0] + "\"" );
  }
}

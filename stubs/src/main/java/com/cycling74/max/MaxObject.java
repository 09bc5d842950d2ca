// Stand-in for Max's Java API (max.jar, served by no registry): only the members the code calls.
// An outlet prints its message as one line on standard output, as a print object in Max would.
package com.cycling74.max;

public class MaxObject {

  public void outlet( int outlet, Atom[] message ) {
    StringBuilder line = new StringBuilder();
    for ( int i = 0; i < message.length; i++ )
      line.append( i > 0 ? " " : "" ).append( message[ i ] );
    System.out.println( line );
  }

  public static void post( String message ) {
    System.out.println( message );
  }

  public static void error( String message ) {
    System.err.println( message );
  }
}

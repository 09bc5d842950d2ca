// Stand-in for Max's Java API (max.jar, served by no registry): only the members the code calls.
// An outlet prints its message as one line on standard output, as a print object in Max would.
package com.cycling74.max;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MaxObject {

  /**
   * Ignores the outlet number, unlike Max's separate outlets.
   */
  public void outlet( int outlet, Atom[] message ) {
    System.out.println(
        Arrays.stream( message ).map( String::valueOf ).collect( Collectors.joining( " " ) ) );
  }

  public static void post( String message ) {
    System.out.println( message );
  }

  public static void error( String message ) {
    System.err.println( message );
  }
}

// Stand-in for Max's Java API (max.jar, served by no registry): only the members the code calls.
package com.cycling74.max;

public class Atom {

  private final Object value;

  private Atom( Object value ) {
    this.value = value;
  }

  public static Atom newAtom( String s ) {
    return new Atom( s );
  }

  public static Atom newAtom( int i ) {
    return new Atom( i );
  }

  public static Atom newAtom( long l ) {
    return new Atom( (int) l );
  }

  public static Atom newAtom( float f ) {
    return new Atom( f );
  }

  public boolean isString() {
    return value instanceof String;
  }

  public boolean isInt() {
    return value instanceof Integer;
  }

  public boolean isFloat() {
    return value instanceof Float;
  }

  public String getString() {
    return value.toString();
  }

  public int getInt() {
    return ( (Number) value ).intValue();
  }

  public float getFloat() {
    return ( (Number) value ).floatValue();
  }

  @Override
  public String toString() {
    return value.toString();
  }
}

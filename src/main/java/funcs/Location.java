package funcs;

/**
 * Where a construct stands in the program. The parser's positions are lines: left is the line the
 * construct starts on and right the line it ends on; only the start is reported.
 */
public final class Location {
   
   private final int line;
   
   public Location(int left, int right) {
      line = left;
   }
   
   @Override
   public final String toString() {
      // Messages end with "at line N", which the tests match.
      return "line " + line;
   }
   
}

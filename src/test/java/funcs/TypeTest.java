/*
 * Checks the order of types through assertCompatible. Each type fits the types above it, including
 * both parents of NON_EMPTY_LIST, and pairs outside that order throw ScriptException.
 */
package funcs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TypeTest {

  @Test
  void typesFitTheTypesAboveThem() {
    Location location = new Location(1, 1);
    Type[][] fits = {{Type.INT, Type.QTYPE}, {Type.REF, Type.QTYPE}, {Type.LIST, Type.REF},
        {Type.NON_EMPTY_LIST, Type.LIST}, {Type.NON_EMPTY_LIST, Type.NON_NIL_REF},
        {Type.NON_EMPTY_LIST, Type.QTYPE}};
    for (Type[] pair : fits) {
      assertDoesNotThrow(() -> Type.assertCompatible(pair[0], pair[1], location));
    }
    // QTYPE does not fit INT because isBelow only walks upward through parents.
    Type[][] misfits = {{Type.QTYPE, Type.INT}, {Type.INT, Type.REF}, {Type.REF, Type.LIST},
        {Type.LIST, Type.NON_NIL_REF}, {Type.NON_NIL_REF, Type.INT}};
    for (Type[] pair : misfits) {
      assertThrows(ScriptException.class, () -> Type.assertCompatible(pair[0], pair[1], location));
    }
  }
}

package parser;

import funcs.Location;

import interpreter.Interpreter;

import java.util.Stack;

import java_cup.runtime.ComplexSymbolFactory;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public final class CupParser extends lr_parser {

public final Class getSymbolContainer() {
    return SymbolConstants.class;
}
  /** Default constructor. */
  @Deprecated
@SuppressWarnings("deprecation")
public CupParser() {super();}

  /** Production table. */
  private static short _production_table[][] = 
    unpackFromStrings(new String[] {
    "",
    });
public final short [][] production_table() {return _production_table;}

  /** Access to action table. */
  private static short _action_table[][] = 
    unpackFromStrings(new String[] {
    "",
    });
public final short[][] action_table() {return _action_table;}

  /** <code>reduce_goto</code> table. */
  private static short _reduce_table[][] = 
    unpackFromStrings(new String[] {
    "",
    });
public final short[][] reduce_table() {return _reduce_table;}

  /** Instance of action encapsulation class. */
  private ActionTable actions;

  /** Method which initializes the actions class. */
  protected final void init_actions()
    {
      actions = new ActionTable(this, this);
    }

  /** Invoke a user supplied parse action. */
public final Symbol do_action(
    int                        act_num,
    lr_parser                  parser,
    Stack                      stack,
    int                        top)
  {
    /* call code in generated class */
    return actions.doAction(act_num, parser, stack, top);
  }
  /** Indicates start state. */
public final int start_state() {return 0;}
  /** Indicates start production. */
public final int start_production() {return 0;}

private Lexer scanner;
  /** <code>EOF</code> Symbol index. */
public final int EOF_sym() {return 0;}
  /** <code>error</code> Symbol index. */
public final int error_sym() {return 1;}

  /**
   * Internal method to report a fatal error.
   * @param msg error message
   * @param o parse object
   */
public final void report_fatal_error(String msg, Object o) {
  Interpreter.exitWithMessage(msg + "" + o + "", 1);
}

/**
 * Constructor.
 * @param scanner a {@link Lexer scanner} used to read the source file
 * @param symbolFactory a {@link java_cup.runtime.ComplexSymbolFactory symbol factory} for creation of
 *                      {@link java_cup.runtime.ComplexSymbol complex symbols}
 */
public CupParser(final Lexer scanner, final ComplexSymbolFactory symbolFactory) {
  super(scanner, symbolFactory);
  this.scanner = scanner;
}

  /** Creates a location from the given left and right positions. */
  static Location newToken(int left, int right) {
    return new Location(left, right);
  }

      
}

// class CupParser
